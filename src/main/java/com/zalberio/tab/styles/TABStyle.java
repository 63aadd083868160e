package com.zalberio.tab.styles;

import java.io.Serializable;

/**
 * One style of a TAB table: pen (1), brush (2), font (3), symbol (4) or font pen (5).
 */
public interface TABStyle extends Serializable
{
    public static final int PEN = 1;
    public static final int BRUSH = 2;
    public static final int FONT = 3;
    public static final int SYMBOL = 4;
    public static final int FONT_PEN = 5;

    /** The type code of this style. */
    public int getType();
}
