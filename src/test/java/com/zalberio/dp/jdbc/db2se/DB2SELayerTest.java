/*
 * Each test runs only when a PostgreSQL URL is given. setUp loads the SQL script, rebuilds two
 * tables and creates the provider and table helper from XML that the handler itself writes. The
 * tests check that rectangle searches select by extent, that point searches test the real shape
 * rather than its envelope, and that a point table is drawn only where its site falls. The
 * provider is disposed after each test.
 */
package com.zalberio.dp.jdbc.db2se;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.graphics.LocalRenderer;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.xmlprot.mxtj.layerxmlhandlers.DB2SELayerXMLHandler;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;

import org.jdom.Element;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * A DB2 Spatial Extender layer written and read by its handler, then searched. Replacement
 * for DB2: PostgreSQL (MAPJ_PG_URL; skipped when unset) set up by stubs/db2se/db2gse-postgresql.sql,
 * with a U-shaped polygon and a diagonal line.
 */
public class DB2SELayerTest {

    private DataProvider dp;
    private TableDescHelper table;
    private String url;

    @Before
    public void setUp() throws Exception {
        // The system property takes precedence over the environment variable of the same name.
        url = System.getProperty("MAPJ_PG_URL", System.getenv("MAPJ_PG_URL"));
        // With no URL the test is skipped rather than failed, and dp stays null for tearDown.
        Assume.assumeTrue(url != null);
        Connection c = DriverManager.getConnection(url);
        Statement st = c.createStatement();
        st.execute(new String(Files.readAllBytes(Paths.get("stubs/db2se/db2gse-postgresql.sql")), "UTF-8"));
        // Dropping and recreating the tables makes each run start from the same rows.
        st.execute("DROP TABLE IF EXISTS mapj_db2se");
        st.execute("CREATE TABLE mapj_db2se (id INTEGER, name VARCHAR(20), geom path)");
        // The parenthesised path is closed and outlines the U, 3 by 3 with a notch from x 1 to 2
        // above y 1; the bracketed path is open and runs from 4,0 to 6,2.
        st.execute("INSERT INTO mapj_db2se VALUES (1, 'U', '((0,0),(3,0),(3,3),(2,3),(2,1),(1,1),(1,3),(0,3))'),"
                   + " (2, 'Line', '[(4,0),(6,2)]')");
        st.execute("DROP TABLE IF EXISTS mapj_db2se_sites");
        st.execute("CREATE TABLE mapj_db2se_sites (name VARCHAR(20), geom point)");
        st.execute("INSERT INTO mapj_db2se_sites VALUES ('Pic', '(5.5,45.5)'), ('Col', '(8,47)')");
        c.close();

        DB2SELayerXMLHandler handler = new DB2SELayerXMLHandler();
        // The provider is built from the connection element that the handler writes, so its write
        // and read sides are tested together.
        dp = handler.createDataProvider(handler.createConnectionElement(null,
            new DB2SEDataProviderHelper(url, new Properties(), "org.postgresql.Driver")));
        table = helper(handler, "mapj_db2se");
    }

    private static TableDescHelper helper(DB2SELayerXMLHandler handler, String name) throws Exception {
        return handler.createTableDescHelper(new Element("Layer").addContent(handler.createQueryElement(
            new DB2SETableDescHelper(name, false, null, "geom", null, RenditionType.none, null,
                                     RenditionType.none, CoordSys.longLatWGS84, 2, null))));
    }

    @After
    public void tearDown() throws Exception {
        // dp is null when setUp was skipped or failed before it was created.
        if (dp != null) dp.dispose();
    }

    @Test
    public void searchedInRectangle() throws Exception {
        // The rectangle 4..7 by -1..3 holds the line's extent and lies east of the U, which ends
        // at x 3.
        FeatureSet fs = dp.queryInRect(table, new String[] {"name"}, CoordSys.longLatWGS84,
                                       new DoubleRect(4, -1, 7, 3), null);
        Feature f = fs.getNextFeature();
        assertEquals("Line", f.getAttribute(0).getString());
        assertEquals(new DoubleRect(4, 0, 6, 2), f.getGeometry().getBounds());
        assertNull(fs.getNextFeature());
    }

    /** Only the geometries holding the point, not those whose envelope does. */
    @Test
    public void searchedAtPoint() throws Exception {
        assertEquals(null, nameAt(1.5, 2));   // between the arms of the U
        assertEquals("U", nameAt(0.5, 2));
        // The line follows y = x - 4, so at x 5.5 it is at y 1.5; the point 5.5, 0.5 is inside its
        // envelope but off the line, while 5, 1 is on it.
        assertEquals(null, nameAt(5.5, 0.5)); // beside the line
        assertEquals("Line", nameAt(5, 1));
    }

    /** A layer of PostgreSQL points: drawn, searched in a rectangle and found at its point. */
    @Test
    public void pointLayerDrawnAndSearched() throws Exception {
        table = helper(new DB2SELayerXMLHandler(), "mapj_db2se_sites");
        // Col at 8,47 lies outside 5..6 by 45..46, so only Pic is returned.
        FeatureSet fs = dp.queryInRect(table, new String[] {"name"}, CoordSys.longLatWGS84,
                                       new DoubleRect(5, 45, 6, 46), null);
        Feature f = fs.getNextFeature();
        assertEquals("Pic", f.getAttribute(0).getString());
        assertEquals(new DoubleRect(5.5, 45.5, 5.5, 45.5), f.getGeometry().getBounds());
        assertNull(fs.getNextFeature());
        assertEquals("Col", nameAt(8, 47));
        assertEquals(null, nameAt(8, 47.5));

        MapJ map = new MapJ();
        map.getLayers().addLayer(new LocalDataProviderRef(new DB2SEDataProviderHelper(url, new Properties(),
                                 "org.postgresql.Driver")), table, "sites");
        map.setDeviceBounds(new DoubleRect(0, 0, 100, 100));
        // Mapping 5..6E, 45..46N onto 100 by 100 pixels puts Pic at 5.5, 45.5 on the centre pixel
        // 50, 50.
        map.setBounds(new DoubleRect(5, 45, 6, 46));
        BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        map.render(new LocalRenderer(img));
        int drawn = 0;
        // A non-white pixel within 8 of the centre adds 1 and any other adds 1000, so the total
        // lies between 0 and 1000 only if something is drawn at the centre and nothing above row
        // 80 elsewhere.
        for (int x = 0; x < 100; x++)
            for (int y = 0; y < 80; y++)   // the evaluation watermark lies below
                if ((img.getRGB(x, y) & 0xffffff) != 0xffffff) drawn += Math.abs(x - 50) < 8 && Math.abs(y - 50) < 8 ? 1 : 1000;
        assertTrue(drawn > 0 && drawn < 1000);   // the symbol of Pic at the centre only
    }

    private String nameAt(double x, double y) throws Exception {
        FeatureSet fs = dp.queryAtPoint(table, new String[] {"name"}, CoordSys.longLatWGS84, new DoublePoint(x, y),
                                        CoordSys.longLatWGS84, null);
        Feature f = fs.getNextFeature();
        // A second hit fails the test, so each point search must match at most one feature.
        assertNull(fs.getNextFeature());
        return f == null ? null : f.getAttribute(0).getString();
    }
}
