package com.zalberio.dp.databinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Assume;
import org.junit.Test;

/**
 * A plain table read over JDBC as a layer of a map, which a map definition saves and loads
 * (its handler mapped in layerxmlhandlers.xml). PostgreSQL from MAPJ_PG_URL and MariaDB from
 * MAPJ_MARIADB_URL, each skipped when unset.
 */
public class JDBCDataProviderTest {

    /**
     * Runs the same check against each database. It writes a two-row table over plain JDBC, adds
     * it to a map as a layer, saves the map definition and loads it into a new map, then searches
     * the reloaded layer.
     */
    private void readsRowsAsLayer(String urlName, String driver) throws Exception {
        // A system property of the given name takes precedence over the environment variable; when
        // neither is set, Assume skips the test instead of failing it.
        String url = System.getProperty(urlName, System.getenv(urlName));
        Assume.assumeTrue(url != null);
        Connection c = DriverManager.getConnection(url);
        Statement st = c.createStatement();
        // Dropping and recreating the table makes every run start from the same two rows.
        st.execute("DROP TABLE IF EXISTS mapj_census");
        st.execute("CREATE TABLE mapj_census (region VARCHAR(20), pop INTEGER, density DOUBLE PRECISION)");
        st.execute("INSERT INTO mapj_census VALUES ('North', 1200, 3.5), ('South', 35, 0.25)");
        c.close();

        MapJ map = new MapJ();
        // The table helper gets the table name with quoting off and no owner.
        map.getLayers().addLayer(new LocalDataProviderRef(new JDBCDataProviderHelper(url, new Properties(), driver)),
                                 new JDBCTableDescHelper("mapj_census", false, null), "census");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.saveMapDefinition(out);
        MapJ back = new MapJ();
        // The reloaded layer is rebuilt only from the saved XML, so the checks below cover saving
        // and loading as well as the query.
        back.loadMapDefinition(new ByteArrayInputStream(out.toByteArray()));
        FeatureLayer layer = (FeatureLayer) back.getLayers().get("census");
        assertEquals(3, layer.getTableInfo().getColumnCount());
        FeatureSet fs = layer.searchByAttribute(Arrays.asList("pop", "density"), "region", new Attribute("South"), null);
        Feature f = fs.getNextFeature();
        // Attributes follow the requested columns, pop then density; South holds 35 and 0.25,
        // compared exactly.
        assertEquals(35, f.getAttribute(0).getDouble(), 0);
        assertEquals(0.25, f.getAttribute(1).getDouble(), 0);
        // No geometry comes back, and the null from the next call shows that only the South row
        // matched.
        assertNull(f.getGeometry());
        assertNull(fs.getNextFeature());
    }

    @Test
    public void postgresTableIsLayerOfSavedMap() throws Exception {
        readsRowsAsLayer("MAPJ_PG_URL", "org.postgresql.Driver");
    }

    @Test
    public void mariadbTableIsLayerOfSavedMap() throws Exception {
        readsRowsAsLayer("MAPJ_MARIADB_URL", "org.mariadb.jdbc.Driver");
    }
}
