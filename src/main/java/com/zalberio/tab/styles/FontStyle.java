/*
 * Immutable TAB font that holds only a name; equality and hash follow the name, and a null name is
 * allowed and equals only another null name.
 */
package com.zalberio.tab.styles;

/**
 * A TAB font: the font name.
 */
public class FontStyle implements TABStyle
{
    public static final FontStyle DEFAULT_FONT = new FontStyle("Arial");

    private final String name;

    public FontStyle(String name)
    {
        this.name = name;
    }

    public FontStyle(FontStyle f)
    {
        this(f.name);
    }

    public int getType() { return FONT; }

    public String getName() { return name; }

    public boolean equals(Object o)
    {
        return o instanceof FontStyle && PenStyle.eq(name, ((FontStyle) o).name);
    }

    public int hashCode()
    {
        return name == null ? 0 : name.hashCode();
    }
}
