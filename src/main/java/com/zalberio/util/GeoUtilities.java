package com.zalberio.util;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointGeometry;
import com.zalberio.dp.PointList;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.unit.LinearUnit;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;

/**
 * Circles, flat areas, bounds, and the spatial tests of searches. JTS does the predicates and the
 * centroid. Search types are SearchType values: MBR (the bounding rectangle of the geometry meets
 * the search area) and AT_POINT (the geometry itself meets it).
 */
public class GeoUtilities
{
    /** Sphere radius in meters, as GeometryUtils uses. */
    private static final double EARTH_RADIUS = 6.370997E06;
    private static final GeometryFactory GF = new GeometryFactory();

    /**
     * x,y pairs of a polygon with the given number of sides at radius around centre; the first
     * point is not repeated. On a long/lat system the radius is a ground distance on the sphere; a
     * null system takes the radius in coordinate units.
     */
    public static double[] createCircularPolygon(DoublePoint centre, CoordSys cs, double radius, LinearUnit unit,
                                                 int sides)
    {
        double[] pts = new double[sides * 2];
        boolean sphere = cs != null && cs.isLongLat();
        double r = radius;
        if (sphere)
            r = LinearUnit.meter.convert(radius, unit) / EARTH_RADIUS;
        else if (cs != null && cs.getLinearUnit() != null)
            r = cs.getLinearUnit().convert(radius, unit);
        double lat1 = Math.toRadians(centre.y);
        for (int i = 0; i < sides; i++) {
            double a = 2 * Math.PI * i / sides;
            if (sphere) {
                double lat2 = Math.asin(Math.sin(lat1) * Math.cos(r) + Math.cos(lat1) * Math.sin(r) * Math.cos(a));
                double dlon = Math.atan2(Math.sin(a) * Math.sin(r) * Math.cos(lat1),
                                         Math.cos(r) - Math.sin(lat1) * Math.sin(lat2));
                pts[2 * i] = centre.x + Math.toDegrees(dlon);
                pts[2 * i + 1] = Math.toDegrees(lat2);
            } else {
                pts[2 * i] = centre.x + r * Math.sin(a);
                pts[2 * i + 1] = centre.y + r * Math.cos(a);
            }
        }
        return pts;
    }

    /** The planar area of one ring of x,y pairs (closed or not), never negative. */
    public static double getFlatPolyArea(double[] pts)
    {
        double a = 0;
        int n = pts.length / 2;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            a += pts[2 * i] * pts[2 * j + 1] - pts[2 * j] * pts[2 * i + 1];
        }
        return Math.abs(a) / 2;
    }

    public static DoubleRect getBounds(double[] pts)
    {
        DoubleRect r = new DoubleRect();
        r.initBounds();
        for (int i = 0; i + 1 < pts.length; i += 2)
            r.merge(pts[i], pts[i + 1]);
        return r;
    }

    public static boolean isGeometryInRect(Geometry g, DoubleRect r, int searchType)
    {
        com.vividsolutions.jts.geom.Geometry area = GF.toGeometry(new Envelope(r.xmin, r.xmax, r.ymin, r.ymax));
        return test(g, area, searchType);
    }

    public static boolean isGeometryInFeature(Geometry g, VectorGeometry region, int searchType)
    {
        return test(g, toJts(region), searchType);
    }

    /** True when the geometry meets the tolerance box around the point (or the point itself). */
    public static boolean isGeometryAtPoint(Geometry g, DoublePoint p, DoubleRect tolerance)
    {
        if (tolerance == null)
            return toJts(g).intersects(GF.createPoint(new Coordinate(p.x, p.y)));
        return isGeometryInRect(g, tolerance, SearchType.AT_POINT);
    }

    /** The centroid of the geometry (the point itself for points, the bounds centre for text). */
    public static DoublePoint getCentroid(Geometry g, DoubleArrayCache cache)
    {
        if (g.getType() == 1)
            return ((PointGeometry) g).getPoint(null);
        if (g.getType() != 2 && g.getType() != 3)
            return g.getBounds().center();
        com.vividsolutions.jts.geom.Geometry jg = toJts(g);
        if (jg.isEmpty())
            return g.getBounds().center();
        Point c = jg.getCentroid();
        return new DoublePoint(c.getX(), c.getY());
    }

    private static boolean test(Geometry g, com.vividsolutions.jts.geom.Geometry area, int searchType)
    {
        if (g == null)
            return false;
        if (searchType == SearchType.MBR) {
            DoubleRect b = g.getBounds();
            return b != null && area.intersects(GF.toGeometry(new Envelope(b.xmin, b.xmax, b.ymin, b.ymax)));
        }
        return toJts(g).intersects(area);
    }

    /**
     * The JTS form of a geometry: a point, the lines of a polyline, or for a region the even-odd
     * union of its rings (a ring inside another is a hole). Text is taken as its bounds.
     */
    static com.vividsolutions.jts.geom.Geometry toJts(Geometry g)
    {
        int type = g.getType();
        if (type == 1) {
            DoublePoint p = ((PointGeometry) g).getPoint(null);
            return GF.createPoint(new Coordinate(p.x, p.y));
        }
        if (type != 2 && type != 3) {
            DoubleRect b = g.getBounds();
            return GF.toGeometry(new Envelope(b.xmin, b.xmax, b.ymin, b.ymax));
        }
        VectorGeometry vg = (VectorGeometry) g;
        com.vividsolutions.jts.geom.Geometry result = null;
        int n = vg.getPointListCount();
        LineString[] lines = new LineString[type == 2 ? n : 0];
        try {
            vg.rewind();
            for (int i = 0; i < n; i++) {
                PointList pl = vg.getNextPointList();
                int np = pl.getPointCount();
                double[] xy = new double[np * 2];
                pl.getNextPoints(xy, 0, np);
                boolean close = type == 3 && np > 0 && (xy[0] != xy[2 * np - 2] || xy[1] != xy[2 * np - 1]);
                Coordinate[] c = new Coordinate[np + (close ? 1 : 0)];
                for (int j = 0; j < np; j++)
                    c[j] = new Coordinate(xy[2 * j], xy[2 * j + 1]);
                if (close)
                    c[np] = new Coordinate(c[0]);
                if (type == 2) {
                    lines[i] = GF.createLineString(c.length == 1 ? new Coordinate[] {c[0], c[0]} : c);
                } else if (c.length >= 4) {
                    com.vividsolutions.jts.geom.Geometry ring = GF.createPolygon(GF.createLinearRing(c), null);
                    result = result == null ? ring : result.symDifference(ring);
                }
            }
        } finally {
            vg.rewind();
        }
        if (type == 2)
            return lines.length == 1 ? (com.vividsolutions.jts.geom.Geometry) lines[0] : GF.createMultiLineString(lines);
        return result == null ? GF.createPolygon(null, null) : result;
    }
}
