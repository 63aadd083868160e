/*
 * Decodes DTED elevation cells into an in-memory height grid for the JaiDataProvider machinery.
 * getCell parses each file once and caches the Cell by File, and the dimensions, corners, image
 * and point values all come from that grid. Columns run east and rows count north from the origin,
 * so readImage flips rows and pixel row 0 is the northern edge.
 */
package com.zalberio.dp.dted;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.jai.JaiDataProvider;
import com.zalberio.util.DoublePoint;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads DTED elevation cells (.dt0, .dt1, .dt2): the UHL header gives the south-west origin,
 * the post intervals (tenths of arc seconds) and the counts; the DSI and ACC records are
 * skipped; each data record is one longitude line of big-endian signed-magnitude heights,
 * south to north. Heights are drawn as grey levels between the lowest and highest post, and
 * getValue gives the height of the post nearest to a longitude/latitude (WGS84).
 */
public class DtedDataProvider extends JaiDataProvider {

    /**
     * Byte lengths of the header record, which is read in full, and of the two records skipped
     * after it.
     */
    private static final int UHL = 80, DSI = 648, ACC = 2700;
    /**
     * Posts holding this value count as missing: they are left out of the min/max, left
     * transparent in the image, and answered as null.
     */
    private static final int NULL_HEIGHT = -32767;

    /** One cell: origin and intervals in degrees, heights[column][row from south]. */
    static class Cell {
        double lon0, lat0, dLon, dLat;
        short[][] heights;
    }

    private final Map cells = new HashMap();

    /**
     * Accepts a stream only when its first three bytes read as the ASCII text UHL; a short read
     * answers false.
     */
    public boolean loadImage(String name, URL url) throws IOException {
        InputStream is = url.openStream();
        try {
            byte[] b = new byte[3];
            return is.read(b) == 3 && "UHL".equals(new String(b, "US-ASCII"));
        } finally {
            is.close();
        }
    }

    /** DDDMMSSH (or DDMMSSH) to signed degrees. */
    private static double angle(String s) {
        // The hemisphere letter comes last, with minutes and seconds as the four digits before it,
        // so degrees may take two or three digits: 0153000W gives 15 + 30/60, negated to -15.5.
        s = s.trim();
        char h = s.charAt(s.length() - 1);
        String n = s.substring(0, s.length() - 1);
        int len = n.length();
        double deg = Integer.parseInt(n.substring(0, len - 4)) + Integer.parseInt(n.substring(len - 4, len - 2)) / 60.0
                     + Integer.parseInt(n.substring(len - 2)) / 3600.0;
        return (h == 'S' || h == 'W') ? -deg : deg;
    }

    /**
     * Synchronized, so concurrent first calls for one file neither parse it twice nor touch the
     * HashMap at the same time.
     */
    synchronized Cell getCell(TableDescHelper tdh) throws Exception {
        File f = toFile(getUrl(tdh));
        Cell cell = (Cell) cells.get(f);
        if (cell != null) {
            return cell;
        }
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(f)));
        try {
            byte[] uhl = new byte[UHL];
            in.readFully(uhl);
            String h = new String(uhl, "US-ASCII");
            if (!h.startsWith("UHL")) {
                throw new IOException("Not a DTED file: " + f);
            }
            cell = new Cell();
            cell.lon0 = angle(h.substring(4, 12));
            cell.lat0 = angle(h.substring(12, 20));
            // Intervals are in tenths of arc seconds, so dividing by 36000 gives degrees: 30 gives
            // 1/1200 degree.
            cell.dLon = Integer.parseInt(h.substring(20, 24).trim()) / 36000.0;
            cell.dLat = Integer.parseInt(h.substring(24, 28).trim()) / 36000.0;
            int nLon = Integer.parseInt(h.substring(47, 51).trim());
            int nLat = Integer.parseInt(h.substring(51, 55).trim());
            in.skipBytes(DSI + ACC);
            cell.heights = new short[nLon][nLat];
            for (int c = 0; c < nLon; c++) {
                // Each column record has 8 bytes before its heights and 4 after; both are skipped
                // unread.
                in.skipBytes(8);
                for (int r = 0; r < nLat; r++) {
                    int v = in.readUnsignedShort();
                    // Sign-magnitude: the top bit is the sign, so 0x8005 becomes -5 and 0x0005
                    // stays 5.
                    cell.heights[c][r] = (short) ((v & 0x8000) != 0 ? -(v & 0x7fff) : v);
                }
                in.skipBytes(4);
            }
        } finally {
            in.close();
        }
        cells.put(f, cell);
        return cell;
    }

    protected Dimension getRasterDimension(TableDescHelper tdh) throws Exception {
        Cell c = getCell(tdh);
        return new Dimension(c.heights.length, c.heights[0].length);
    }

    protected CoordSys getMapCoordSys(TableDescHelper tdh) {
        return CoordSys.longLatWGS84;
    }

    /** Each pixel is centred on its post; pixel row 0 is the northern edge. */
    protected double[] getCornerCoordinates(TableDescHelper tdh, Dimension d) throws Exception {
        Cell c = getCell(tdh);
        // Posts are pixel centres, so the edges sit half an interval outside them; with 1201 rows
        // the north edge is lat0 + 1200.5 * dLat.
        double west = c.lon0 - c.dLon / 2, north = c.lat0 + (d.height - 0.5) * c.dLat;
        return new double[] {west, north, west + d.width * c.dLon, north, west, north - d.height * c.dLat};
    }

    protected BufferedImage readImage(TableDescHelper tdh) throws Exception {
        Cell c = getCell(tdh);
        int w = c.heights.length, h = c.heights[0].length;
        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                int v = c.heights[x][y];
                if (v != NULL_HEIGHT) {
                    min = Math.min(min, v);
                    max = Math.max(max, v);
                }
            }
        }
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                // Image row y is read from the north, because height rows count from the south.
                int v = c.heights[x][h - 1 - y];
                if (v != NULL_HEIGHT) {
                    // The grey level is linear between the lowest and highest post: min 100, max
                    // 300 and height 200 give 127. A flat cell draws mid grey 128.
                    int g = max > min ? (v - min) * 255 / (max - min) : 128;
                    img.setRGB(x, y, 0xff000000 | (g << 16) | (g << 8) | g);
                }
            }
        }
        return img;
    }

    protected Attribute getValue(TableDescHelper tdh, DoublePoint p) throws Exception {
        Cell c = getCell(tdh);
        // Picks the nearest post by rounding, so a point 0.6 intervals east of the origin picks
        // column 1. Points off the grid or on a missing post answer null.
        int col = (int) Math.round((p.x - c.lon0) / c.dLon);
        int row = (int) Math.round((p.y - c.lat0) / c.dLat);
        if (col < 0 || row < 0 || col >= c.heights.length || row >= c.heights[0].length
            || c.heights[col][row] == NULL_HEIGHT) {
            return null;
        }
        return new Attribute(c.heights[col][row]);
    }
}
