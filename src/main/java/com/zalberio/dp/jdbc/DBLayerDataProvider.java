/*
 * Turns the data-provider query calls into SQL run over one lazily opened JDBC connection per
 * provider instance. Every query method builds a WHERE condition with ? placeholders plus a
 * parallel list of values, then hands both to select. select asks getTableInfo for the column
 * names and types, which are cached statically per URL and FROM item. It then assembles the
 * statement, binds the values in list order and wraps each row as a feature. Rectangle, point,
 * radius and region queries all pass through queryIn, which moves the rectangle into the table's
 * coordinate system and asks the subclass hooks for the condition.
 */
package com.zalberio.dp.jdbc;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.AttOperator;
import com.zalberio.dp.AttTuple;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.util.BruteForceColumnStatistics;
import com.zalberio.dp.util.FeatureImpl;
import com.zalberio.dp.util.ListFeatureSet;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.unit.Unit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Base of the database data providers. It opens the JDBC connection, keeps the TableInfo of
 * each table (shared by all providers until clearTableInfoCache), and runs the attribute and
 * key queries as SQL with the values bound as parameters. Subclasses say how a table or query
 * is named (getSource), how a geometry is selected and read, and how rectangles are filtered.
 */
public abstract class DBLayerDataProvider implements DataProvider {

    /**
     * Keyed by url + '|' + FROM item, so the same table reached through two URLs, or once as a
     * table and once as a query, gets separate entries. It is static, so every provider instance
     * shares it, and every access locks the map itself.
     */
    private static final Map tableInfoCache = new HashMap();

    protected final String url;
    protected final Properties connectionProperties;
    protected final String driverClass;
    /**
     * Guarded by this object's monitor, since both getConnection and dispose are synchronized.
     */
    private Connection connection;

    protected DBLayerDataProvider(String url, Properties connectionProperties, String driverClass) {
        this.url = url;
        this.connectionProperties = connectionProperties == null ? new Properties() : connectionProperties;
        this.driverClass = driverClass;
    }

    public static void clearTableInfoCache() {
        synchronized (tableInfoCache) {
            tableInfoCache.clear();
        }
    }

    /** The connection, opened on first use. */
    protected synchronized Connection getConnection() throws Exception {
        // A connection the driver has closed is replaced rather than reused. dispose nulls the
        // field, so the next call here opens a fresh connection.
        if (connection == null || connection.isClosed()) {
            if (driverClass != null) {
                // Loading the driver class lets it register with DriverManager before the URL is
                // resolved.
                Class.forName(driverClass);
            }
            connection = DriverManager.getConnection(url, connectionProperties);
        }
        return connection;
    }

    public synchronized void dispose() throws Exception {
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    // ------------------------------------------------------------------ subclass hooks

    /** The FROM clause item: a (quoted, owner-qualified) table, or "(query) q". */
    protected abstract String getSource(TableDescHelper tdh) throws Exception;

    /** getSource of a query (when not null) or else of the table, with its owner when not null. */
    protected String source(TableDescHelper tdh, String query, String owner, String table) throws Exception {
        if (query != null) {
            return "(" + query + ") q";
        }
        // Example: owner GIS and table ROADS, with quoting on and a double-quote identifier quote,
        // give "GIS"."ROADS". With a null owner only the quoted table remains.
        return (owner != null ? quote(tdh, owner) + "." : "") + quote(tdh, table);
    }

    /** The select expression of the geometry, or null when the table has none. */
    protected String getGeometryExpression(TableDescHelper tdh) throws Exception {
        return null;
    }

    /** The geometry read from the value that getGeometryExpression selected. */
    protected Geometry toGeometry(Object value, TableDescHelper tdh, CoordSys cs) throws Exception {
        return null;
    }

    /**
     * A WHERE condition selecting rows whose geometry meets the rectangle (in the table's
     * coordinate system), its values appended to params; null when the table has no geometry.
     */
    protected String getRectCondition(TableDescHelper tdh, DoubleRect r, List params) throws Exception {
        return null;
    }

    /**
     * A WHERE condition selecting rows whose geometry holds the point (in the table's coordinate
     * system), its values appended to params; null when the table has no geometry.
     */
    protected String getPointCondition(TableDescHelper tdh, DoublePoint p, List params) throws Exception {
        return null;
    }

    /** True when the table's identifiers are to be quoted. */
    protected boolean isUseQuotes(TableDescHelper tdh) {
        return false;
    }

    /** The name, quoted with the database's identifier quote when the helper asks for it. */
    protected String quote(TableDescHelper tdh, String name) throws Exception {
        if (!isUseQuotes(tdh)) {
            return name;
        }
        // JDBC reports a single space when the database has no identifier quoting; trim turns that
        // into an empty string, so the name comes back bare.
        String q = getConnection().getMetaData().getIdentifierQuoteString().trim();
        return q + name + q;
    }

    // ------------------------------------------------------------------ table info

    public TableInfo getTableInfo(TableDescHelper tdh) throws Exception {
        // The lock is released while the metadata query runs, so two threads can both miss and
        // both build the info; the later put replaces the earlier entry.
        String key = url + '|' + getSource(tdh);
        synchronized (tableInfoCache) {
            TableInfo info = (TableInfo) tableInfoCache.get(key);
            if (info != null) {
                return info;
            }
        }
        String geo = tdh.getSpatialColumn();
        List names = new ArrayList(), types = new ArrayList();
        // WHERE 1 = 0 returns no rows, so only the result-set metadata is fetched. This works the
        // same for a plain table and for a wrapped query.
        PreparedStatement ps = getConnection().prepareStatement("SELECT * FROM " + getSource(tdh) + " WHERE 1 = 0");
        try {
            ResultSetMetaData md = ps.executeQuery().getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                // The spatial column is dropped from the attribute columns, matched
                // case-insensitively. When geo is null, equalsIgnoreCase is false, so every column
                // is kept.
                if (!md.getColumnLabel(i).equalsIgnoreCase(geo)) {
                    names.add(md.getColumnLabel(i));
                    types.add(Integer.valueOf(columnType(md.getColumnType(i))));
                }
            }
        } finally {
            ps.close();
        }
        String[] n = (String[]) names.toArray(new String[names.size()]);
        int[] t = new int[n.length];
        for (int i = 0; i < t.length; i++) t[i] = ((Integer) types.get(i)).intValue();
        // Query layers have no table name and are called "query". Key positions index the filtered
        // array n, not the raw metadata order.
        TableInfo info = new TableInfoImpl(tdh.getTableName() != null ? tdh.getTableName() : "query",
                                           tdh.getCoordSys(), n, t, n.length,
                                           keyIndexes(n, tdh.getPrimaryKeyColumns()), false);
        synchronized (tableInfoCache) {
            tableInfoCache.put(key, info);
        }
        return info;
    }

    /**
     * Finds each key name's index in names case-insensitively, keeping the last match. Example:
     * names {ID, NAME} and keys {id} give {0}. If any key is missing, the result is null and the
     * table is treated as having no primary key.
     */
    private static int[] keyIndexes(String[] names, String[] keys) {
        if (keys == null) return null;
        int[] idx = new int[keys.length];
        for (int i = 0; i < keys.length; i++) {
            idx[i] = -1;
            for (int j = 0; j < names.length; j++) {
                if (names[j].equalsIgnoreCase(keys[i])) idx[i] = j;
            }
            if (idx[i] == -1) return null;
        }
        return idx;
    }

    /** TableInfo column type of a JDBC type: 1 boolean, 4 integer, 6 double, 7 string, 8 date. */
    private static int columnType(int sqlType) {
        // BIGINT and DECIMAL become double (6). Unlisted types, such as CHAR, VARCHAR or TIME,
        // fall to 7 and are read as text.
        switch (sqlType) {
            case Types.BIT: case Types.BOOLEAN: return 1;
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: return 4;
            case Types.BIGINT: case Types.DECIMAL: case Types.NUMERIC: case Types.REAL:
            case Types.FLOAT: case Types.DOUBLE: return 6;
            case Types.DATE: case Types.TIMESTAMP: return 8;
            default: return 7;
        }
    }

    // ------------------------------------------------------------------ querying

    /** Runs "SELECT columns FROM source [WHERE condition]" and returns its rows as features. */
    protected FeatureSet select(TableDescHelper tdh, String[] columns, CoordSys cs, String condition,
                                List params, QueryParams qp) throws Exception {
        // A null qp falls back to the shared defaults, which decide below whether keys and
        // geometry are fetched.
        if (qp == null) qp = QueryParams.m_defaultQP;
        TableInfo table = getTableInfo(tdh);
        List cols = new ArrayList();
        if (columns == null) {
            // With no column list, every non-spatial column from the table info is requested.
            for (int i = 0; i < table.getColumnCount(); i++) cols.add(table.getColumnName(i));
        } else {
            cols.addAll(Arrays.asList(columns));
        }
        int[] tableKeys = table.getPrimaryKeyInfo();
        // nReq marks where the requested columns end. Key columns appended after it are fetched
        // only to build the PrimaryKey and are not returned as attributes. Example: requesting
        // {NAME} with key ID gives cols {NAME, ID} and nReq 1.
        int nReq = cols.size();
        if (tableKeys != null && qp.getPrimaryKey()) {
            for (int i = 0; i < tableKeys.length; i++) {
                // A key already among the requested columns is not added again; its position is
                // then found with indexOf below.
                if (!cols.contains(table.getColumnName(tableKeys[i]))) cols.add(table.getColumnName(tableKeys[i]));
            }
        }
        String geo = qp.getGeometry() ? getGeometryExpression(tdh) : null;
        StringBuffer sql = new StringBuffer("SELECT ");
        for (int i = 0; i < cols.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(quote(tdh, (String) cols.get(i)));
        }
        // The geometry expression always comes last, so its value is read at index cols.size() +
        // 1. With no columns and no geometry, SELECT 1 keeps the statement valid and yields one
        // attribute-less feature per row.
        if (geo != null) sql.append(cols.isEmpty() ? "" : ", ").append(geo);
        else if (cols.isEmpty()) sql.append("1");
        sql.append(" FROM ").append(getSource(tdh));
        if (condition != null) sql.append(" WHERE ").append(condition);

        String[] names = (String[]) cols.subList(0, nReq).toArray(new String[nReq]);
        int[] types = new int[nReq];
        for (int i = 0; i < nReq; i++) types[i] = table.getColumnType(table.getColumnIndex(names[i]));
        int[] keyPos = null;
        if (tableKeys != null && qp.getPrimaryKey()) {
            keyPos = new int[tableKeys.length];
            // keyPos holds 0-based positions in cols; the ResultSet index is that value plus 1.
            for (int i = 0; i < keyPos.length; i++) keyPos[i] = cols.indexOf(table.getColumnName(tableKeys[i]));
        }
        // The result is labelled with cs when given, else the table's system. It carries no key
        // info, since keys are attached to each feature.
        TableInfo resultInfo = new TableInfoImpl(table.getName(), cs != null ? cs : tdh.getCoordSys(),
                                                 names, types, nReq, null, false);

        List features = new ArrayList();
        PreparedStatement ps = getConnection().prepareStatement(sql.toString());
        try {
            // Values are bound 1-based in list order, so every condition builder must append
            // values in the same order as its ? placeholders.
            for (int i = 0; params != null && i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                Attribute[] atts = new Attribute[nReq];
                for (int i = 0; i < nReq; i++) atts[i] = attribute(rs, i + 1, types[i]);
                PrimaryKey pk = null;
                if (keyPos != null) {
                    Attribute[] k = new Attribute[keyPos.length];
                    for (int i = 0; i < k.length; i++) {
                        k[i] = attribute(rs, keyPos[i] + 1, table.getColumnType(tableKeys[i]));
                    }
                    pk = new PrimaryKey(k);
                }
                // The hook gets cs so it can convert the geometry from the table's system.
                Geometry g = geo == null ? null : toGeometry(rs.getObject(cols.size() + 1), tdh, cs);
                features.add(new FeatureImpl(pk, g, atts, null, null, null));
            }
        } finally {
            ps.close();
        }
        return new ListFeatureSet(resultInfo, null, features);
    }

    /**
     * For boolean, int and double, a SQL null becomes a null string attribute, because getBoolean,
     * getInt and getDouble would yield false or 0. Dates go straight through getTimestamp, and
     * other types become their toString.
     */
    private static Attribute attribute(ResultSet rs, int col, int type) throws Exception {
        Object o = rs.getObject(col);
        switch (type) {
            case 1: return o == null ? new Attribute((String) null) : new Attribute(rs.getBoolean(col));
            case 4: return o == null ? new Attribute((String) null) : new Attribute(rs.getInt(col));
            case 6: return o == null ? new Attribute((String) null) : new Attribute(rs.getDouble(col));
            case 8: return new Attribute(rs.getTimestamp(col));
            default: return new Attribute(o == null ? null : o.toString());
        }
    }

    /**
     * Reverse of attribute, producing a value for setObject. Booleans, ints and dates are all read
     * through getDouble: any nonzero number is true, and a date is taken as epoch milliseconds. A
     * null attribute binds SQL null, and in SQL col = NULL matches no row.
     */
    private static Object value(Attribute a) throws Exception {
        if (a == null || a.isNull()) return null;
        switch (a.getType()) {
            case Attribute.TYPE_BOOLEAN: return Boolean.valueOf(a.getDouble() != 0);
            case Attribute.TYPE_INT: return Integer.valueOf((int) a.getDouble());
            case Attribute.TYPE_DOUBLE: return Double.valueOf(a.getDouble());
            case Attribute.TYPE_DATE: return new java.sql.Timestamp((long) a.getDouble());
            default: return a.getString();
        }
    }

    public FeatureSet queryAll(TableDescHelper tdh, String[] columns, CoordSys cs, QueryParams qp) throws Exception {
        return select(tdh, columns, cs, null, null, qp);
    }

    public FeatureSet queryByAttribute(TableDescHelper tdh, String[] columns, CoordSys cs, Attribute value,
                                       String column, QueryParams qp) throws Exception {
        List params = new ArrayList();
        params.add(value(value));
        // The column name is spliced into the SQL, quoted only when the hook asks for it, while
        // the value is bound as a parameter.
        return select(tdh, columns, cs, quote(tdh, column) + " = ?", params, qp);
    }

    /** Rows matching any of the AttTuples (column = value for every column), as TupleFilteredFeatureSet. */
    public FeatureSet queryByAttributes(TableDescHelper tdh, CoordSys cs, List columns, List operators,
                                        List values, List conjunctions, QueryParams qp) throws Exception {
        // Builds one parenthesised AND group per value, joined by OR. Example: columns {A, B} and
        // two tuples give (A = ? AND B = ?) OR (A = ? AND B = ?), with four params in tuple order.
        // A value that is not an AttTuple is used for every column.
        StringBuffer cond = new StringBuffer();
        List params = new ArrayList();
        for (int v = 0; v < values.size(); v++) {
            Object val = values.get(v);
            cond.append(v == 0 ? "(" : " OR (");
            for (int c = 0; c < columns.size(); c++) {
                Object op = operators.get(c);
                // Any operator other than eq aborts the whole query with
                // UnsupportedOperationException.
                if (op != AttOperator.eq) {
                    throw new UnsupportedOperationException("Operator " + op + " is not supported");
                }
                Attribute a = (Attribute) (val instanceof AttTuple ? ((AttTuple) val).get(c) : val);
                cond.append(c == 0 ? "" : " AND ").append(quote(tdh, (String) columns.get(c))).append(" = ?");
                params.add(value(a));
            }
            cond.append(')');
        }
        String[] cols = (String[]) columns.toArray(new String[columns.size()]);
        // An empty values list leaves no condition, so every row is returned. Only the filter
        // columns are selected.
        return select(tdh, cols, cs, cond.length() == 0 ? null : cond.toString(), params, qp);
    }

    public FeatureSet queryByPrimaryKey(TableDescHelper tdh, String[] columns, CoordSys cs, PrimaryKey[] keys,
                                        QueryParams qp) throws Exception {
        // The key columns come from the helper, and each PrimaryKey's attributes are matched to
        // them by position.
        String[] keyCols = tdh.getPrimaryKeyColumns();
        StringBuffer cond = new StringBuffer();
        List params = new ArrayList();
        for (int k = 0; k < keys.length; k++) {
            cond.append(k == 0 ? "(" : " OR (");
            for (int c = 0; c < keyCols.length; c++) {
                cond.append(c == 0 ? "" : " AND ").append(quote(tdh, keyCols[c])).append(" = ?");
                params.add(value(keys[k].getAttribute(c)));
            }
            cond.append(')');
        }
        // With no keys, the always-false 1 = 0 returns an empty set instead of the whole table.
        return select(tdh, columns, cs, keys.length == 0 ? "1 = 0" : cond.toString(), params, qp);
    }

    public FeatureSet queryInRect(TableDescHelper tdh, String[] columns, CoordSys cs, DoubleRect rect,
                                  QueryParams qp) throws Exception {
        return queryIn(tdh, columns, cs, rect, false, qp);
    }

    /** Rows whose geometry meets the rectangle, or (atPoint) holds its point, the rectangle given in cs. */
    private FeatureSet queryIn(TableDescHelper tdh, String[] columns, CoordSys cs, DoubleRect rect, boolean atPoint,
                               QueryParams qp) throws Exception {
        // forward writes into r, a new DoubleRect built from rect, rather than into rect itself.
        DoubleRect r = new DoubleRect(rect);
        // The rectangle is transformed only when both systems are known and differ; otherwise it
        // is used as given.
        if (cs != null && tdh.getCoordSys() != null && !cs.equals(tdh.getCoordSys())) {
            new com.zalberio.coordsys.CoordTransform(cs, tdh.getCoordSys()).forward(r, r);
        }
        List params = new ArrayList();
        // A point query arrives as a degenerate rectangle, so its xmin and ymin are the point
        // after transformation.
        String cond = atPoint ? getPointCondition(tdh, new DoublePoint(r.xmin, r.ymin), params)
                              : getRectCondition(tdh, r, params);
        // A table without geometry gets 1 = 0 and returns no rows.
        return select(tdh, columns, cs, cond == null ? "1 = 0" : cond, params, qp);
    }

    public FeatureSet queryAtPoint(TableDescHelper tdh, String[] columns, CoordSys cs, DoublePoint p,
                                   CoordSys pointCs, QueryParams qp) throws Exception {
        return queryIn(tdh, columns, cs, new DoubleRect(p.x, p.y, p.x, p.y), true, qp);
    }

    public FeatureSet queryInRadius(TableDescHelper tdh, String[] columns, CoordSys cs, DoublePoint center,
                                    double radius, Unit unit, QueryParams qp) throws Exception {
        Geometry circle = com.zalberio.dp.util.TableGeometryUtils.CreateCircularRegion(cs, center, radius, unit);
        return queryInRegion(tdh, columns, cs, circle, qp);
    }

    /** Filters by the bounds of the region. */
    public FeatureSet queryInRegion(TableDescHelper tdh, String[] columns, CoordSys cs, Geometry region,
                                    QueryParams qp) throws Exception {
        // Only the region's bounds are used, so rows meeting the bounding box but not the region
        // itself are included.
        return queryInRect(tdh, columns, cs, region.getBounds(), qp);
    }

    public ColumnStatistics queryForColumnStatistics(TableDescHelper tdh, String column, QueryParams qp)
            throws Exception {
        // Statistics are computed over this provider by the brute-force helper.
        return new BruteForceColumnStatistics(this, tdh, column);
    }
}
