/*
 * Fills rasters for a radial gradient whose center and radius are fractions of the shape's
 * transformed bounding box, so its shape is an ellipse stretched to the box. radialParameter turns
 * each pixel's offset from the center into a distance ratio, 0 at the center and 1 on the ellipse
 * edge. The pad, reflect or repeat routine folds that ratio and maps it to a color through
 * colorAt.
 */
package com.zalberio.graphics;

import com.zalberio.util.DoublePoint;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class RadialGradientPaintContext extends GradientPaintContext {

    public RadialGradientPaintContext(RadialGradient gradient,
                                      Rectangle2D deviceShapeBounds,
                                      AffineTransform shapeTransform) {
        super(gradient);

        DoublePoint gradientCenter = gradient.getCenter();

        Rectangle2D bbox = shapeTransform.createTransformedShape(deviceShapeBounds).getBounds2D();
        // Box fractions become device space, e.g. (0.5,0.5) on a box at (10,20) sized 100 by 40
        // gives (60,40).
        center = new Point2D.Double(bbox.getMinX() + gradientCenter.x * bbox.getWidth(),
                                    bbox.getMinY() + gradientCenter.y * bbox.getHeight());

        radius = gradient.getRadius();

        ColorStop[] sortedColorStops = getSortedColorStops();

        startOffset = sortedColorStops[0].getOffset();
        endOffset = sortedColorStops[sortedColorStops.length - 1].getOffset();
        offsetRange = endOffset - startOffset;

        startColor = sortedColorStops[0].getColor().getRGB();
        endColor = sortedColorStops[sortedColorStops.length - 1].getColor().getRGB();

        // Semi-axes in device pixels; radius 0.5 on that box gives 50 and 20.
        radiusX = bbox.getWidth() * radius;
        radiusY = bbox.getHeight() * radius;

        radiusXSquared = radiusX * radiusX;
        radiusYSquared = radiusY * radiusY;

        doubleRadiusXSquared = 2.0 * radiusXSquared;
    }

    protected void fillPad(int pixels[], int pixelOffset, int scanlineSkip, int w, int h, int x, int y)
    {
        // Offsets from the center; x resets each row, and each advances by one pixel per step.
        double startX = x - center.getX();
        double stopY = y - center.getY();
        double stopX;

        for(int i = 0; i < h; i++)
        {
            stopX = startX;

            for(int j = 0; j < w; j++)
            {
                double t = radialParameter(stopX, stopY);

                if(t < startOffset)
                    pixels[pixelOffset++] = startColor;
                else if(t > endOffset)
                    pixels[pixelOffset++] = endColor;
                else
                    pixels[pixelOffset++] = colorAt(t);

                stopX++;
            }

            pixelOffset += scanlineSkip;
            stopY++;
        }
    }

    protected void fillReflect(int pixels[], int pixelOffset, int scanlineSkip, int w, int h, int x, int y)
    {
        double startX = x - center.getX();
        double stopY = y - center.getY();
        double stopX;

        for(int i = 0; i < h; i++)
        {
            stopX = startX;

            for(int j = 0; j < w; j++)
            {
                double t = radialParameter(stopX, stopY);
                int p = (int)Math.floor(t);

                t -= p;
                // For t 1.3, p is 1, so t becomes 0.3 and is flipped to 0.7; even p leave it
                // unflipped.
                if(p % 2 == 1)
                    t = 1.0 - t;

                if(t < startOffset)
                    pixels[pixelOffset++] = startColor;
                else if(t > endOffset)
                    pixels[pixelOffset++] = endColor;
                else
                    pixels[pixelOffset++] = colorAt(t);

                stopX++;
            }

            pixelOffset += scanlineSkip;
            stopY++;
        }
    }

    protected void fillRepeat(int pixels[], int pixelOffset, int scanlineSkip, int w, int h, int x, int y)
    {
        double startX = x - center.getX();
        double stopY = y - center.getY();
        double stopX;

        for(int i = 0; i < h; i++)
        {
            stopX = startX;

            for(int j = 0; j < w; j++)
            {
                double t = radialParameter(stopX, stopY);
                t -= (int)Math.floor(t);

                if(t < startOffset)
                    pixels[pixelOffset++] = startColor;
                else if(t > endOffset)
                    pixels[pixelOffset++] = endColor;
                else
                    pixels[pixelOffset++] = colorAt(t);

                stopX++;
            }

            pixelOffset += scanlineSkip;
            stopY++;
        }
    }

    private int colorAt(double t)
    {
        double d1 = t - startOffset;
        // Scales the parameter's position between the first and last offsets onto
        // 0..getMaxColorIndex, truncating.
        int range = (int)((d1 / offsetRange) * ((double)getMaxColorIndex()));
        return getColor(range);
    }

    private double radialParameter(double x, double y)
    {
        // A zero radius puts every pixel at the last stop's offset.
        if( radius == 0.0D)
        {
            return endOffset;
        }

        // On the vertical axis the slope is undefined, so the ratio is the absolute vertical
        // distance over the vertical semi-axis.
        if( x == 0.0D)
        {
            if(y < 0.0D)
                y = -y;

            return y / radiusY;
        }

        // Intersects the line through the center and the point with the ellipse edge, taking the
        // negative-x root; since the line passes through the origin, b is zero up to rounding.
        // E.g. both semi-axes 10 and point (3,4) give edge point (-6,-8).
        double m = y / x;
        double b = y - m * x;

        double A = radiusYSquared + radiusXSquared * m * m;
        double B = doubleRadiusXSquared * m * b;

        double fX = (-B - Math.sqrt(B * B - 4.0D * A * (radiusXSquared * (b * b - radiusYSquared)))) / (2.0D * A);

        double fY = m * fX + b;

        // Point distance over edge distance, 5/10 = 0.5 in that example; both roots lie equally
        // far from the center, so the root choice does not change the result.
        return Math.sqrt((x * x + y * y) / (fX * fX + fY * fY));
    }

    private Point2D center;
    private double radius;
    private double startOffset;
    private double endOffset;
    private double offsetRange;
    private double radiusX;
    private double radiusY;
    private double radiusXSquared;
    private double radiusYSquared;
    private double doubleRadiusXSquared;
    private int startColor;
    private int endColor;
}
