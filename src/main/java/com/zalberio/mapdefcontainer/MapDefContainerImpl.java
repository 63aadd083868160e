package com.zalberio.mapdefcontainer;

import com.zalberio.xmlprot.XMLUtils;

/**
 * Holds the encoding, formatting and doctype settings shared by the map definition containers.
 * Subclasses store and read the definitions.
 */
public abstract class MapDefContainerImpl implements MapDefContainer {

    private final String m_encoding = XMLUtils.getXmlEncoding();
    private final boolean m_humanReadable = true;
    private final boolean m_doctypeIncluded = true;

    public abstract String load(String name) throws Exception;

    public abstract void save(String name, String mapDef) throws Exception;

    public String getEncoding() {
        return m_encoding;
    }

    public boolean isHumanReadable() {
        return m_humanReadable;
    }

    public boolean isDoctypeIncluded() {
        return m_doctypeIncluded;
    }
}
