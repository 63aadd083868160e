/*
 * Tests a map definition saved to a file with paths relative to it. The definition is then loaded
 * after its folder has moved, and appended to another map's layers.
 * ShapeDataProviderTest.writeParcels puts shape data in site/data, which becomes the one layer.
 * map.mdf is saved into site, so the data is stored relative to it. Renaming site to moved shows
 * that loading resolves paths from the file's own folder, not from where the data was written.
 */
package com.zalberio.mapj;

import static org.junit.Assert.*;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.shape.ShapeDataProviderHelper;
import com.zalberio.dp.shape.ShapeDataProviderTest;
import com.zalberio.dp.shape.ShapeTableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.util.DoubleRect;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A map definition saved to a file with paths relative to it, loaded from that file and added to other layers. */
public class MapDefinitionFileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Drains the set and counts its features.
     */
    private static int count(FeatureSet fs) throws Exception {
        int n = 0;
        while (fs.getNextFeature() != null) n++;
        return n;
    }

    @Test
    public void savedFileWithRelativePathsLoadsFromItsOwnFolder() throws Exception {
        // Creates site/data under the temporary root.
        File data = tmp.newFolder("site", "data");
        ShapeDataProviderTest.writeParcels(data);

        MapJ map = new MapJ();
        map.setBounds(new DoubleRect(-1, -1, 7, 7));
        map.getLayers().addLayer(new LocalDataProviderRef(new ShapeDataProviderHelper(data.getAbsolutePath())),
                new ShapeTableDescHelper("parcels", CoordSys.longLatWGS84, null, null, null, null), "parcels");
        // The definition file sits in site, the parent of the data folder.
        File mdf = new File(data.getParentFile(), "map.mdf");
        // named relative to the working directory
        map.saveMapDefinition(new File("").getAbsoluteFile().toPath().relativize(mdf.toPath()).toString(), true);

        String text = new String(Files.readAllBytes(mdf.toPath()), "UTF-8");
        // The data folder is stored as the relative "data" after the shape prefix, and the
        // absolute path does not appear.
        assertTrue(text, text.contains("shape:data<"));
        assertFalse(text, text.contains(data.getAbsolutePath()));

        // the same folder, moved elsewhere, still loads its data
        File moved = new File(tmp.getRoot(), "moved");
        // Unless the rename succeeds, the rest of the test would read the original folder and
        // prove nothing.
        assertTrue(data.getParentFile().renameTo(moved));
        MapJ back = new MapJ();
        back.loadMapDefinition(new File(moved, "map.mdf").getPath());
        assertEquals(1, back.getLayers().size());
        FeatureLayer parcels = (FeatureLayer) back.getLayers().get(0);
        assertEquals("parcels", parcels.getName());
        // Compares canonical paths, so the directory must resolve to moved/data.
        assertEquals(new File(moved, "data").getCanonicalPath(),
                ((ShapeDataProviderHelper) parcels.getDataProviderRef().getDataProviderHelper()).getDirectory());
        // Both parcels written earlier load from the moved folder.
        assertEquals(2, count(parcels.searchAll(null, null)));
        // The loaded map takes the saved view; xmin was -1 and ymax 7.
        assertEquals(map.getBounds().xmin, back.getBounds().xmin, 1e-6);
        assertEquals(map.getBounds().ymax, back.getBounds().ymax, 1e-6);

        // added to a map's layers: appended after those there, the view kept, its paths from its own folder
        MapJ other = new MapJ();
        other.getLayers().addLayer(parcels.getDataProviderRef(),
                new ShapeTableDescHelper("parcels", CoordSys.longLatWGS84, null, null, null, null), "first");
        // The definition is appended after the existing "first" layer rather than replacing it.
        other.getLayers().addMapDefinition(new File(moved, "map.mdf").getPath());
        assertEquals(2, other.getLayers().size());
        assertEquals("first", other.getLayers().get(0).getName());
        assertEquals(2, count(((FeatureLayer) other.getLayers().get(1)).searchAll(null, null)));
        // other keeps an xmin of -180 instead of the saved -1, so adding a definition to layers
        // does not apply its view.
        assertEquals(-180, other.getBounds().xmin, 1e-6);
    }
}
