/*
 * Label style flags; WHITE_BORDER has the value 256, the same as FONT_STYLE_HALO.
 */
package com.zalberio.tab;

public interface LabelStyleConstants
{
    public final static int PLAIN = 0;

    public final static int BOLD = 1;

    public final static int BLACK_BORDER = 16;

    public final static int DROP_SHADOW = 32;
    
    public final static int WHITE_BORDER = 256;
}
