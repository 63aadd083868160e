/*
 * For each data-provider type, builds a provider helper and a table-description helper, writes
 * them with that type's LayerXMLHandler as a connection element and a query element, and reads
 * them back. `roundTrip` checks that the mapper finds the same handler both from the written
 * protocol and from the helper, and that the read helpers have the original classes. It leaves the
 * read helpers in two fields, so each call is followed at once by the type-specific field checks.
 * The raster variant also compares raster URLs.
 */
package com.zalberio.xmlprot.mxtj.layerxmlhandlers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.adrg.AdrgDataProviderHelper;
import com.zalberio.dp.adrg.AdrgTableDescHelper;
import com.zalberio.dp.cadrg.CadrgDataProviderHelper;
import com.zalberio.dp.cadrg.CadrgTableDescHelper;
import com.zalberio.dp.cib.CibDataProviderHelper;
import com.zalberio.dp.cib.CibTableDescHelper;
import com.zalberio.dp.databinding.JDBCDataProviderHelper;
import com.zalberio.dp.databinding.JDBCTableDescHelper;
import com.zalberio.dp.dted.DtedDataProviderHelper;
import com.zalberio.dp.dted.DtedTableDescHelper;
import com.zalberio.dp.ecw.ECWDataProviderHelper;
import com.zalberio.dp.ecw.ECWTableDescHelper;
import com.zalberio.dp.geotiff.GeoTIFFDataProviderHelper;
import com.zalberio.dp.geotiff.GeoTIFFTableDescHelper;
import com.zalberio.dp.jdbc.DBTableDescHelper;
import com.zalberio.dp.jdbc.db2se.DB2SEDataProviderHelper;
import com.zalberio.dp.jdbc.db2se.DB2SETableDescHelper;
import com.zalberio.dp.migrid.MIGridDataProviderHelper;
import com.zalberio.dp.migrid.MIGridTableDescHelper;
import com.zalberio.dp.mrsid.MrSIDDataProviderHelper;
import com.zalberio.dp.mrsid.MrSIDTableDescHelper;
import com.zalberio.dp.nitf.NitfDataProviderHelper;
import com.zalberio.dp.nitf.NitfTableDescHelper;
import com.zalberio.dp.nwgrid.NWGridDataProviderHelper;
import com.zalberio.dp.nwgrid.NWGridTableDescHelper;
import com.zalberio.dp.shape.ShapeDataProviderHelper;
import com.zalberio.dp.shape.ShapeTableDescHelper;
import com.zalberio.dp.tab.TABDataProviderHelper;
import com.zalberio.dp.tab.TABTableDescHelper;
import com.zalberio.dp.util.RasterTableDescHelper;
import com.zalberio.dp.RenditionType;
import com.zalberio.util.DoublePoint;

import java.util.Properties;

import org.jdom.Element;
import org.junit.Test;

/** Each handler writes the connection and query of a layer; reading them back gives equal helpers. */
public class LayerXMLHandlerRoundTripTest {

    /**
     * Overwritten by every roundTrip call; the test reads these fields only before making the next
     * call.
     */
    private DataProviderHelper helper;
    private TableDescHelper table;

    /** Writes both elements, checks the protocol picks the handler, and reads them back. */
    private void roundTrip(LayerXMLHandler handler, DataProviderHelper dph, TableDescHelper tdh) throws Exception {
        // The connection element is written first, because both the protocol lookup and
        // createDataProviderHelper read it.
        Element connection = handler.createConnectionElement(null, dph);
        // For every other handler, two lookups must give this handler's class: one through the
        // protocol string found in the written connection element, and one through the helper
        // object itself.
        if (!(handler instanceof JDBCLayerXMLHandler)) {   // no built-in mapping names the JDBC handler
            assertEquals(handler.getClass(),
                         DataProviderMapper.getLayerXMLHandler(LayerXMLHandlerImpl.getProtocol(connection)).getClass());
            assertEquals(handler.getClass(), DataProviderMapper.getLayerXMLHandler(dph).getClass());
        }
        // createTableDescHelper receives a Layer element that wraps the query element, not the
        // query element alone.
        Element layer = new Element("Layer").addContent(handler.createQueryElement(tdh));
        helper = handler.createDataProviderHelper(connection);
        table = handler.createTableDescHelper(layer);
        // Only the classes are compared here; each caller then checks the fields that matter for
        // its type.
        assertEquals(dph.getClass(), helper.getClass());
        assertEquals(tdh.getClass(), table.getClass());
    }

    private void rasterRoundTrip(LayerXMLHandler handler, DataProviderHelper dph, RasterTableDescHelper tdh)
            throws Exception {
        roundTrip(handler, dph, tdh);
        // table holds the helper read back in the roundTrip just completed.
        assertEquals(tdh.getRasterUrl(), ((RasterTableDescHelper) table).getRasterUrl());
    }

    @Test
    public void helpersSurviveWriteAndRead() throws Exception {
        // One base URL with a different extension for each raster format; each read-back raster
        // URL must equal the one that was written.
        String url = "file:///data/maps/sheet";
        rasterRoundTrip(new AdrgLayerXmlHandler(), new AdrgDataProviderHelper(), new AdrgTableDescHelper(url + ".gen"));
        rasterRoundTrip(new CadrgLayerXmlHandler(), new CadrgDataProviderHelper(), new CadrgTableDescHelper(url + ".gn2"));
        rasterRoundTrip(new CibLayerXmlHandler(), new CibDataProviderHelper(), new CibTableDescHelper(url + ".i12"));
        rasterRoundTrip(new NitfLayerXmlHandler(), new NitfDataProviderHelper(), new NitfTableDescHelper(url + ".ntf"));
        rasterRoundTrip(new DtedLayerXmlHandler(), new DtedDataProviderHelper(), new DtedTableDescHelper(url + ".dt1"));
        rasterRoundTrip(new GeoTIFFLayerXMLHandler(), new GeoTIFFDataProviderHelper(), new GeoTIFFTableDescHelper(url + ".tif"));

        // Three map points pair by index with three pixel points: (10,50) to (0,0), (12,50) to
        // (400,0), and (10,49) to (0,200).
        DoublePoint[] map = {new DoublePoint(10, 50), new DoublePoint(12, 50), new DoublePoint(10, 49)};
        DoublePoint[] px = {new DoublePoint(0, 0), new DoublePoint(400, 0), new DoublePoint(0, 200)};
        ECWTableDescHelper ecw = new ECWTableDescHelper(url + ".ecw", CoordSys.longLatWGS84, map, px);
        rasterRoundTrip(new ECWLayerXmlHandler(), new ECWDataProviderHelper(), ecw);
        // A delta of 0 means the registration points must come back exactly.
        assertArrayEquals(ecw.getMapRegistrationPoints(), ((RasterTableDescHelper) table).getMapRegistrationPoints(), 0);
        assertArrayEquals(ecw.getRasterRegistrationPoints(), ((RasterTableDescHelper) table).getRasterRegistrationPoints(), 0);
        assertEquals(CoordSys.longLatWGS84, table.getCoordSys());
        MrSIDTableDescHelper sid = new MrSIDTableDescHelper(url + ".sid", CoordSys.longLatWGS84, map, px);
        rasterRoundTrip(new MrSIDLayerXmlHandler(), new MrSIDDataProviderHelper(), sid);
        assertArrayEquals(sid.getMapRegistrationPoints(), ((RasterTableDescHelper) table).getMapRegistrationPoints(), 0);

        // For a grid, the URL is the table name, and hillshade false must read back false.
        roundTrip(new MiGridLayerXMLHandler(), new MIGridDataProviderHelper(), new MIGridTableDescHelper(url + ".mig", false));
        assertEquals(url + ".mig", table.getTableName());
        assertFalse(((MIGridTableDescHelper) table).getHillshade());
        // This grid is given a plain file path rather than a URL, and the path must come back
        // unchanged.
        roundTrip(new NwGridLayerXMLHandler(), new NWGridDataProviderHelper(), new NWGridTableDescHelper("/data/grids/relief.grd"));
        assertEquals("/data/grids/relief.grd", table.getTableName());

        // The directory is stored on the provider helper, while the table name and character set
        // are stored on the table helper; the three trailing nulls are not checked.
        roundTrip(new ShapeLayerXMLHandler(), new ShapeDataProviderHelper("/data/shapes"),
                  new ShapeTableDescHelper("roads", CoordSys.longLatWGS84, "UTF-8", null, null, null));
        assertEquals("/data/shapes", ((ShapeDataProviderHelper) helper).getDirectory());
        assertEquals("roads", table.getTableName());
        assertEquals("UTF-8", ((ShapeTableDescHelper) table).getCharSet());

        roundTrip(new TABLayerXMLHandler(), new TABDataProviderHelper("/data/tab"), new TABTableDescHelper("World.TAB"));
        assertEquals("/data/tab", ((TABDataProviderHelper) helper).getDirectory());
        assertEquals("World.TAB", table.getTableName());

        // A single connection property; after the round trip it must be readable from the provider
        // helper.
        Properties props = new Properties();
        props.setProperty("user", "gis");
        // The assertions below show which arguments must survive: the table name ROADS, the
        // quoting flag true, the spatial column GEOM and the owner GIS.
        roundTrip(new DB2SELayerXMLHandler(), new DB2SEDataProviderHelper("jdbc:db2://db/maps", props, "com.ibm.db2.jcc.DB2Driver"),
                  new DB2SETableDescHelper("ROADS", true, null, "GEOM", null, RenditionType.none, null,
                                           RenditionType.none, CoordSys.longLatWGS84, 2, "GIS"));
        DB2SEDataProviderHelper db2 = (DB2SEDataProviderHelper) helper;
        assertEquals("jdbc:db2://db/maps", db2.getUrl());
        assertEquals("com.ibm.db2.jcc.DB2Driver", db2.getDriverClass());
        assertEquals("gis", db2.getConnectionProperties().getProperty("user"));
        // Read through the DBTableDescHelper getters; roundTrip has already checked that the class
        // is DB2SETableDescHelper.
        DBTableDescHelper roads = (DBTableDescHelper) table;
        assertEquals("ROADS", roads.getTableName());
        assertEquals("GIS", roads.getOwner());
        assertEquals("GEOM", roads.getSpatialColumn());
        assertTrue(roads.isUseQuotes());

        // The JDBC handler skipped the mapper checks, so this call tests only writing and reading
        // back; the URL has no jdbc: prefix and must come back exactly as given.
        roundTrip(new JDBCLayerXMLHandler(), new JDBCDataProviderHelper("postgresql://db/maps", new Properties(), "org.postgresql.Driver"),
                  new JDBCTableDescHelper("census", false, "public"));
        assertEquals("postgresql://db/maps", ((JDBCDataProviderHelper) helper).getURL());
        assertEquals("org.postgresql.Driver", ((JDBCDataProviderHelper) helper).getDriverClass());
        assertEquals("census", table.getTableName());
        assertEquals("public", ((JDBCTableDescHelper) table).getOwner());
    }
}
