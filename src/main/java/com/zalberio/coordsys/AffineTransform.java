package com.zalberio.coordsys;

import com.zalberio.unit.LinearUnit;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A 2D affine transform: x' = a*x + b*y + c, y' = d*x + e*y + f.
 */
public class AffineTransform implements Serializable {
    private final double[] m;
    /** Unit of the coordinates it yields, as a projection string gives it; null: that of the coordsys. */
    LinearUnit unit;

    public AffineTransform(double a, double b, double c, double d, double e, double f) {
        m = new double[] {a + 0.0, b + 0.0, c + 0.0, d + 0.0, e + 0.0, f + 0.0};
    }

    /**
     * Fits the transform that maps the points fromPts onto toPts (flat x,y arrays): exact for
     * three points, least squares for more; one point gives a translation, two points a scale
     * and translation per axis.
     */
    public AffineTransform(double[] fromPts, double[] toPts, int numPoints) {
        if (numPoints < 1) {
            throw new IllegalArgumentException("At least one registration point is needed");
        }
        if (numPoints == 1) {
            m = new double[] {1, 0, toPts[0] - fromPts[0], 0, 1, toPts[1] - fromPts[1]};
        } else if (numPoints == 2) {
            double a = (toPts[2] - toPts[0]) / (fromPts[2] - fromPts[0]);
            double e = (toPts[3] - toPts[1]) / (fromPts[3] - fromPts[1]);
            m = new double[] {a, 0, toPts[0] - a * fromPts[0], 0, e, toPts[1] - e * fromPts[1]};
        } else {
            // least squares about the centre of the points, which keeps map coordinates of
            // millions (projected systems) from swamping the normal equations
            double cx = 0, cy = 0;
            for (int i = 0; i < numPoints; i++) {
                cx += fromPts[2 * i] / numPoints;
                cy += fromPts[2 * i + 1] / numPoints;
            }
            double[][] n = new double[3][3];
            double[] rx = new double[3];
            double[] ry = new double[3];
            for (int i = 0; i < numPoints; i++) {
                double[] v = {fromPts[2 * i] - cx, fromPts[2 * i + 1] - cy, 1};
                for (int j = 0; j < 3; j++) {
                    for (int k = 0; k < 3; k++) {
                        n[j][k] += v[j] * v[k];
                    }
                    rx[j] += v[j] * toPts[2 * i];
                    ry[j] += v[j] * toPts[2 * i + 1];
                }
            }
            double[] p = solve(n, rx);
            double[] q = solve(n, ry);
            m = new double[] {p[0], p[1], p[2] - p[0] * cx - p[1] * cy, q[0], q[1], q[2] - q[0] * cx - q[1] * cy};
        }
    }

    /** Solves the 3x3 system n * x = r by Cramer's rule. */
    private static double[] solve(double[][] n, double[] r) {
        double det = det(n[0], n[1], n[2]);
        if (det == 0.0) {
            throw new IllegalArgumentException("Registration points are collinear");
        }
        double[] x = new double[3];
        for (int c = 0; c < 3; c++) {
            double[][] t = new double[3][];
            for (int i = 0; i < 3; i++) {
                t[i] = n[i].clone();
                t[i][c] = r[i];
            }
            x[c] = det(t[0], t[1], t[2]) / det;
        }
        return x;
    }

    private static double det(double[] r0, double[] r1, double[] r2) {
        return r0[0] * (r1[1] * r2[2] - r1[2] * r2[1]) - r0[1] * (r1[0] * r2[2] - r1[2] * r2[0])
            + r0[2] * (r1[0] * r2[1] - r1[1] * r2[0]);
    }

    /** Copies the six coefficients a, b, c, d, e, f into coef. */
    public void getCoefficients(double[] coef) {
        System.arraycopy(m, 0, coef, 0, 6);
    }

    /** Applies the transform to numPts x,y pairs; src and dst may be the same array. */
    public void forward(double[] src, int srcOff, double[] dst, int dstOff, int numPts) {
        for (int i = 0; i < numPts; i++) {
            double x = src[srcOff + 2 * i];
            double y = src[srcOff + 2 * i + 1];
            dst[dstOff + 2 * i] = m[0] * x + m[1] * y + m[2];
            dst[dstOff + 2 * i + 1] = m[3] * x + m[4] * y + m[5];
        }
    }

    /** Applies the inverse transform to numPts x,y pairs; src and dst may be the same array. */
    public void inverse(double[] src, int srcOff, double[] dst, int dstOff, int numPts) {
        createInverse().forward(src, srcOff, dst, dstOff, numPts);
    }

    public AffineTransform createInverse() {
        double det = m[0] * m[4] - m[1] * m[3];
        if (det == 0.0) {
            throw new IllegalStateException("Affine transform is not invertible");
        }
        double a = m[4] / det, b = -m[1] / det, d = -m[3] / det, e = m[0] / det;
        return new AffineTransform(a, b, -(a * m[2] + b * m[5]), d, e, -(d * m[2] + e * m[5]));
    }

    /** The transform that applies first, then this one. */
    public AffineTransform concatenate(AffineTransform first) {
        double[] n = first.m;
        return new AffineTransform(m[0] * n[0] + m[1] * n[3], m[0] * n[1] + m[1] * n[4],
            m[0] * n[2] + m[1] * n[5] + m[2], m[3] * n[0] + m[4] * n[3],
            m[3] * n[1] + m[4] * n[4], m[3] * n[2] + m[4] * n[5] + m[5]);
    }

    public boolean equals(Object o) {
        if (!(o instanceof AffineTransform)) {
            return false;
        }
        AffineTransform t = (AffineTransform) o;
        return Arrays.equals(m, t.m) && (unit == null ? t.unit == null : unit.equals(t.unit));
    }

    public int hashCode() {
        return Arrays.hashCode(m) + (unit == null ? 0 : unit.hashCode());
    }
}
