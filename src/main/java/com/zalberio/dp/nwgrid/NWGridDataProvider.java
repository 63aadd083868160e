package com.zalberio.dp.nwgrid;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.jai.JaiDataProvider;
import com.zalberio.dp.util.RasterTableDescHelper;
import com.zalberio.dp.util.grid.GridTableInfo;
import com.zalberio.dp.util.grid.Inflection;
import com.zalberio.dp.util.grid.InflectionTable;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads Northwood numeric grids (.grd, header "HGPC1", 16-bit samples). The 1024-byte header
 * (little-endian) gives the size, the centres of the edge cells, the value range that decodes the
 * samples, the coordinate system as a CoordSys clause and the colour inflections. Samples follow
 * row by row from the north, west to east; 0 is no data, else z = zmin + (v - 1) * (zmax - zmin)
 * / 65534. Cells are drawn in the colour interpolated between the inflections around their value,
 * no-data cells transparent; getValue gives the cell value. Classified grids (.grc, "HGPC8") are
 * not read: loadImage declines them.
 */
public class NWGridDataProvider extends JaiDataProvider {

    private static final int HEADER = 1024;

    /** One grid: size, edge cell centres, cell size, value range, coordinate system and samples. */
    static class Grid {
        int nx, ny;
        double minX, maxY, step, zMin, zMax;
        String coordSys;
        InflectionTable inflections = new InflectionTable();
        ByteBuffer data;

        /** The raw sample of a cell, 0 for no data. */
        int sample(int col, int row) {
            return data.getChar(HEADER + 2 * (row * nx + col));
        }

        double z(int v) {
            return zMin + (v - 1) * (zMax - zMin) / 65534;
        }
    }

    private final Map grids = new HashMap();

    /** A numeric grid of 16-bit samples. */
    private static boolean isNumeric(byte[] h) throws IOException {
        return "HGPC1".equals(new String(h, 0, 5, "US-ASCII")) && h[HEADER - 1] == 0;
    }

    public boolean loadImage(String name, URL url) throws IOException {
        InputStream is = url.openStream();
        try {
            byte[] h = new byte[HEADER];
            new DataInputStream(is).readFully(h);
            return isNumeric(h);
        } finally {
            is.close();
        }
    }

    synchronized Grid getGrid(TableDescHelper tdh) throws Exception {
        File f = toFile(getUrl(tdh));
        Grid g = (Grid) grids.get(f);
        if (g != null) {
            return g;
        }
        byte[] b = Files.readAllBytes(f.toPath());
        if (b.length < HEADER || !isNumeric(b)) {
            throw new IOException("Not a numeric NW grid of 16-bit samples: " + f);
        }
        ByteBuffer h = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        g = new Grid();
        g.nx = h.getChar(9) != 0 ? h.getChar(9) : h.getInt(128);
        g.ny = h.getChar(11) != 0 ? h.getChar(11) : h.getInt(132);
        g.minX = h.getDouble(13);
        g.step = (h.getDouble(21) - g.minX) / (g.nx - 1);
        g.maxY = h.getDouble(37);
        g.zMin = h.getFloat(45);
        g.zMax = h.getFloat(49);
        int end = 256;
        while (end < 512 && b[end] != 0) end++;
        g.coordSys = new String(b, 256, end - 256, "US-ASCII").trim();
        for (int i = 0, n = h.getChar(516); i < n; i++) {
            int at = 518 + 7 * i;
            g.inflections.add(new Inflection(h.getFloat(at),
                                             new Color(b[at + 4] & 0xff, b[at + 5] & 0xff, b[at + 6] & 0xff)));
        }
        g.data = h;
        grids.put(f, g);
        return g;
    }

    protected Dimension getRasterDimension(TableDescHelper tdh) throws Exception {
        Grid g = getGrid(tdh);
        return new Dimension(g.nx, g.ny);
    }

    /** The header's coordinate system; without one as JaiDataProvider. */
    protected CoordSys getMapCoordSys(TableDescHelper tdh) throws Exception {
        String cs = getGrid(tdh).coordSys;
        return cs.length() > 0 ? CoordSys.createFromPRJ("CoordSys " + cs) : super.getMapCoordSys(tdh);
    }

    /** Square cells centred on their points; the outer edges lie half a cell beyond. */
    protected double[] getCornerCoordinates(TableDescHelper tdh, Dimension d) throws Exception {
        Grid g = getGrid(tdh);
        double west = g.minX - g.step / 2, north = g.maxY + g.step / 2;
        return new double[] {west, north, west + d.width * g.step, north, west, north - d.height * g.step};
    }

    /** The colour of z, interpolated between the inflections around it (in ascending order). */
    private static int colour(InflectionTable t, double z) {
        Inflection lo = t.getAt(0);
        for (int i = 1; i < t.getNumberOfInflections() && z > lo.getValue(); i++) {
            Inflection hi = t.getAt(i);
            if (z <= hi.getValue()) {
                double f = (z - lo.getValue()) / (hi.getValue() - lo.getValue());
                Color a = lo.getColor(), c = hi.getColor();
                return new Color((int) Math.round(a.getRed() + f * (c.getRed() - a.getRed())),
                                 (int) Math.round(a.getGreen() + f * (c.getGreen() - a.getGreen())),
                                 (int) Math.round(a.getBlue() + f * (c.getBlue() - a.getBlue()))).getRGB();
            }
            lo = hi;
        }
        return lo.getColor().getRGB();
    }

    protected BufferedImage readImage(TableDescHelper tdh) throws Exception {
        Grid g = getGrid(tdh);
        BufferedImage img = new BufferedImage(g.nx, g.ny, BufferedImage.TYPE_INT_ARGB);
        for (int row = 0; row < g.ny; row++) {
            for (int col = 0; col < g.nx; col++) {
                int v = g.sample(col, row);
                if (v != 0) {
                    img.setRGB(col, row, colour(g.inflections, g.z(v)));
                }
            }
        }
        return img;
    }

    /** The cell's value; null for no data. */
    protected Attribute getCellValue(TableDescHelper tdh, int col, int row) throws Exception {
        Grid g = getGrid(tdh);
        int v = g.sample(col, row);
        return v == 0 ? null : new Attribute(g.z(v));
    }

    /** A GridTableInfo carrying the header's inflections. */
    protected TableInfo getTableInfo(TableDescHelper tdh, boolean includeFields) throws Exception {
        RasterTableDescHelper r = (RasterTableDescHelper) tdh;
        return new GridTableInfo(createTableName(r), getBounds(r), getMapCoordSys(r), true, getRasterDimension(r),
                                 r.getRasterRendition(), getMapRegistrationPoints(r), getRasterRegistrationPoints(r),
                                 getNumberOfRegistrationPoints(r), null, r.getRasterUrl(), getGrid(r).inflections);
    }
}
