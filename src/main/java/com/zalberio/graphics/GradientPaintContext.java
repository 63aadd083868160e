/*
 * Supplies gradient pixels to Java2D as a PaintContext. The constructor reads the spread method
 * and sorted stops and precomputes a packed ARGB lookup table. getRaster fills a cached int raster
 * through the subclass routine for that spread method. Subclasses turn each pixel into a table
 * index via getColor and getMaxColorIndex.
 */
package com.zalberio.graphics;

import java.awt.Color;
import java.awt.PaintContext;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;

public abstract class GradientPaintContext implements PaintContext
{
    /**
     * Table entries generated between each pair of adjacent stops, whatever the distance between
     * their offsets.
     */
    private static final int samplesPerSegment = 256;
    /**
     * Non-premultiplied ARGB model, matching the packed ints in the table and raster.
     */
    private static final ColorModel rgbColorModel;

    public GradientPaintContext(AbstractGradient gradient)
    {
        raster = null;
        spreadMethod = gradient.getSpreadMethod();
        colorStops = gradient.getSortedColorStops();
        colorTable = buildColorTable(colorStops);
    }

    public void dispose()
    {
        if (raster != null)
        {
            raster = null;
        }
    }

    public ColorModel getColorModel()
    {
        return rgbColorModel;
    }

    public Raster getRaster(int x, int y, int w, int h)
    {
        // A cached raster at least w by h is reused, so the returned raster may be larger than
        // requested and only its top-left w by h area is filled; a smaller or absent one is
        // replaced at exactly w by h.
        if (raster == null || raster.getWidth() < w || raster.getHeight() < h)
            raster = getColorModel().createCompatibleWritableRaster(w, h);

        final DataBufferInt dataBuffer = (DataBufferInt)raster.getDataBuffer();
        final int pixels[] = dataBuffer.getBankData()[0];
        final int pixelOffset = dataBuffer.getOffset();
        // Elements the fill routines skip after each row to reach the next scanline, e.g. stride
        // 300 and w 200 gives 100.
        final int scanlineSkip = ((SinglePixelPackedSampleModel)raster.getSampleModel()).getScanlineStride() - w;

        //note: values contained in pixels array are not alpha pre-multiplied

        if (spreadMethod == SpreadMethod.PAD)
            fillPad(pixels, pixelOffset, scanlineSkip, w, h, x, y);
        else if (spreadMethod == SpreadMethod.REFLECT)
            fillReflect(pixels, pixelOffset, scanlineSkip, w, h, x, y);
        else if (spreadMethod == SpreadMethod.REPEAT)
            fillRepeat(pixels, pixelOffset, scanlineSkip, w, h, x, y);
        else
            throw new RuntimeException(new StringBuffer().append("Unknown spread method: ").append(spreadMethod).toString());

        return raster;
    }

    public int getColor(int index)
    {
        return colorTable[index];
    }

    public int getMaxColors()
    {
        return colorTable.length;
    }

    public int getMaxColorIndex()
    {
        return getMaxColors() - 1;
    }

    protected abstract void fillRepeat(int pixels[], int offset, int scanlineSkip, int w, int h, int x, int y);

    protected abstract void fillPad(int pixels[], int offset, int scanlineSkip, int w, int h, int x, int y);

    protected abstract void fillReflect(int pixels[], int offset, int scanlineSkip, int w, int h, int x, int y);

    public ColorStop[] getSortedColorStops()
    {
        return colorStops;
    }

    private static final int[] buildColorTable(ColorStop stops[])
    {
        // One 256-entry segment per adjacent stop pair, so two stops give 256 entries and five
        // give 1024; a single stop yields an empty table.
        int[] colorTable = new int[samplesPerSegment * (stops.length - 1)];
        int index = 0;

        int colorIndex = 0;
        Color currentColor = stops[colorIndex].getColor();
        double currentA = currentColor.getAlpha();
        double currentR = currentColor.getRed();
        double currentG = currentColor.getGreen();
        double currentB = currentColor.getBlue();

        // Each pass steps from the current stop's channels toward the next stop's in 256 equal
        // increments, writing the start value first and stopping one step short of the next color.
        while (colorIndex < stops.length - 1)
        {
            colorIndex++;
            currentColor = stops[colorIndex].getColor();
            int nextA = currentColor.getAlpha();
            int nextR = currentColor.getRed();
            int nextG = currentColor.getGreen();
            int nextB = currentColor.getBlue();

            double stepA = (nextA - currentA) / (double)samplesPerSegment;
            double stepR = (nextR - currentR) / (double)samplesPerSegment;
            double stepG = (nextG - currentG) / (double)samplesPerSegment;
            double stepB = (nextB - currentB) / (double)samplesPerSegment;

            for (int sample = 0; sample < samplesPerSegment; sample++)
            {
                // Channels are truncated and packed alpha, red, green, blue from high byte to low,
                // e.g. alpha 255, red 128, green 0, blue 0 gives 0xFF800000.
                int color = (int)currentA << 24;
                color |= ((int)currentR << 16);
                color |= ((int)currentG << 8);
                color |= ((int)currentB);
                colorTable[index++] = color;

                currentA += stepA;
                currentR += stepR;
                currentG += stepG;
                currentB += stepB;
            }

            // Resetting to the exact next stop values drops accumulated rounding before the next
            // segment.
            currentA = nextA;
            currentR = nextR;
            currentG = nextG;
            currentB = nextB;
        }

        return colorTable;
    }

    private WritableRaster raster;
    private SpreadMethod spreadMethod;
    private int colorTable[];
    private ColorStop colorStops[];

    static 
    {
        rgbColorModel = ColorModel.getRGBdefault();
    }
}
