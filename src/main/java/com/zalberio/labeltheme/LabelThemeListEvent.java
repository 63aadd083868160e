package com.zalberio.labeltheme;

import java.util.EventObject;

/**
 * A change of a LabelThemeList. The id ("ThemeAdded", "ThemeRemoved", "ThemesRemoved") and the
 * themes concerned are taken but not kept: no listener reads them.
 */
public class LabelThemeListEvent extends EventObject
{
    public LabelThemeListEvent(Object source, String id, LabelTheme[] themes)
    {
        super(source);
    }
}
