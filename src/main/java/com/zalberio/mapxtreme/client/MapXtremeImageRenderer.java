package com.zalberio.mapxtreme.client;

import com.zalberio.beans.vmapj.RendererParams;
import com.zalberio.graphics.RenderEvent;
import com.zalberio.graphics.RenderListener;
import com.zalberio.graphics.Renderer;
import com.zalberio.graphics.image.ImageUtil;
import com.zalberio.mapj.LogProvider;
import com.zalberio.util.MultiPartImageMimeType;
import com.zalberio.util.VMInfo;
import com.zalberio.util.servlet.ServletConnection;
import com.zalberio.xmlprot.FaultResponse;
import com.zalberio.xmlprot.ProtocolRequestType;
import com.zalberio.xmlprot.XMLUtils;
import com.zalberio.xmlprot.maplayers.ImageRequestComposer;
import com.zalberio.xmlprot.maplayers.MapImageRequest;

import java.awt.Image;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.TooManyListenersException;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Implementation class to support rendering over http.
 */
public class MapXtremeImageRenderer implements Renderer, Serializable
{
    // Maintenance note: At the moment this class only supports one chunked type at a time.
    // Its render method keeps a stream open until all the data for that given render
    // has been read.

    private static final int BUFFER_SIZE = 1024;
    /**
     * Used by the constructors that take no MIME type.
     */
    private static final String DEFAULT_MIME_TYPE = "image/gif";
    private static final String SECTION_NAME = "imagesection";
    private static final String BOUNDARY_PREFIX = "--";
    /**
     * Each part starts with "--imagesection"; the final boundary has a trailing "--", giving
     * "--imagesection--".
     */
    private static final String SECTION_BOUNDARY = BOUNDARY_PREFIX + SECTION_NAME;
    private static final String CONTENT_TYPE_HEADER = "Content-type: ";
    private static final String LENGTH_HEADER = "length: ";
    /**
     * Connection state is transient and is not serialized; a deserialized renderer needs a new
     * render before any read.
     */
    private transient volatile ServletConnection connection;
    private transient BufferedInputStream inputStream;
    private transient byte[] buffer;

    private transient RenderListener renderListener = null;

    /**
     * Set by interrupt and cleared at the start of each render; while true, toFile, toStream and
     * toImage do nothing and isDone reports true.
     */
    private volatile boolean cancelled = false;
    private String url, mimeType;
    private boolean multiPart;
    private int imageInterval;

    /**
     *
     * @param url the address of the MapXtreme server
     */
    public MapXtremeImageRenderer(String url)
    {
        this(url, DEFAULT_MIME_TYPE);
    }

    /**
     *
     * @param url the address of the MapXtreme server
     * @param multiPart true if server should return multi-part responses
     * @param imageInterval interval between image updates, in milliseconds
     */
    public MapXtremeImageRenderer(String url, boolean multiPart, int imageInterval)
    {
        this(url, DEFAULT_MIME_TYPE, multiPart, imageInterval);
    }

    /**
     * Creates a new image renderer pointing to the url specified.
     *
     * @param url the address of the MapXtreme server
     * @param mimeType the MIME type to of the image to be server. This should either be
     * the MIME type of an image format or a multipart MIME type string.
     */
    public MapXtremeImageRenderer(String url, String mimeType)
    {
        this(url, mimeType, false, 0);
    }

    /**
     * Constructor which accepts a full mime type, or just an image type, and multipart data
     * @param url url of MapXtreme server
     * @param mimeType MIME type of data to be returned. If multipart is <code>true</code>, this
     * can be either <code>image/type</code> or <code>multipart/x-mixed-replace; type=image/type;interval=interval</code>,
     * If multipart is <code>false</code>, this should be <code>image/type</code>.
     * @param multiPart true if the response is to be sent in multiple parts
     * @param imageInterval length of time between updates, in milliseconds
     */
    public MapXtremeImageRenderer(String url, String mimeType, boolean multiPart, int imageInterval)
    {
        // mime type could be anything
        if (multiPart && !MultiPartImageMimeType.isValid(mimeType))
        {
            // A plain image type is wrapped into the multipart form carrying the interval when
            // multipart output is requested.
            mimeType = MultiPartImageMimeType.valueOf(mimeType, imageInterval)
                .getValue();
        }
        this.url = url;
        this.mimeType = mimeType;
        // The flag comes from the resulting MIME type, not from the argument, so a multipart MIME
        // string sets it even when multiPart is false.
        this.multiPart = mimeType.startsWith("multipart");
        if (multiPart)
        {
            // The interval is only checked when multiPart is requested; otherwise any value is
            // stored, including the 0 passed by the two-argument constructor.
            if (imageInterval < 100)
            {
                throw new IllegalArgumentException("Invalid value for updateInterval - must be at least 100");
            }
        }
        this.imageInterval = imageInterval;
    }

    /**
     * Cleans up and closes all connections and streams
     */
    public void dispose()
    {
        cleanupConnection();
    }

    /**
     * Can be called repeatedly. The stream is closed before the connection, and errors while
     * closing it are ignored. Both fields are nulled so the next render opens a fresh connection.
     */
    public void cleanupConnection()
    {
        if (inputStream != null)
        {
            try
            {
                inputStream.close();
            }
            catch (IOException e)
            {
                // do nothing
            }
            inputStream = null;
        }

        if (connection != null)
        {
            connection.close();
            connection = null;
        }
    }

    /**
     * Adds a listener for begin and end of render. Note - only one listener can be registered at
     * a time.
     *
     * @param renderListener the listener
     * @throws TooManyListenersException if <code>addRenderListener</code> has already been called.
     */
    public synchronized void addRenderListener(RenderListener renderListener) throws TooManyListenersException
    {
        // Only one listener is allowed; it must be removed before another can be added.
        if (this.renderListener != null)
        {
            throw new TooManyListenersException();
        }
        this.renderListener = renderListener;
    }

    /**
     * Removes the supplied listener from the list of listeners.
     * 
     * Note that this object only allows for a single registered listener.
     * 
     * @param renderListener the listener to be removed.
     */
    public synchronized void removeRenderListener(RenderListener renderListener)
    {
        // Nothing changes unless the argument equals the registered listener.
        if (this.renderListener != null && this.renderListener.equals(renderListener))
        {
            this.renderListener = null;
        }
    }

    /**
     * Get the URL of the MapXtreme server
     *
     * @return the value of the url property
     */
    public String getURL()
    {
        return url;
    }

    /**
     * Set the URL of the MapXtreme server.
     */
    public void setURL(String url)
    {
        // Ends any pending response first, so no further reads go to the old server.
        interrupt();
        this.url = url;
    }

    /**
     * Gets the MIME type of the images expected from the server
     *
     * @return the MIME type of the images
     */
    public String getMimeType()
    {
        return mimeType;
    }

    /**
     * @return whether the server returns changing images.
     */
    public boolean isMultiPart()
    {
        return multiPart;
    }

    /**
     * Sets whether the server returns changing images.
     */
    public void setMultiPart(boolean multiPart)
    {
        // Returning early here avoids interrupting a render when nothing changes.
        if (multiPart == this.multiPart)
        {
            return;
        }
        interrupt();
        if (multiPart)
        {
            // Converts between "image/type" and the multipart form, keeping the image type.
            mimeType = MultiPartImageMimeType.valueOf(mimeType, imageInterval)
                .getValue();
        }
        else
        {
            mimeType = MultiPartImageMimeType.valueOf(mimeType)
                .getImageType();
        }
        this.multiPart = multiPart;
    }

    /**
     * @return the interval between updates, in milliseconds.
     */
    public int getImageInterval()
    {
        return imageInterval;
    }

    /**
     * Sets the interval between updates.
     *
     * @param imageInterval the interval between updates, in milliseconds
     * @throws IllegalArgumentException if imageInterval is less than 100
     */
    public void setImageInterval(int imageInterval)
    {
        // This check runs before the equality test, so values below 100 always throw.
        if (imageInterval < 100)
        {
            throw new IllegalArgumentException("updateInterval must be greater than 100");
        }
        if (imageInterval == this.imageInterval)
        {
            return;
        }
        interrupt();

        // The MIME type is only rewritten when it is already multipart. Otherwise the interval is
        // just stored for a later setMultiPart(true).
        if (MultiPartImageMimeType.isValid(mimeType))
        {
            MultiPartImageMimeType mt = MultiPartImageMimeType.valueOf(mimeType);
            mt.setInterval(imageInterval);
            mimeType = mt.getValue();
        }
        this.imageInterval = imageInterval;
    }

    /**
     * Render a map image request
     */
    public synchronized void render(ImageRequestComposer imageRequestComposer) throws Exception
    {
        render(imageRequestComposer.build());
    }

    /**
     * Render a map image request.
     * @param requestEnvelope a valid request envelope
     */
    public synchronized void render(Element requestEnvelope) throws Exception
    {
        // check we have been supplied with a request envelope.
        if (!requestEnvelope.getName().equals("RequestEnvelope"))
        {
            throw new IllegalArgumentException("Request Envelope not found.");
        }

        // Clears any earlier interrupt so the response to this request can be read.
        cancelled = false;
        boolean isAborted = false;
        MapImageRequest mir = new MapImageRequest(requestEnvelope.getChild("MapImageRequest"));
        // The flag is reset from the request's image format, overriding the value set through the
        // constructor or setMultiPart.
        multiPart = mir.getImageFormat().startsWith("multipart");

        // The results are CHUNKED for MULTIPART requests so we need
        // to keep the connection open when this function returns and maintain the
        // state of what has not been read yet. Non-multipart requests
        // are read in 1 big chunk no matter what the size of the map so we
        // don't need to retain state.
        try
        {
            // begin is sent before connecting. end is always sent in the finally block, with
            // isAborted true if sending failed.
            if (renderListener != null)
            {
                renderListener.begin(new RenderEvent(this));
            }

            // we are about to connect to the server
            // make sure any previous connection is closed
            cleanupConnection();

            // The connection stays open after this method returns. The response is read later
            // through toImage, toStream, toFile and isDone.
            connection = new ServletConnection(url, ProtocolRequestType.mapImage);
            OutputStream os = connection.getOutputStream();
            // The encoding is cached per URL by ServerCapability, so only the first render to a
            // server costs an extra round trip.
            String encoding = ServerCapability.getXMLEncoding(url);
            if (LogProvider.getLog().isDebugEnabled())
            {
                LogProvider.getLog().debug("Renderer using encoding: " + encoding);
            }
            XMLUtils.output(new Document(requestEnvelope), os, encoding);
            // Only the request is sent here. Reading the response is left to the caller.
            os.flush();
        }
        catch (Exception e)
        {
            // Closing here stops later reads from using a connection whose request was not fully
            // sent.
            isAborted = true;
            cleanupConnection();
            throw e;
        }
        finally
        {
            if (renderListener != null)
            {
                RenderEvent re = new RenderEvent(this, cancelled, isAborted);
                renderListener.end(re);
            }
        }
    }

    /**
     * Interrupts a rendering process, closing the connection.
     */
    public void interrupt()
    {
        cancelled = true;
        // Not synchronized, so a read in progress is cut short. Only the connection is closed
        // here; the reading thread, the next render or dispose clears the fields.
        final ServletConnection c = connection;
        if (c != null)
        {
            c.close();
        }
    }

    /**
     * Opened lazily and then reused, so the parts of a multipart response are read one after
     * another from the same stream.
     */
    private void ensureInputStream() throws Exception
    {
        if (inputStream == null)
        {
            inputStream = new BufferedInputStream(connection.getInputStream());
        }
    }

    private void allocateBuffer()
    {
        if (buffer == null)
        {
            // Holds 1025 bytes: 1024 of data plus the '\n' that readLine appends after a CR.
            buffer = new byte[BUFFER_SIZE + 1]; // one more char for CR LF at end
        }
    }

    /**
     * Renders the results of the request to a disk file. This method reads the contents of the data
     * stream from connection and writes them directly to the disk file.
     *
     * @param filename the path of the file to write to.
     * @throws Exception if there is an error writing the contents of the response to disk.
     */
    public synchronized void toFile(final String filename) throws Exception
    {
        // Once cancelled, no file is created.
        if (!cancelled)
        {
            final OutputStream out = new BufferedOutputStream(new FileOutputStream(filename));
            try
            {
                writeContent(out);
            }
            finally
            {
                out.close();
            }
        }
    }

    /**
     * Renders the results of the request to an output stream. This method reads the contents of the
     * data stream from connection and writes them directly to the output stream.
     *
     * @param out the OutputStream to which the server response will be sent.
     * @throws Exception if there is an error writing the contents of the response to out.
     */
    public synchronized void toStream(OutputStream out) throws Exception
    {
        if (!cancelled)
        {
            writeContent(out);
        }
    }

    /**
     * Renders the results of the request to an image.
     */
    public synchronized Image toImage() throws Exception
    {
        Image image = null;
        if (!cancelled)
        {
            // Throws if the server answered with an XML fault instead of image data.
            checkForFault();
            // Inside an applet or for a multipart response the bytes go through toStream first,
            // which applies the multipart length framing, and the image is built from them.
            if (multiPart || VMInfo.isInsideApplet())
            {
                // inside an applet, copy the response into memory and build the image from the bytes
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                toStream(baos);
                image = ImageUtil.toImage(baos.toByteArray());
                baos.close();
            }
            else
            {
                // otherwise read the image straight from the input stream
                image = ImageUtil.getImage(inputStream);
            }
        }
        return image;
    }

    /**
     * Every read entry point calls this, and it also opens the input stream. An exact "text/xml"
     * content type means a fault. In that case the whole body is parsed and an exception is always
     * thrown.
     */
    private void checkForFault() throws Exception
    {
        ensureInputStream();
        if (connection.getContentType().equals("text/xml"))
        {
            SAXBuilder sb = new SAXBuilder(false);
            // do not resolve external entities in the server response
            sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
            sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Element error = null;
            try
            {
                final Document doc = sb.build(inputStream);
                error = doc.getRootElement().getChild("MapImageFaultResponse");
            }
            catch (JDOMException e)
            {
                // A body that cannot be parsed is still reported as a render error, with the parse
                // exception kept as the cause.
                throw new RuntimeException("Error rendering: No error message provided.", e);
            }
            if (error == null)
            {
                throw new RuntimeException("Error rendering: No error message provided.");
            }
            if (!error.getName().equals("MapImageFaultResponse"))
            {
                throw new RuntimeException("Expecting a MapImageFaultResponse but received "
                    + error.getName());
            }
            FaultResponse fr = new FaultResponse(error);
            throw new RuntimeException("Error rendering: Message=" + fr.getMessage());
        }
    }

    /**
     * Copies the image data of the current response, or of the current part of a
     * multipart response, to the given stream.
     */
    private void writeContent(OutputStream out) throws Exception
    {
        if (buffer == null)
        {
            buffer = new byte[BUFFER_SIZE + 1]; // one more char for CR LF at end
        }

        try
        {
            checkForFault();

            // if we get here we know its not xml
            int c;
            allocateBuffer();
            if (multiPart)
            {
                // For multipart, isDone must run first: it consumes the boundary and Content-type
                // lines, leaving "length: N" next.
                String imgLenStr = readLine(inputStream, buffer);
                if (!imgLenStr.startsWith(LENGTH_HEADER))
                {
                    throw new Exception("Expected length line, read: " + imgLenStr);
                }
                int imageLen = 0;
                // "length: 12345" gives 12345. A non-numeric value throws NumberFormatException,
                // which closes the connection below.
                imageLen = Integer.parseInt(imgLenStr.substring(LENGTH_HEADER.length()));
                // ignore the crlf after the length
                readLine(inputStream, buffer);

                int actualLen = 0;
                // Reads exactly imageLen bytes so the next boundary is left in the stream. Reads
                // may return less than asked; 2500 bytes take at least three reads (1024, 1024,
                // 452).
                while (imageLen > 0)
                {
                    final int readAmount = Math.min(BUFFER_SIZE, imageLen);
                    actualLen = inputStream.read(buffer, 0, readAmount);
                    imageLen -= actualLen;
                    out.write(buffer, 0, actualLen);
                }
            }
            else
            {
                // Without framing, everything up to end of stream is the image.
                while ((c = inputStream.read()) != -1)
                {
                    out.write(c);
                }
            }
            out.flush();
        }
        catch (Exception e)
        {
            // After any failure the connection is gone, so a later isDone returns true.
            cleanupConnection();
            throw e;
        }
    }

    /**
     * Returns a true or false value indicating if there are any more images remaining in the connection.
     *
     * @return <code>true</code> if there are no more images to be read, otherwise <code>false</code>.
     * @throws IOException if there is an error reading the response.
     */
    public synchronized boolean isDone() throws IOException
    {
        // Starting at true means a cancelled renderer, or one without an open connection, reports
        // that nothing is left.
        boolean done = true;
        if (!cancelled && connection != null)
        {
            try
            {
                checkForFault();
                allocateBuffer();
                if (multiPart)
                {
                    // <boundary>
                    // Content-type: image/gif
                    // length: 12345
                    // <crlf>
                    // <raw bytes>

                    String sectionTerminator = readLine(inputStream, buffer);

                    // will be != null unless we have a bug.
                    if (sectionTerminator != null)
                    {
                        // readLine never returns null. At end of stream it yields "", which fails
                        // the boundary check and ends reading.
                        sectionTerminator = sectionTerminator.trim();
                        if (!sectionTerminator.startsWith(SECTION_BOUNDARY))
                        {
                            throw new Exception("Unexpected section boundary: "
                                + sectionTerminator);
                        }
                        // "--imagesection" means another part follows; "--imagesection--" ends the
                        // response.
                        done = sectionTerminator.endsWith(BOUNDARY_PREFIX);
                    }
                    // still more to read, ignore contentType line
                    if (!done)
                    {
                        // Consumes the Content-type line so that writeContent starts at the length
                        // line.
                        readLine(inputStream, buffer);
                    }
                }
                else
                {
                    if (!inputStream.markSupported())
                    {
                        throw new Exception("Need markable stream");
                    }
                    // Peeks one byte and resets, so the first image byte is not lost when data
                    // remains.
                    inputStream.mark(1);
                    done = inputStream.read() == -1;
                    if (!done)
                    {
                        inputStream.reset();
                    }
                }
                if (done)
                {
                    // The connection is released as soon as the last part has been seen.
                    cleanupConnection();
                }
            }
            catch (Exception e)
            {
                cleanupConnection();
                // Exceptions are passed on to the caller as an IOException.
                if (e instanceof IOException)
                {
                    throw (IOException)e;
                }
                final IOException ioe = new IOException(e.getMessage());
                ioe.initCause(e);
                throw ioe;
            }
        }
        return done;
    }

    /**
     * Only the URL and MIME type are replaced. The multipart flag is set again from the request on
     * the next render.
     */
    public void set( final RendererParams rendParams )
    {
        this.interrupt();
        url = rendParams.getURL();
        mimeType = rendParams.getMime();
    }

    /**
     * Read a string from a stream.
     *
     * @param buffer - something to read bytes into
     * @throws IOException as default
     *
     * @return a string
     */
    private String readLine(final BufferedInputStream stream, final byte[] buffer) throws IOException
    {
        // Reads byte by byte until CR, LF or end of stream, storing the terminator as well. A line
        // must fit in the buffer, or indexing past its end throws.
        int c;
        int off = 0;
        while ((c = stream.read()) != -1)
        {
            buffer[off++] = (byte)c;
            final char t = (char)c;
            if (t == '\n' || t == '\r')
            {
                break;
            }
        }
        // For CR, the next byte is peeked: an LF is consumed as part of CRLF, anything else
        // (including end of stream) is pushed back.
        if ((char)c == '\r')
        {
            stream.mark(1);
            c = stream.read();
            if (c != (int)'\n')
            {
                stream.reset();
            }
            else
            {
                buffer[off++] = '\n';
            }
        }
        // Decoded with the platform charset. trim strips the line terminator and surrounding
        // spaces.
        return (new String(buffer, 0, off)).trim();
    }

    /**
     * Returns the full MIME type, the same as getMimeType, including the multipart form.
     */
    public String getImageType()
    {
        return mimeType;
    }
}
