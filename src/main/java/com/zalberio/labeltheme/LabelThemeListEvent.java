package com.zalberio.labeltheme;

import java.util.EventObject;

/**
 * A change of a LabelThemeList: its id ("ThemeAdded", "ThemeRemoved", "ThemesRemoved") and the
 * themes concerned.
 */
public class LabelThemeListEvent extends EventObject
{
    private final String id;
    private final LabelTheme[] themes;

    public LabelThemeListEvent(Object source, String id, LabelTheme[] themes)
    {
        super(source);
        this.id = id;
        this.themes = themes;
    }

    public String getId() { return id; }

    public LabelTheme[] getThemes() { return themes; }
}
