package com.zalberio.dp;

import java.io.Serializable;

/**
 * How the style of a feature is stored in a table column: not at all, as MapBasic style text, as
 * an XML rendition, or to be determined from the column.
 */
public final class RenditionType implements Serializable
{
    public static final RenditionType none = new RenditionType("none");
    public static final RenditionType mapbasic = new RenditionType("mapbasic");
    public static final RenditionType mapxtreme = new RenditionType("mapxtreme");
    public static final RenditionType determine = new RenditionType("determine");

    private final String name;

    private RenditionType(String name)
    {
        this.name = name;
    }

    /** Keeps the shared instances unique after deserialization, since callers compare with ==. */
    private Object readResolve()
    {
        if (name.equals("mapbasic")) return mapbasic;
        if (name.equals("mapxtreme")) return mapxtreme;
        if (name.equals("determine")) return determine;
        return none;
    }

    public String toString()
    {
        return name;
    }
}
