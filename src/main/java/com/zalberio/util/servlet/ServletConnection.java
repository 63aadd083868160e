package com.zalberio.util.servlet;

import com.zalberio.xmlprot.ProtocolRequestType;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Client side of the XML protocol: an HTTP POST of an XML request to a servlet, whose reply is
 * then read. The connection is opened on first use. The request is marked with the headers
 * MI_XMLProtocolRequest (the request type) and MI_XMLProtocolVersion.
 */
public class ServletConnection {
    private final String m_url;
    private final ProtocolRequestType m_type;
    private URLConnection m_conn;
    private InputStream m_in;

    public ServletConnection(String url, ProtocolRequestType type) {
        m_url = url;
        m_type = type;
    }

    /**
     * Opens (once) and returns the underlying connection, so that request headers can be set
     * before the body is sent.
     */
    public synchronized URLConnection open() throws IOException {
        if (m_conn == null) {
            URLConnection c = new URL(m_url).openConnection();
            c.setDoOutput(true);
            c.setDoInput(true);
            c.setUseCaches(false);
            if (c instanceof HttpURLConnection) {
                ((HttpURLConnection) c).setRequestMethod("POST");
            }
            c.setRequestProperty("Content-Type", "text/xml");
            c.setRequestProperty("MI_XMLProtocolRequest", m_type.getTypeHeader());
            c.setRequestProperty("MI_XMLProtocolVersion", m_type.getCurrentVersionHeader());
            m_conn = c;
        }
        return m_conn;
    }

    /** The request body; closing it sends the request. */
    public OutputStream getOutputStream() throws IOException {
        final URLConnection c = open();
        return new FilterOutputStream(c.getOutputStream()) {
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
            }

            public void close() throws IOException {
                super.close();
                if (c instanceof HttpURLConnection) {
                    ((HttpURLConnection) c).getResponseCode();
                }
            }
        };
    }

    /** The reply body (for an HTTP error status, the error body when there is one). */
    public synchronized InputStream getInputStream() throws IOException {
        if (m_in == null) {
            URLConnection c = open();
            try {
                m_in = c.getInputStream();
            } catch (IOException e) {
                InputStream err = c instanceof HttpURLConnection ? ((HttpURLConnection) c).getErrorStream() : null;
                if (err == null) {
                    throw e;
                }
                m_in = err;
            }
        }
        return m_in;
    }

    /** The reply content type, or null when there is no reply. */
    public String getContentType() {
        try {
            return open().getContentType();
        } catch (IOException e) {
            return null;
        }
    }

    /** A reply header, or null when absent or there is no reply. */
    public String getHeaderField(String name) {
        try {
            return open().getHeaderField(name);
        } catch (IOException e) {
            return null;
        }
    }

    /** Releases the connection; may be called more than once. */
    public synchronized void close() {
        if (m_in != null) {
            try {
                m_in.close();
            } catch (IOException e) {
                // ignore
            }
            m_in = null;
        }
        if (m_conn instanceof HttpURLConnection) {
            ((HttpURLConnection) m_conn).disconnect();
        }
        m_conn = null;
    }
}
