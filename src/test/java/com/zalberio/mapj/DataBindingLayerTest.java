package com.zalberio.mapj;

import static org.junit.Assert.*;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.databinding.Aggregation;
import com.zalberio.dp.databinding.DataBindingDataProviderHelper;
import com.zalberio.dp.databinding.DataBindingTableDescHelper;
import com.zalberio.dp.databinding.JDBCDataProviderHelper;
import com.zalberio.dp.databinding.JDBCTableDescHelper;
import com.zalberio.dp.tab.TABDataProviderHelper;
import com.zalberio.dp.tab.TABTableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.theme.RangedTheme;
import com.zalberio.util.DoubleRect;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Assume;
import org.junit.Test;

/**
 * regions.tab (three gray squares Alpha, Beta, Gamma, 30 m wide, made with GDAL 3.6.2 from
 * src/test/resources/tab/regions.geojson:
 *   ogr2ogr -sql "SELECT CAST(name AS character(10)) AS name FROM regions" regions.tab regions.geojson)
 * bound on its name to a table of PostgreSQL (MAPJ_PG_URL) or MariaDB (MAPJ_MARIADB_URL), each
 * skipped when unset: Alpha has one row, Beta two (summed), Gamma none.
 */
public class DataBindingLayerTest {

    private static final List COLS = Arrays.asList(new String[] {"name", "pop"});

    private static Rendition fill(Color c) {
        Rendition r = new RenditionImpl();
        r.setValue(Rendition.FILL, c);
        return r;
    }

    /** The URL in that variable, its table mapj_bind made afresh; the test is skipped when it is unset. */
    private static String bindTable(String urlName) throws Exception {
        String url = System.getProperty(urlName, System.getenv(urlName));
        Assume.assumeTrue(url != null);
        Connection c = DriverManager.getConnection(url);
        c.createStatement().execute("DROP TABLE IF EXISTS mapj_bind");
        c.createStatement().execute("CREATE TABLE mapj_bind (region VARCHAR(10), pop INTEGER)");
        c.createStatement().execute("INSERT INTO mapj_bind VALUES ('Alpha', 10), ('Beta', 30), ('Beta', 40), ('Delta', 5)");
        c.close();
        return url;
    }

    /** A layer "regions" of regions.tab bound on name to region of the bind data, pop aggregated by agg. */
    private static FeatureLayer bind(MapJ map, String url, String driver, JDBCTableDescHelper bindData, Aggregation agg)
            throws Exception {
        DataBindingTableDescHelper tdh = new DataBindingTableDescHelper(new TABTableDescHelper("regions.tab"), bindData,
                new String[] {"name"}, new String[] {"region"});
        if (agg != null) tdh.addAggregation("pop", agg);
        return (FeatureLayer) map.getLayers().addLayer(new LocalDataProviderRef(
                new DataBindingDataProviderHelper(new TABDataProviderHelper(TabLayerTest.fixtures()),
                                                  new JDBCDataProviderHelper(url, new Properties(), driver))), tdh, "regions");
    }

    /** The layer "regions" of the map saved in a map definition and loaded back. */
    private static FeatureLayer reload(MapJ map) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.saveMapDefinition(out);
        MapJ back = new MapJ();
        back.loadMapDefinition(new ByteArrayInputStream(out.toByteArray()));
        back.setDeviceBounds(map.getDeviceBounds());
        return (FeatureLayer) back.getLayers().get("regions");
    }

    private static double betaPop(FeatureLayer layer) throws Exception {
        return layer.searchByAttribute(COLS, "name", new Attribute("Beta"), null).getNextFeature().getAttribute(1).getDouble();
    }

    private void bindsRegions(String urlName, String driver) throws Exception {
        MapJ map = new MapJ();
        FeatureLayer layer = bind(map, bindTable(urlName), driver, new JDBCTableDescHelper("mapj_bind", false, null),
                                  Aggregation.SUM);
        map.setNumericCoordSys(layer.getTableInfo().getCoordSys());
        map.setDisplayCoordSys(layer.getTableInfo().getCoordSys());
        map.setDeviceBounds(new DoubleRect(0, 0, 200, 200));
        map.setBounds(new DoubleRect(500000, 5000000, 500100, 5000100));
        layer.getThemeList().add(new RangedTheme("pop", Arrays.asList(new Attribute[] {new Attribute(50.0), new Attribute(100.0)}),
                Arrays.asList(new Rendition[] {fill(Color.green), fill(Color.red)}), "pop"));

        BufferedImage img = TabLayerTest.render(map);
        assertEquals(0x00ff00, TabLayerTest.at(img, 15, 15));   // Alpha, 10
        assertEquals(0xff0000, TabLayerTest.at(img, 50, 15));   // Beta, 30 + 40
        assertEquals(0x808080, TabLayerTest.at(img, 85, 15));   // Gamma, unbound, in its own gray
        assertEquals("[Beta]", TabLayerTest.names(layer.searchByAttribute(COLS, "pop", new Attribute(70), null)));

        ((DataBindingTableDescHelper) layer.getTableDescHelper()).setReturnNonBoundTABRecord(false);
        FeatureLayer loaded = reload(map);
        assertEquals("[Alpha, Beta]", TabLayerTest.names(loaded.searchAll(COLS, null)));
        assertEquals("[Beta]", TabLayerTest.names(loaded.searchByAttribute(COLS, "pop", new Attribute(70), null)));
        img = TabLayerTest.render(loaded.getMapJ());
        assertEquals(0xff0000, TabLayerTest.at(img, 50, 15));
        assertEquals(0xffffff, TabLayerTest.at(img, 85, 15));
    }

    /** The other aggregations of Beta's two rows; without one, the first row of a bind query. */
    @Test
    public void aggregationsAndBindQuery() throws Exception {
        String url = bindTable("MAPJ_PG_URL");
        Aggregation[] aggs = {Aggregation.AVG, Aggregation.MIN, Aggregation.MAX, Aggregation.COUNT};
        double[] beta = {35, 30, 40, 2};
        for (int i = 0; i < aggs.length; i++) {
            assertEquals(beta[i], betaPop(bind(new MapJ(), url, null, new JDBCTableDescHelper("mapj_bind", false, null), aggs[i])), 0);
        }
        MapJ map = new MapJ();
        bind(map, url, null, new JDBCTableDescHelper("SELECT region, pop FROM mapj_bind ORDER BY pop DESC"), null);
        assertEquals(40, betaPop(reload(map)), 0);
    }

    @Test
    public void postgresRowsBoundToRegions() throws Exception {
        bindsRegions("MAPJ_PG_URL", "org.postgresql.Driver");
    }

    @Test
    public void mariadbRowsBoundToRegions() throws Exception {
        bindsRegions("MAPJ_MARIADB_URL", "org.mariadb.jdbc.Driver");
    }
}
