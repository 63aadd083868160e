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
 * then the target's affine. Rectangles come back as the box of the converted corners (see rect).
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

    private void point(DoublePoint src, DoublePoint dst, boolean fwd) {
        double[] p = {src.x, src.y};
        run(p, 1, fwd);
        dst.set(p[0], p[1]);
    }

    /**
     * The affine steps map the four corners and take their box (exact for axis-parallel affines).
     * A projection step maps the lower-left and upper-right corners onto those of the result, so a
     * rectangle taken there and back comes out unchanged: the box of the whole image (turned and
     * curved by the projection) would grow on every pass, as MapJ's getBounds then setBounds does.
     * If a corner falls outside the projection's domain, the box of the grid points that map
     * validly is taken instead.
     */
    private void rect(DoubleRect src, DoubleRect dst, boolean fwd) {
        CoordSys a = fwd ? from : to;
        CoordSys b = fwd ? to : from;
        DoubleRect r = affineBox(src, a, false);
        if (projecting) {
            double[] q = {r.xmin, r.ymin, r.xmax, r.ymax};
            int n = 2;
            if (!mapsBack(q, n, fwd, r)) {
                int k = 16;
                n = (k + 1) * (k + 1);
                q = new double[2 * n];
                for (int i = 0; i < n; i++) {
                    q[2 * i] = r.xmin + r.width() * (i / (k + 1)) / k;
                    q[2 * i + 1] = r.ymin + r.height() * (i % (k + 1)) / k;
                }
                mapsBack(q, n, fwd, r);
            }
            r = box(q, n);
        } else if (scale != 1.0) {
            double s = fwd ? scale : 1.0 / scale;
            r = new DoubleRect(r.xmin * s, r.ymin * s, r.xmax * s, r.ymax * s);
        }
        dst.set(affineBox(r, b, true));
    }

    /** Box of the corners of r taken into (toLocal) or out of the affine of cs. */
    private static DoubleRect affineBox(DoubleRect r, CoordSys cs, boolean toLocal) {
        double[] p = {r.xmin, r.ymin, r.xmax, r.ymin, r.xmax, r.ymax, r.xmin, r.ymax};
        if (toLocal) {
            cs.fromBase(p, 4);
        } else {
            cs.toBase(p, 4);
        }
        return box(p, 4);
    }

    private static DoubleRect box(double[] p, int n) {
        DoubleRect r = new DoubleRect();
        r.initBounds();
        for (int i = 0; i < n; i++) {
            if (!Double.isNaN(p[2 * i]) && !Double.isNaN(p[2 * i + 1])) {
                r.merge(p[2 * i], p[2 * i + 1]);
            }
        }
        return r;
    }

    /**
     * Projects the n points of xy (reference coordinates, within r) in place; a point that fails or
     * does not project back onto itself (outside the projection's domain) becomes NaN.
     */
    private boolean mapsBack(double[] xy, int n, boolean fwd, DoubleRect r) {
        ReferenceSystem a = (fwd ? from : to).getReferenceSystem();
        ReferenceSystem b = (fwd ? to : from).getReferenceSystem();
        steps();
        // Far out, proj4j's series lose precision before they turn to nonsense: a miss of 1e-4 of
        // the rectangle's size passes.
        double tol = 1.0E-4 * (r.width() + r.height()) + 1.0E-9 * (Math.abs(r.xmax) + Math.abs(r.ymax) + 1.0);
        boolean all = true;
        for (int i = 0; i < n; i++) {
            double[] p = {xy[2 * i], xy[2 * i + 1]};
            double[] back = new double[2];
            try {
                project(fwd ? forwardStep : inverseStep, a, b, p, 1);
                System.arraycopy(p, 0, back, 0, 2);
                project(fwd ? inverseStep : forwardStep, b, a, back, 1);
            } catch (RuntimeException e) {
                back[0] = Double.NaN;
            }
            if (!(Math.abs(back[0] - xy[2 * i]) <= tol && Math.abs(back[1] - xy[2 * i + 1]) <= tol)) {
                p[0] = p[1] = Double.NaN;
                all = false;
            }
            xy[2 * i] = p[0];
            xy[2 * i + 1] = p[1];
        }
        return all;
    }

    private void run(double[] xy, int n, boolean fwd) {
        CoordSys a = fwd ? from : to;
        CoordSys b = fwd ? to : from;
        a.toBase(xy, n);
        if (projecting) {
            steps();
            project(fwd ? forwardStep : inverseStep, a.getReferenceSystem(), b.getReferenceSystem(), xy, n);
        } else if (scale != 1.0) {
            double s = fwd ? scale : 1.0 / scale;
            for (int i = 0; i < 2 * n; i++) {
                xy[i] *= s;
            }
        }
        b.fromBase(xy, n);
    }

    private void steps() {
        if (forwardStep == null) {
            forwardStep = step(from.getReferenceSystem(), to.getReferenceSystem());
            inverseStep = step(to.getReferenceSystem(), from.getReferenceSystem());
        }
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
