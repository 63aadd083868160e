package com.zalberio.coordsys;

import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

/**
 * Converts coordinates between two coordinate systems: local coordinates of the source (its
 * affine undone), then the reference step (none between long/lat systems or equal reference
 * systems, a unit change between non-earth systems, proj4j where a projection is involved),
 * then the target's affine. Rectangles come back as the bounding box of the converted
 * rectangle.
 */
public class CoordTransform {
    private final CoordSys from;
    private final CoordSys to;
    private final boolean projecting;
    private final double scale;
    private CoordinateTransform forwardStep;
    private CoordinateTransform inverseStep;

    public CoordTransform(CoordSys from, CoordSys to) {
        this.from = from;
        this.to = to;
        ReferenceSystem a = from.getReferenceSystem();
        ReferenceSystem b = to.getReferenceSystem();
        projecting = !a.equals(b) && !a.isNonEarth() && !b.isNonEarth() && (a.isProjected() || b.isProjected());
        scale = a.isNonEarth() && b.isNonEarth() ? a.unit.getMetersPerUnit() / b.unit.getMetersPerUnit() : 1.0;
    }

    public void forward(DoublePoint p) {
        forward(p, p);
    }

    public void forward(DoublePoint src, DoublePoint dst) {
        point(src, dst, true);
    }

    public void forward(DoubleRect r) {
        forward(r, r);
    }

    public void forward(DoubleRect src, DoubleRect dst) {
        rect(src, dst, true);
    }

    public void forward(double[] xy, int numPoints) {
        run(xy, numPoints, true);
    }

    public void inverse(DoublePoint p) {
        inverse(p, p);
    }

    public void inverse(DoublePoint src, DoublePoint dst) {
        point(src, dst, false);
    }

    public void inverse(DoubleRect r) {
        inverse(r, r);
    }

    public void inverse(DoubleRect src, DoubleRect dst) {
        rect(src, dst, false);
    }

    public void inverse(double[] xy, int numPoints) {
        run(xy, numPoints, false);
    }

    private void point(DoublePoint src, DoublePoint dst, boolean fwd) {
        double[] p = {src.x, src.y};
        run(p, 1, fwd);
        dst.set(p[0], p[1]);
    }

    /** Bounding box of the corners (and, through a projection, of points along the edges). */
    private void rect(DoubleRect src, DoubleRect dst, boolean fwd) {
        int k = projecting ? 8 : 1;
        double[] p = new double[8 * k];
        for (int i = 0; i < k; i++) {
            double fx = src.xmin + src.width() * i / k;
            double fy = src.ymin + src.height() * i / k;
            double bx = src.xmax - src.width() * i / k;
            double by = src.ymax - src.height() * i / k;
            double[] q = {fx, src.ymin, src.xmax, fy, bx, src.ymax, src.xmin, by};
            System.arraycopy(q, 0, p, 8 * i, 8);
        }
        run(p, 4 * k, fwd);
        dst.initBounds();
        for (int i = 0; i < 4 * k; i++) {
            dst.merge(p[2 * i], p[2 * i + 1]);
        }
    }

    private void run(double[] xy, int n, boolean fwd) {
        CoordSys a = fwd ? from : to;
        CoordSys b = fwd ? to : from;
        a.toBase(xy, n);
        if (projecting) {
            if (forwardStep == null) {
                forwardStep = step(from.getReferenceSystem(), to.getReferenceSystem());
                inverseStep = step(to.getReferenceSystem(), from.getReferenceSystem());
            }
            project(fwd ? forwardStep : inverseStep, a.getReferenceSystem(), b.getReferenceSystem(), xy, n);
        } else if (scale != 1.0) {
            double s = fwd ? scale : 1.0 / scale;
            for (int i = 0; i < 2 * n; i++) {
                xy[i] *= s;
            }
        }
        b.fromBase(xy, n);
    }

    private static CoordinateTransform step(ReferenceSystem a, ReferenceSystem b) {
        return new CoordinateTransformFactory().createTransform(a.getCRS(), b.getCRS());
    }

    /** Reference coordinates of a -> reference coordinates of b through proj4j, in place. */
    static void project(ReferenceSystem a, ReferenceSystem b, double[] xy, int n) {
        project(step(a, b), a, b, xy, n);
    }

    private static void project(CoordinateTransform ct, ReferenceSystem a, ReferenceSystem b, double[] xy, int n) {
        double ma = a.isProjected() ? a.unit.getMetersPerUnit() : 1.0;
        double mb = b.isProjected() ? b.unit.getMetersPerUnit() : 1.0;
        ProjCoordinate s = new ProjCoordinate();
        ProjCoordinate d = new ProjCoordinate();
        for (int i = 0; i < n; i++) {
            s.x = xy[2 * i] * ma;
            s.y = xy[2 * i + 1] * ma;
            ct.transform(s, d);
            xy[2 * i] = d.x / mb;
            xy[2 * i + 1] = d.y / mb;
        }
    }
}
