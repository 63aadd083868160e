package com.zalberio.labeltheme;

import com.zalberio.dp.Feature;
import com.zalberio.dp.TableInfo;

import java.util.Iterator;
import java.util.Locale;

/**
 * A rule that gives the label settings for a feature.
 */
public interface LabelTheme
{
    /**
     * Fills info with the label settings for the feature and returns it, or returns null when
     * the theme does not apply to the feature.
     */
    public LabelInfo lookup(Feature feature, TableInfo tableInfo, LabelInfo info, Locale locale) throws Exception;

    /** The names of the columns the theme reads. */
    public Iterator getColumnNames();

    public String getName();

    public Object clone();
}
