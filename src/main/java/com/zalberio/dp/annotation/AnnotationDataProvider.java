package com.zalberio.dp.annotation;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.MIRaster;
import com.zalberio.dp.PointGeometry;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.UpdateableDataProvider;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.dp.util.BruteForceColumnStatistics;
import com.zalberio.dp.util.FeatureImpl;
import com.zalberio.dp.util.GeometryImpl;
import com.zalberio.dp.util.PointGeometryImpl;
import com.zalberio.dp.util.TableDescHelperImpl;
import com.zalberio.dp.util.TableGeometryUtils;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.dp.util.VectorGeometryImpl;
import com.zalberio.dp.util.msf.FeatureStreamReader;
import com.zalberio.graphics.Rendition;
import com.zalberio.unit.Unit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.IncompatibleFeatureException;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Implementation of a MapInfo UpdateableDataProvider.
 * This provider may be initialised with a stream pointing
 * to a FeatureSet. The FeatureSet data is loaded into
 * memory and queried for matching features.
 *
 */

public class AnnotationDataProvider implements UpdateableDataProvider, Serializable {

    /**
     * Holds SourceTable entries, which the query and update methods cast back to. The Vector also
     * serves as the lock for table and feature changes.
     */
    protected Vector tables;

    public AnnotationDataProvider()
    {
        tables = new Vector();
    }

    public AnnotationDataProvider(SourceTable tableinfo)
    {
        tables = new Vector();
        tables.add(tableinfo);
    }

    /**
     * Reads the entire stream into memory and appends one new table on each call. Existing tables
     * with the same name are not replaced.
     */
    public void init(InputStream input) throws Exception{

        //Load a FeatureStream containing the container FeatureSet.
        FeatureSet container = new FeatureStreamReader(input).getFeatureSet();
        TableInfo cti = container.getTableInfo();

        //Extract the set of features.
        SourceTable tableinfo = null;
        int[] pk = cti.getPrimaryKeyInfo();
        // Without a key, an extra last column named "ID" is appended and becomes the single key
        // column. Its values are 0, 1, 2, ... in the order features are read.
        if( pk ==null || pk.length==0){
            //Features have no primary key, we need to add an 'ID' column,
            //and manually provide values.
            int idx = 0;
            int cc = cti.getColumnCount();
            int ncc = cc +1;
            String[] cns = new String[ncc];
            int[] cts = new int[ncc];
            for(int i=0;i<cc;i++){
                cns[i] = cti.getColumnName(i);
                cts[i] = cti.getColumnType(i);
            }
            cns[ncc - 1] = "ID";
            // column type of the generated ID column
            cts[ncc - 1] = 6;
            // The key points at the appended column's index, which is the last one.
            int[] key = new int[1];
            key[0] = ncc - 1;
            TableInfoImpl tableDesc = new TableInfoImpl(cti.getName(), cti.getCoordSys(),
                                        cns, cts, ncc, key, cti.hasRaster());
            tableinfo = new SourceTable(tableDesc, new Hashtable(), null);

            //Iterate across the features of the container, copying each
            //feature with a generated ID to build a full set which may be searched.
            Feature f;
            while( ( f= container.getNextFeature())!=null){
                Attribute[] attrs = new Attribute[ncc];
                // The same Attribute object serves as the key part and as the last column value.
                Attribute idAttr = new Attribute(idx++);
                PrimaryKey id = new PrimaryKey(idAttr);
                Geometry geometry = f.getGeometry();
                GeometryImpl geometryCopy = null;
                if (geometry != null) {
                    // Type 1 is copied as a point and types 2 and 3 as vector geometry. Any other
                    // type, or a null geometry, is stored with a null geometry.
                    switch (geometry.getType()) {
                        // point
                        case 1:
                            geometryCopy = new PointGeometryImpl((PointGeometry) geometry);
                            break;
                        // line or region
                        case 2:
                        case 3:
                            geometryCopy = new VectorGeometryImpl((VectorGeometry) geometry);
                            break;
                        default:
                            break;
                    }
                }
                // Renditions are duplicated with getCopy. The raster is passed on as the feature
                // returns it.
                Rendition rendition = f.getRendition() != null ? f.getRendition().getCopy() : null;
                Rendition labelRendition = f.getLabelRendition() != null ? f.getLabelRendition().getCopy() : null;
                MIRaster raster = f.getRaster();
                // Each attribute is rebuilt from the source feature's value, so stored features
                // hold their own Attribute objects.
                for (int i = 0; i < cc; i++)
                    attrs[i] = new Attribute(f.getAttribute(i));
                attrs[ncc - 1] = idAttr;
                tableinfo.features.put(id, new FeatureImpl(id, geometryCopy, attrs, rendition, labelRendition, raster));
            }
        }
        else{
            //Features have primary keys.
            tableinfo = new SourceTable(cti, new Hashtable(), null);
            Feature f;
            while ((f = container.getNextFeature()) != null) {
                // The key is copied so the map key does not share Attributes with the stream's
                // feature.
                PrimaryKey id = new PrimaryKey(f.getPrimaryKey());
                tableinfo.features.put(id, new FeatureImpl(id, f, cti.getCoordSys()));
            }
        }

        tables.addElement(tableinfo);
    }



    /**
     * Release any resources that this data provider holds.
     */
    public void dispose() {
        // After this, every method that touches tables throws NullPointerException, including the
        // ones that synchronize on it.
        tables = null;
    }

    /**
     * Helper function caters for null arrays.
     */
    protected static int[] getColumnIndexes(String[] columnNames, TableInfo tableinfo)
        throws Exception{

        // A null name array, or no table, gives null indexes, which the feature sets take to mean
        // all stored attributes.
        int[] columnIndexes = null;
        if (columnNames != null && tableinfo != null) {
            columnIndexes = new int[columnNames.length];
            for (int i = 0; i < columnIndexes.length; i++)
                columnIndexes[i] = tableinfo.getColumnIndex(columnNames[i]);
        }
        return columnIndexes;
    }

    /**
     * Enumerates any tables that the data provider holds.
     * @return the enumeration of any tables available from the data provider.
     */
    public Enumeration getTableInfos() {
        // Enumerates the live Vector, so it reflects tables added or removed afterwards.
        return tables.elements();
    }

    /**
     * Gets the metadata that describes a table.
     * @param tableHelper describes the table whose metadata is requested.
     * @return the table's metadata.
     * @throws Exception
     */
    public TableInfo getTableInfo(TableDescHelper tableHelper) throws Exception {

        // The first table whose name matches, ignoring case, wins. If none matches, a provider of a
        // single table (as a request layer's, named by the layer) returns that table; else null.
        TableInfo tableInfo = null;


        //Iterate across each of the source tables
        //If no tables are present then null will be returned.
        synchronized (tables) {
            int ntables = tables.size();
            // The helper must be a TableDescHelperImpl; any other implementation throws
            // ClassCastException.
            String tableName = ((TableDescHelperImpl)tableHelper).getParamList().getString("tablename", "");

            for (int tableIndex = 0; tableIndex < ntables; tableIndex++) {

                tableInfo = (TableInfo)tables.elementAt(tableIndex);
                //if the table is the one in question end method.
                if (tableName.equalsIgnoreCase(tableInfo.getName()))
                    return tableInfo;
            }
            if (ntables != 1)
                tableInfo = null;
        }
        return tableInfo;
    }

    /**
     * Queries for any feature within a table.
     * @param tableHelper describes the table from which features are queried.
     * @param columnNames an array of the column names to be returned with each of the features.
     * May be null in which case the default columns are returned. The column names should occur in the order that the values
     * are to be returned.
     * @param coordinateSys the coordinate system that the query geometry (if present) is in, and that the returned geometry are to be projected into.
     * May be null in which case the default coordinate system is used.
     * @param queryParams optional qualifying parameters for the query.
     * May be null indicating that no filtering or sorting is required.
     * @return a FeatureSet.
     * @throws Exception
     */
    public FeatureSet queryAll(TableDescHelper tableHelper, String[] columnNames, CoordSys coordinateSys, QueryParams queryParams)
    throws Exception {

        // Null is returned when there are no tables. The feature set copies the feature map, so
        // later edits do not alter the returned set.
        SourceTable container = (SourceTable) getTableInfo(tableHelper);
        int[] indexes = getColumnIndexes(columnNames, container);
        TableInfo tableinfo = buildQueryTableInfo(container, columnNames, coordinateSys, queryParams);
        if( tableinfo ==null) return null;
        return new AnnotationFeatureSet(tableinfo, container.rendition, container.features, queryParams, coordinateSys, indexes);
    }

    /**
     * Queries features within a rectilinear region.
     * @param tableHelper describes the table from which features are queried.
     * @param columnNames the names of the columns to be returned with each of the features.
     * May be null in which case the default columns are returned.
     * @param coordinateSys the coordinate system that the query geometry is in, and that the returned geometry are to be projected into.
     * May be null in which case the default coordinate system is used.
     * @param searchArea the rectangular geographic area of interest.
     * @param queryParams optional qualifying parameters for the query.
     * May be null indicating that no filtering or sorting is required.
     * @return a FeatureSet.
     * @throws Exception
     */
    public FeatureSet queryInRect(TableDescHelper tableHelper, String[] columnNames, CoordSys coordinateSys, DoubleRect searchArea, QueryParams queryParams)
    throws Exception {

        SourceTable container = (SourceTable) getTableInfo(tableHelper);
        int[] indexes = getColumnIndexes(columnNames, container);
        TableInfo tableinfo = buildQueryTableInfo(container, columnNames, coordinateSys, queryParams);
        if( tableinfo ==null) return null;
        return new SpatialFeatureSet(tableinfo, container.rendition, container.features, queryParams, coordinateSys, searchArea, indexes);
    }

    /**
     * Queries features within a geographic radius from a point location.
     * @param tableHelper describes the table from which features are queried.
     * @param columnNames an array of the column names to be returned with each of the features.
     * May be null in which case the default columns are returned.
     * @param coordinateSys the coordinate system that the query geometry is in, and that the returned geometry are to be projected into.
     * May be null in which case the default coordinate system is used.
     * @param center the center of the circular query area.
     * @param radius the radius of the circular query area.
     * @param radiusUnit the units that the radius is specified in.
     * @param queryParams optional qualifying parameters for the query.
     * May be null indicating that no filtering or sorting is required.
     * @return a FeatureSet.
     * @throws Exception
     */
    public FeatureSet queryInRadius(TableDescHelper tableHelper, String[] columnNames, CoordSys coordinateSys, DoublePoint center, double radius, Unit radiusUnit, QueryParams queryParams)
    throws Exception {

        // Converts the circle into a region and reuses the region query path.
        Geometry searchRegion = TableGeometryUtils.CreateCircularRegion(coordinateSys, center, radius, radiusUnit);
        return queryInRegion(tableHelper, columnNames, coordinateSys, searchRegion, queryParams);
    }

    /**
     * Queries all features within a given geographic region.
     * @param tableHelper describes the table from which features are queried.
     * @param columnNames the names of the columns to be returned with each of the features.
     * May be null in which case the default columns are returned.
     * @param coordinateSys the coordinate system that the query geometry is in, and that the returned geometry are to be projected into.
     * May be null in which case the default coordinate system is used.
     * @param searchRegion the region to search in.
     * @param queryParams optional qualifying parameters for the query.
     * May be null indicating that no filtering or sorting is required.
     * @return a FeatureSet.
     * @throws Exception
     */
    public FeatureSet queryInRegion(TableDescHelper tableHelper, String[] columnNames, CoordSys coordinateSys, Geometry searchRegion, QueryParams queryParams)
    throws Exception {


        // only region geometries may be searched in
        if (searchRegion.getType() != 3) {
            // The VectorGeometry cast passed to the feature set depends on this check.
            throw new Exception("Search Region is not a valid region");
        }
        SourceTable container = (SourceTable) getTableInfo(tableHelper);
        int[] indexes = getColumnIndexes(columnNames, container);
        TableInfo tableinfo = buildQueryTableInfo(container, columnNames, coordinateSys, queryParams);
        if( tableinfo ==null) return null;
        return new SpatialFeatureSet(tableinfo, container.rendition, container.features, queryParams, coordinateSys, (VectorGeometry) searchRegion,  indexes);
    }

    /**
     * Queries features by their primary key.
     * @param tableHelper describes the table from which features are queried.
     * @param columnNames the names of the columns to be returned with each of the features.
     * May be null in which case the default columns are returned.
     * @param coordinateSys the coordinate system that the query geometry is in, and that the returned geometry are to be projected into.
     * May be null in which case the default coordinate system is used.
     * @param primaryKeys the array of primary keys for the features to be searched for.
     * @param queryParams optional qualifying parameters for the query.
     * May be null indicating that no filtering or sorting is required.
     * @return a FeatureSet.
     * @throws Exception
     */
    public FeatureSet queryByPrimaryKey(TableDescHelper tableHelper, String[] columnNames, CoordSys coordinateSys, PrimaryKey[] primaryKeys, QueryParams queryParams)
    throws Exception {

        SourceTable container = (SourceTable) getTableInfo(tableHelper);
        int[] indexes = getColumnIndexes(columnNames, container);
        TableInfo tableinfo = buildQueryTableInfo(container, columnNames, coordinateSys, queryParams);
        if( tableinfo ==null) return null;
        return new KeyedFeatureSet(tableinfo, container.rendition, container.features, queryParams, coordinateSys, primaryKeys,  indexes);
    }


    /**
     * Queries features by matching the value in a single column.
     * @param tableHelper describes the table from which features are queried.
     * @param columnNames the names of the columns to be returned with each of the features.
     * May be null in which case the default columns are returned.
     * @param coordinateSys the coordinate system that the query geometry is in, and that the returned geometry are to be projected into.
     * May be null in which case the default coordinate system is used.
     * @param attribute the Attribute to match.
     * @param operator a string represents the operator to be used in the query.
     * @param queryParams optional qualifying parameters for the query.
     * May be null indicating that no filtering or sorting is required.
     * @return a FeatureSet.
     * @throws Exception
     */
    public FeatureSet queryByAttribute(TableDescHelper tableHelper, String[] columnNames, CoordSys coordinateSys, Attribute attribute, String operator, QueryParams queryParams)
    throws Exception {

        SourceTable container = (SourceTable) getTableInfo(tableHelper);
        int[] indexes = getColumnIndexes(columnNames, container);
        TableInfo tableinfo = buildQueryTableInfo(container, columnNames, coordinateSys, queryParams);
        if( tableinfo ==null) return null;
        return new KeyedFeatureSet(tableinfo, container.rendition, container.features, queryParams, coordinateSys, attribute, operator, indexes);
    }

    /**
     * Queries features by matching the values in multiple columns.
     * @param tableHelper describes the table from which features are queried.
     * @param coordinateSys the coordinate system that the query geometry is in, and that the returned geometry are to be projected into.
     * May be null in which case the default coordinate system is used.
     * @param columnNames the names of the columns to test on.
     * @param attributeOps a list of the operators to be used in the query.
     * @param attributeValues a list of the values to test for in the specified columns.This list should contain one value for each column.
     * @param conjunctions a list specifying the logical operators that are to be used to combine the tests.
     * @param queryParams optional qualifying parameters for the query.
     * May be null indicating that no filtering or sorting is required.
     * @return a FeatureSet.
     * @throws Exception
     */
    public FeatureSet queryByAttributes(TableDescHelper tableHelper, CoordSys coordinateSys, List columnNames, List attributeOps, List attributeValues, List conjunctions, QueryParams queryParams)
    throws Exception {

        SourceTable container = (SourceTable) getTableInfo(tableHelper);
        if( container ==null) return null;
        // Every list element must be a String or toArray throws ArrayStoreException. The same
        // names serve both as the test columns and as the returned columns.
        String[] strcolumnNames = new String[columnNames.size()];
		strcolumnNames = (String[])columnNames.toArray(strcolumnNames);

        int[] indexes = getColumnIndexes(strcolumnNames, container);
        TableInfo tableinfo = buildQueryTableInfo(container, strcolumnNames, coordinateSys, queryParams);
        return new TupleFilteredFeatureSet(container, tableinfo, coordinateSys, indexes, attributeOps, attributeValues, conjunctions, queryParams);
    }

    /**
     * Queries features within a small tolerance box around a point.
     * @param tableHelper describes the table from which features are queried.
     * @param columnNames the names of the columns to be returned with each of the features.
     * May be null in which case the default columns are returned.
     * @param coordinateSys the coordinate system that the query geometry is in, and that the returned geometry are to be projected into.
     * May be null in which case the default coordinate system is used.
     * @param searchPoint the point to query at.
     * @param pointCoordSys the coordinate system used to build the tolerance box around the point.
     * @param queryParams optional qualifying parameters for the query.
     * May be null indicating that no filtering or sorting is required.
     * @return a FeatureSet.
     * @throws Exception
     */
    public FeatureSet queryAtPoint(TableDescHelper tableHelper, String[] columnNames, CoordSys  coordinateSys, DoublePoint searchPoint, CoordSys pointCoordSys, QueryParams queryParams)
    throws Exception {

        SourceTable container = (SourceTable) getTableInfo(tableHelper);
        int[] indexes = getColumnIndexes(columnNames, container);
        TableInfo tableinfo = buildQueryTableInfo(container, columnNames, coordinateSys, queryParams);
        if( tableinfo ==null) return null;
        // The tolerance box around the point is built using pointCoordSys.
        DoubleRect r = TableGeometryUtils.CreateBoxForPoint(searchPoint, coordinateSys, pointCoordSys, 6);
        return new SpatialFeatureSet(tableinfo, container.rendition, container.features, queryParams, coordinateSys, searchPoint, r, indexes);
    }


    public ColumnStatistics queryForColumnStatistics(TableDescHelper tableHelper, String columnName, QueryParams queryParams)
    throws Exception{
        // Statistics come from a full scan through this provider. queryParams is not used.
        return new BruteForceColumnStatistics(this, tableHelper, columnName);
    }

	/**
	 * Callers must hold the tables lock. The stored object is a FeatureImpl copy, and the map is
	 * keyed by that copy's key.
	 */
	protected static PrimaryKey insertFeature(SourceTable container, Feature feature, boolean withValidation) throws IncompatibleFeatureException, Exception{
        if(withValidation)
            checkFeature(container, feature);
		if (feature == null)
			throw new IllegalArgumentException("Feature cannot be null.");

		//Enforce primary key non-null test.
		if (feature.getPrimaryKey() == null)
			throw new IllegalArgumentException("PrimaryKey cannot be null.");

		// Tables made by createTable start with no feature map. The first insert creates it.
		if( container.features==null)
			container.features = new Hashtable();

		FeatureImpl feat = new FeatureImpl(feature);

		//Enforce primary key uniqueness test.
		if( container.features.get(feat.getPrimaryKey())!= null)
			throw new IllegalArgumentException("PrimaryKey is not unique, use update method instead.");

		//We have enough information to add the record.

		container.features.put(feat.getPrimaryKey(), feat);

		return feat.getPrimaryKey();
	}

	/**
	 * Registers the table with no features and no rendition. Names are not checked for uniqueness,
	 * so a duplicate name is shadowed by the earlier table in lookups.
	 */
	public void createTable(TableInfo tableinfo) throws Exception {
		//Add the supplied TableInfo to the collection
		//of maintainable tables.
		synchronized (tables) {

			SourceTable container = new SourceTable(tableinfo, null, null);
			tables.addElement(container);
		}
	}

    /**
     * Holds the tables lock across lookup and insert. getTableInfo locks the same Vector again,
     * which is allowed because Java locks are reentrant.
     */
    public PrimaryKey addFeature(TableDescHelper tableHelper, Feature feature) throws IncompatibleFeatureException,     Exception {
		//A Feature to be added has been passed in.
		//We need to add a new record to the associated TableInfo
		//keyed by the Feature's PK.
		//If a TableInfo is found, but its structure is incompatible with
		//the Feature then a IncompatibleFeatureException should be thrown.
		//If the Feature has no primary key or a non unique primary key value
		//then an IllegalArgumentException should be thrown.
		synchronized (tables) {

			SourceTable container = (SourceTable) getTableInfo(tableHelper);
			return insertFeature(container, feature, true);
		}
	}

    public PrimaryKey addFeature(TableDescHelper tableHelper, Feature feature, boolean withValidation) throws IncompatibleFeatureException,     Exception {
		//A Feature to be added has been passed in.
		//We need to add a new record to the associated TableInfo
		//keyed by the Feature's PK.
		//If validation is requested and the table's structure is incompatible with
		//the Feature then a IncompatibleFeatureException should be thrown.
		//If the Feature has no primary key or a non unique primary key value
		//then an IllegalArgumentException should be thrown.
		synchronized (tables) {

			SourceTable container = (SourceTable) getTableInfo(tableHelper);
			return insertFeature(container, feature, withValidation);
		}
	}

    /**
     * The key is taken from the feature; the primaryKey argument is not used. The feature is
     * always validated against the table layout before it replaces anything.
     */
    public PrimaryKey updateFeature(TableDescHelper tableHelper, PrimaryKey primaryKey, Feature feature) throws IncompatibleFeatureException, Exception {
		//The Feature replaces the record keyed by its own PK
		//in the associated TableInfo.
		//If the table's structure is incompatible with
		//the Feature then a IncompatibleFeatureException should be thrown.
		//If the Feature has no primary key then an IllegalArgumentException
		//should be thrown; if no record has that key then null is returned.
		synchronized (tables) {
			//Enforce primary key non-null test.
			if (feature.getPrimaryKey() == null)
				throw new IllegalArgumentException("PrimaryKey cannot be null.");

			SourceTable container = (SourceTable) getTableInfo(tableHelper);
			checkFeature(container, feature);
			Hashtable features = container.features;
			if( features==null)
                return null;
			FeatureImpl feat = new FeatureImpl(feature);

			//Enforce primary key existence test.

			if( features.get(feat.getPrimaryKey())==null)
                return null;

			//We have enough information to update the record.

			features.put(feat.getPrimaryKey(), feat);

			return feat.getPrimaryKey();
		}
	}


    /**
     * Removing a key that is not present leaves the map unchanged.
     */
    public void deleteFeature(TableDescHelper tableHelper, PrimaryKey primaryKey) throws Exception {
		//A Feature has been located by its PK.
		//We need to delete the record in the associated TableInfo
		//keyed by the PK.
		//If the PK has no been set then an IllegalArgumentException should be thrown.
		synchronized (tables) {

			//Enforce primary key non-null test.
			if (primaryKey == null)
				throw new IllegalArgumentException("PrimaryKey cannot be null.");

			//Delete the Feature by PK.
			SourceTable container = (SourceTable) getTableInfo(tableHelper);
			if (container.features != null)
				container.features.remove(primaryKey);
		}
	}


    /**
     * Removes only the first table whose name matches, ignoring case. The break also stops the
     * loop from using indexes that shifted after removal.
     */
    public void destroyTable(TableDescHelper tableHelper) throws Exception {
		//Remove the named table from the collection
		//of maintainable tables.
		synchronized (tables) {
			String tableName = ((TableDescHelperImpl)tableHelper).getParamList().getString("tablename", "");

			int ntables = tables.size();
			TableInfo tableInfo;

			for (int tableIndex = 0; tableIndex < ntables; tableIndex++) {
				tableInfo = (TableInfo)tables.elementAt(tableIndex);
				if (tableName.equalsIgnoreCase(tableInfo.getName())) {
					//Remove the table.
					tables.removeElementAt(tableIndex);
					break;
				}
			} //for tables
		}
	} //end method

    /**
     * Returns 0 when no table is found or the table has no feature map yet.
     */
    public int size(TableDescHelper tableHelper) throws Exception {

        SourceTable container = (SourceTable) getTableInfo(tableHelper);
        if (container != null && container.features != null) {
            return container.features.size();
        } else {
            return 0;
        }
    }

    /** Constructs a TableInfo instance that describes the columns
     * returned by a query on a source table.
     * @param container the source table to be queried.
     * @param columnNames the names of the columns to be returned with each of the features.
     * May be null in which case the default columns are returned.
     * @param coordinateSys the coordinate system that the query geometry is in, and that the returned geometry are to be projected into.
     * May be null in which case the default coordinate system is used.
     * @param queryParams optional qualifying parameters for the query.
     * May be null indicating that no filtering or sorting is required.
     * @return a TableInfo, or null if container is null.
     * @throws Exception
     */
    private TableInfo buildQueryTableInfo(SourceTable container, String[] columnNames, CoordSys coordinateSys, QueryParams queryParams) throws Exception{

        // Requested columns come first in the order given. When the query parameters ask for keys,
        // key columns not already requested are appended. For a request of {"Name"} with key
        // column "ID", the columns are {"Name","ID"} and the key index array is {1}.
        if( container ==null)
            return null;
        ArrayList selectColumns = new ArrayList();
        int nsc = columnNames !=null ? columnNames.length :0;
        int i =0;
        while(i<nsc){
            selectColumns.add(columnNames[i++]);
        }
        int[] keyColumns = container.getPrimaryKeyInfo();
        int npkc =keyColumns !=null ? keyColumns.length :0;
        //A null QueryParams means the defaults apply.
        boolean pkAlwaysReturn = (queryParams != null ? queryParams : QueryParams.m_defaultQP).getPrimaryKey();

        //Primary key columns not already selected are appended.
        if(pkAlwaysReturn)
            for (i = 0; i < npkc; i++) {
                String pka = container.getColumnName(keyColumns[i]);
                if(!selectColumns.contains(pka)) selectColumns.add(pka);
            }
        nsc = selectColumns.size();
        // An empty selection yields null name and type arrays, and a column count of 0.
        String[] cns = nsc == 0 ? null: new String[nsc];
        int[] ctps = nsc == 0 ? null: new int[nsc];
        for (i = 0; i < nsc; i++) {
            cns[i] = (String)selectColumns.get(i);
            ctps[i] = container.getColumnType(container.getColumnIndex(cns[i]));
        }
        //Compute the positions of the primary key columns in the selection.
        int[] pki =null;
        // The key index array is null when keys are not requested or the table has none.
        if(pkAlwaysReturn && npkc!=0){
            pki = new int[npkc];
            for (i = 0; i < pki.length; i++) {
                String pka = container.getColumnName(keyColumns[i]);
                // Always found, because missing key columns were appended above. With duplicate
                // requested names, it picks the first position.
                int index = selectColumns.indexOf(pka);
                pki[i] = index;
            }
        }
        return new TableInfoImpl(container.getTableDesc(),coordinateSys,cns,ctps,nsc,pki,false);
    }

    /**
     * Checks that a feature has the same signature as specified in tableinfo.
     *
     * @param tableinfo     contains the Attribute values a Feature must conform to.
     * @param feature           the Feature to be tested.
     */
    public static void checkFeature(SourceTable tableinfo, Feature feature) throws IncompatibleFeatureException, Exception {

        // The feature must have exactly as many attributes as the table has columns, and each
        // attribute type must equal the mapped column type at the same index.
        String tmp = null;
        int nattr = feature.getAttributeCount();
        if (nattr != tableinfo.getColumnCount())
            throw new IncompatibleFeatureException();

        for (int i = 0; i < nattr; i++) {
            Attribute attr = feature.getAttribute(i);
            if (toColumnType(tableinfo.getColumnType(i)) != attr.getType()) {
                tmp = new StringBuffer().append("Attribute type of ").append(attr.getType()).append(" incompatible with column type of ").append(tableinfo.getColumnType(i)).append(" at index ").append(i).toString();
                throw new IncompatibleFeatureException(tmp);
            }
        }
    }

    /**
     * Maps a column type to the Attribute type expected for it, or 0 if unknown.
     */
    private static final int toColumnType(int columnType) {

        // Several column types collapse onto one attribute type: 2, 3 and 4 map to 4, and 5, 6 and
        // 9 map to 6. Unlisted column types map to 0.
        int tmp = 0;
        switch (columnType) {
            case 1:
                tmp = 1;
                break;
            case 2:
            case 3:
            case 4:
                tmp = 4;
                break;
            case 5:
            case 6:
            case 9:
                tmp = 6;
                break;
            case 7:
                tmp = 7;
                break;
            case 8:
                tmp = 8;
                break;
        }
        return tmp;
    }


}
