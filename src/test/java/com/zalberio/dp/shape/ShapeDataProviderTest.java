/*
 * Writes a shapefile of two squares, its index and its attribute table byte by byte into a
 * temporary folder, then opens them through the shape layer XML handler. A full query must return
 * both squares with their names and populations, and a rectangle query only the square inside it.
 * shp builds the main file and the index from the same record layout, so their offsets agree.
 */
package com.zalberio.dp.shape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.util.DoubleRect;
import com.zalberio.xmlprot.mxtj.layerxmlhandlers.ShapeLayerXMLHandler;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A shapefile written here (two squares with a name and a population) read back as a shape layer. */
public class ShapeDataProviderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each square is a closed ring of five x, y pairs; the first pair is the lower left corner and
     * the third the upper right.
     */
    private static final double[][] SQUARES = {{0, 0, 0, 2, 2, 2, 2, 0, 0, 0}, {5, 5, 5, 6, 6, 6, 6, 5, 5, 5}};
    private static final String[] NAMES = {"North", "South"};
    private static final int[] POPS = {1200, 35};

    private static byte[] shp(boolean index) {
        // A record holds 44 bytes of type, box and counts, 4 for the one part start and 80 for
        // five points: 128 bytes, which is 64 16-bit words.
        int contentWords = (44 + 4 + 80) / 2;
        // Sizes are counted in 16-bit words: 50 for the header, and per record 4 in the index or 4
        // + 64 in the main file, so the .shp is 186 words and the .shx 58.
        int fileWords = 50 + SQUARES.length * (index ? 4 : 4 + contentWords);
        ByteBuffer b = ByteBuffer.allocate(fileWords * 2);
        // The file code and length are big-endian, and the version, shape type and the 0,0 to 6,6
        // box are little-endian.
        b.order(ByteOrder.BIG_ENDIAN).putInt(0, 9994).putInt(24, fileWords);
        b.order(ByteOrder.LITTLE_ENDIAN).putInt(28, 1000).putInt(32, 5)
         .putDouble(36, 0).putDouble(44, 0).putDouble(52, 6).putDouble(60, 6);
        int at = 100, offset = 50;
        for (int r = 0; r < SQUARES.length; r++) {
            if (index) {
                // Each index entry gives a record's offset and length in words: the first record
                // is at 50 and the second at 50 + 68 = 118.
                b.order(ByteOrder.BIG_ENDIAN).putInt(at, offset).putInt(at + 4, contentWords);
                at += 8;
                offset += 4 + contentWords;
                continue;
            }
            b.order(ByteOrder.BIG_ENDIAN).putInt(at, r + 1).putInt(at + 4, contentWords);
            double[] p = SQUARES[r];
            // The shape type, the box taken from the ring's first and third points, one part, five
            // points and part start 0 are little-endian.
            b.order(ByteOrder.LITTLE_ENDIAN).putInt(at + 8, 5).putDouble(at + 12, p[0]).putDouble(at + 20, p[1])
             .putDouble(at + 28, p[4]).putDouble(at + 36, p[5]).putInt(at + 44, 1).putInt(at + 48, 5).putInt(at + 52, 0);
            for (int k = 0; k < p.length; k++) b.putDouble(at + 56 + 8 * k, p[k]);
            // Skips the 8-byte record header plus the 128 bytes of content.
            at += 8 + 2 * contentWords;
        }
        return b.array();
    }

    private static byte[] dbf() {
        // A record is the deletion flag byte, a 10-character name and an 8-character number.
        int recLen = 1 + 10 + 8;
        ByteBuffer b = ByteBuffer.allocate(32 + 64 + 1 + NAMES.length * recLen + 1).order(ByteOrder.LITTLE_ENDIAN);
        // The header length 97 is the 32-byte header, two 32-byte field descriptors and the 0x0d
        // terminator.
        b.put(0, (byte) 3).putInt(4, NAMES.length).putShort(8, (short) 97).putShort(10, (short) recLen);
        b.position(32);
        b.put("NAME\0\0\0\0\0\0\0".getBytes()).put((byte) 'C').putInt(0).put((byte) 10).put((byte) 0).put(new byte[14]);
        b.put("POP\0\0\0\0\0\0\0\0".getBytes()).put((byte) 'N').putInt(0).put((byte) 8).put((byte) 0).put(new byte[14]);
        b.put((byte) 0x0d);
        for (int r = 0; r < NAMES.length; r++) {
            // The leading space marks the record as not deleted, the name is padded to 10
            // characters and the population is right-aligned in 8.
            b.put(String.format(" %-10s%8d", NAMES[r], POPS[r]).getBytes());
        }
        b.put((byte) 0x1a);
        return b.array();
    }

    /** Writes parcels.shp, .shx and .dbf into dir. */
    public static void writeParcels(File dir) throws Exception {
        Files.write(new File(dir, "parcels.shp").toPath(), shp(false));
        Files.write(new File(dir, "parcels.shx").toPath(), shp(true));
        Files.write(new File(dir, "parcels.dbf").toPath(), dbf());
    }

    @Test
    public void readsFeaturesAndAttributes() throws Exception {
        File dir = tmp.getRoot();
        writeParcels(dir);

        // The shape: prefix of the Url points the provider at the folder holding the parcels
        // files.
        Element connection = new Element("Connection").addContent(new Element("Url").setText("shape:" + dir.getPath()));
        DataProvider dp = new ShapeLayerXMLHandler().createDataProvider(connection);
        ShapeTableDescHelper tdh = new ShapeTableDescHelper("parcels", CoordSys.longLatWGS84, null, null, null, null);

        FeatureSet all = dp.queryAll(tdh, null, null, null);
        Map popByName = new HashMap();
        Map boundsByName = new HashMap();
        for (Feature f = all.getNextFeature(); f != null; f = all.getNextFeature()) {
            assertEquals(3, f.getGeometry().getType());
            popByName.put(f.getAttribute(0).getString(), Integer.valueOf((int) f.getAttribute(1).getDouble()));
            boundsByName.put(f.getAttribute(0).getString(), f.getGeometry().getBounds());
        }
        assertEquals(2, popByName.size());
        assertEquals(Integer.valueOf(1200), popByName.get("North"));
        assertEquals(Integer.valueOf(35), popByName.get("South"));
        assertEquals(new DoubleRect(5, 5, 6, 6), boundsByName.get("South"));

        // The rectangle 4..7 by 4..7 contains South at 5..6 but not North at 0..2.
        FeatureSet inRect = dp.queryInRect(tdh, new String[] {"NAME"}, CoordSys.longLatWGS84,
                                           new DoubleRect(4, 4, 7, 7), null);
        assertEquals("South", inRect.getNextFeature().getAttribute(0).getString());
        assertNull(inRect.getNextFeature());
    }
}
