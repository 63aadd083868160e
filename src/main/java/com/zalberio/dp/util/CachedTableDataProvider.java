package com.zalberio.dp.util;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.annotation.AnnotationDataProvider;
import com.zalberio.dp.annotation.AnnotationTableDescHelper;
import com.zalberio.graphics.Rendition;
import com.zalberio.unit.Unit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the providers of file tables (shapefiles, TAB tables): each table is read once into a
 * provider that holds it, and every query is answered by that provider. Feature tables are held
 * in memory by an AnnotationDataProvider and queried as annotation tables are; the key of a
 * feature is its record number.
 */
public abstract class CachedTableDataProvider implements DataProvider {

    /** A table read: the provider that holds it and the helper that names it there. */
    protected static class Table {
        final DataProvider provider;
        final TableDescHelper helper;

        public Table(DataProvider provider, TableDescHelper helper) {
            this.provider = provider;
            this.helper = helper;
        }

        /** An empty feature table, held in memory. */
        public Table(TableInfoImpl info) throws Exception {
            this(new AnnotationDataProvider(), new AnnotationTableDescHelper(info.getName()));
            ((AnnotationDataProvider) provider).createTable(info);
        }

        /** Adds the feature of record number row (its key). */
        public void add(int row, Geometry g, Attribute[] atts, Rendition r) throws Exception {
            ((AnnotationDataProvider) provider).addFeature(helper,
                new FeatureImpl(new PrimaryKey(new Attribute(row)), g, atts, r, null, null), false);
        }
    }

    /** Table key -> Table. */
    private final Map tables = new HashMap();

    /** The key that the table is held under. */
    protected abstract String key(TableDescHelper tdh);

    protected abstract Table read(TableDescHelper tdh) throws Exception;

    private synchronized Table table(TableDescHelper tdh) throws Exception {
        Table t = (Table) tables.get(key(tdh));
        if (t == null) {
            t = read(tdh);
            tables.put(key(tdh), t);
        }
        return t;
    }

    /** The file beside f (same name) with the extension ext, in upper case when only that exists. */
    protected static File sibling(File f, String ext) {
        String base = f.getName().replaceFirst("\\.[^.]*$", "");
        File s = new File(f.getParentFile(), base + ext);
        File upper = new File(f.getParentFile(), base + ext.toUpperCase());
        return !s.exists() && upper.exists() ? upper : s;
    }

    protected static ByteBuffer load(File f) throws Exception {
        return ByteBuffer.wrap(Files.readAllBytes(f.toPath()));
    }

    public void dispose() throws Exception {
        tables.clear();
    }

    public TableInfo getTableInfo(TableDescHelper tdh) throws Exception {
        Table t = table(tdh);
        return t.provider.getTableInfo(t.helper);
    }

    public FeatureSet queryAll(TableDescHelper tdh, String[] columns, CoordSys cs, QueryParams qp) throws Exception {
        Table t = table(tdh);
        return t.provider.queryAll(t.helper, columns, cs, qp);
    }

    public FeatureSet queryAtPoint(TableDescHelper tdh, String[] columns, CoordSys cs, DoublePoint p, CoordSys pointCs,
                                   QueryParams qp) throws Exception {
        Table t = table(tdh);
        return t.provider.queryAtPoint(t.helper, columns, cs, p, pointCs, qp);
    }

    public FeatureSet queryByAttribute(TableDescHelper tdh, String[] columns, CoordSys cs, Attribute value,
                                       String column, QueryParams qp) throws Exception {
        Table t = table(tdh);
        return t.provider.queryByAttribute(t.helper, columns, cs, value, column, qp);
    }

    public FeatureSet queryByAttributes(TableDescHelper tdh, CoordSys cs, List columns, List operators, List values,
                                        List conjunctions, QueryParams qp) throws Exception {
        Table t = table(tdh);
        return t.provider.queryByAttributes(t.helper, cs, columns, operators, values, conjunctions, qp);
    }

    public FeatureSet queryByPrimaryKey(TableDescHelper tdh, String[] columns, CoordSys cs, PrimaryKey[] keys,
                                        QueryParams qp) throws Exception {
        Table t = table(tdh);
        return t.provider.queryByPrimaryKey(t.helper, columns, cs, keys, qp);
    }

    public ColumnStatistics queryForColumnStatistics(TableDescHelper tdh, String column, QueryParams qp) throws Exception {
        Table t = table(tdh);
        return t.provider.queryForColumnStatistics(t.helper, column, qp);
    }

    public FeatureSet queryInRadius(TableDescHelper tdh, String[] columns, CoordSys cs, DoublePoint center,
                                    double radius, Unit unit, QueryParams qp) throws Exception {
        Table t = table(tdh);
        return t.provider.queryInRadius(t.helper, columns, cs, center, radius, unit, qp);
    }

    public FeatureSet queryInRect(TableDescHelper tdh, String[] columns, CoordSys cs, DoubleRect rect,
                                  QueryParams qp) throws Exception {
        Table t = table(tdh);
        return t.provider.queryInRect(t.helper, columns, cs, rect, qp);
    }

    public FeatureSet queryInRegion(TableDescHelper tdh, String[] columns, CoordSys cs, Geometry region,
                                    QueryParams qp) throws Exception {
        Table t = table(tdh);
        return t.provider.queryInRegion(t.helper, columns, cs, region, qp);
    }
}
