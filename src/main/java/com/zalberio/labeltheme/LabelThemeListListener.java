package com.zalberio.labeltheme;

import java.util.EventListener;

/**
 * Told when themes are added to or removed from a LabelThemeList.
 */
public interface LabelThemeListListener extends EventListener
{
    public void themeListChanged(LabelThemeListEvent e);
}
