package com.zalberio.dp.databinding;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.tab.TABDataProvider;
import com.zalberio.dp.util.CachedTableDataProvider;
import com.zalberio.dp.util.TableInfoImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Answers the queries of a data binding (DataBindingTableDescHelper) on the rows of its join:
 * each row of the TAB table, read by a TABDataProvider, with the values of the bind rows that
 * have its join values, read by a JDBCDataProvider. Where several bind rows match, an aggregated
 * column takes their aggregate (null values left out; COUNT counts the others) and any other
 * column the value of the first of them. A TAB row without bind rows gets null bind values, or
 * is dropped when the helper's return-unbound flag is off. The joined table holds the TAB
 * columns, then the bind columns; it is built once for each join description, keeps the TAB
 * rows' keys, geometries and styles, and is queried in memory.
 */
public class DataBindingDataProvider extends CachedTableDataProvider {

    private final TABDataProvider tab;
    private final JDBCDataProvider bind;

    public DataBindingDataProvider(TABDataProvider tab, JDBCDataProvider bind) {
        this.tab = tab;
        this.bind = bind;
    }

    /** The whole description of the join, so that a changed flag or aggregation joins again. */
    protected String key(TableDescHelper tdh) {
        DataBindingTableDescHelper h = (DataBindingTableDescHelper) tdh;
        JDBCTableDescHelper b = h.getBindTableDescHelper();
        StringBuffer key = new StringBuffer(h.getTABTableDescHelper().getTableName()).append('|')
            .append(b.isQuery() ? b.getQuery() : b.getOwner() + "." + b.getTableName()).append('|')
            .append(Arrays.asList(h.getTABJoinColumns())).append(Arrays.asList(h.getBindJoinColumns()))
            .append(h.getReturnNonBoundTABRecord());
        if (!b.isQuery()) {
            Map aggregations = new TreeMap();
            for (Enumeration e = h.getAggregationColumns(); e.hasMoreElements();) {
                String column = (String) e.nextElement();
                aggregations.put(column, h.getAggregation(column));
            }
            key.append(aggregations);
        }
        return key.toString();
    }

    protected Table read(TableDescHelper tdh) throws Exception {
        DataBindingTableDescHelper h = (DataBindingTableDescHelper) tdh;
        JDBCTableDescHelper b = h.getBindTableDescHelper();
        TableInfo tabInfo = tab.getTableInfo(h.getTABTableDescHelper()), bindInfo = bind.getTableInfo(b);
        int nt = tabInfo.getColumnCount(), n = nt + bindInfo.getColumnCount();
        String[] names = new String[n];
        int[] types = new int[n];
        Aggregation[] aggregations = new Aggregation[n];
        for (int i = 0; i < n; i++) {
            TableInfo info = i < nt ? tabInfo : bindInfo;
            names[i] = info.getColumnName(i < nt ? i : i - nt);
            types[i] = info.getColumnType(i < nt ? i : i - nt);
            aggregations[i] = i < nt || b.isQuery() ? null : h.getAggregation(names[i]);
            if (aggregations[i] == Aggregation.COUNT) types[i] = Attribute.TYPE_INT;
            if (aggregations[i] == Aggregation.SUM || aggregations[i] == Aggregation.AVG) types[i] = Attribute.TYPE_DOUBLE;
        }

        Map bound = new HashMap();
        FeatureSet rows = bind.queryAll(b, null, null, null);
        for (Feature f = rows.getNextFeature(); f != null; f = rows.getNextFeature()) {
            List key = joinValues(f, bindInfo, h.getBindJoinColumns());
            if (!bound.containsKey(key)) bound.put(key, new ArrayList());
            ((List) bound.get(key)).add(f);
        }

        Table t = new Table(new TableInfoImpl(tabInfo.getName(), tabInfo.getCoordSys(), names, types, n, null, false,
                                              tabInfo.getBounds()));
        rows = tab.queryAll(h.getTABTableDescHelper(), null, null, null);
        for (Feature f = rows.getNextFeature(); f != null; f = rows.getNextFeature()) {
            List matches = (List) bound.get(joinValues(f, tabInfo, h.getTABJoinColumns()));
            if (matches == null && !h.getReturnNonBoundTABRecord()) {
                continue;
            }
            Attribute[] atts = new Attribute[n];
            for (int i = 0; i < n; i++) {
                atts[i] = i < nt ? f.getAttribute(i)
                    : matches == null ? new Attribute((String) null)
                    : aggregations[i] == null ? ((Feature) matches.get(0)).getAttribute(i - nt)
                    : aggregate(matches, i - nt, aggregations[i]);
            }
            t.add((int) f.getPrimaryKey().getAttribute(0).getDouble(), f.getGeometry(), atts, f.getRendition());
        }
        return t;
    }

    /** The values of the join columns of a row. */
    private static List joinValues(Feature f, TableInfo info, String[] columns) throws Exception {
        List values = new ArrayList();
        for (int i = 0; i < columns.length; i++) values.add(f.getAttribute(info.getColumnIndex(columns[i])));
        return values;
    }

    /** The aggregate of column col of the rows, as the SQL aggregate of that name gives it. */
    private static Attribute aggregate(List rows, int col, Aggregation agg) throws Exception {
        int count = 0;
        double sum = 0;
        Attribute min = null, max = null;
        for (int r = 0; r < rows.size(); r++) {
            Attribute a = ((Feature) rows.get(r)).getAttribute(col);
            if (a.isNull()) {
                continue;
            }
            count++;
            sum += a.getDouble();
            if (min == null || a.compare(min) < 0) min = a;
            if (max == null || a.compare(max) > 0) max = a;
        }
        if (agg == Aggregation.COUNT) {
            return new Attribute(count);
        }
        if (count == 0) {
            return new Attribute((String) null);
        }
        return agg == Aggregation.MIN ? min : agg == Aggregation.MAX ? max
            : new Attribute(agg == Aggregation.SUM ? sum : sum / count);
    }

    public void dispose() throws Exception {
        super.dispose();
        tab.dispose();
        bind.dispose();
    }
}
