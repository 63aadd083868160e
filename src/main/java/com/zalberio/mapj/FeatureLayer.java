/*
 * A layer of features that answers spatial and attribute searches, edits its table and holds its
 * themes and label settings. Every search goes through the located data provider, passing the
 * layer's table description, the requested columns as an array, the MapJ's numeric coordinate
 * system and query parameters, with defaults when none are given. Edits first obtain an updateable
 * provider or fail with NotEditableLayerException, and adding a feature creates the table first
 * when the provider reports no table info. Copies share the data provider, helper and query
 * builder of the source but get their own theme and label objects.
 */
package com.zalberio.mapj;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PassThroughQueryException;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.UpdateableDataProvider;
import com.zalberio.dp.annotation.AnnotationDataProvider;
import com.zalberio.dp.annotation.AnnotationDataProviderHelper;
import com.zalberio.dp.jdbc.DBTableDescHelper;
import com.zalberio.dp.jdbc.QueryBuilder;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.labeltheme.LabelThemeList;
import com.zalberio.theme.ThemeList;
import com.zalberio.unit.Unit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.IncompatibleFeatureException;
import com.zalberio.xmlprot.maplayers.LabelPropertiesXml;

import java.util.List;

import org.jdom.Element;

/**
 * A layer of features: it searches its data provider, edits it when the provider can be
 * updated, and holds the feature themes, label themes and label settings of the layer.
 */
public class FeatureLayer extends DataLayer {

    /**
     * Empty lists and default label properties, so a layer built without a source layer or XML has
     * no themes; the element setters replace these objects whole.
     */
    private ThemeList m_themeList = new ThemeList();
    private LabelThemeList m_labelThemeList = new LabelThemeList();
    private BaseLabelProperties m_labelProperties = new BaseLabelProperties();
    private boolean m_autoLabel = true;
    private boolean m_selectable = false;

    FeatureLayer() {}

    public FeatureLayer(MapJ mapJ, DataProviderRef dataProviderRef, TableDescHelper tableDescHelper) {
        super(mapJ, dataProviderRef, tableDescHelper);
    }

    /**
     * Copies the layer; themes and label settings are copied when it is a FeatureLayer.
     */
    public FeatureLayer(DataLayer dl) {
        // The DataLayer constructor copies the shared state through the source's getters; themes
        // and label settings are taken only from a FeatureLayer, otherwise the field defaults
        // stay.
        super(dl);
        if (dl instanceof FeatureLayer) {
            FeatureLayer fl = (FeatureLayer) dl;
            // New list and label objects are built from the source's, so the copy does not hold
            // the same references.
            m_themeList = new ThemeList(fl.getThemeList());
            m_labelThemeList = new LabelThemeList(fl.getLabelThemeList());
            m_labelProperties = new BaseLabelProperties(fl.getLabelProperties());
            m_autoLabel = fl.isAutoLabel();
            m_selectable = fl.isSelectable();
        }
    }

    /**
     * The copy shares this layer's located data provider, as the DataLayer copy constructor sets
     * it.
     */
    protected AbstractLayer getCopy() {
        return new FeatureLayer(this);
    }

    public LayerType getType() {
        return LayerType.FEATURE;
    }

    // Themes and labels -----------------------------------------------------

    public ThemeList getThemeList() {
        return m_themeList;
    }

    public LabelThemeList getLabelThemeList() {
        return m_labelThemeList;
    }

    /**
     * Rebuilds the feature themes from a FeatureThemeList element; null leaves no themes.
     */
    protected void setThemeListElement(Element e) {
        try {
            // Checked exceptions from building the list are rethrown unchecked, so callers need
            // not declare them.
            m_themeList = new ThemeList(e);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Rebuilds the label themes from a TextLabels element.
     */
    protected void setLabelThemeListElement(Element e) {
        try {
            // getTableInfo locates the data provider first, so a provider failure here also
            // surfaces as a RuntimeException.
            m_labelThemeList = LabelPropertiesXml.createLabelThemeList(e, getTableInfo(), true);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public BaseLabelProperties getLabelProperties() {
        return m_labelProperties;
    }

    public void setLabelProperties(BaseLabelProperties labelProperties) {
        m_labelProperties = labelProperties;
    }

    public boolean isAutoLabel() {
        return m_autoLabel;
    }

    public void setAutoLabel(boolean autoLabel) {
        m_autoLabel = autoLabel;
    }

    public boolean isSelectable() {
        return m_selectable;
    }

    public void setSelectable(boolean selectable) {
        m_selectable = selectable;
    }

    // Searches ----------------------------------------------------------------

    private static QueryParams params(QueryParams qp) {
        // A null argument becomes the shared QueryParams.m_defaultQP; each search passes its
        // parameters through here.
        return (qp == null) ? QueryParams.m_defaultQP : qp;
    }

    private CoordSys numericCoordSys() {
        // Features found by searches are requested in this coordinate system of the MapJ.
        return getMapJ().getNumericCoordSys();
    }

    static String[] listToArray(List list) {
        // A null list stays null for the provider; a list such as ["NAME", "POP"] becomes a
        // two-element String[].
        return (list == null) ? null : (String[]) list.toArray(new String[list.size()]);
    }

    public FeatureSet searchAll(List columns, QueryParams queryParams) throws Exception {
        return getDataProvider().queryAll(getTableDescHelper(), listToArray(columns), numericCoordSys(),
                params(queryParams));
    }

    public FeatureSet searchAtPoint(List columns, DoublePoint point, QueryParams queryParams) throws Exception {
        // The provider receives the MapJ's device coordinate system together with the point.
        return getDataProvider().queryAtPoint(getTableDescHelper(), listToArray(columns), numericCoordSys(),
                point, getMapJ().getDeviceCoordSys(), params(queryParams));
    }

    public FeatureSet searchByAttribute(List columns, String columnName, Attribute value, QueryParams queryParams) throws Exception {
        // The provider takes the value before the column name, the reverse of this method's
        // parameter order.
        return getDataProvider().queryByAttribute(getTableDescHelper(), listToArray(columns), numericCoordSys(),
                value, columnName, params(queryParams));
    }

    /**
     * @param columns the columns returned
     * @param columnNames the columns tested
     * @param values the values (AttTuple) tested
     * @param operators the operators of the tests
     */
    public FeatureSet searchByAttributes(List columns, List columnNames, List values, List operators, QueryParams queryParams) throws Exception {
        // Columns go to the provider as a List, not an array, and operators are passed before
        // values, the reverse of this method's order.
        return getDataProvider().queryByAttributes(getTableDescHelper(), numericCoordSys(), columns,
                columnNames, operators, values, params(queryParams));
    }

    public FeatureSet searchWithinRadius(List columns, DoublePoint center, double radius, Unit radiusUnit, QueryParams queryParams) throws Exception {
        return getDataProvider().queryInRadius(getTableDescHelper(), listToArray(columns), numericCoordSys(),
                center, radius, radiusUnit, params(queryParams));
    }

    /**
     * A layer defined by a pass-through query has its query wrapped by its QueryBuilder.
     */
    public FeatureSet searchWithinRectangle(List columns, DoubleRect rect, QueryParams queryParams) throws Exception {
        // Resolved once so the query builder and the provider see the same parameters.
        QueryParams qp = params(queryParams);
        TableDescHelper th = getTableDescHelper();
        if (isQueryLayer()) {
            QueryBuilder qb = getQueryBuilder();
            // A pass-through query layer cannot be searched by rectangle without a builder to wrap
            // its query.
            if (qb == null)
                throw new PassThroughQueryException("Layer QueryBuilder must be set in order to do qualified search on layer defined by a pass-through query.");
            DBTableDescHelper dbth = (DBTableDescHelper) th;
            // The builder gets a Layer wrapping this layer and the helper's query string, and
            // returns the SQL that qualifies that query by the rectangle.
            String sql = qb.queryInRectangle(getMapJ(), new Layer(this), getSpatialQueryDef(dbth),
                    listToArray(columns), qp, rect).getQuery();
            // The SQL goes into a copy of the helper, so the layer's own helper keeps its original
            // query and later searches start from it again.
            DBTableDescHelper th2 = dbth.getCopy();
            th2.setQueryString(sql);
            th = th2;
        }
        return getDataProvider().queryInRect(th, listToArray(columns), numericCoordSys(), rect, qp);
    }

    public FeatureSet searchWithinRegion(List columns, Geometry region, QueryParams queryParams) throws Exception {
        return getDataProvider().queryInRegion(getTableDescHelper(), listToArray(columns), numericCoordSys(),
                region, params(queryParams));
    }

    public ColumnStatistics fetchColumnStatistics(String columnName) throws Exception {
        // Unlike the searches, null parameters reach the provider here, not the defaults.
        return getDataProvider().queryForColumnStatistics(getTableDescHelper(), columnName, null);
    }

    public DoubleRect getBounds() throws Exception {
        // Each call asks the provider for the table info again.
        return getTableInfo().getBounds();
    }

    // Editing -----------------------------------------------------------------

    public boolean isAnnotationLayer() {
        DataProviderRef ref = getDataProviderRef();
        // Decided from the type of the reference's helper without locating the provider, whereas
        // isAnnotationDP locates it and may throw.
        return ref != null && ref.getDataProviderHelper() instanceof AnnotationDataProviderHelper;
    }

    boolean isAnnotationDP() throws Exception {
        return getDataProvider() instanceof AnnotationDataProvider;
    }

    public boolean isEditable() throws Exception {
        // Locating the provider may throw, so asking whether the layer is editable can fail.
        return getDataProvider() instanceof UpdateableDataProvider;
    }

    protected UpdateableDataProvider getUpdateableDataProvider() throws NotEditableLayerException, Exception {
        DataProvider dp = getDataProvider();
        if (!(dp instanceof UpdateableDataProvider))
            throw new NotEditableLayerException("The data provider of layer " + getName() + " cannot be updated.");
        return (UpdateableDataProvider) dp;
    }

    /**
     * Returns the table info given; when there is none, creates the table in the provider with a
     * column per attribute of the feature, and fires TABLEINFO_CREATED.
     */
    protected TableInfo createTableInfo(UpdateableDataProvider updateableDataProvider, Feature feature, TableInfo tableInfo) throws Exception {
        // An existing table is returned unchanged and the provider is not touched.
        if (tableInfo != null) return tableInfo;
        int n = feature.getAttributeCount();
        String[] names = new String[n];
        int[] types = new int[n];
        for (int i = 0; i < n; i++) {
            // Columns are named by position from 1: a feature with three attributes gives Column1,
            // Column2 and Column3, typed as attributes 0, 1 and 2.
            names[i] = "Column" + (i + 1);
            types[i] = feature.getAttribute(i).getType();
        }
        Geometry g = feature.getGeometry();
        // The geometry's own coordinate system is used when the feature has a geometry that
        // carries one; otherwise the MapJ's numeric one.
        CoordSys cs = (g != null && g.getCoordSys() != null) ? g.getCoordSys() : numericCoordSys();
        TableInfo ti = new TableInfoImpl(getTableDescHelper().getTableName(), cs, names, types, n, null, false);
        updateableDataProvider.createTable(ti);
        MapJ mapJ = getMapJ();
        // Listeners are told of the new table only when the layer belongs to a MapJ that has
        // change support.
        if (mapJ != null && mapJ.layersChangeSupport != null)
            mapJ.layersChangeSupport.fireLayersChange(LayersChangeEvent.TABLEINFO_CREATED, this);
        return ti;
    }

    public PrimaryKey addFeature(Feature feature) throws NotEditableLayerException, IncompatibleFeatureException, Exception {
        UpdateableDataProvider udp = getUpdateableDataProvider();
        // The table must exist before the first feature is added, so an empty layer is set up from
        // this feature's attributes; the returned info is not needed here.
        createTableInfo(udp, feature, getTableInfo());
        return udp.addFeature(getTableDescHelper(), feature);
    }

    public void addFeatureSet(FeatureSet featureSet) throws NotEditableLayerException, IncompatibleFeatureException, Exception {
        // Reads until getNextFeature returns null; features are added one at a time, so an
        // exception partway leaves the earlier ones added.
        for (Feature f = featureSet.getNextFeature(); f != null; f = featureSet.getNextFeature()) {
            addFeature(f);
        }
    }

    public void removeFeature(PrimaryKey key) throws NotEditableLayerException, Exception {
        // Fails with NotEditableLayerException before any delete when the provider cannot be
        // updated.
        getUpdateableDataProvider().deleteFeature(getTableDescHelper(), key);
    }

    public void replaceFeature(PrimaryKey key, Feature newFeature) throws NotEditableLayerException, IncompatibleFeatureException, Exception {
        // The feature stored under the key is replaced by the provider; non-updateable providers
        // fail as in removeFeature.
        getUpdateableDataProvider().updateFeature(getTableDescHelper(), key, newFeature);
    }
}
