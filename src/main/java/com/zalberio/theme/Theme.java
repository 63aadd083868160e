package com.zalberio.theme;

import com.zalberio.dp.Feature;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.Rendition;

import java.io.Serializable;
import java.util.Iterator;

import org.jdom.Element;

/**
 * A rule that gives features of a layer a style. Themes are held in a {@link ThemeList}.
 */
public interface Theme extends Serializable, Cloneable {

    String getName();

    /**
     * @return the names (String) of the columns the theme reads
     */
    Iterator getColumnNames();

    /**
     * @return the style the theme gives the feature, or null when the theme does not apply to it
     */
    Rendition lookup(Feature feature, TableInfo tableInfo) throws Exception;

    /**
     * @param tableInfo the table of the layer; a selection theme names its key columns from it
     * @return the XML form of the theme, a child of a FeatureThemeList element, as
     * {@link ThemeList#createTheme(Element)} reads it
     */
    Element toElement(TableInfo tableInfo) throws Exception;

    Object clone();
}
