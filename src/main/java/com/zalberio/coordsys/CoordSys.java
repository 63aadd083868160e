package com.zalberio.coordsys;

import com.zalberio.unit.AngularUnit;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.UnitFactory;
import com.zalberio.unit.UnitUtil;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A coordinate system: a reference system (long/lat, non-earth or projected) plus an optional
 * affine transform from the reference coordinates to local ones (device pixels, raster
 * pixels), a quadrant, a precision and an optional authority code.
 */
public class CoordSys implements Serializable {
    public static final CoordSys longLatWGS84 = new CoordSys(longLat(104, "Longitude / Latitude (WGS 84)"), null, "4326", "EPSG");
    public static final CoordSys longLatDatumless = new CoordSys(longLat(0, "Longitude / Latitude"), null, null, null);

    /** Length of one degree of arc on the earth sphere, the linear unit of long/lat systems. */
    private static final LinearUnit DEGREE = new LinearUnit("degree", "deg", UnitUtil.EARTH_RADIUS * Math.PI / 180.0);
    private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|[-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?");

    private final ReferenceSystem refSys;
    private final AffineTransform affine;
    private final int quadrant;
    private final int precision;
    private final String code;
    private final String codeSpace;
    private transient AffineTransform inverseAffine;

    public CoordSys(ReferenceSystem refSys, AffineTransform at, int quadrant, int precision, String code, String codeSpace) {
        this.refSys = refSys;
        this.affine = at;
        this.quadrant = quadrant;
        this.precision = precision;
        this.code = code;
        this.codeSpace = codeSpace;
    }

    public CoordSys(ReferenceSystem refSys, AffineTransform at, int quadrant, int precision) {
        this(refSys, at, quadrant, precision, null, null);
    }

    public CoordSys(ReferenceSystem refSys, AffineTransform at, String code, String codeSpace) {
        this(refSys, at, 1, 0, code, codeSpace);
    }

    /** The coordsys whose local coordinates are those of base mapped through at. */
    public CoordSys(CoordSys base, AffineTransform at) {
        this(base.refSys, base.affine == null ? at : at.concatenate(base.affine), base.quadrant, base.precision, base.code, base.codeSpace);
    }

    /** A device coordsys: bounds (in base coordinates) fitted into deviceRect with one scale, centred, y down. */
    public CoordSys(CoordSys base, DoubleRect bounds, DoubleRect deviceRect) {
        this(base, bounds, deviceRect, 4, true, true, 0.0, 1);
    }

    /**
     * A device coordsys mapping bounds onto deviceRect. With pixelSkew the bounds are fitted with
     * one scale for x and y, centred (as the 3-argument form); without it they are stretched onto
     * the rectangle with a scale per axis. Quadrants 3 and 4 turn y down, 2 and 3 turn x left.
     * standardHandling and centerY do not change the mapping.
     */
    public CoordSys(CoordSys base, DoubleRect bounds, DoubleRect deviceRect, int quadrant, boolean pixelSkew,
                    boolean standardHandling, double centerY, int precision) {
        this(base, deviceFit(bounds, deviceRect, quadrant, pixelSkew), quadrant, precision);
    }

    private CoordSys(CoordSys base, AffineTransform fit, int quadrant, int precision) {
        this(base.refSys, base.affine == null ? fit : fit.concatenate(base.affine), quadrant, precision, base.code, base.codeSpace);
    }

    private static AffineTransform deviceFit(DoubleRect b, DoubleRect d, int quadrant, boolean oneScale) {
        double sx = b.width() / d.width();
        double sy = b.height() / d.height();
        if (oneScale || sx == 0.0 || sy == 0.0) {
            sx = sy = Math.max(sx, sy);
        }
        if (!(sx > 0.0) || Double.isInfinite(sx)) {
            throw new IllegalArgumentException("Bounds " + b + " cannot be fitted into " + d);
        }
        double a = (quadrant == 2 || quadrant == 3 ? -1 : 1) / sx;
        double e = (quadrant == 3 || quadrant == 4 ? -1 : 1) / sy;
        DoublePoint bc = b.center();
        DoublePoint dc = d.center();
        return new AffineTransform(a, 0, dc.x - a * bc.x, 0, e, dc.y - e * bc.y);
    }

    private static ReferenceSystem longLat(int datum, String name) {
        ReferenceSystem r = new ReferenceSystem(1, datum, null, null, null, null);
        r.name = name;
        return r;
    }

    public ReferenceSystem getReferenceSystem() {
        return refSys;
    }

    public AffineTransform getAffineTransform() {
        return affine;
    }

    public int getQuadrant() {
        return quadrant;
    }

    public int getPrecision() {
        return precision;
    }

    public String getCode() {
        return code;
    }

    public String getCodeSpace() {
        return codeSpace;
    }

    public boolean isNonEarth() {
        return refSys.isNonEarth();
    }

    public boolean isLongLat() {
        return refSys.isLongLat();
    }

    /** The unit of the reference coordinates; for long/lat one degree of arc at the equator. */
    public LinearUnit getLinearUnit() {
        return refSys.isLongLat() ? DEGREE : refSys.unit;
    }

    public AngularUnit getAngularUnit() {
        return AngularUnit.degree;
    }

    /** Local coordinates -> reference coordinates (undoes the affine), in place. */
    void toBase(double[] xy, int n) {
        if (affine != null) {
            if (inverseAffine == null) {
                inverseAffine = affine.createInverse();
            }
            inverseAffine.forward(xy, 0, xy, 0, n);
        }
    }

    /** Reference coordinates -> local coordinates, in place. */
    void fromBase(double[] xy, int n) {
        if (affine != null) {
            affine.forward(xy, 0, xy, 0, n);
        }
    }

    /**
     * Planar distance in unit, measured in the reference coordinates (the affine undone); long/lat
     * degrees count as arcs at the equator.
     */
    public double cartesianDistance(double x1, double y1, double x2, double y2, LinearUnit unit) {
        double[] p = {x1, y1, x2, y2};
        toBase(p, 2);
        return Math.hypot(p[2] - p[0], p[3] - p[1]) * getLinearUnit().getMetersPerUnit() / unit.getMetersPerUnit();
    }

    public double cartesianDistance(DoublePoint p1, DoublePoint p2, LinearUnit unit) {
        return cartesianDistance(p1.x, p1.y, p2.x, p2.y, unit);
    }

    /** Great-circle distance in unit on the earth sphere; planar for non-earth systems. */
    public double sphericalDistance(double x1, double y1, double x2, double y2, LinearUnit unit) {
        if (refSys.isNonEarth()) {
            return cartesianDistance(x1, y1, x2, y2, unit);
        }
        double[] p = {x1, y1, x2, y2};
        toBase(p, 2);
        if (refSys.isProjected()) {
            CoordTransform.project(refSys, new ReferenceSystem(1, refSys.datum, refSys.datumParams, null, null, null), p, 2);
        }
        return ReferenceSystem.greatCircleMeters(p[0], p[1], p[2], p[3]) / unit.getMetersPerUnit();
    }

    public double sphericalDistance(DoublePoint p1, DoublePoint p2, LinearUnit unit) {
        return sphericalDistance(p1.x, p1.y, p2.x, p2.y, unit);
    }

    /**
     * Sets p1 and p2 so that their cartesianDistance is distance, along x (alongX) or y. With
     * split both move apart about their midpoint; otherwise p1 stays and p2 is placed distance
     * away from it (a negative distance goes the other way).
     */
    public void adjustPointsUsingDistance(DoublePoint p1, DoublePoint p2, double distance, LinearUnit unit, boolean split, boolean alongX) {
        double[] p = {p1.x, p1.y, p2.x, p2.y};
        toBase(p, 2);
        double ox = split ? (p[0] + p[2]) / 2.0 : p[0];
        double oy = split ? (p[1] + p[3]) / 2.0 : p[1];
        double d = distance * unit.getMetersPerUnit() / getLinearUnit().getMetersPerUnit();
        double from = split ? -d / 2.0 : 0.0;
        double to = split ? d / 2.0 : d;
        p[0] = alongX ? ox + from : ox;
        p[1] = alongX ? oy : oy + from;
        p[2] = alongX ? ox + to : ox;
        p[3] = alongX ? oy : oy + to;
        fromBase(p, 2);
        p1.set(p[0], p[1]);
        p2.set(p[2], p[3]);
    }

    /**
     * Parses a projection string: the .tab/.prj form ["name[\pcode]",] type, datum[, custom
     * datum values], unit, parameters... (type + 1000: bounds follow, type + 2000: an affine
     * follows as unit, a, b, c, d, e, f), or a MapBasic "CoordSys ..." clause.
     */
    public static CoordSys createFromPRJ(String prj) throws Exception {
        String s = prj.trim();
        boolean mapBasic = s.regionMatches(true, 0, "CoordSys", 0, 8);
        String lower = s.toLowerCase();
        int affAt = mapBasic ? lower.indexOf("affine") : -1;
        int bndAt = mapBasic ? lower.indexOf("bounds") : -1;
        int end = Math.min(affAt < 0 ? s.length() : affAt, bndAt < 0 ? s.length() : bndAt);
        List t = tokens(s.substring(0, end));
        int i = 0;
        String name = null, code = null;
        if (!mapBasic && !t.isEmpty() && t.get(0) instanceof String) {
            name = (String) t.get(i++);
            int p = name.indexOf("\\p");
            if (p >= 0) {
                code = name.substring(p + 2);
                name = name.substring(0, p);
            }
        }
        int type = mapBasic && lower.substring(0, end).indexOf("nonearth") >= 0 ? 0 : num(t, i++);
        boolean hasAffine = mapBasic ? affAt >= 0 : type / 1000 >= 2;
        boolean hasBounds = mapBasic ? bndAt >= 0 : (type / 1000) % 2 == 1;
        type %= 1000;
        int datum = type == 0 ? 0 : num(t, i++);
        double[] datumParams = take(t, i, datum == 999 ? 4 : datum == 9999 ? 9 : 0);
        i += datumParams.length;
        LinearUnit unit = null;
        if (type != 1) {
            unit = unit(t.get(i++));
        }
        int n = hasAffine || hasBounds ? ReferenceSystem.paramCount(type) : t.size() - i;
        double[] params = take(t, i, Math.min(n, t.size() - i));
        i += params.length;
        AffineTransform at = null;
        double[] bounds = null;
        if (mapBasic) {
            if (affAt >= 0) {
                List a = tokens(s.substring(affAt, bndAt > affAt ? bndAt : s.length()));
                double[] c = take(a, 1, 6);
                at = new AffineTransform(c[0], c[1], c[2], c[3], c[4], c[5]);
                at.unit = unit(a.get(0));
            }
            if (bndAt >= 0) {
                bounds = take(tokens(s.substring(bndAt, affAt > bndAt ? affAt : s.length())), 0, 4);
            }
        } else {
            if (hasAffine) {
                double[] c = take(t, i + 1, 6);
                at = new AffineTransform(c[0], c[1], c[2], c[3], c[4], c[5]);
                at.unit = unit(t.get(i));
                i += 7;
            }
            if (hasBounds) {
                bounds = take(t, i, 4);
            }
        }
        ReferenceSystem ref = new ReferenceSystem(type, datum, datumParams, unit, params, bounds);
        ref.name = name;
        return new CoordSys(ref, at, code, code == null ? null : "EPSG");
    }

    private static List tokens(String s) {
        List l = new ArrayList();
        Matcher m = TOKEN.matcher(s);
        while (m.find()) {
            l.add(m.group(1) != null ? (Object) m.group(1) : (Object) Double.valueOf(m.group()));
        }
        return l;
    }

    private static int num(List t, int i) throws Exception {
        if (i >= t.size() || !(t.get(i) instanceof Double)) {
            throw new Exception("Invalid projection string: number expected at item " + i);
        }
        return ((Double) t.get(i)).intValue();
    }

    private static double[] take(List t, int from, int n) throws Exception {
        double[] d = new double[n];
        for (int k = 0; k < n; k++) {
            if (from + k >= t.size() || !(t.get(from + k) instanceof Double)) {
                throw new Exception("Invalid projection string: number expected at item " + (from + k));
            }
            d[k] = ((Double) t.get(from + k)).doubleValue();
        }
        return d;
    }

    private static LinearUnit unit(Object o) throws Exception {
        LinearUnit u = o instanceof String ? UnitFactory.createLinearUnit((String) o) : UnitFactory.createLinearUnit(((Double) o).intValue());
        if (u == null) {
            throw new Exception("Unknown unit in projection string: " + o);
        }
        return u;
    }

    /** The MapBasic CoordSys clause; an affine is written after " Affine Units". */
    public String createMapBasicString() {
        StringBuffer sb = new StringBuffer("CoordSys ");
        if (refSys.isNonEarth()) {
            sb.append("NonEarth Units \"").append(refSys.unit.getAbbreviation()).append('"');
        } else {
            sb.append("Earth Projection ").append(refSys.type).append(", ").append(refSys.datum);
            append(sb, refSys.datumParams);
            if (refSys.unit != null) {
                sb.append(", \"").append(refSys.unit.getAbbreviation()).append('"');
            }
            append(sb, refSys.params);
        }
        if (affine != null) {
            sb.append(" Affine Units \"").append(affineUnit().getAbbreviation()).append('"');
            double[] c = new double[6];
            affine.getCoefficients(c);
            append(sb, c);
        }
        double[] b = refSys.bounds;
        if (b != null) {
            sb.append(" Bounds (").append(fmt(b[0])).append(", ").append(fmt(b[1])).append(") (")
                .append(fmt(b[2])).append(", ").append(fmt(b[3])).append(')');
        }
        return sb.toString();
    }

    /** The .tab/.prj form that createFromPRJ reads back; withName writes the quoted name (and code) first. */
    public String computeMapInfoString(boolean withName) {
        StringBuffer sb = new StringBuffer();
        if (withName) {
            sb.append('"').append(refSys.name == null ? "" : refSys.name).append(code == null ? "" : "\\p" + code).append("\", ");
        }
        sb.append(refSys.type + (affine != null ? 2000 : 0) + (refSys.bounds != null ? 1000 : 0));
        if (!refSys.isNonEarth()) {
            sb.append(", ").append(refSys.datum);
            append(sb, refSys.datumParams);
        }
        if (refSys.unit != null) {
            sb.append(", ").append(UnitFactory.getIndex(refSys.unit));
        }
        append(sb, refSys.params);
        if (affine != null) {
            sb.append(", ").append(UnitFactory.getIndex(affineUnit()));
            double[] c = new double[6];
            affine.getCoefficients(c);
            append(sb, c);
        }
        if (refSys.bounds != null) {
            append(sb, refSys.bounds);
        }
        return sb.toString();
    }

    /** The affine's own unit, else that of the coordsys (meters for long/lat). */
    private LinearUnit affineUnit() {
        return affine.unit != null ? affine.unit : refSys.unit != null ? refSys.unit : LinearUnit.meter;
    }

    private static void append(StringBuffer sb, double[] v) {
        for (int i = 0; i < v.length; i++) {
            sb.append(", ").append(fmt(v[i]));
        }
    }

    private static String fmt(double v) {
        return v == Math.rint(v) && Math.abs(v) < 1.0E15 ? String.valueOf((long) v) : String.valueOf(v);
    }

    /** Same reference system, affine and quadrant. */
    public boolean equals(Object o) {
        if (!(o instanceof CoordSys)) {
            return false;
        }
        CoordSys c = (CoordSys) o;
        return refSys.equals(c.refSys) && (affine == null ? c.affine == null : affine.equals(c.affine))
            && quadrant == c.quadrant;
    }

    public int hashCode() {
        return 31 * refSys.hashCode() + (affine == null ? 0 : affine.hashCode()) + quadrant;
    }

    public String toString() {
        return createMapBasicString();
    }
}
