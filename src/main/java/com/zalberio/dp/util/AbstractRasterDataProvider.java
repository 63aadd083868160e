/*
 * Serves a raster image through the DataProvider query API. It does this by turning each query
 * area into a pixel rectangle and asking a subclass for that part of the image. Subclasses supply
 * the raster size, the table info and the pixel fetch in getRaster. queryAll and queryInRect call
 * getRaster directly, while radius and region queries reduce their shape to a bounding rectangle
 * and hand it to queryInRect. Point queries move the point into the raster coordinate system and
 * ask getValue for a cell value. Attribute and key queries return empty feature sets, and column
 * statistics return null.
 */
package com.zalberio.dp.util;

import com.zalberio.coordsys.AffineTransform;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.MIRaster;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.RasterRendition;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.Unit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.FileUtilities;
import com.zalberio.util.GeoUtilities;
import com.zalberio.util.RasterUtil;

import java.awt.Dimension;
import java.io.IOException;
import java.net.URL;
import java.util.List;

public abstract class AbstractRasterDataProvider
        implements DataProvider
{
    /**
     * Pixel width and height of the image; getBounds uses it as the far corner of the pixel grid.
     */
    protected abstract Dimension getRasterDimension(TableDescHelper tableDescHelper) throws Exception;

    /**
     * Target system for point queries; subclasses may override it to differ from the descriptor's
     * coordinate system.
     */
    protected CoordSys getRasterCoordSys(TableDescHelper tableDescHelper) throws Exception
    {
        return tableDescHelper.getCoordSys();
    }

    /**
     * sourceRect is the pixel rectangle to read and displayRect is the same area in the caller's
     * coordinates; queryAll passes the full pixel rectangle as both.
     */
    protected abstract MIRaster getRaster(TableDescHelper tableDescHelper,
                                          DoubleRect sourceRect,
                                          DoubleRect displayRect,
                                          RasterRendition rasterRendition) throws Exception;

    /**
     * Reads the coordinate system from the full table info, so each call builds table info with
     * fields included.
     */
    protected CoordSys getCoordSys(TableDescHelper tableDescHelper) throws Exception
    {
        return getTableInfo(tableDescHelper).getCoordSys();
    }

    /**
     * p arrives already transformed into the raster coordinate system by queryAtPoint; returning
     * null makes point queries yield an empty feature set.
     */
    protected Attribute getValue(TableDescHelper tableDescHelper, DoublePoint p) throws Exception
    {
        // unsupported by default...
        return null;
    }

    // Required by interface; no-op
    public void dispose() throws Exception
    {
    }

    /**
     * The public form includes field descriptions; the empty-result paths in this class call the
     * two-argument form with false instead.
     */
    public TableInfo getTableInfo(TableDescHelper tableDescHelper) throws Exception
    {
        return getTableInfo(tableDescHelper, true);
    }

    // full control underlying method, not part of DataProvider API
    protected abstract TableInfo getTableInfo(TableDescHelper tableRef, boolean includeFields) throws Exception;

    /**
     * Returns the whole image as a single feature whose only non-null part is the raster.
     */
    public FeatureSet queryAll(TableDescHelper tableDescHelper, String[] strings, CoordSys coordSys, QueryParams queryParams) throws Exception
    {
        // A null queryParams counts as wanting the raster; only an explicit getRaster of false
        // skips the fetch and returns fieldless table info with no feature.
        if ((queryParams != null)
            && !queryParams.getRaster())
        {
            return new RasterFeatureSet(getTableInfo(tableDescHelper, false), null, null);
        }
        // The casts require callers to pass raster descriptors whose table info is a
        // RasterTableInfo, or a ClassCastException is thrown.
        RasterTableDescHelper rasterTableDescHelper = (RasterTableDescHelper) tableDescHelper;
        RasterTableInfo tableInfo = (RasterTableInfo) getTableInfo(rasterTableDescHelper);
        // Covers every pixel, e.g. an 800 by 600 image gives (0, 0, 800, 600).
        DoubleRect dr = new DoubleRect(0, 0, tableInfo.getRasterDimension()
                .getWidth(), tableInfo.getRasterDimension()
                .getHeight());
        // The rendition comes from the table info here, while queryInRect takes it from the
        // descriptor.
        MIRaster image = getRaster(rasterTableDescHelper, dr, dr, tableInfo.getRasterRendition());
        FeatureImpl imageFeature = new FeatureImpl(null, null, null, null, null, image);

        return new RasterFeatureSet(tableInfo, null, imageFeature);
    }

    public FeatureSet queryAtPoint(TableDescHelper tableDescHelper, String[] strings, CoordSys coordSys, DoublePoint queryPoint, CoordSys queryPointCoordSys, QueryParams queryParams) throws Exception
    {
        RasterTableDescHelper rasterTableDescHelper = (RasterTableDescHelper) tableDescHelper;
        RasterTableInfo tableInfo = (RasterTableInfo) getTableInfo(rasterTableDescHelper, false);

        DoublePoint dbPoint = new DoublePoint();
        // queryPoint is transformed from the coordSys argument into the raster coordinate system
        // before the value lookup.
        CoordTransform coordTransform = new CoordTransform(coordSys, getRasterCoordSys(tableDescHelper));

        coordTransform.forward(queryPoint, dbPoint);

        Attribute value = getValue(rasterTableDescHelper, dbPoint);
        if (value == null)
        {
            return new RasterFeatureSet(tableInfo, null, null);
        }

        // The single cell value becomes the only attribute of the single result feature.
        Attribute[] values = new Attribute[]
                {
                        value
                };

        // Geometry stays null when queryParams asks for no geometry.
        double[] dpGeom = null;
        // A null queryParams includes the geometry by default.
        if ((queryParams == null)
            || queryParams.getGeometry())
        {
            // The geometry is the original query point in caller coordinates, not the transformed
            // one.
            dpGeom = new double[]
                    {
                            queryPoint.x, queryPoint.y
                    };
        }
        return new GridCellValueFeatureSet(tableInfo, coordSys, values, dpGeom);
    }

    /**
     * Attribute searches find nothing in a raster; an empty set with fieldless table info is
     * returned.
     */
    public FeatureSet queryByAttribute(TableDescHelper tableDescHelper, String[] strings, CoordSys coordSys, Attribute attribute, String string, QueryParams queryParams) throws Exception
    {
        // return empty result set
        return new RasterFeatureSet(getTableInfo(tableDescHelper, false), null, null);
    }

    public FeatureSet queryByAttributes(TableDescHelper tableDescHelper, CoordSys coordSys, List list, List list1, List list2, List list3, QueryParams queryParams) throws Exception
    {
        // return empty result set
        return new RasterFeatureSet(getTableInfo(tableDescHelper, false), null, null);

    }

    public FeatureSet queryByPrimaryKey(TableDescHelper tableDescHelper, String[] strings, CoordSys coordSys, PrimaryKey[] primaryKeys, QueryParams queryParams) throws Exception
    {
        // return empty result set
        return new RasterFeatureSet(getTableInfo(tableDescHelper, false), null, null);
    }

    /**
     * Null signals that no column statistics are available.
     */
    public ColumnStatistics queryForColumnStatistics(TableDescHelper tableDescHelper, String string, QueryParams queryParams) throws Exception
    {
        return null;
    }

    public FeatureSet queryInRadius(TableDescHelper tableDescHelper, String[] strings, CoordSys coordSys, DoublePoint queryPoint, double v, Unit unit, QueryParams queryParams) throws Exception
    {
        if ((queryParams != null)
            && !queryParams.getRaster())
        {
            return new RasterFeatureSet(getTableInfo(tableDescHelper, false), null, null);
        }
        // The circle is approximated by a 24-vertex polygon and only its bounding box is queried,
        // so the corners outside the circle are fetched too; unit must be a LinearUnit or the cast
        // throws.
        DoubleRect queryRect = GeoUtilities.getBounds(GeoUtilities.createCircularPolygon(queryPoint, coordSys, v, (LinearUnit) (Object) unit, 24));
        // return query in rect
        return queryInRect(tableDescHelper, strings, coordSys, queryRect, queryParams);
    }

    public FeatureSet queryInRect(TableDescHelper tableDescHelper, String[] strings, CoordSys coordSys, DoubleRect scaledRect, QueryParams queryParams) throws Exception
    {
        if ((queryParams != null)
            && !queryParams.getRaster())
        {
            return new RasterFeatureSet(getTableInfo(tableDescHelper, false), null, null);
        }
        RasterTableDescHelper rasterTableDescHelper = (RasterTableDescHelper) tableDescHelper;
        RasterTableInfo tableInfo = (RasterTableInfo) getTableInfo(rasterTableDescHelper);
        // The pixel-space system is derived from the table's coordinate system by
        // RasterUtil.toggleCoordSys, unlike queryAtPoint, which uses getRasterCoordSys.
        CoordSys rasterCoordSys = RasterUtil.toggleCoordSys(tableInfo.getCoordSys());

        // get the raster dimension for boundary purposes
        Dimension rasterDimension = tableInfo.getRasterDimension();

        // coordTransform tells which section of the raster to query
        CoordTransform coordTransform = new CoordTransform(coordSys, rasterCoordSys);

        DoubleRect mainRect = new DoubleRect();
        // Maps the query rectangle from caller coordinates into pixel space.
        coordTransform.forward(scaledRect, mainRect);
        
        // the pixel rectangle to fetch, clipped to the image
        DoubleRect actualFetch = new DoubleRect(mainRect);
        // intersect with the image
        actualFetch = actualFetch.intersection(new DoubleRect(0, 0, rasterDimension.getWidth(), rasterDimension.getHeight()));
        // An empty intersection means the query area misses the image entirely.
        if (actualFetch.isEmpty())
        {
            // nothing of the image lies in the query rect
            return new RasterFeatureSet(getTableInfo(tableDescHelper, false), null, null);
        }
        // snap to whole pixels
        actualFetch.set((int) actualFetch.xmin, (int) actualFetch.ymin, (int) Math.ceil(actualFetch.xmax), (int) Math.ceil(actualFetch.ymax));
        // now express this in coordSys coords
        DoubleRect actualFetchInCoordSysCoords = new DoubleRect();
        // After snapping, e.g. (10.4, 3.2, 99.1, 50.0) becomes (10, 3, 100, 50), so partly covered
        // edge pixels are included; mapping the snapped rectangle back keeps the display area
        // aligned to whole pixels.
        coordTransform.inverse(actualFetch, actualFetchInCoordSysCoords);

        // Passes the pixel rectangle and its caller-space equivalent so the subclass can place the
        // fetched image.
        MIRaster image = getRaster(rasterTableDescHelper, actualFetch, actualFetchInCoordSysCoords, rasterTableDescHelper.getRasterRendition());
        FeatureImpl imageFeature = new FeatureImpl(null, null, null, null, null, image);

        return new RasterFeatureSet(tableInfo, null, imageFeature);
    }

    public FeatureSet queryInRegion(TableDescHelper tableDescHelper, String[] strings, CoordSys coordSys, Geometry geometry, QueryParams queryParams) throws Exception
    {
        // Only the region's bounding box is used, so pixels inside the box but outside the
        // geometry are returned as well.
        DoubleRect rect = geometry.getBounds();
        // return query in rect
        return queryInRect(tableDescHelper, strings, coordSys, rect, queryParams);
    }

    public abstract boolean loadImage(String name, URL url) throws IOException;

    protected DoubleRect getBounds(TableDescHelper tableDescHelper) throws Exception
    {
        RasterTableDescHelper rasterTableDescHelper = (RasterTableDescHelper) tableDescHelper;
        Dimension d = getRasterDimension(rasterTableDescHelper);

        // The two pixel-space corners packed as x,y pairs: origin and far corner.
        double[] pointsCoords = new double[]
                {
                        0, 0, d.getWidth(), d.getHeight()
                };

        // Built from the descriptor's map and raster registration points; subclasses can override
        // the three getters below to supply other points.
        AffineTransform affineTransform = new AffineTransform(
                getMapRegistrationPoints(rasterTableDescHelper),
                getRasterRegistrationPoints(rasterTableDescHelper),
                getNumberOfRegistrationPoints(rasterTableDescHelper));

        // Maps both pixel corners to map coordinates in place; the point count is the array length
        // halved, here 2.
        affineTransform.inverse(pointsCoords, 0, pointsCoords, 0, pointsCoords.length / 2);

        return new DoubleRect(pointsCoords[0],
                pointsCoords[1],
                pointsCoords[2],
                pointsCoords[3]);
    }

    public double[] getMapRegistrationPoints(RasterTableDescHelper rasterTableDescHelper) throws Exception
    {
        return rasterTableDescHelper.getMapRegistrationPoints();
    }

    public double[] getRasterRegistrationPoints(RasterTableDescHelper rasterTableDescHelper) throws Exception
    {
        return rasterTableDescHelper.getRasterRegistrationPoints();
    }

    public int getNumberOfRegistrationPoints(RasterTableDescHelper rasterTableDescHelper)
    {
        return rasterTableDescHelper.getNumberOfRegistrationPoints();
    }

    /**
     * Uses the explicit table name when set and otherwise the raster URL, reducing either one to
     * its base filename.
     */
    protected final static String createTableName(RasterTableDescHelper rasterTableDescHelper)
    {
        String tn = rasterTableDescHelper.getTableName();
        if (tn == null)
        {
            return FileUtilities.getBaseFilenameFromPath(rasterTableDescHelper.getRasterUrl());
        }
        else
        {
            return FileUtilities.getBaseFilenameFromPath(tn);
        }
    }
}
