package com.zalberio.graphics.image;

import com.zalberio.graphics.ImageLoadWaiter;
import com.zalberio.mapj.LogProvider;
import com.zalberio.util.Base64;
import com.zalberio.util.FileUtilities;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelGrabber;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.media.jai.JAI;
import javax.media.jai.KernelJAI;
import javax.media.jai.LookupTableJAI;
import javax.media.jai.RenderedOp;

import org.apache.commons.logging.Log;

/**
 * Image utility; supports creation, reading and streaming using common formats (JPEG, GIF, WBMP).
 */
public class ImageUtil {

	private ImageUtil() {
		//no-op
	}

	/** Use this graphics log */
	private static final Log log = LogProvider.getLog();

	/**
	 * Shared by every waitForImage call.
	 */
	private static final Toolkit toolkit = Toolkit.getDefaultToolkit();

	/**
	 * Keeps bands 0 to 2. Used to drop the alpha band before BMP or JPEG writing.
	 */
	private static final int[] RGB_BAND_INDICES = { 0, 1, 2 };

	/**
	 * Map of obsolete or non-standard MIME types to their standard counterparts.
	 */
	private static final Map MIME_TYPE_ALIASES = new HashMap(5);

	/**
	 * Passed to toStreamAsJpg as percent; 100 becomes compression quality 1.0.
	 */
	public static final int DEFAULT_JPEG_QUALITY = 100;

	/** Type identifiers for the toStreamAsWbmp() methods below */
	public static final int WBMP_TYPE_THRESHOLD = 0, WBMP_TYPE_DITHERFS = 1;

	public static final int WBMP_TYPE_DEFAULT = WBMP_TYPE_THRESHOLD;

	/**
	 * Grey level on the 0 to 255 scale used for WBMP_TYPE_THRESHOLD output.
	 */
	public static final int WBMP_DEFAULT_THRESHOLD = 127;

	static {
		MIME_TYPE_ALIASES.put("image/x-bmp", "image/bmp");
		MIME_TYPE_ALIASES.put("image/jpg", "image/jpeg");
		MIME_TYPE_ALIASES.put("image/wbmp", "image/vnd.wap.wbmp");
	}

	/**
	 * Ensures an image is loaded.
	 * @param i
	 *            The image to load.
	 * @return The image that was loaded. This is here for convenience.
	 */
	public static final Image waitForImage(final Image i) {
		// Failure to load surfaces as an unchecked RuntimeException rather than a null return.
		final ImageLoadWaiter waiter = new ImageLoadWaiter(toolkit);
		if (!waiter.waitForImage(i)) {
			throw new RuntimeException("Unable to load image.");
		}

		return i;
	}

	/**
	 * Get the specified image as a resource relative to the given class.
	 * 
	 * @param resourceName
	 *            The image to return.
	 * @param c
	 *            A class defining the context to search for the image.
	 * @return The specified image or <code>null</code> if there was trouble
	 *         loading the image.
	 */
	public static Image getImage(final String resourceName, final Class c) {
		// Returns null both when the resource is missing and when reading fails. ImageIO also
		// yields null when no reader recognizes the data.
		InputStream in = c.getResourceAsStream(resourceName);

		if (in == null) {
			return null;
		}

		try {
			BufferedImage image = getImage(in);
			in.close();
			return image;
		} catch (IOException e) {
			try {
				in.close();
			} catch (IOException ignored) {
			}
			return null;
		}
	}

	/**
	 * Creates an BufferedImage version of an AWT Image.
	 * 
	 * @param t
	 *            The image to convert.
	 * @param type
	 *            BufferedImage type.
	 * @return A BufferedImage containing the same image as the passed in AWT
	 *         image.
	 */
	public static final BufferedImage toBufferedImage(final Image t,
			final int type) throws Exception {

		// The same instance is returned only when it already has the requested type; otherwise a
		// new image is built.
		if (t instanceof BufferedImage) {
			BufferedImage bi = (BufferedImage) t;
			if (bi.getType() == type) {
				return bi;
			}
		}

		final int w = t.getWidth(null);
		final int h = t.getHeight(null);
		final int[] pixels = new int[w * h];

		// Pixels are grabbed in the default ARGB form. setRGB converts them to the target type.
		final PixelGrabber pg = new PixelGrabber(t, 0, 0, w, h, pixels, 0, w);
		pg.grabPixels();

		final BufferedImage result = new BufferedImage(w, h, type);
		result.setRGB(0, 0, w, h, pixels, 0, w);

		return result;
	}

	/**
	 * Create a <code>BufferedImage</code> from the given input stream.
	 * 
	 * @return a <code>BufferedImage</code> from the given stream or
	 *         <code>null</code> if the stream was not a valid image type.
	 */
	public static BufferedImage getImage(final InputStream is)
			throws IOException {
		// ImageIO.read returns null when no registered reader recognizes the stream.
		return ImageIO.read(is);
	}

	/**
	 * Create a <code>java.awt.Image</code> from the given byte
	 * representation.
	 * 
	 * @return the created image .
	 */
	public static final Image toImage(final byte[] imageData) {
		// Create an input stream from the value.
		ByteArrayInputStream bis = new ByteArrayInputStream(imageData);
		Image value = null;
		try {
			// Read the image data from the byte array and create the image.
			value = getImage(bis);
		} catch (Exception e) {
			// Read errors become unchecked. An unrecognized format still returns null.
			throw new RuntimeException(e);
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (Exception e) {
				}
				bis = null;
			}
		}
		return value;
	}

	/**
	 * Converts an Image to a GIF and writes it to an OutputStream.
	 * 
	 * @param os
	 *            The target of the GIF image.
	 * @param image
	 *            The image to convert.
	 * @param bg
	 *            The background Color to use. Pass null to make the GIF
	 *            transparent.
	 * @see GifEncoder
	 */
	public static final void toStreamAsGif(final OutputStream os,
			final Image image, final Color bg) throws IOException, Exception {
		GifEncoder g = new GifEncoder(image, bg);
		g.Write(os);
		os.flush();
	}

	/**
	 * Converts a BufferedImage to a GIF and writes it to an OutputStream,
	 * automatically creating a transparent background.
	 * 
	 * @param os
	 *            The target of the GIF image.
	 * @param image
	 *            The image to convert.
	 * @see GifEncoder
	 */
	public static final void toStreamAsGif(final OutputStream os,
			final BufferedImage image) throws IOException {
		// A null Color with a BufferedImage argument resolves to the BufferedImage overload,
		// giving a transparent GIF.
		toStreamAsGif(os, image, null);
	}

	/**
	 * Converts a BufferedImage to a JPEG and writes it to an OutputStream.
	 * 
	 * @param os
	 *            The target of the JPEG image.
	 * @param srcImage
	 *            The image to convert.
	 * @param quality
	 *            The quality of the JPEG to create, in percent.
	 */
	public static final void toStreamAsJpg(final OutputStream os,
			final RenderedImage srcImage, final int quality)
			throws IOException, Exception {
		JPEGImageWriteParam parms = new JPEGImageWriteParam(Locale.getDefault());
		parms.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		// Percent to the 0 to 1 scale, e.g. 75 becomes 0.75.
		parms.setCompressionQuality(quality / 100f);

		toStreamViaMime(os, srcImage, "image/jpeg", parms);
	}

	/**
	 * Writes a true binary WBMP image created from the given AWT image.
	 * 
	 * @param out
	 *            The target of the WBMP image.
	 * @param image
	 *            The source AWT image.
	 * @param wbmpType
	 *            The type of WBMP to create.
	 * @param threshold
	 *            Threshold for binarization in range 0...255. Default is 127.
	 */
	public static final void toStreamAsWbmp(final OutputStream out,
			final Image image, final int wbmpType, final int threshold)
			throws IOException {
		ParameterBlock pb = new ParameterBlock();
		pb.add(image);
		// Wraps the AWT image as a JAI rendered image so the RenderedImage overload can do the
		// work.
		toStreamAsWbmp(out, JAI.create("AWTImage", pb), wbmpType, threshold);
	}

	/**
	 * Writes a true binary WBMP image created from the given RenderedImage image.
	 * 
	 * @param out
	 *            The target of the WBMP image.
	 * @param image
	 *            The source RenderedImage image.
	 * @param wbmpType
	 *            The type of WBMP to create.
	 * @param threshold
	 *            Threshold for binarization in range 0...255. Default is 127.
	 */
	public static final void toStreamAsWbmp(final OutputStream out,
			RenderedImage image, final int wbmpType, final int threshold)
			throws IOException {
		// Colour is normalized in order: non-sRGB spaces are converted to RGB, alpha is flattened,
		// and palettes are expanded. Only then is the image reduced to grey.
		ColorModel cm = image.getColorModel();
		if (!cm.getColorSpace().isCS_sRGB()) {
			image = RasterImageUtils.toRgb(image);
		} else if (cm.hasAlpha()) {
			// Dither-ing does not take into account alpha, so we try to remove
			// it.
			BufferedImage bi = new BufferedImage(image.getWidth(), image
					.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g2d = bi.createGraphics();
			try {
				// The copy starts with all pixels 0, so transparent areas come out black. The
				// translation moves an image with a non-zero origin to 0,0.
				g2d.drawRenderedImage(image, AffineTransform
						.getTranslateInstance(-image.getMinX(), -image
								.getMinY()));
			} finally {
				g2d.dispose();
			}
			image = bi;
		} else if (cm instanceof IndexColorModel) {
			// Convert pallettized image to RGB format.
			IndexColorModel im = (IndexColorModel) cm;
			byte[][] lut = new byte[3][im.getMapSize()];
			im.getReds(lut[0]);
			im.getGreens(lut[1]);
			im.getBlues(lut[2]);

			// Each palette index is replaced by its red, green and blue entries, giving a
			// three-band image.
			image = JAI.create("Lookup", image, new LookupTableJAI(lut));
		}

		// Convert to grey scale if necessary.
		image = RasterImageUtils.RgbToGrayscale(image);

		RenderedOp binImg;
		switch (wbmpType) {
		case WBMP_TYPE_THRESHOLD:
			// ////////////////// THRESHOLD DITHERING ////////////////////
			// Create a ParameterBlock for binarization.
			ParameterBlock pb = new ParameterBlock();
			pb.addSource(image);

			// Threshold the grey scale pixels.
			pb.add((double) threshold);

			// Grey pixels at or above the threshold become 1 and the rest 0.
			binImg = JAI.create("Binarize", pb);
			// ////////////////// THRESHOLD DITHERING ////////////////////
			break;
		case WBMP_TYPE_DITHERFS:
			// //////////// ERROR DIFFUSION DITHERING /////////////////////
			// Create a lookup table for error-diffusion dithering.
			LookupTableJAI lut = new LookupTableJAI(new byte[] {
					(byte) 0,
					(byte) 255 });

			// Create a ParameterBlock for error-diffusion dithering.
			pb = new ParameterBlock();
			pb.addSource(image);
			pb.add(lut);
			pb.add(KernelJAI.ERROR_FILTER_FLOYD_STEINBERG); // kernel
			binImg = JAI.create("ErrorDiffusion", pb, null);
			// //////////// ERROR DIFFUSION DITHERING /////////////////////
			break;
		default:
			// An unknown type fails before anything is written to out.
			throw new IllegalArgumentException("Unknown WBMP type: "
					+ wbmpType);
		}

		// ////////////////// WBMP WRITING ////////////////////
		// Write the binary image to the output.
		ImageWriter wbmpWriter = null;
		Iterator iter = ImageIO.getImageWritersByMIMEType("image/vnd.wap.wbmp");
		while (iter.hasNext()) {
			ImageWriter next = (ImageWriter) iter.next();
			// The first writer whose provider accepts the binary image is used.
			if (next.getOriginatingProvider().canEncodeImage(binImg)) {
				wbmpWriter = next;
				break;
			}
		}

		if (wbmpWriter == null) {
			throw new IOException(
					"Unable to find an ImageIO ImageWriter to create WBMP files.");
		}
		// Set the outputstream
		ImageOutputStream ios = ImageIO.createImageOutputStream(out);
		try {
			wbmpWriter.setOutput(ios);
			wbmpWriter.write(binImg);
		} finally {
			// The stream is only flushed. The caller's OutputStream stays open.
			ios.flush();
			wbmpWriter.dispose();
		}
		// ////////////////// WBMP WRITING ////////////////////
	}

	/**
	 * Create an ARGB BufferedImage with the given width and height, which
	 * supports a transparent background.
	 * 
	 * @param width
	 *            The width of the new offscreen image.
	 * @param height
	 *            The height of the new offscreen image.
	 * @return A new translucent BufferedImage.
	 */
	public static BufferedImage createCompatibleTranslucentImage(
			final Graphics2D g2, final int width, final int height) {

		// Always TYPE_INT_ARGB. A new image's pixels are all 0, which is fully transparent.
		return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
	}

	/**
	 * Verifies that the given images have the same height, width, and pixel
	 * data.
	 * 
	 * @param expected
	 *            The expected image.
	 * @param actual
	 *            The actual image.
	 * @throws RuntimeException
	 *             The images do not match pixel for pixel.
	 */
	public static void assertEquals(BufferedImage expected, BufferedImage actual) {
		// Check the widths.
		int width = expected.getWidth();
		if (width != actual.getWidth()) {
			throw new RuntimeException("Image widths are different: " + width
					+ " vs. " + actual.getWidth());
		}

		// Check the heights.
		int height = expected.getHeight();
		if (height != actual.getHeight()) {
			throw new RuntimeException("Image heights are different: "
					+ height + " vs. " + actual.getHeight());
		}

		// Get the pixel data.
		int[] expDataRGB = new int[width * height];
		int[] actDataRGB = new int[width * height];

		// getRGB returns default ARGB values, so images of different types with the same colours
		// compare equal.
		expected.getRGB(0, 0, width, height, expDataRGB, 0, width);
		actual.getRGB(0, 0, width, height, actDataRGB, 0, width);

		// Check the pixel data.
		if (!Arrays.equals(expDataRGB, actDataRGB)) {
			throw new RuntimeException("Image data is different.");
		}
	}

	/**
	 * Reads an image from a data URI.
	 * 
	 * @param dataUri
	 *            The URI with the "data" scheme.
	 * @return The decoded image.
	 * @throws IOException
	 *             There was a problem loading the image.
	 */
	public static final BufferedImage getImageFromDataUri(final URI dataUri)
			throws IOException {
		BufferedImage image = null;

		// Get the scheme-specific part of the URI: "mimetype;encoding,data".
		final String ssp = dataUri.getSchemeSpecificPart();

		// Find the mimetype delimiter.
		int idx = ssp.indexOf(';', 5);
		if (idx == -1) {
			throw new IllegalArgumentException(
					"MIME type of data URI not specified: "
							+ dataUri.toString());
		}

		// Get the mimetype.
		String mimeType = ssp.substring(0, idx);

		// Find the encoding delimiter.
		int idx2 = ssp.indexOf(',', idx + 1);
		if (idx2 == -1) {
			throw new IllegalArgumentException(
					"Encoding format not found for data URI: "
							+ dataUri.toString());
		}

		// Get the encoding.
		String encoding = ssp.substring(idx + 1, idx2);
		// Only base64 is accepted. Any other encoding throws IllegalArgumentException.
		if ("base64".equalsIgnoreCase(encoding)) {
			// Base64 decode the image data.
			byte[] imgData = Base64.decode(ssp.substring(idx2 + 1));

			// Load the image from the decoded stream.
			InputStream is = null;
			try {
				is = new ByteArrayInputStream(imgData);
				// Aliases such as "image/jpg" are resolved there.
				image = ImageUtil.getImageByMimeType(is, mimeType);
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (Exception e) {
					}
					is = null;
				}
			}
		} else {
			throw new IllegalArgumentException("Unknown encoding format: "
					+ encoding);
		}

		return image;
	}

	/**
	 * Read an image from the given stream using the given MIME type.
	 * 
	 * @param is
	 *            The input stream.
	 * @param mimeType
	 *            A mime type string (e.g. image/bmp, image/png). See
	 *            ImageIO.getReaderFormatNames() and
	 *            ImageIO.getReaderMIMETypes() for a list of supported types.
	 * @return The image read from the stream
	 */
	public static final BufferedImage getImageByMimeType(final InputStream is,
			final String mimeType) throws IOException {
		final String mt = resolveMimeType(mimeType);
		Iterator it = ImageIO.getImageReadersByMIMEType(mt);

		// Fails before the image stream is created when no reader exists for the type.
		if (!it.hasNext()) {
			throw new IOException("Unknown MIME type: " + mt);
		}

		BufferedImage result = null;

		// Create an input stream.
		ImageInputStream iis = ImageIO.createImageInputStream(is);

		// Exception save to be used if the image couldn't be read.
		Exception reason = null;

		// Readers are tried in turn on the same stream until one returns an image. The cause of
		// the last failure is attached to the thrown exception.
		try {
			while (result == null && it.hasNext()) {
				// Get a new image reader.
				ImageReader reader = (ImageReader) it.next();
				reader.setInput(iis);

				// Read the content of the stream as an AWT image.
				try {
					// Only the first image in the stream is read.
					result = reader.read(0);
				} catch (Exception e) {
					reason = e;
					// Log the exception and continue (maybe try a another reader).
					log.error("Error loading image of MIME type " + mt, e);
				} finally {
					reader.dispose();
				}
			}
		} finally {
			if (iis != null) {
				iis.close();
			}
		}

		if (result == null) {
			IOException e = new IOException("Error loading image of MIME type: " + mt);
			if(reason != null) {
				e.initCause(reason);
			}
			throw e;
		}

		return result;
	}

	/**
	 * Read an rendered image from the given stream using the given suffix.
	 * 
	 * @param is
	 *            The input stream.
	 * @param suffix
	 *            A file suffix (e.g. bmp, png, jpeg). See
	 *            ImageIO.getReaderFileSuffixes() for a list of supported
	 *            suffixes.
	 * @return The image read from the stream
	 */
	public static final RenderedImage getImageBySuffix(final InputStream is, final String suffix) throws IOException {
		final ImageInputStream iis = ImageIO.createImageInputStream(is);
		final Iterator readers = ImageIO.getImageReadersBySuffix(suffix);
		RenderedImage result = null;
		// Exception save to be used if the image couldn't be read.
		Exception reason = null;
		// Same fallback scheme as getImageByMimeType, but chosen by file suffix and returning a
		// RenderedImage.
		while (result == null && readers.hasNext()) {
			final ImageReader reader = (ImageReader) readers.next();
			// Read the content of the stream as an AWT image.
			try {
				reader.setInput(iis);
				result = reader.readAsRenderedImage(0, null);
			} catch (Exception e) {
				reason = e;
				// Log the exception and continue (maybe try a another reader).
				log.error("Error loading image of suffix " + suffix, e);
			} finally {
				// A reader that decodes lazily (TIFF tiles) reads the stream while its image is used.
				if (result == null || result instanceof BufferedImage) {
					reader.dispose();
				}
			}
		}
		if (iis != null && (result == null || result instanceof BufferedImage)) {
			iis.close();
		}
		if (result == null) {
			IOException e = new IOException("Error loading image of suffix: " + suffix);
			if(reason != null) {
				e.initCause(reason);
			}
			throw e;
		}
		return result;
	}
	
	/**
	 * Reads an image from the specified {@link URI}.
	 * 
	 * @param uri
	 *            The URI for the image.
	 * @return The loaded image.
	 * @throws IOException
	 *             There was a problem loading the image.
	 */
	public static final BufferedImage getImage(final URI uri)
			throws IOException {
		String scheme = uri.getScheme();

		if ("data".equalsIgnoreCase(scheme)) {
			// Load the image from a data URI.
			return ImageUtil.getImageFromDataUri(uri);
		} else {
			// Unescape any characters that were escaped.
			final String ssp = URLDecoder.decode(uri.getSchemeSpecificPart(),
					"UTF-8");

			InputStream is = null;

			// A "mires" URI's decoded part is opened as a local file path.
			if ("mires".equalsIgnoreCase(scheme)) {
				// Treat the MIRES URI as a local file.
				is = FileUtilities.getFileAsStream(ssp);
			} else {
				// Load via ordinary URL.
				try {
					is = new URI(scheme, ssp, null).toURL().openStream();
				} catch (Throwable t) {
					throw new RuntimeException(t);
				}
			}

			try {
				// May return null when no reader recognizes the data. Other errors become
				// RuntimeException.
				return ImageUtil.getImage(is);
			} catch (Exception e) {
				throw new RuntimeException(e);
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (Exception e) {
					}
					is = null;
				}
			}
		}
	}

	/**
	 * Converts a BufferedImage to a GIF and writes it to an OutputStream.
	 * 
	 * @param os
	 *            The target of the GIF image.
	 * @param image
	 *            The image to convert.
	 * @param bg
	 *            The background Color to use. Pass null to make the GIF
	 *            transparent.
	 * @see GifEncoder
	 */
	public static final void toStreamAsGif(final OutputStream os,
			final BufferedImage image, final Color bg) throws IOException {
		GifEncoder g = new GifEncoder(image, bg);
		g.Write(os);
		os.flush();
	}

	/**
	 * Writes an image to an OutputStream using the given MIME type.
	 * 
	 * @param os
	 *            The OutputStream to write the image to.
	 * @param image
	 *            The image to be written.
	 * @param mimeType
	 *            The MIME type to use for writing the image. See
	 *            {@link ImageIO} or the Java Advanced Imaging documentation for
	 *            the supported formats.
	 */
	public static final void toStreamAsMime(final OutputStream os,
			final RenderedImage image, final String mimeType)
			throws IOException {
		toStreamViaMime(os, image, mimeType, null);
	}

	/**
	 * Writes an image to an OutputStream using the given MIME type.
	 * 
	 * @param os
	 *            The OutputStream to write the image to.
	 * @param image
	 *            The image to be written.
	 * @param mimetype
	 *            The MIME type to use for writing the image. See
	 *            {@link ImageIO} or the Java Advanced Imaging documentation for
	 *            the supported formats.
	 * @param param
	 *            Params to pass to the image writer, or {@code null} to use the
	 *            default setting.
	 */
	public static final void toStreamViaMime(final OutputStream os,
			RenderedImage image, final String mimetype,
			final ImageWriteParam param) throws IOException {

		final String mimeType = resolveMimeType(mimetype);

		// WBMP ignores param and always uses the default threshold binarization.
		if ("image/vnd.wap.wbmp".equalsIgnoreCase(mimeType)) {
			toStreamAsWbmp(os, image, WBMP_TYPE_DEFAULT,
					WBMP_DEFAULT_THRESHOLD);
			return;
		} else if ("image/bmp".equalsIgnoreCase(mimeType)
				|| "image/jpeg".equalsIgnoreCase(mimeType)) {

			// BMP and JPEG output carries no alpha, so only the first three bands are kept.
			if (image.getColorModel().hasAlpha()) {
				// Remove the alpha channel
				ParameterBlock pb = new ParameterBlock();
				pb.addSource(image);
				pb.add(RGB_BAND_INDICES);
				RenderedImage cropped = JAI.create("BandSelect", pb);
				image = cropped;
			}

			if ("image/jpeg".equalsIgnoreCase(mimeType)) {
				// JPEG output also needs an sRGB colour space.
				if (!image.getColorModel().getColorSpace().isCS_sRGB()) {
					image = RasterImageUtils.toRgb(image);
				}
			}
		}

		Iterator it = ImageIO.getImageWritersByMIMEType(mimeType);
		if (!it.hasNext()) {
			throw new IOException("Could not find a writer for MIME type "
					+ mimeType + ".");
		}

		ImageOutputStream output = null;
		// Only the first writer found for the type is used.
		ImageWriter writer = (ImageWriter) it.next();

		// Write the image.
		try {
			output = ImageIO.createImageOutputStream(os);
			writer.setOutput(output);

			if (param == null) {
				writer.write(image);
			} else {
				// Writing with explicit params needs the image wrapped in an IIOImage; no metadata
				// or thumbnails are written.
				writer.write(null, new IIOImage(image, null, null), param);
			}
		} finally {
			// Output is flushed but not closed, so os stays open for the caller. Flush errors are
			// ignored.
			if (output != null) {
				try {
					output.flush();
				} catch (Throwable e) {
				}
				output = null;
			}

			writer.dispose();
			writer = null;
		}
	}

	/**
	 * Resolves a MIME type that might be an obsolete or non-standard version to
	 * its valid counterpart.
	 * 
	 * @param mimeType
	 *            A MIME type.
	 * @return The standardized MIME type or the original if none was resolved.
	 */
	private static final String resolveMimeType(String mimeType) {
		// Map obsolete or non-standard MIME types to their standard
		// counterparts.
		Object obj = MIME_TYPE_ALIASES.get(mimeType.toLowerCase());
		if (obj != null) {
			mimeType = (String) obj;
		}

		return mimeType;
	}

	/**
	 * Sets whether ImageIO.createImageInputStream() and
	 * createImageOutputStream() use a temporary file cache.
	 * 
	 * @param useCache
	 *            true if a file based cache should be used, false if a memory
	 *            based cache should be used.
	 */

	public static void setUseImageIOCache(boolean useCache) {
		// This is a process-wide ImageIO setting that affects every caller, not just this class.
		ImageIO.setUseCache(useCache);
	}

	/**
	 * Get the current state of the useImageIOCache flag.
	 * 
	 * @return true if a file based cache is being used.
	 */

	public static boolean getUseImageIOCache() {
		return ImageIO.getUseCache();
	}
}
