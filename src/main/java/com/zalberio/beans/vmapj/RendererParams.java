package com.zalberio.beans.vmapj;

/**
 * The connection parameters of a remote renderer: the server URL and the image MIME type.
 */
public class RendererParams {

    private String m_url;
    private String m_mime;

    public RendererParams(String url, String mime) {
        m_url = url;
        m_mime = mime;
    }

    public String getURL() {
        return m_url;
    }

    public String getMime() {
        return m_mime;
    }
}
