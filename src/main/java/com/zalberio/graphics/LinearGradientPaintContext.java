/*
 * Fills rasters for a linear gradient. Each pixel is mapped by an inverse transform into unit
 * coordinates over the shape's transformed bounding box. There it is projected onto the
 * start-to-end vector, folded by the pad, repeat or reflect rule, and looked up in the inherited
 * table. Parameters before the first stop's offset or at and past the last use those stops' colors
 * directly.
 */
package com.zalberio.graphics;

import com.zalberio.util.DoublePoint;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class LinearGradientPaintContext extends GradientPaintContext {

    public LinearGradientPaintContext(LinearGradient gradient,
                                      Rectangle2D deviceShapeBounds,
                                      AffineTransform shapeTransform) {
        super(gradient);

        DoublePoint gradientStartPoint = gradient.getStartPoint();
        DoublePoint gradientEndPoint = gradient.getEndPoint();

        startPoint = new Point2D.Double(gradientStartPoint.x, gradientStartPoint.y);
        endPoint = new Point2D.Double(gradientEndPoint.x, gradientEndPoint.y);
        gradientLength = startPoint.distance(endPoint);

        ColorStop[] sortedColorStops = getSortedColorStops();

        startOffset = sortedColorStops[0].getOffset();
        endOffset = sortedColorStops[sortedColorStops.length - 1].getOffset();
        startColor = sortedColorStops[0].getColor();
        endColor = sortedColorStops[sortedColorStops.length - 1].getColor();
        offsetRange = endOffset - startOffset;

        Shape shape = shapeTransform.createTransformedShape(deviceShapeBounds);
        Rectangle2D bbox = shape.getBounds2D();
        double sx = bbox.getWidth();
        double sy = bbox.getHeight();

        //in degenerate cases a zero dimension can be given, this trips up
        //the createInverse method so as a work-around sub a really small number.
        if (sx == 0)
            sx = 0.00001;
        if (sy == 0)
            sy = 0.00001;

        // This maps the unit square onto the bounding box; its inverse, taken next, turns device
        // pixels into box fractions, the space in which the gradient points are compared.
        inverseTransform = new AffineTransform(sx, 0.0, 0.0, sy, bbox.getMinX(), bbox.getMinY());

        try {
            inverseTransform = inverseTransform.createInverse();
        }
        catch (NoninvertibleTransformException e) {
            // degenerate shape
            throw new RuntimeException(e);
        }
    }


    //projects the point onto the gradient vector, 0 at the start point and 1 at the end point
    private double projectPoint(Point2D point) {
        double dp1 = point.getX() - startPoint.getX();
        double dp2 = endPoint.getX() - startPoint.getX();
        double dp3 = point.getY() - startPoint.getY();
        double dp4 = endPoint.getY() - startPoint.getY();

        // Dot product with the gradient vector over its squared length, e.g. start (0,0), end
        // (1,0) and point (0.25,0.9) give 0.25.
        return (dp1 * dp2 + dp3 * dp4) / (gradientLength * gradientLength);
    }

    protected void fillPad(int[] pixels, int offset, int scanlineSkip, int width, int height, int x, int y) {
        for(int row = 0; row < height; row++) {
            for(int col = 0; col < width; col++) {

                // Device position of this pixel: raster origin plus column and row.
                Point2D p = new Point2D.Double(x + col, y + row);

                inverseTransform.transform(p, p); //p now contains a point at unscaled coordinates
                double pp = projectPoint(p);

                final int color;

                if (pp < startOffset)
                    color = startColor.getRGB();
                else if (pp < endOffset)
                    color = getColor((int)((pp - startOffset) / offsetRange * getMaxColorIndex()));
                else
                    color = endColor.getRGB();

                pixels[offset++] = color;
            }

            // Skip the unused tail of the scanline so the next row starts at the right element.
            offset += scanlineSkip;
        }
    }

    protected void fillRepeat(int[] pixels, int offset, int scanlineSkip, int width, int height, int x, int y) {
        for(int row = 0; row < height; row++) {
            for(int col = 0; col < width; col++) {

                Point2D p = new Point2D.Double(x + col, y + row);

                inverseTransform.transform(p, p); //p now contains a point at unscaled coordinates
                double pp = projectPoint(p);

                //wrap pixel value around to be between 0 and 1
                pp = pp - Math.floor(pp);

                final int color;

                if (pp < startOffset)
                    color = startColor.getRGB();
                else if (pp < endOffset)
                    color = getColor((int)((pp - startOffset) / offsetRange * getMaxColorIndex()));
                else
                    color = endColor.getRGB();

                pixels[offset++] = color;
            }

            offset += scanlineSkip;
        }
    }

    protected void fillReflect(int[] pixels, int offset, int scanlineSkip, int width, int height, int x, int y) {
        for(int row = 0; row < height; row++) {
            for(int col = 0; col < width; col++) {

                Point2D p = new Point2D.Double(x + col, y + row);

                inverseTransform.transform(p, p); //p now contains a point at unscaled coordinates
                double pp = projectPoint(p);

                //reflect pixel value around to be between 0 and 1
                int floor = (int)pp;
                // The cast truncates toward zero: 1.25 gives floor 1 and 0.25, flipped below to
                // 0.75, while -0.3 gives floor 0 and 0.3, mirroring the gradient about the start
                // point.
                pp = Math.abs(pp - floor);
                if(floor % 2 != 0)
                    pp = 1 - pp;

                final int color;

                if (pp < startOffset)
                    color = startColor.getRGB();
                else if (pp < endOffset)
                    color = getColor((int)((pp - startOffset) / offsetRange * getMaxColorIndex()));
                else
                    color = endColor.getRGB();

                pixels[offset++] = color;
            }

            offset += scanlineSkip;
        }
    }

    private AffineTransform inverseTransform;
    private Point2D startPoint;
    private Point2D endPoint;
    private double gradientLength;
    private Color startColor;
    private Color endColor;
    private double startOffset;
    private double endOffset;

    /**
     * Width of the stop-offset interval, the divisor when scaling parameters to table indices.
     */
    private double offsetRange;
}
