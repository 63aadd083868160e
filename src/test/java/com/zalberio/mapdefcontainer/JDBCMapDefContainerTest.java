/*
 * Runs the same JDBCMapDefContainer checks against PostgreSQL and MariaDB, each on a freshly
 * created mapj_defs table whose definition column is BYTEA or BLOB. saveAndLoad saves a map twice
 * under one name and loads it into a new MapJ. It then compares the bounds and a layer name with
 * non-ASCII characters, and checks that a failed save using caller SQL does not stop later saves.
 * mapNamesAreExact checks that names are matched literally when saving and loading.
 */
package com.zalberio.mapdefcontainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.annotation.AnnotationDataProviderHelper;
import com.zalberio.dp.annotation.AnnotationTableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoubleRect;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.Assume;
import org.junit.Test;

/**
 * Map definitions saved in and loaded from a database table. The JDBC URLs (with user and
 * password) come from MAPJ_PG_URL and MAPJ_MARIADB_URL (system property or environment); each
 * database is skipped when its URL is unset.
 */
public class JDBCMapDefContainerTest {

    /**
     * A system property takes precedence over the environment variable of the same name. The
     * result is null when neither is set.
     */
    private static String url(String name) {
        String v = System.getProperty(name);
        return v != null ? v : System.getenv(name);
    }

    /** A container on a freshly created, empty mapj_defs table; skips when the URL is unset. */
    private static JDBCMapDefContainer emptyTable(String url, String driver, String mapDefType) throws Exception {
        // assumeTrue marks the test as skipped, not failed, when no URL is configured.
        Assume.assumeTrue(url != null);
        Connection c = DriverManager.getConnection(url);
        Statement st = c.createStatement();
        // The table is dropped and recreated so each run starts empty. The count of two
        // definitions asserted later depends on this.
        st.execute("DROP TABLE IF EXISTS mapj_defs");
        st.execute("CREATE TABLE mapj_defs (name VARCHAR(64), mapdef " + mapDefType + ")");
        // The setup connection is closed before the container is built. The container gets the
        // driver and URL with null user and password, then the table, key column and definition
        // column names.
        c.close();
        return new JDBCMapDefContainer(driver, url, null, null, "mapj_defs", "name", "mapdef");
    }

    private void saveAndLoad(String url, String driver, String mapDefType) throws Exception {
        JDBCMapDefContainer container = emptyTable(url, driver, mapDefType);
        try {
            // The table layout is verified before any save is attempted.
            assertEquals(JDBCMapDefContainer.ALL_VALID, container.verifyTableAndColumns());
            MapJ map = new MapJ();
            map.setBounds(new DoubleRect(-10, 40, 20, 60));
            // The same string is used as the table name and the layer name. After loading, the
            // layer name must come back unchanged.
            String name = "Z\u00fcrich \u20ac \u5317";   // kept whatever the platform charset
            TableInfoImpl ti = new TableInfoImpl(name, map.getNumericCoordSys(), new String[] {"Name"},
                                                 new int[] {Attribute.TYPE_STRING}, 1, null, false);
            map.getLayers().addLayer(new LocalDataProviderRef(new AnnotationDataProviderHelper(ti)),
                                     new AnnotationTableDescHelper(name), name);
            map.saveMapDefinition(container, "europe");
            map.setBounds(new DoubleRect(0, 45, 10, 55));
            map.saveMapDefinition(container, "europe");   // second save updates the row

            MapJ loaded = new MapJ();
            loaded.loadMapDefinition(container, "europe");
            DoubleRect b = loaded.getBounds();
            DoubleRect expected = map.getBounds();
            // The expected bounds are the second ones, (0,45)-(10,55): centre (5,50) and width 10.
            // These values show the second save replaced the first. The comparisons allow a
            // tolerance of 1e-6.
            assertEquals(expected.center().x, b.center().x, 1e-6);
            assertEquals(expected.center().y, b.center().y, 1e-6);
            assertEquals(expected.width(), b.width(), 1e-6);
            assertEquals(name, loaded.getLayers().get(0).getName());

            // a failed save with caller SQL leaves the container able to save with its own SQL
            container.setSaveSQL("insert into mapj_no_table values (%MapDef%)", false);
            try {
                map.saveMapDefinition(container, "broken");
                fail();
            } catch (java.sql.SQLException expectedFailure) {
            }
            map.saveMapDefinition(container, "asia");
            // The two definitions are "europe" and "asia"; the failed "broken" save left no row.
            // mapExists finds "europe" when asked for "EUROPE".
            assertEquals(2, container.getMapDefinitions().size());
            assertTrue(container.mapExists("EUROPE"));
        } finally {
            // dispose runs in finally, so the container is released even when an assertion fails.
            container.dispose();
        }
    }

    private void mapNamesAreExact(String url, String driver, String mapDefType) throws Exception {
        JDBCMapDefContainer container = emptyTable(url, driver, mapDefType);
        try {
            // In SQL LIKE, _ matches any single character, so a pattern lookup of "a_b" would also
            // hit "axb". Loading "axb" afterwards still returns "<a/>", which shows it was not
            // overwritten.
            container.save("axb", "<a/>");
            container.save("a_b", "<b/>");
            container.save("a_b", "<c/>");   // updates a_b only: _ is no wildcard
            assertEquals("<a/>", container.load("axb"));
            assertEquals("<c/>", container.load("a_b"));
            container.save("europe", "<a/>");
            container.save("EUROPE", "<b/>");  // on PostgreSQL a name of its own
            // Only the "EUROPE" load is asserted, since that result holds on both databases.
            assertEquals("<b/>", container.load("EUROPE"));
        } finally {
            container.dispose();
        }
    }

    @Test
    public void postgresql() throws Exception {
        // Each database uses its own binary column type for the definition: BYTEA on PostgreSQL,
        // BLOB on MariaDB.
        saveAndLoad(url("MAPJ_PG_URL"), "org.postgresql.Driver", "BYTEA");
    }

    @Test
    public void mariadb() throws Exception {
        saveAndLoad(url("MAPJ_MARIADB_URL"), "org.mariadb.jdbc.Driver", "BLOB");
    }

    @Test
    public void postgresqlMapNamesAreExact() throws Exception {
        mapNamesAreExact(url("MAPJ_PG_URL"), "org.postgresql.Driver", "BYTEA");
    }

    @Test
    public void mariadbMapNamesAreExact() throws Exception {
        mapNamesAreExact(url("MAPJ_MARIADB_URL"), "org.mariadb.jdbc.Driver", "BLOB");
    }
}
