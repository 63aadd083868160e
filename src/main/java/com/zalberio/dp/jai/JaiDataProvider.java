package com.zalberio.dp.jai;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.MIRaster;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.util.AbstractRasterDataProvider;
import com.zalberio.dp.util.RasterTableDescHelper;
import com.zalberio.dp.util.RasterTableInfo;
import com.zalberio.graphics.RasterRendition;
import com.zalberio.graphics.image.RasterImageUtils;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;

/**
 * The default raster provider: plain images (PNG, JPEG, TIFF, GIF, BMP) read through ImageIO.
 * The image is placed by the helper's registration points; without them by a world file next
 * to the image (.pgw, .jgw, .tfw, .gfw or extension + "w"); without one, pixel (col, row) lies
 * at map point (col, height - row) in the helper's coordinate system (longLatWGS84 if none).
 * Subclasses change how the image is read and where it is registered.
 */
public class JaiDataProvider extends AbstractRasterDataProvider {

    /** Decoded images by raster URL. */
    private final Map images = new HashMap();

    public boolean loadImage(String name, URL url) throws IOException {
        InputStream is = url.openStream();
        try {
            ImageInputStream iis = ImageIO.createImageInputStream(is);
            try {
                return iis != null && ImageIO.getImageReaders(iis).hasNext();
            } finally {
                if (iis != null) iis.close();
            }
        } finally {
            is.close();
        }
    }

    /** The file behind a raster URL ("file:///path", "file:/path") or plain path. */
    public static File toFile(String url) {
        String s = url;
        int q = s.indexOf('?');
        if (q != -1) s = s.substring(0, q);
        if (s.startsWith("file:")) {
            s = s.substring(5);
            if (s.startsWith("///")) s = s.substring(2);
            if (s.length() > 2 && s.charAt(0) == '/' && s.charAt(2) == ':') s = s.substring(1);
        }
        return new File(s);
    }

    protected static String getUrl(TableDescHelper tdh) {
        RasterTableDescHelper r = (RasterTableDescHelper) tdh;
        return r.getRasterUrl() != null ? r.getRasterUrl() : r.getTableName();
    }

    /** The whole image, decoded once. */
    protected synchronized BufferedImage getImage(TableDescHelper tdh) throws Exception {
        String url = getUrl(tdh);
        BufferedImage img = (BufferedImage) images.get(url);
        if (img == null) {
            img = readImage(tdh);
            images.put(url, img);
        }
        return img;
    }

    protected BufferedImage readImage(TableDescHelper tdh) throws Exception {
        File f = toFile(getUrl(tdh));
        BufferedImage img = ImageIO.read(f);
        if (img == null) {
            throw new IOException("No image reader for " + f);
        }
        return img;
    }

    protected Dimension getRasterDimension(TableDescHelper tdh) throws Exception {
        BufferedImage img = getImage(tdh);
        return new Dimension(img.getWidth(), img.getHeight());
    }

    /** The coordinate system of the registration points. */
    protected CoordSys getMapCoordSys(TableDescHelper tdh) throws Exception {
        return tdh.getCoordSys() != null ? tdh.getCoordSys() : CoordSys.longLatWGS84;
    }

    protected CoordSys getRasterCoordSys(TableDescHelper tdh) throws Exception {
        return getMapCoordSys(tdh);
    }

    /**
     * Map coordinates of the pixel corners (0,0), (w,0) and (0,h) as x,y pairs, or null when the
     * raster carries no registration. This one reads a world file.
     */
    protected double[] getCornerCoordinates(TableDescHelper tdh, Dimension d) throws Exception {
        File f = toFile(getUrl(tdh));
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        if (dot == -1 || dot > name.length() - 3) return null;
        String ext = name.substring(dot + 1);
        String base = name.substring(0, dot + 1);
        File[] candidates = {
            new File(f.getParentFile(), base + ext.charAt(0) + ext.charAt(ext.length() - 1) + "w"),
            new File(f.getParentFile(), base + ext + "w")};
        for (int i = 0; i < candidates.length; i++) {
            if (candidates[i].isFile()) {
                double[] c = new double[6];
                BufferedReader r = new BufferedReader(new FileReader(candidates[i]));
                try {
                    for (int k = 0; k < 6; k++) c[k] = Double.parseDouble(r.readLine().trim());
                } finally {
                    r.close();
                }
                // A D B E C F; C, F give the centre of the upper-left pixel.
                double x0 = c[4] - (c[0] + c[2]) / 2, y0 = c[5] - (c[1] + c[3]) / 2;
                return new double[] {x0, y0,
                                     x0 + c[0] * d.width, y0 + c[1] * d.width,
                                     x0 + c[2] * d.height, y0 + c[3] * d.height};
            }
        }
        return null;
    }

    private static boolean hasRegistration(RasterTableDescHelper r) {
        return r.getNumberOfRegistrationPoints() > 0 && r.getMapRegistrationPoints() != null
               && r.getRasterRegistrationPoints() != null;
    }

    public double[] getMapRegistrationPoints(RasterTableDescHelper r) throws Exception {
        if (hasRegistration(r)) return r.getMapRegistrationPoints();
        Dimension d = getRasterDimension(r);
        double[] c = getCornerCoordinates(r, d);
        return c != null ? c : new double[] {0, d.height, d.width, d.height, 0, 0};
    }

    public double[] getRasterRegistrationPoints(RasterTableDescHelper r) throws Exception {
        if (hasRegistration(r)) return r.getRasterRegistrationPoints();
        Dimension d = getRasterDimension(r);
        return new double[] {0, 0, d.width, 0, 0, d.height};
    }

    public int getNumberOfRegistrationPoints(RasterTableDescHelper r) {
        return hasRegistration(r) ? r.getNumberOfRegistrationPoints() : 3;
    }

    /**
     * The value of the pixel under a map point (in getMapCoordSys), see getCellValue; null
     * outside the raster. The affine map -> pixel is solved from the first three registration
     * points.
     */
    protected Attribute getValue(TableDescHelper tdh, DoublePoint p) throws Exception {
        RasterTableDescHelper r = (RasterTableDescHelper) tdh;
        double[] m = getMapRegistrationPoints(r), px = getRasterRegistrationPoints(r);
        double det = (m[2] - m[0]) * (m[5] - m[1]) - (m[4] - m[0]) * (m[3] - m[1]);
        double u = ((p.x - m[0]) * (m[5] - m[1]) - (m[4] - m[0]) * (p.y - m[1])) / det;
        double v = ((m[2] - m[0]) * (p.y - m[1]) - (p.x - m[0]) * (m[3] - m[1])) / det;
        int col = (int) Math.floor(px[0] + u * (px[2] - px[0]) + v * (px[4] - px[0]));
        int row = (int) Math.floor(px[1] + u * (px[3] - px[1]) + v * (px[5] - px[1]));
        Dimension d = getRasterDimension(tdh);
        if (col < 0 || row < 0 || col >= d.width || row >= d.height) {
            return null;
        }
        return getCellValue(tdh, col, row);
    }

    /** The value of a pixel: the sample of band 0 for single-band images, else the ARGB value. */
    protected Attribute getCellValue(TableDescHelper tdh, int col, int row) throws Exception {
        BufferedImage img = getImage(tdh);
        return new Attribute(img.getRaster().getNumBands() == 1 ? img.getRaster().getSample(col, row, 0)
                                                                 : img.getRGB(col, row));
    }

    protected TableInfo getTableInfo(TableDescHelper tdh, boolean includeFields) throws Exception {
        RasterTableDescHelper r = (RasterTableDescHelper) tdh;
        return new RasterTableInfo(createTableName(r), getBounds(r), getMapCoordSys(r), true,
                                   getRasterDimension(r), r.getRasterRendition(),
                                   getMapRegistrationPoints(r), getRasterRegistrationPoints(r),
                                   getNumberOfRegistrationPoints(r), null, r.getRasterUrl());
    }

    protected MIRaster getRaster(TableDescHelper tdh, DoubleRect src, DoubleRect display,
                                 RasterRendition rendition) throws Exception {
        BufferedImage img = getImage(tdh);
        int x0 = Math.max(0, (int) Math.floor(src.xmin));
        int y0 = Math.max(0, (int) Math.floor(src.ymin));
        int x1 = Math.min(img.getWidth(), (int) Math.ceil(src.xmax));
        int y1 = Math.min(img.getHeight(), (int) Math.ceil(src.ymax));
        if (x1 <= x0 || y1 <= y0) {
            return new ImageRaster(null, display);
        }
        // The display rect covers src; keep the part that matches the pixels inside the image.
        double sx = display.width() / src.width(), sy = display.height() / src.height();
        DoubleRect shown = new DoubleRect(display.xmin + (x0 - src.xmin) * sx,
                                          display.ymin + (y0 - src.ymin) * sy,
                                          display.xmin + (x1 - src.xmin) * sx,
                                          display.ymin + (y1 - src.ymin) * sy);
        RenderedImage part = img.getSubimage(x0, y0, x1 - x0, y1 - y0);
        if (rendition != null) {
            part = RasterImageUtils.applyRasterRendition(part, rendition);
        }
        return new ImageRaster(part, shown);
    }
}
