/*
 * Iterates the superclass's in-memory features and yields, one per call, copies of those whose
 * geometry passes a spatial test. The test is against a search geometry, at a point within a
 * rectangle, or against a rectangle. Each constructor sets one search field, and getNextFeature
 * checks them in that order, so a search geometry outranks a point and a point outranks a
 * rectangle. Each candidate's geometry is copied with coordSys before it is tested. Key,
 * attributes and renditions are filled only for the feature that passes, and the shared iterator
 * and current fields carry the position between calls.
 */
package com.zalberio.dp.annotation;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Feature;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointGeometry;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.dp.util.FeatureImpl;
import com.zalberio.dp.util.GeometryImpl;
import com.zalberio.dp.util.PointGeometryImpl;
import com.zalberio.dp.util.TextGeometryImpl;
import com.zalberio.dp.util.VectorGeometryImpl;
import com.zalberio.graphics.Rendition;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.GeoUtilities;

import java.util.Hashtable;

class SpatialFeatureSet extends AnnotationFeatureSet
{
    protected DoubleRect searchRect = null;
    protected VectorGeometry searchGeometry = null;
    protected DoublePoint searchPoint = null;
    /**
     * Its value is passed to the geometry and rectangle tests; the point test does not use it.
     */
    protected SearchType searchType;

    private int columns[] = null;

    SpatialFeatureSet(TableInfo tableInfo,
                      Rendition rendition,
                      Hashtable features,
                      QueryParams params,
                      CoordSys coordSys,
                      DoubleRect searchRect,
                      int columns[])
        throws Exception
    {
        super(tableInfo,
              rendition,
              features,
              params,
              coordSys,
              columns);
        this.columns = columns;
        this.searchRect = searchRect;
        // When no query params are given, the search type comes from QueryParams.m_defaultQP.
        this.searchType = (params != null ? params : QueryParams.m_defaultQP).getSearchType();
    }


    SpatialFeatureSet(TableInfo tableInfo,
                      Rendition rendition,
                      Hashtable features,
                      QueryParams params,
                      CoordSys coordSys,
                      VectorGeometry searchGeometry,
                      int columns[])
        throws Exception
    {
        super(tableInfo,
              rendition,
              features,
              params,
              coordSys,
              columns);
        this.columns = columns;
        // Built with this.coordSys, the same one each candidate's geometry is built with, so both
        // sides of the test share one coordinate system.
        this.searchGeometry = new VectorGeometryImpl( searchGeometry, this.coordSys );
        this.searchType = (params != null ? params : QueryParams.m_defaultQP).getSearchType();
    }

    SpatialFeatureSet(TableInfo tableInfo,
                      Rendition rendition,
                      Hashtable features,
                      QueryParams params,
                      CoordSys coordSys,
                      DoublePoint searchPoint,
                      DoubleRect searchRect,
                      int columns[])
    {
        super(tableInfo,
              rendition,
              features,
              params,
              coordSys,
              columns);
        this.columns = columns;
        this.searchPoint = searchPoint;
        this.searchRect = searchRect;
        // Point searches ignore any search type in the params; the rectangle is passed with the
        // point to isGeometryAtPoint.
        this.searchType = SearchType.SEARCH_AT_POINT;
    }

    public Feature getNextFeature()
        throws Exception
    {
        FeatureImpl f = null;

        if(super.features != null)
        {
            // Created on the first call and kept, so later calls continue after the last returned
            // feature.
            if(iterator == null)
                iterator = super.features.values().iterator();
            boolean passesSelectionCriteria = false;
            while(iterator.hasNext())
            {
                // A fresh FeatureImpl per candidate; only the geometry is set before the test.
                f = new FeatureImpl();

                current = (Feature)iterator.next();
                Geometry rfg = current.getGeometry();

                GeometryImpl g;
                if(rfg.getType() == 1)
                {
                    g = new PointGeometryImpl((PointGeometry)rfg, coordSys);
                    f.setGeometry(g);
                }
                else if(rfg.getType() == 4)
                {
                    g = new TextGeometryImpl((TextGeometryImpl)rfg, coordSys);
                    f.setGeometry(g);
                }
                else
                {
                    g = new VectorGeometryImpl((VectorGeometry)rfg, coordSys);
                    f.setGeometry(g);
                }

                // Reset for each candidate; if all three search fields are null, no candidate
                // passes and the call returns null after exhausting the iterator.
                passesSelectionCriteria = false;

                if(searchGeometry != null)
                    passesSelectionCriteria = GeoUtilities.isGeometryInFeature(g, searchGeometry, searchType.getValue());
                else if(searchPoint != null)
                    passesSelectionCriteria = GeoUtilities.isGeometryAtPoint(g, searchPoint, searchRect);
                else if(searchRect != null)
                    passesSelectionCriteria = GeoUtilities.isGeometryInRect(g, searchRect, searchType.getValue());

                if(passesSelectionCriteria)
                    break;

                // Cleared so a failing last candidate is not returned once the iterator runs out.
                f = null;
            }

            // f is non-null only after a break, so current still holds the matching source feature
            // whose key, attributes and renditions are copied.
            if(f != null)
            {
                f.setPrimaryKey(current.getPrimaryKey());
                fillAttributes(f, columns);
                f.setLabelRendition(current.getLabelRendition());
                f.setRendition(current.getRendition());
            }
        }

        return f;
    }
}
