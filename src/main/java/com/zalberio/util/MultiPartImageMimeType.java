package com.zalberio.util;

/**
 * The multipart MIME type of a stream of images:
 * "multipart/x-mixed-replace; type=image/type;interval=interval".
 */
public class MultiPartImageMimeType {
    private static final String PREFIX = "multipart/x-mixed-replace";
    private String m_imageType;
    private int m_interval;

    private MultiPartImageMimeType(String imageType, int interval) {
        m_imageType = imageType;
        m_interval = interval;
    }

    /** True for a string in the multipart form, naming an image type. */
    public static boolean isValid(String mimeType) {
        return mimeType != null && mimeType.trim().toLowerCase().startsWith(PREFIX)
            && param(mimeType, "type") != null;
    }

    /** Reads a multipart type, or wraps a plain "image/x" type (interval 0). */
    public static MultiPartImageMimeType valueOf(String mimeType) {
        if (!isValid(mimeType)) {
            return new MultiPartImageMimeType(mimeType.trim(), 0);
        }
        String interval = param(mimeType, "interval");
        return new MultiPartImageMimeType(param(mimeType, "type"),
            interval == null ? 0 : Integer.parseInt(interval));
    }

    /** As valueOf(String), with the given interval. */
    public static MultiPartImageMimeType valueOf(String mimeType, int interval) {
        MultiPartImageMimeType mt = valueOf(mimeType);
        mt.setInterval(interval);
        return mt;
    }

    private static String param(String mimeType, String name) {
        String[] parts = mimeType.split(";");
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (eq > 0 && parts[i].substring(0, eq).trim().equalsIgnoreCase(name)) {
                return parts[i].substring(eq + 1).trim();
            }
        }
        return null;
    }

    public String getValue() {
        return PREFIX + "; type=" + m_imageType + ";interval=" + m_interval;
    }

    public String getImageType() {
        return m_imageType;
    }

    public void setInterval(int interval) {
        m_interval = interval;
    }

    public String toString() {
        return getValue();
    }
}
