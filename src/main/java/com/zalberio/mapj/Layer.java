/*
 * Adapts a FeatureLayer to an older layer interface by holding one and forwarding nearly every
 * call to it. The wrapper's own inherited FeatureLayer state is bypassed: getMapJ,
 * getDataProvider, getTableDescHelper and the other accessors all read from the wrapped instance.
 * Three groups of methods add behavior instead of plain forwarding. The zoom methods convert
 * between Distance objects and bare doubles in the map's distance units. The Vector search
 * overloads route to the List overloads. The primary key search builds its own query for
 * pass-through query layers.
 */
package com.zalberio.mapj;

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
import com.zalberio.dp.jdbc.DBTableDescHelper;
import com.zalberio.dp.jdbc.QueryBuilder;
import com.zalberio.dp.jdbc.SpatialQueryDef;
import com.zalberio.labeltheme.LabelThemeList;
import com.zalberio.theme.ThemeList;
import com.zalberio.unit.Distance;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.Unit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.IncompatibleFeatureException;
import com.zalberio.util.VisibilityConstraints;

import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.jdom.Element;

/**
 * A Layer wraps a {@link FeatureLayer} and delegates to it. It also offers the
 * older zoom, visibility and Vector based search methods.
 */
public class Layer extends FeatureLayer {
    /**
     * The only state this class uses. Every read and write lands on this object, so two Layer
     * wrappers around the same FeatureLayer see each other's changes.
     */
    private FeatureLayer featureLayer;

    public Layer(FeatureLayer fl) {
        this.featureLayer = fl;
    }

    /**
     * Builds a fresh FeatureLayer from the map, data provider reference and table description,
     * then wraps it through the public constructor.
     */
    Layer(MapJ mapj, DataProviderRef dpRef, TableDescHelper th) {
        this(new FeatureLayer(mapj, dpRef, th));
    }

    /**
     * Builds a fresh FeatureLayer from the data layer and wraps it.
     */
    public Layer(DataLayer dl) {
        this(new FeatureLayer(dl));
    }
    
    /**
     * Returns the maximum zoom as a bare number in the map's current distance units. An unset
     * (null) maximum reads as 0.
     */
    public double getZoomMax() { 
    	return toScalarValue(this.featureLayer.getMaxZoom());
    }
    
    /**
     * Returns the minimum zoom the same way as getZoomMax. A null minimum gives 0.
     */
    public double getZoomMin() { 
    	return toScalarValue(this.featureLayer.getMinZoom());
    }

    /**
     * Resolves units through the wrapped layer's MapJ, so the answer follows whatever units the
     * map has at call time.
     */
    private LinearUnit getMapDistanceUnits() {
        return getMapJ().getDistanceUnits();
    }

    /**
     * Null stands for an unset zoom bound and maps to 0, so callers cannot tell an unset bound
     * from a bound of zero.
     */
    private double toScalarValue(Distance distance) {
    	return  (distance == null) ? 0 : distance.getScalarValue(getMapDistanceUnits());
    }

    /**
     * Zoom units are map-wide here, not per layer, and match the units getZoomMax and getZoomMin
     * report in.
     */
    public LinearUnit getZoomDistanceUnits() {
        return getMapDistanceUnits();
    }
    
    /**
     * Visibility and the enabled flag are the same setting. This returns exactly what isEnabled
     * returns.
     */
    public boolean isVisible() { 
    	return this.featureLayer.isEnabled();
    }
    
    /**
     * Setting visibility toggles the enabled flag on the wrapped layer, which isEnabled then
     * reports.
     */
    public void setVisible(boolean vis) { 
    	this.featureLayer.setEnabled(vis);
    }
    
    /**
     * Tags the value with the map's units as they are now. The stored Distance keeps that unit, so
     * a later change of map units changes what getZoomMax reports. Example: 500 stored while the
     * map uses miles is read back converted if the map switches units.
     */
    public void setZoomMax(double value) { 
    	this.featureLayer.setMaxZoom(new Distance(value, getMapDistanceUnits()));
    }
    
    /**
     * Stores the value in the caller's unit rather than the map's. getZoomMax still reports it in
     * map units.
     */
    public void setZoomMax(double value, LinearUnit unit) { 
    	this.featureLayer.setMaxZoom(new Distance(value, unit));
    }
    
    /**
     * Same as setZoomMax(double), but for the minimum bound, fixed to the map's units at call
     * time.
     */
    public void setZoomMin(double value) { 
    	this.featureLayer.setMinZoom(new Distance(value, getMapDistanceUnits()));    	
    }
    
    public void setZoomMin(double value, LinearUnit unit) { 
    	this.featureLayer.setMinZoom(new Distance(value, unit));
    }
    
    
    /**
     * Always false. setVerbose stores nothing, so there is no verbose state to report.
     */
    public boolean isVerbose() { return false; }
    
    /**
     * The cast to List is what selects the List overload. Without it, the Vector argument would
     * pick this same method again and recurse without end. The other Vector search overloads rely
     * on the same cast.
     */
    public FeatureSet searchAll(Vector columnNames, QueryParams qp) throws Exception {
    	return searchAll((List)columnNames, qp);
    }

    public FeatureSet searchAtPoint(Vector columnNames, DoublePoint point,
    		QueryParams qp) throws Exception, PassThroughQueryException {

    	return searchAtPoint((List)columnNames, point, qp);
    }
    
    public FeatureSet searchByAttribute(Vector columnNames, String columnName,
    		Attribute attr, QueryParams qp) throws Exception, PassThroughQueryException {

    	return searchByAttribute((List)columnNames, columnName, attr, qp);
    }

    /**
     * Unlike the other Vector overloads, this one builds the primary key query itself. No List
     * overload for it is shown.
     */
    public FeatureSet searchByPrimaryKey(Vector columnNames, PrimaryKey[] primaryKeys,
    		QueryParams qp) throws Exception, PassThroughQueryException {
        final DataProvider dp = getDataProvider();
        
        // A null QueryParams is replaced by the shared default, so the data provider never
        // receives null.
        if (qp == null) qp = QueryParams.m_defaultQP;

        final TableDescHelper th = getTableDescHelper();
        FeatureSet rs;

        // Only database table helpers marked as query layers take the pass-through path. Every
        // other helper goes straight to the data provider.
        if ((th instanceof DBTableDescHelper) && ((DBTableDescHelper)th).isQueryLayer()) {
        	final QueryBuilder qb = this.getQueryBuilder();
        	// A pass-through layer has no plain table to filter, so a QueryBuilder is required to
        	// wrap its query with the key condition. Without one, the search fails with
        	// PassThroughQueryException.
        	if ( qb == null) 
        		throw new PassThroughQueryException("Layer QueryBuilder must be set in order to do qualified search on layer defined by a pass-through query.");
        	final DBTableDescHelper dbth = (DBTableDescHelper)th;
        	final SpatialQueryDef qdef = getSpatialQueryDef(dbth);
        	// The builder receives the map, this wrapper, the spatial definition, the requested
        	// columns, the primary key columns and the key values, and returns the full SQL.
        	final String querySQL = qb.queryByPrimaryKey(getMapJ(), this, qdef, listToArray(columnNames), qp, dbth.getPrimaryKeyColumns(), primaryKeys).getQuery();
        	// The generated SQL goes onto a copy so the layer's own helper keeps its original
        	// pass-through query. Setting it on dbth directly would make later searches start from
        	// the key-filtered query.
        	final DBTableDescHelper th2 = dbth.getCopy();  
        	th2.setQueryString(querySQL);
        	rs = dp.queryByPrimaryKey(th2, listToArray(columnNames), getMapJ().getNumericCoordSys(), primaryKeys, qp);				
        }
        else {			
        	// Passes the table helper, columns, the map's numeric coordinate system, keys and
        	// params unchanged to the data provider.
        	rs = dp.queryByPrimaryKey(th, listToArray(columnNames), getMapJ().getNumericCoordSys(), primaryKeys, qp);				
        }

            return rs;
    }

    public FeatureSet searchWithinRadius(Vector columnNames, DoublePoint center,
    		double radius, Unit unit, QueryParams qp) throws Exception, PassThroughQueryException {

    	return searchWithinRadius((List)columnNames, center, radius, unit, qp);
        
    }

    public FeatureSet searchWithinRectangle(Vector columnNames, DoubleRect rect,
    		QueryParams qp) throws Exception, PassThroughQueryException {

    	return searchWithinRectangle((List)columnNames, rect, qp);
    }
    
    public FeatureSet searchWithinRegion(Vector columnNames, Geometry geom,
    		QueryParams qp) throws Exception, PassThroughQueryException {

      	return searchWithinRegion((List)columnNames, geom, qp);

    }
    
    public void setLabelProperties(LabelProperties labelProperties) { 
    	// Wraps the given properties in a new BaseLabelProperties and passes it to the
    	// BaseLabelProperties overload, which stores it on the wrapped layer.
    	setLabelProperties ( new BaseLabelProperties( labelProperties));
    }
    
    
    /**
     * Accepts and discards the flag. isVerbose keeps returning false.
     */
    public void setVerbose(boolean verbose) throws java.lang.Exception { 
    }

    /**
     * Returns a new Layer wrapping the copy of the wrapped FeatureLayer, so Layers.clone fills the
     * new collection with Layer objects.
     */
    protected AbstractLayer getCopy() {
        return new Layer((FeatureLayer) featureLayer.getCopy());
    }

    protected void computeName() throws java.lang.Exception {
        // Name computation happens on the wrapped layer, so getName afterwards reflects it.
        featureLayer.computeName();
    }

    /**
     * All MapJ lookups in this class go through here, including the distance units used by the
     * zoom conversions.
     */
    protected com.zalberio.mapj.MapJ getMapJ() {
        return featureLayer.getMapJ();
    }

    public java.lang.String getName() {
        return featureLayer.getName();
    }

    public void setName(java.lang.String name) {
        featureLayer.setName(name);
    }

    public LayerType getType() {
        return featureLayer.getType();
    }

    public boolean isEnabled() {
        return featureLayer.isEnabled();
    }

    public void setEnabled(boolean enabled) {
        featureLayer.setEnabled(enabled);
    }

    public boolean isZoomLayer() {
        return featureLayer.isZoomLayer();
    }

    public void setZoomLayer(boolean zoomLayer) {
        featureLayer.setZoomLayer(zoomLayer);
    }

    public com.zalberio.unit.Distance getMinZoom() {
        return featureLayer.getMinZoom();
    }

    public void setMinZoom(com.zalberio.unit.Distance minZoom) {
        featureLayer.setMinZoom(minZoom);
    }

    public com.zalberio.unit.Distance getMaxZoom() {
        return featureLayer.getMaxZoom();
    }

    public void setMaxZoom(com.zalberio.unit.Distance maxZoom) {
        featureLayer.setMaxZoom(maxZoom);
    }

    public boolean isVisibleAtCurrentZoom() throws java.lang.Exception {
        return featureLayer.isVisibleAtCurrentZoom();
    }

    public void setResourceName(java.lang.String resourceName) {
        featureLayer.setResourceName(resourceName);
    }

    public java.lang.String getResourceName() {
        return featureLayer.getResourceName();
    }

    public void setResourcePath(java.lang.String resourcePath) {
        featureLayer.setResourcePath(resourcePath);
    }

    public java.lang.String getResourcePath() {
        return featureLayer.getResourcePath();
    }

    public void setProviderURL(java.lang.String providerURL) {
        featureLayer.setProviderURL(providerURL);
    }

    public java.lang.String getProviderURL() {
        return featureLayer.getProviderURL();
    }

    public java.lang.String getOriginalElementString() {
        return featureLayer.getOriginalElementString();
    }

    public void setOriginalElementString(java.lang.String originalElementString) {
        featureLayer.setOriginalElementString(originalElementString);
    }

    public boolean namedLayerChanged() {
        return featureLayer.namedLayerChanged();
    }

    public void setApplicationProperties(java.util.Properties applicationProperties) {
        featureLayer.setApplicationProperties(applicationProperties);
    }

    public Properties getApplicationProperties() {
        return featureLayer.getApplicationProperties();
    }

    public java.lang.String toString() {
        return featureLayer.toString();
    }

    public VisibilityConstraints getVisibilityConstraints() {
        return featureLayer.getVisibilityConstraints();
    }

    public void setVisibilityConstraints(VisibilityConstraints visibilityConstraints) {
        featureLayer.setVisibilityConstraints(visibilityConstraints);
    }

    public void setQueryBuilder(QueryBuilder queryBuilder) {
        featureLayer.setQueryBuilder(queryBuilder);
    }

    public QueryBuilder getQueryBuilder() {
        return featureLayer.getQueryBuilder();
    }

    public DataProviderRef getDataProviderRef() {
        return featureLayer.getDataProviderRef();
    }

	/**
	 * Replacing the reference affects the wrapped layer. getDataProvider then resolves through the
	 * new reference there.
	 */
	protected void setDataProviderRef(DataProviderRef dataProviderRef) {
		this.featureLayer.setDataProviderRef(dataProviderRef);
	}

    public TableDescHelper getTableDescHelper() {
        return featureLayer.getTableDescHelper();
    }

    DataProvider getDataProvider() throws Exception {
        return featureLayer.getDataProvider();
    }

    public TableInfo getTableInfo() throws java.lang.Exception {
        return featureLayer.getTableInfo();
    }

    public DoubleRect getBounds() throws java.lang.Exception {
        return featureLayer.getBounds();
    }

    public boolean isQueryLayer() {
        return featureLayer.isQueryLayer();
    }

    /**
     * The spatial definition comes from the wrapped layer for the helper passed in.
     * searchByPrimaryKey uses it to build pass-through SQL.
     */
    public SpatialQueryDef getSpatialQueryDef(DBTableDescHelper dbth) {
        return featureLayer.getSpatialQueryDef(dbth);
    }

    public boolean isSelectable() {
        return featureLayer.isSelectable();
    }

    public void setSelectable(boolean selectable) {
        featureLayer.setSelectable(selectable);
    }

    /**
     * Adding and editing features forward to the wrapped layer, which decides whether the layer is
     * editable and whether the feature fits. Failures surface as NotEditableLayerException or
     * IncompatibleFeatureException.
     */
    public com.zalberio.dp.PrimaryKey addFeature(com.zalberio.dp.Feature feature) throws NotEditableLayerException, IncompatibleFeatureException, java.lang.Exception {
        return featureLayer.addFeature(feature);
    }

    public void addFeatureSet(com.zalberio.dp.FeatureSet featureSet) throws NotEditableLayerException, IncompatibleFeatureException, Exception {
        featureLayer.addFeatureSet(featureSet);
    }

    public ThemeList getThemeList() {
        return featureLayer.getThemeList();
    }

    public LabelThemeList getLabelThemeList() {
        return featureLayer.getLabelThemeList();
    }

    public BaseLabelProperties getLabelProperties() {
        return featureLayer.getLabelProperties();
    }

    public void setLabelProperties(BaseLabelProperties labelProperties) {
        featureLayer.setLabelProperties(labelProperties);
    }

    public boolean isAutoLabel() {
        return featureLayer.isAutoLabel();
    }

    public void setAutoLabel(boolean autoLabel) {
        featureLayer.setAutoLabel(autoLabel);
    }

    public boolean isEditable() throws java.lang.Exception {
        return featureLayer.isEditable();
    }

    protected void setThemeListElement(Element e) {
        featureLayer.setThemeListElement(e);
    }

    protected void setLabelThemeListElement(Element e) {
        featureLayer.setLabelThemeListElement(e);
    }

    public void removeFeature(PrimaryKey key) throws NotEditableLayerException, java.lang.Exception {
        featureLayer.removeFeature(key);
    }

    public void replaceFeature(PrimaryKey key, Feature newFeature) throws NotEditableLayerException, IncompatibleFeatureException, java.lang.Exception {
        featureLayer.replaceFeature(key, newFeature);
    }

    /**
     * The List search overloads are the real entry points. The Vector overloads above cast their
     * argument and land here.
     */
    public FeatureSet searchAll(List columns, QueryParams queryParams) throws java.lang.Exception {
        return featureLayer.searchAll(columns, queryParams);
    }

    public FeatureSet searchAtPoint(List columns, DoublePoint point, QueryParams queryParams) throws Exception, PassThroughQueryException {
        return featureLayer.searchAtPoint(columns, point, queryParams);
    }

    public FeatureSet searchByAttribute(List columns, String columnName, Attribute value, QueryParams queryParams) throws Exception, PassThroughQueryException {
        return featureLayer.searchByAttribute(columns, columnName, value, queryParams);
    }

    public FeatureSet searchByAttributes(List columns, List columnNames, List values, List operators, QueryParams queryParams) throws java.lang.Exception {
        return featureLayer.searchByAttributes(columns, columnNames, values, operators, queryParams);
    }

    public FeatureSet searchWithinRadius(List columns, DoublePoint center, double radius, Unit radiusUnit, QueryParams queryParams) throws java.lang.Exception, PassThroughQueryException {
        return featureLayer.searchWithinRadius(columns, center, radius, radiusUnit, queryParams);
    }

    public FeatureSet searchWithinRectangle(List columns, DoubleRect rect, QueryParams queryParams) throws java.lang.Exception, PassThroughQueryException {
        return featureLayer.searchWithinRectangle(columns, rect, queryParams);
    }

    public FeatureSet searchWithinRegion(List columns, Geometry region, QueryParams queryParams) throws java.lang.Exception, PassThroughQueryException {
        return featureLayer.searchWithinRegion(columns, region, queryParams);
    }

    public ColumnStatistics fetchColumnStatistics(String columnName) throws java.lang.Exception {
        return featureLayer.fetchColumnStatistics(columnName);
    }

    public boolean isAnnotationLayer() {
        return featureLayer.isAnnotationLayer();
    }

    /**
     * Protected so subclasses can reach the wrapped layer's updateable provider. It fails with
     * NotEditableLayerException when the layer is not editable.
     */
    protected UpdateableDataProvider getUpdateableDataProvider() throws NotEditableLayerException, Exception {
        return featureLayer.getUpdateableDataProvider();
    }

    boolean isAnnotationDP() throws java.lang.Exception {
        return featureLayer.isAnnotationDP();
    }

    /**
     * Forwards table info creation for a feature added through an updateable provider, with the
     * existing table info passed along.
     */
    protected TableInfo createTableInfo(UpdateableDataProvider updateableDataProvider, Feature feature, TableInfo tableInfo) throws Exception {
        return featureLayer.createTableInfo(updateableDataProvider, feature, tableInfo);
    }

}
