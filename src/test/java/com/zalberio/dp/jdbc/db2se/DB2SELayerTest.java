package com.zalberio.dp.jdbc.db2se;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.RenditionType;
import com.zalberio.util.DoubleRect;
import com.zalberio.xmlprot.mxtj.layerxmlhandlers.DB2SELayerXMLHandler;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;

import org.jdom.Element;
import org.junit.Assume;
import org.junit.Test;

/**
 * J20: a DB2 Spatial Extender layer written and read by its handler, then searched in a rectangle.
 * Replacement for DB2: PostgreSQL (MAPJ_PG_URL; skipped when unset) with a db2gse schema holding
 * the three Spatial Extender functions the provider calls, over a box geometry column.
 */
public class DB2SELayerTest {

    private static final String[] DB2GSE = {
        "CREATE SCHEMA IF NOT EXISTS db2gse",
        "CREATE OR REPLACE FUNCTION db2gse.ST_AsText(g box) RETURNS text AS $$ SELECT format("
            + "'POLYGON((%s %s, %s %s, %s %s, %s %s, %s %s))', (g[1])[0], (g[1])[1], (g[0])[0], (g[1])[1],"
            + " (g[0])[0], (g[0])[1], (g[1])[0], (g[0])[1], (g[1])[0], (g[1])[1]) $$ LANGUAGE sql",
        "CREATE OR REPLACE FUNCTION db2gse.ST_SrsId(g box) RETURNS int AS $$ SELECT 1 $$ LANGUAGE sql",
        "CREATE OR REPLACE FUNCTION db2gse.EnvelopesIntersect(g box, x0 float8, y0 float8, x1 float8, y1 float8,"
            + " srs int) RETURNS int AS $$ SELECT CASE WHEN g && box(point(x0, y0), point(x1, y1)) THEN 1 ELSE 0 END"
            + " $$ LANGUAGE sql",
        "DROP TABLE IF EXISTS mapj_parcels",
        "CREATE TABLE mapj_parcels (id INTEGER, name VARCHAR(20), geom box)",
        "INSERT INTO mapj_parcels VALUES (1, 'North', box(point(0, 0), point(2, 2))), (2, 'South', box(point(5, 5), point(6, 6)))"};

    @Test
    public void searchedInRectangle() throws Exception {
        String url = System.getProperty("MAPJ_PG_URL", System.getenv("MAPJ_PG_URL"));
        Assume.assumeTrue(url != null);
        Connection c = DriverManager.getConnection(url);
        Statement st = c.createStatement();
        for (int i = 0; i < DB2GSE.length; i++) st.execute(DB2GSE[i]);
        c.close();

        DB2SELayerXMLHandler handler = new DB2SELayerXMLHandler();
        Element connection = handler.createConnectionElement(null,
            new DB2SEDataProviderHelper(url, new Properties(), "org.postgresql.Driver"));
        Element layer = new Element("Layer").addContent(handler.createQueryElement(new DB2SETableDescHelper(
            "mapj_parcels", false, null, "geom", null, RenditionType.none, null, RenditionType.none,
            CoordSys.longLatWGS84, 2, null)));
        DataProvider dp = handler.createDataProvider(connection);
        try {
            FeatureSet fs = dp.queryInRect(handler.createTableDescHelper(layer), new String[] {"name"},
                                           CoordSys.longLatWGS84, new DoubleRect(4, 4, 7, 7), null);
            Feature f = fs.getNextFeature();
            assertEquals("South", f.getAttribute(0).getString());
            assertEquals(new DoubleRect(5, 5, 6, 6), f.getGeometry().getBounds());
            assertNull(fs.getNextFeature());
        } finally {
            dp.dispose();
        }
    }
}
