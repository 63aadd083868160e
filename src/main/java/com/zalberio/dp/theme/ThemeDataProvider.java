/*
 * Decorates another DataProvider so that each feature it returns is drawn with the renditions of a
 * list of feature themes. Every feature query first widens the caller's columns with the columns
 * the themes read, forwards the query to the wrapped provider, then wraps the result in a
 * ThemedFeatureSet told how many leading columns the caller asked for. As features are read, that
 * set looks up the theme rendition against the full source columns, merges it over the feature's
 * own rendition, and trims the appended theme columns from both the attributes and the table info.
 * Table info and column statistics pass straight through unthemed.
 */
package com.zalberio.dp.theme;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.util.FeatureImpl;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.theme.ThemeList;
import com.zalberio.unit.Unit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Wraps a data provider and gives the features it returns the renditions of the feature themes
 * of a FeatureThemeList. Columns the themes read are fetched too, and taken off again before the
 * features are handed out.
 */
public class ThemeDataProvider implements DataProvider, Serializable
{
    /**
     * The wrapped provider; every query, table-info call and dispose is forwarded to it.
     */
    private DataProvider provider;
    /**
     * Parsed once from the XML element and read by every feature set this provider returns.
     */
    private ThemeList themes;

    public ThemeDataProvider(DataProvider provider, Element featureThemeList)
    {
        this.provider = provider;
        // Any parse failure is rethrown as IllegalArgumentException carrying only the cause's
        // message, so the constructor declares no checked exception.
        try {
            themes = new ThemeList(featureThemeList);
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid FeatureThemeList: " + e.getMessage());
        }
    }

    public void dispose() throws Exception
    {
        provider.dispose();
    }

    /**
     * Returns the wrapped provider's info with all its columns; only the feature sets returned by
     * the queries carry trimmed info.
     */
    public TableInfo getTableInfo(TableDescHelper tableHelper) throws Exception
    {
        return provider.getTableInfo(tableHelper);
    }

    public FeatureSet queryAll(TableDescHelper th, String[] columns, CoordSys cs, QueryParams qp) throws Exception
    {
        // Each feature query takes the same three steps: widen the columns, query the source with
        // them, and wrap the result so the extra columns come off again. keptCount works from the
        // caller's columns, not from all.
        String[] all = columns(th, columns);
        return themed(provider.queryAll(th, all, cs, qp), all, keptCount(th, columns));
    }

    public FeatureSet queryAtPoint(TableDescHelper th, String[] columns, CoordSys cs, DoublePoint point,
                                   CoordSys pointCoordSys, QueryParams qp) throws Exception
    {
        String[] all = columns(th, columns);
        return themed(provider.queryAtPoint(th, all, cs, point, pointCoordSys, qp), all, keptCount(th, columns));
    }

    public FeatureSet queryByAttribute(TableDescHelper th, String[] columns, CoordSys cs, Attribute attribute,
                                      String columnName, QueryParams qp) throws Exception
    {
        String[] all = columns(th, columns);
        return themed(provider.queryByAttribute(th, all, cs, attribute, columnName, qp), all, keptCount(th, columns));
    }

    public FeatureSet queryByAttributes(TableDescHelper th, CoordSys cs, List columns, List testColumns,
                                       List operators, List tuples, QueryParams qp) throws Exception
    {
        // The list form is turned into an array so the shared column helpers apply, then back into
        // a list for the source; when all is null the source gets an empty list rather than null.
        String[] asked = columns == null ? null : (String[]) columns.toArray(new String[columns.size()]);
        String[] all = columns(th, asked);
        ArrayList list = new ArrayList();
        for (int i = 0; all != null && i < all.length; i++)
            list.add(all[i]);
        return themed(provider.queryByAttributes(th, cs, list, testColumns, operators, tuples, qp), all,
                      keptCount(th, asked));
    }

    public FeatureSet queryByPrimaryKey(TableDescHelper th, String[] columns, CoordSys cs, PrimaryKey[] keys,
                                       QueryParams qp) throws Exception
    {
        String[] all = columns(th, columns);
        return themed(provider.queryByPrimaryKey(th, all, cs, keys, qp), all, keptCount(th, columns));
    }

    public ColumnStatistics queryForColumnStatistics(TableDescHelper th, String column, QueryParams qp)
        throws Exception
    {
        // Statistics come straight from the source; the themes play no part.
        return provider.queryForColumnStatistics(th, column, qp);
    }

    public FeatureSet queryInRadius(TableDescHelper th, String[] columns, CoordSys cs, DoublePoint center,
                                    double radius, Unit unit, QueryParams qp) throws Exception
    {
        String[] all = columns(th, columns);
        return themed(provider.queryInRadius(th, all, cs, center, radius, unit, qp), all, keptCount(th, columns));
    }

    public FeatureSet queryInRect(TableDescHelper th, String[] columns, CoordSys cs, DoubleRect rect, QueryParams qp)
        throws Exception
    {
        String[] all = columns(th, columns);
        return themed(provider.queryInRect(th, all, cs, rect, qp), all, keptCount(th, columns));
    }

    public FeatureSet queryInRegion(TableDescHelper th, String[] columns, CoordSys cs, Geometry region,
                                    QueryParams qp) throws Exception
    {
        String[] all = columns(th, columns);
        return themed(provider.queryInRegion(th, all, cs, region, qp), all, keptCount(th, columns));
    }

    /** The asked columns (all of the table's when null) followed by the theme columns not among them. */
    private String[] columns(TableDescHelper th, String[] asked) throws Exception
    {
        ArrayList cols = new ArrayList();
        // A null request means all of the table's columns, so they are listed here to give the
        // theme columns a place to be appended after.
        if (asked != null) {
            for (int i = 0; i < asked.length; i++)
                cols.add(asked[i]);
        } else {
            TableInfo ti = provider.getTableInfo(th);
            for (int i = 0; ti != null && i < ti.getColumnCount(); i++)
                cols.add(ti.getColumnName(i));
        }
        // Theme columns are added once each, in theme order, and skipped if already present in any
        // letter case; e.g. asked {Name, Pop} with a theme reading pop and Color gives {Name, Pop,
        // Color}.
        for (int t = 0; t < themes.size(); t++) {
            for (Iterator it = themes.elementAt(t).getColumnNames(); it.hasNext();) {
                String c = (String) it.next();
                if (!containsIgnoreCase(cols, c))
                    cols.add(c);
            }
        }
        // Null comes back only when nothing was asked and neither the table nor the themes give
        // any column; an explicit empty request stays an empty array.
        return cols.isEmpty() && asked == null ? null : (String[]) cols.toArray(new String[cols.size()]);
    }

    /** The number of leading columns of all the caller gets back. */
    private int keptCount(TableDescHelper th, String[] asked) throws Exception
    {
        // In the example above this gives 2, so Color at position 2 is the one extra column.
        if (asked != null)
            return asked.length;
        TableInfo ti = provider.getTableInfo(th);
        // Missing table info counts as zero kept columns.
        return ti == null ? 0 : ti.getColumnCount();
    }

    private static boolean containsIgnoreCase(List l, String s)
    {
        for (int i = 0; i < l.size(); i++)
            if (((String) l.get(i)).equalsIgnoreCase(s))
                return true;
        return false;
    }

    private FeatureSet themed(FeatureSet fs, String[] all, int kept) throws Exception
    {
        // extra is the number of appended theme columns; it is 0 when all is null, and then the
        // set passes attributes through untrimmed.
        return fs == null ? null : new ThemedFeatureSet(fs, all == null ? 0 : all.length - kept, kept);
    }

    /**
     * The features of the wrapped set with the theme renditions merged over their own (or over the
     * set's rendition), and the theme columns (positions kept .. kept + extra) taken off unless
     * they hold a key.
     */
    private class ThemedFeatureSet implements FeatureSet
    {
        private FeatureSet source;
        /**
         * The untrimmed info, used for the theme lookup, whose column positions match the source
         * features.
         */
        private TableInfo sourceInfo;
        /**
         * The info handed out: the same object as sourceInfo unless columns were dropped.
         */
        private TableInfo info;
        /**
         * The source column index for each kept position; null means attributes are copied as they
         * are.
         */
        private int[] keep;

        ThemedFeatureSet(FeatureSet source, int extra, int kept) throws Exception
        {
            this.source = source;
            sourceInfo = source.getTableInfo();
            info = sourceInfo;
            // With no appended columns, or no info to trim, nothing is removed.
            if (extra <= 0 || sourceInfo == null)
                return;
            int n = sourceInfo.getColumnCount();
            int[] keys = sourceInfo.getPrimaryKeyInfo();
            int[] newIndex = new int[n];
            ArrayList keptColumns = new ArrayList();
            for (int i = 0; i < n; i++) {
                boolean key = false;
                for (int k = 0; keys != null && k < keys.length; k++)
                    key |= keys[k] == i;
                newIndex[i] = -1;
                // Relies on the source returning columns in the order of all: the caller's first,
                // then the theme ones. A theme column that is also a key is kept; e.g. kept 2,
                // extra 1 and keys {2} keep Color, while keys {0} drop it and keep becomes {0, 1}.
                if (i < kept || i >= kept + extra || key) {
                    newIndex[i] = keptColumns.size();
                    keptColumns.add(new Integer(i));
                }
            }
            keep = new int[keptColumns.size()];
            String[] names = new String[keep.length];
            int[] types = new int[keep.length];
            for (int i = 0; i < keep.length; i++) {
                keep[i] = ((Integer) keptColumns.get(i)).intValue();
                names[i] = sourceInfo.getColumnName(keep[i]);
                types[i] = sourceInfo.getColumnType(keep[i]);
            }
            // Key positions are remapped to the trimmed order; every key column was kept above, so
            // no entry becomes -1.
            int[] newKeys = null;
            if (keys != null) {
                newKeys = new int[keys.length];
                for (int k = 0; k < keys.length; k++)
                    newKeys[k] = newIndex[keys[k]];
            }
            // Only names, types and keys change; the name, coordinate system, raster flag and
            // bounds come from the source info.
            info = new TableInfoImpl(sourceInfo.getName(), sourceInfo.getCoordSys(), names, types, names.length,
                                     newKeys, sourceInfo.hasRaster(), sourceInfo.getBounds());
        }

        public Feature getNextFeature() throws Exception
        {
            Feature f = source.getNextFeature();
            if (f == null)
                return null;
            Rendition rendition = f.getRendition();
            // The lookup sees the feature with all its columns, before the theme columns are
            // dropped below.
            Rendition r = themes.lookup(f, sourceInfo);
            if (r != null) {
                // With no rendition of its own the feature uses the set's rendition as the base;
                // the merge writes into the result of getCopy, or into a fresh RenditionImpl when
                // neither exists.
                Rendition base = rendition != null ? rendition : source.getRendition();
                rendition = base != null ? base.getCopy() : new RenditionImpl();
                // Fill and stroke are handled before the merge so a theme colour is not hidden by
                // a zero opacity in the base.
                showOver(rendition, r, Rendition.FILL, Rendition.FILL_OPACITY);
                showOver(rendition, r, Rendition.STROKE, Rendition.STROKE_OPACITY);
                rendition.merge(r);
            }
            // A kept index past the feature's attribute count yields a null attribute instead of
            // failing.
            Attribute[] attrs = new Attribute[keep == null ? f.getAttributeCount() : keep.length];
            for (int i = 0; i < attrs.length; i++)
                attrs[i] = keep == null ? f.getAttribute(i) : keep[i] < f.getAttributeCount() ? f.getAttribute(keep[i]) : null;
            // Only the attributes and rendition change; the key, geometry, label rendition and
            // raster are passed on.
            return new FeatureImpl(f.getPrimaryKey(), f.getGeometry(), attrs, rendition, f.getLabelRendition(),
                                   f.getRaster());
        }

        /** A theme's paint shows over a feature's "none" (opacity 0) unless the theme sets an opacity. */
        private void showOver(Rendition rendition, Rendition theme, Rendition.Property paint, Rendition.Property opacity)
        {
            // The opacity is cleared only when it is a Number equal to 0 and the theme sets a
            // paint for that property; any other opacity in the base is left to the merge.
            Object o = rendition.getValue(opacity);
            if (theme.getValue(paint) != null && o instanceof Number && ((Number) o).floatValue() == 0)
                rendition.setValue(opacity, null);
        }

        public TableInfo getTableInfo()
        {
            return info;
        }

        public Rendition getRendition() throws Exception
        {
            // The set-level rendition stays the source's; theme renditions are applied per feature
            // only.
            return source.getRendition();
        }

        public void dispose() throws Exception
        {
            source.dispose();
        }

        public boolean isRewindable()
        {
            return source.isRewindable();
        }

        public void rewind() throws Exception
        {
            // The wrapper keeps no cursor of its own, so rewinding the source is enough.
            source.rewind();
        }
    }
}
