/*
 * Writes a small DTED cell into a temporary folder and checks that the DTED provider reads single
 * post heights, a negative one included, and trims a rectangle query to the posts inside the cell.
 * The file URL from writeDted feeds the table helper that both queries use.
 */
package com.zalberio.dp.dted;

import static org.junit.Assert.assertEquals;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.jai.ImageRaster;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A DTED cell written here (6 longitude lines x 5 posts, 0.25 degree apart from 10E 45N, height
 * 100 * column + row, -5 at the origin) queried in a rectangle and at points.
 */
public class DtedDataProviderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File writeDted() throws Exception {
        File f = tmp.newFile("cell.dt1");
        DataOutputStream out = new DataOutputStream(new FileOutputStream(f));
        // The header adds up to 80 ASCII characters, so with the zero block after it the first
        // longitude record starts at byte 80 + 648 + 2700 = 3428.
        String uhl = "UHL1" + "0100000E" + "0450000N" + "9000" + "9000" + "0000" + "U  " + "            "
                     + "0006" + "0005" + "0" + "                        ";
        out.writeBytes(uhl);
        out.write(new byte[648 + 2700]);
        for (int col = 0; col < 6; col++) {
            // Each longitude record opens with an 8-byte header that starts with 0xAA and carries
            // col twice, then holds five heights and a zero checksum.
            out.write(new byte[] {(byte) 0xAA, 0, 0, (byte) col, 0, (byte) col, 0, 0});
            for (int row = 0; row < 5; row++) {
                int h = col == 0 && row == 0 ? -5 : 100 * col + row;
                // Heights are stored as sign and magnitude, not two's complement: -5 becomes
                // 0x8000 | 5 = 0x8005.
                out.writeShort(h < 0 ? 0x8000 | -h : h);
            }
            out.writeInt(0);
        }
        out.close();
        return f;
    }

    @Test
    public void queriedInRectAndAtPoint() throws Exception {
        DtedTableDescHelper tdh = new DtedTableDescHelper("file:///" + writeDted().getAbsolutePath());
        DtedDataProvider dp = new DtedDataProvider();
        CoordSys ll = CoordSys.longLatWGS84;

        // At 0.25 degrees a post, 10.25E 45.5N is column 1, row 2, giving 100 * 1 + 2 = 102.
        FeatureSet p = dp.queryAtPoint(tdh, null, ll, new DoublePoint(10.25, 45.5), ll, new QueryParams());
        assertEquals(102, p.getNextFeature().getAttribute(0).getDouble(), 0);
        FeatureSet origin = dp.queryAtPoint(tdh, null, ll, new DoublePoint(10.0, 45.0), ll, new QueryParams());
        assertEquals(-5, origin.getNextFeature().getAttribute(0).getDouble(), 0);

        // the western five columns: the fetch is snapped to whole posts
        FeatureSet rect = dp.queryInRect(tdh, null, ll, new DoubleRect(9.8, 44.8, 11.0, 46.3), null);
        // Longitudes 9.8..11.0 hold the posts at 10.0, 10.25, 10.5, 10.75 and 11.0, which is five
        // of the six columns, and latitudes 44.8..46.3 hold all five rows.
        ImageRaster raster = (ImageRaster) rect.getNextFeature().getRaster();
        assertEquals(5, raster.getImage().getWidth());
        assertEquals(5, raster.getImage().getHeight());
    }
}
