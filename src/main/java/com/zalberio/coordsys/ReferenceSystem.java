package com.zalberio.coordsys;

import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.UnitUtil;
import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The earth part of a coordinate system: projection type (0 non-earth, 1 long/lat, else a
 * projection), datum, linear unit and projection parameters, numbered as in the projection
 * clause of .tab/.mif files. The projection arithmetic is done by proj4j.
 */
public class ReferenceSystem implements Serializable {
    /** Projection type, proj4j name and the proj4j keys of the parameters, in clause order. */
    private static final String[][] PROJECTIONS = {
        {"2", "cea", "lon_0", "lat_ts"},
        {"3", "lcc", "lon_0", "lat_0", "lat_1", "lat_2", "x_0", "y_0"},
        {"4", "laea", "lon_0", "lat_0"},
        {"5", "aeqd", "lon_0", "lat_0"},
        {"6", "eqdc", "lon_0", "lat_0", "lat_1", "lat_2", "x_0", "y_0"},
        {"7", "omerc", "lonc", "lat_0", "alpha", "k_0", "x_0", "y_0"},
        {"8", "tmerc", "lon_0", "lat_0", "k_0", "x_0", "y_0"},
        {"9", "aea", "lon_0", "lat_0", "lat_1", "lat_2", "x_0", "y_0"},
        {"10", "merc", "lon_0"},
        {"11", "mill", "lon_0"},
        {"12", "robin", "lon_0"},
        {"13", "moll", "lon_0"},
        {"14", "eck4", "lon_0"},
        {"15", "eck6", "lon_0"},
        {"16", "sinu", "lon_0"},
        {"20", "stere", "lon_0", "lat_0", "k_0", "x_0", "y_0"},
        {"26", "merc", "lon_0", "lat_ts"},
        {"27", "poly", "lon_0", "lat_0", "x_0", "y_0"},
        {"29", "laea", "lon_0", "lat_0"},
        {"30", "cass", "lon_0", "lat_0", "x_0", "y_0"},
        {"31", "sterea", "lon_0", "lat_0", "k_0", "x_0", "y_0"},
    };
    /** Datum number and its proj4j parameters (0: no datum). */
    private static final String[][] DATUMS = {
        {"0", "+ellps=WGS84"},
        {"104", "+datum=WGS84"},
        {"62", "+ellps=clrk66 +towgs84=-8,160,176"},
        {"74", "+ellps=GRS80 +towgs84=0,0,0"},
        {"28", "+ellps=intl +towgs84=-87,-98,-121"},
        {"79", "+ellps=airy +towgs84=375,-111,431"},
        {"115", "+ellps=GRS80 +towgs84=0,0,0"},
        {"116", "+ellps=GRS80 +towgs84=0,0,0"},
    };
    /** Ellipsoid numbers of custom datums (999, 9999). */
    private static final String[][] ELLIPSOIDS = {
        {"0", "GRS80"}, {"3", "krass"}, {"4", "intl"}, {"6", "clrk80"}, {"7", "clrk66"},
        {"9", "airy"}, {"10", "bessel"}, {"27", "WGS72"}, {"28", "WGS84"},
    };

    final int type;
    final int datum;
    final double[] datumParams;
    final LinearUnit unit;
    final double[] params;
    /** Optional bounds of the clause; carried for the text forms, not part of equality. */
    final double[] bounds;
    /** Name given in a projection string, if any; not part of equality. */
    String name;
    private transient CoordinateReferenceSystem crs;

    ReferenceSystem(int type, int datum, double[] datumParams, LinearUnit unit, double[] params, double[] bounds) {
        if (type != 0 && type != 1 && find(PROJECTIONS, type) == null) {
            throw new IllegalArgumentException("Unsupported projection type " + type);
        }
        this.type = type;
        this.datum = type == 0 ? 0 : datum;
        this.datumParams = datumParams == null ? new double[0] : datumParams;
        this.unit = type == 1 ? null : unit;
        this.params = params == null ? new double[0] : params;
        this.bounds = bounds;
    }

    /** Number of projection parameters that the clause of this type holds. */
    public static int paramCount(int type) {
        String[] p = find(PROJECTIONS, type);
        return p == null ? 0 : p.length - 2;
    }

    private static String[] find(String[][] table, int key) {
        for (int i = 0; i < table.length; i++) {
            if (table[i][0].equals(String.valueOf(key))) {
                return table[i];
            }
        }
        return null;
    }

    boolean isNonEarth() {
        return type == 0;
    }

    boolean isLongLat() {
        return type == 1;
    }

    boolean isProjected() {
        return type > 1;
    }

    /** The proj4j definition of this system, in meters for projected systems. */
    String toProj4() {
        StringBuffer sb = new StringBuffer("+proj=");
        if (type == 1) {
            sb.append("longlat");
        } else {
            String[] p = find(PROJECTIONS, type);
            sb.append(p[1]);
            for (int i = 0; i < params.length && i + 2 < p.length; i++) {
                boolean offset = p[i + 2].equals("x_0") || p[i + 2].equals("y_0");
                sb.append(" +").append(p[i + 2]).append('=').append(offset ? params[i] * unit.getMetersPerUnit() : params[i]);
            }
            sb.append(" +units=m");
        }
        if (datum == 999 || datum == 9999) {
            // ellipsoid number, dx, dy, dz (999); then rx, ry, rz, scale, prime meridian (9999)
            String[] ell = find(ELLIPSOIDS, (int) datumParams[0]);
            sb.append(" +ellps=").append(ell == null ? "WGS84" : ell[1]).append(" +towgs84=");
            for (int i = 1; i < (datum == 999 ? 4 : 8); i++) {
                sb.append(i > 1 ? "," : "").append(datumParams[i]);
            }
            if (datum == 9999 && datumParams.length > 8) {
                sb.append(" +pm=").append(datumParams[8]);
            }
        } else {
            String[] d = find(DATUMS, datum);
            sb.append(' ').append(d == null ? "+datum=WGS84" : d[1]);
        }
        return sb.append(" +no_defs").toString();
    }

    CoordinateReferenceSystem getCRS() {
        if (crs == null) {
            crs = new CRSFactory().createFromParameters(null, toProj4());
        }
        return crs;
    }

    /** Great-circle distance in meters between two long/lat points (degrees). */
    static double greatCircleMeters(double x1, double y1, double x2, double y2) {
        double p1 = Math.toRadians(y1), p2 = Math.toRadians(y2);
        double h = Math.pow(Math.sin((p2 - p1) / 2), 2)
            + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(x2 - x1) / 2), 2);
        return 2 * UnitUtil.EARTH_RADIUS * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }

    /** Same earth model: equal apart from name and bounds. */
    public boolean equals(Object o) {
        if (!(o instanceof ReferenceSystem)) {
            return false;
        }
        ReferenceSystem r = (ReferenceSystem) o;
        return r.type == type && r.datum == datum && Arrays.equals(r.datumParams, datumParams)
            && (unit == null ? r.unit == null : unit.equivalent(r.unit)) && Arrays.equals(r.params, params);
    }

    public int hashCode() {
        return 31 * (31 * type + datum) + Arrays.hashCode(params);
    }
}
