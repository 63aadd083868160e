package com.zalberio.dp.databinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.xmlprot.mxtj.layerxmlhandlers.JDBCLayerXMLHandler;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;

import org.jdom.Element;
import org.junit.Assume;
import org.junit.Test;

/**
 * J20: the rows of a plain table read over JDBC through the JDBC layer handler (PostgreSQL from
 * MAPJ_PG_URL; skipped when unset).
 */
public class JDBCDataProviderTest {

    @Test
    public void readsRowsWithTheirValues() throws Exception {
        String url = System.getProperty("MAPJ_PG_URL", System.getenv("MAPJ_PG_URL"));
        Assume.assumeTrue(url != null);
        Connection c = DriverManager.getConnection(url);
        Statement st = c.createStatement();
        st.execute("DROP TABLE IF EXISTS mapj_census");
        st.execute("CREATE TABLE mapj_census (region VARCHAR(20), pop INTEGER, density DOUBLE PRECISION)");
        st.execute("INSERT INTO mapj_census VALUES ('North', 1200, 3.5), ('South', 35, 0.25)");
        c.close();

        // connection and table as a map definition holds them, read back by the layer's handler
        JDBCLayerXMLHandler handler = new JDBCLayerXMLHandler();
        DataProvider dp = handler.createDataProvider(handler.createConnectionElement(null,
            new JDBCDataProviderHelper(url, new Properties(), "org.postgresql.Driver")));
        TableDescHelper table = handler.createTableDescHelper(new Element("Layer").addContent(
            handler.createQueryElement(new JDBCTableDescHelper("mapj_census", false, null))));
        try {
            assertEquals(3, dp.getTableInfo(table).getColumnCount());
            FeatureSet fs = dp.queryByAttribute(table, new String[] {"pop", "density"}, null,
                                                new Attribute("South"), "region", null);
            Feature f = fs.getNextFeature();
            assertEquals(35, f.getAttribute(0).getDouble(), 0);
            assertEquals(0.25, f.getAttribute(1).getDouble(), 0);
            assertNull(f.getGeometry());
            assertNull(fs.getNextFeature());
        } finally {
            dp.dispose();
        }
    }
}
