package com.zalberio.mapj;

import com.zalberio.dp.DataProvider;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.jdbc.DBTableDescHelper;
import com.zalberio.dp.jdbc.QueryBuilder;
import com.zalberio.dp.jdbc.SpatialQueryDef;
import com.zalberio.util.VisibilityConstraints;

import java.util.Properties;

/**
 * A layer whose features come from a data provider: it holds the provider reference, the
 * description of the table and, for layers defined by a pass-through query, a QueryBuilder.
 */
public abstract class DataLayer extends AbstractLayer {

    protected DataProviderRef m_dataProviderRef;
    protected TableDescHelper m_tableDescHelper;
    protected QueryBuilder m_queryBuilder;
    /** The provider located through the reference, kept for the life of the layer. */
    private transient DataProvider m_dataProvider;

    DataLayer() {}

    DataLayer(MapJ mapJ, DataProviderRef dataProviderRef, TableDescHelper tableDescHelper) {
        super(mapJ);
        m_dataProviderRef = dataProviderRef;
        m_tableDescHelper = tableDescHelper;
    }

    /**
     * Copies the layer through its getters, so a Layer wrapper copies the layer it wraps. The
     * copy shares the data provider (and so, for annotation layers, the features).
     */
    protected DataLayer(DataLayer toCopy) {
        m_name = toCopy.getName();
        m_mapJ = toCopy.getMapJ();
        m_providerURL = toCopy.getProviderURL();
        m_resourcePath = toCopy.getResourcePath();
        m_resourceName = toCopy.getResourceName();
        m_origElt = toCopy.getOriginalElementString();
        VisibilityConstraints vc = toCopy.getVisibilityConstraints();
        m_vc = (vc != null) ? new VisibilityConstraints(vc) : null;
        Properties props = toCopy.getApplicationProperties();
        m_applicationProperties = (props == null) ? null : (Properties) props.clone();
        m_dataProviderRef = toCopy.getDataProviderRef();
        m_tableDescHelper = toCopy.getTableDescHelper();
        m_queryBuilder = toCopy.getQueryBuilder();
        try {
            m_dataProvider = toCopy.getDataProvider();
        } catch (Exception e) {
            // located again on first use
        }
    }

    public DataProviderRef getDataProviderRef() {
        return m_dataProviderRef;
    }

    /**
     * A new reference also drops the provider located through the old one.
     */
    protected void setDataProviderRef(DataProviderRef dataProviderRef) {
        m_dataProviderRef = dataProviderRef;
        m_dataProvider = null;
    }

    public TableDescHelper getTableDescHelper() {
        return m_tableDescHelper;
    }

    DataProvider getDataProvider() throws Exception {
        if (m_dataProvider == null) {
            m_dataProvider = getDataProviderRef().locateDataProvider(null);
        }
        return m_dataProvider;
    }

    public TableInfo getTableInfo() throws Exception {
        return getDataProvider().getTableInfo(getTableDescHelper());
    }

    /**
     * @return true when the layer is defined by a pass-through query
     */
    public boolean isQueryLayer() {
        TableDescHelper th = getTableDescHelper();
        return (th instanceof DBTableDescHelper) && ((DBTableDescHelper) th).isQueryLayer();
    }

    public QueryBuilder getQueryBuilder() {
        return m_queryBuilder;
    }

    public void setQueryBuilder(QueryBuilder queryBuilder) {
        m_queryBuilder = queryBuilder;
    }

    /**
     * @return the query of the helper
     */
    public SpatialQueryDef getSpatialQueryDef(DBTableDescHelper dbth) {
        return new SpatialQueryDef(dbth.getQueryString());
    }

    /**
     * Names the layer after its table: the name in the table info, else the table name of the
     * helper.
     */
    protected void computeName() throws Exception {
        TableInfo ti = getTableInfo();
        String name = (ti != null) ? ti.getName() : null;
        if (name == null) name = getTableDescHelper().getTableName();
        setName(name);
    }
}
