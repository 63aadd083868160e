/*
 * Integer font style flags; each nonzero value is a distinct power of two, so flags combine with
 * bitwise OR, for example BOLD | UNDERLINE = 5, and are tested with AND.
 */
package com.zalberio.tab;

public interface FontStyleConstants
{
    /**
     * The plain font style constant.
     */
    public final static int FONT_STYLE_PLAIN = 0;
    
    public final static int FONT_STYLE_BOLD = 1;
    
    public final static int FONT_STYLE_ITALIC = 2;
    
    public final static int FONT_STYLE_UNDERLINE = 4;
    
    public final static int FONT_STYLE_BORDER = 16;
    
    public final static int FONT_STYLE_SHADOW = 32;
    
    public final static int FONT_STYLE_HALO = 256;
    
    public final static int FONT_STYLE_ALLCAPS = 512;
    
    public final static int FONT_STYLE_EXPANDED = 1024;

}
