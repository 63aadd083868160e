package com.zalberio.dp.annotation;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.PointGeometry;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.dp.util.FeatureImpl;
import com.zalberio.dp.util.PointGeometryImpl;
import com.zalberio.dp.util.TextGeometryImpl;
import com.zalberio.dp.util.VectorGeometryImpl;
import com.zalberio.graphics.Rendition;

import java.util.Hashtable;
import java.util.Iterator;

class AnnotationFeatureSet implements FeatureSet {

    protected TableInfo tableInfo;
    protected Rendition rendition;
    protected Hashtable features;
    protected Iterator iterator=null;
    protected boolean includeGeometry;
    protected  CoordSys coordSys;
    /**
     * Holds the record the last getNextFeature call read. fillAttributes takes values from it.
     */
    protected Feature current = new FeatureImpl();
    private int[] columnIndexes;


    /**
	* Constructor for AnnotationFeatureSet.
	* @param ti a table descriptor.
	* @param r an object providing a rendition for the data.
	* @param features a hashtable holding the features.
	* @param queryParams the query parameters that the features have been returned for.
	* May be null in which case the default query parameters are used.
	* @param coordinateSys the coordinate system that the features are to be projected into.
	* @param columnIndexes identifies the columns in the ti descriptor that should be returned in a feature.
	*/
    AnnotationFeatureSet(TableInfo ti, Rendition r,
                        Hashtable features,QueryParams queryParams, CoordSys coordinateSys,
                        int[] columnIndexes){

        if (queryParams == null)
           queryParams = QueryParams.m_defaultQP;

		this.columnIndexes = columnIndexes;
        this.tableInfo = ti;
        this.rendition = r;
        this.includeGeometry = queryParams.getGeometry();
        //Copy the master set of features.
		this.features = features ==null ? new Hashtable() : new Hashtable(features);
        this.coordSys = coordinateSys;
    }

    public void dispose(){}

    public Feature getNextFeature() throws Exception{

        // An empty set returns null immediately without creating an iterator.
        if(features.size() <=0) return null;

        // Created lazily on the first read; rewind replaces it.
        if(iterator==null)
            iterator = features.values().iterator();
        FeatureImpl f = null;
        if(iterator.hasNext()){
            current = (Feature) iterator.next();
            f = new FeatureImpl();
            // The key is shared with the stored feature. Geometry is rebuilt in coordSys, with
            // type 1 treated as a point and any other type as vector geometry.
            f.setPrimaryKey(current.getPrimaryKey());
            // geometry type 1 is a point, anything else is vector geometry
            if(current.getGeometry() != null && current.getGeometry().getType() == 1)
                f.setGeometry(new PointGeometryImpl((PointGeometry)current.getGeometry(),coordSys));
            else if(current.getGeometry() != null && current.getGeometry().getType() == 4)
                f.setGeometry(new TextGeometryImpl((TextGeometryImpl)current.getGeometry(),coordSys));
            else if(current.getGeometry() != null)
                f.setGeometry((new VectorGeometryImpl((VectorGeometry)current.getGeometry(),coordSys)));

            // Must run after current is advanced, since attributes are read from it.
            fillAttributes(f, columnIndexes);
			f.setLabelRendition(current.getLabelRendition());
			f.setRendition(current.getRendition());

        }

        // Null once the iterator is exhausted.
        return f;
    }

  /** Sets on a feature the Attribute values of the current record.
   */
  protected void fillAttributes(FeatureImpl f, int[] columnIndexes) throws Exception{
	// With null indexes, the stored attributes are used as a whole. The cast holds because the
	// provider stores only FeatureImpl objects.
	Attribute[] attrs = null;
	if (columnIndexes != null) {
		attrs = new Attribute[columnIndexes.length];
		for (int i = 0; i < columnIndexes.length; i++)
			attrs[i] = current.getAttribute(columnIndexes[i]);
	}
	else
		attrs = ((FeatureImpl)current).getAttributes();

	f.setAttributes(attrs);
  }

    public Rendition getRendition(){
        return rendition;
    }

    public TableInfo getTableInfo(){
        return tableInfo;
    }


    /**
     * Rewinding is supported because the copied map stays available for a fresh pass.
     */
    public boolean isRewindable(){
        return true;
    }


    /**
     * Restarts over the same copied map. The order follows Hashtable iteration, not key or
     * insertion order.
     */
    public void rewind()throws Exception{
        iterator = features.values().iterator();
    }


}
