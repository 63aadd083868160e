/*
 * Fills the geometry hooks of the JDBC base provider for DB2 Spatial Extender. The FROM item and
 * quoting come from the DBTableDescHelper. Conditions call Extender functions with the coordinates
 * bound as parameters, and the selected well-known text is parsed with JTS into point or vector
 * geometries.
 */
package com.zalberio.dp.jdbc.db2se;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.jdbc.DBLayerDataProvider;
import com.zalberio.dp.jdbc.DBTableDescHelper;
import com.zalberio.dp.util.PointGeometryImpl;
import com.zalberio.dp.util.PointListImpl;
import com.zalberio.dp.util.VectorGeometryImpl;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.io.WKTReader;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Reads DB2 Spatial Extender tables (or pass-through queries) over JDBC. Geometries are
 * selected as well-known text (db2gse.ST_AsText) and rectangles are filtered with
 * db2gse.EnvelopesIntersect, the rectangle bound as parameters; a point is tested with
 * db2gse.ST_Intersects against db2gse.ST_Point.
 */
public class DB2SEDataProvider extends DBLayerDataProvider {

    public DB2SEDataProvider(String url, Properties connectionProperties, String driverClass) {
        super(url, connectionProperties, driverClass);
    }

    protected boolean isUseQuotes(TableDescHelper tdh) {
        // The cast means this provider accepts only DBTableDescHelper helpers.
        return ((DBTableDescHelper) tdh).isUseQuotes();
    }

    protected String getSource(TableDescHelper tdh) throws Exception {
        DBTableDescHelper h = (DBTableDescHelper) tdh;
        // A query layer passes its query string, giving a FROM item of "(query) q"; otherwise the
        // owner and table are used.
        return source(tdh, h.isQueryLayer() ? h.getQueryString() : null, h.getOwner(), h.getTableName());
    }

    protected String getGeometryExpression(TableDescHelper tdh) throws Exception {
        return tdh.getSpatialColumn() == null ? null : "db2gse.ST_AsText(" + quote(tdh, tdh.getSpatialColumn()) + ")";
    }

    protected String getRectCondition(TableDescHelper tdh, DoubleRect r, List params) throws Exception {
        if (tdh.getSpatialColumn() == null) {
            return null;
        }
        // The four values bind as xmin, ymin, xmax, ymax to match the four placeholders. The
        // column's own SRS id is passed, so the rectangle is read in the table's system.
        params.add(Double.valueOf(r.xmin));
        params.add(Double.valueOf(r.ymin));
        params.add(Double.valueOf(r.xmax));
        params.add(Double.valueOf(r.ymax));
        String geo = quote(tdh, tdh.getSpatialColumn());
        return "db2gse.EnvelopesIntersect(" + geo + ", ?, ?, ?, ?, db2gse.ST_SrsId(" + geo + ")) = 1";
    }

    protected String getPointCondition(TableDescHelper tdh, DoublePoint p, List params) throws Exception {
        if (tdh.getSpatialColumn() == null) {
            return null;
        }
        // x then y, in the order of the ST_Point arguments.
        params.add(Double.valueOf(p.x));
        params.add(Double.valueOf(p.y));
        String geo = quote(tdh, tdh.getSpatialColumn());
        return "db2gse.ST_Intersects(" + geo + ", db2gse.ST_Point(?, ?, db2gse.ST_SrsId(" + geo + "))) = 1";
    }

    protected Geometry toGeometry(Object value, TableDescHelper tdh, CoordSys cs) throws Exception {
        if (value == null) {
            return null;
        }
        com.vividsolutions.jts.geom.Geometry g = new WKTReader().read(value.toString());
        CoordSys tableCs = tdh.getCoordSys();
        List lists = new ArrayList();
        // Type 2 is used unless any polygon part is seen, which switches the whole geometry to 3.
        int type = 2;
        for (int i = 0; i < g.getNumGeometries(); i++) {
            com.vividsolutions.jts.geom.Geometry part = g.getGeometryN(i);
            if (part instanceof Point) {
                Geometry p = new PointGeometryImpl(tableCs, new DoublePoint(part.getCoordinate().x, part.getCoordinate().y));
                // A point part returns at once, so only the first point of a multipoint is kept.
                // It is converted to cs only when both systems are known.
                return cs == null || tableCs == null ? p : new PointGeometryImpl((PointGeometryImpl) p, cs);
            } else if (part instanceof Polygon) {
                type = 3;
                Polygon poly = (Polygon) part;
                // Each ring becomes its own point list, exterior ring first and then the holes.
                lists.add(points(poly.getExteriorRing().getCoordinates()));
                for (int k = 0; k < poly.getNumInteriorRing(); k++) {
                    lists.add(points(poly.getInteriorRingN(k).getCoordinates()));
                }
            } else if (part instanceof LineString) {
                lists.add(points(part.getCoordinates()));
            }
        }
        // A mix of lines and polygons becomes one vector of type 3; parts of any other kind add
        // nothing.
        VectorGeometryImpl v = new VectorGeometryImpl(type, tableCs,
                                                      (PointListImpl[]) lists.toArray(new PointListImpl[lists.size()]));
        return cs == null || tableCs == null ? v : new VectorGeometryImpl(v, cs);
    }

    private static PointListImpl points(Coordinate[] c) {
        // Coordinates are packed as x0, y0, x1, y1, and so on; z values are dropped.
        double[] xy = new double[c.length * 2];
        for (int i = 0; i < c.length; i++) {
            xy[2 * i] = c[i].x;
            xy[2 * i + 1] = c[i].y;
        }
        return new PointListImpl(xy);
    }
}
