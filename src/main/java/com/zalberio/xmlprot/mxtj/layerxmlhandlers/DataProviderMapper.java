/*
 * Finds the LayerXMLHandler for a layer by looking up either a data provider helper's class name
 * or a protocol string in one static map, then builds the named handler class by reflection. The
 * map is filled once, when the class initializes: first from entries read from the mapping
 * resource, then from a fixed list of built-in pairs, which replace any resource entry with the
 * same key. Each entry is stored twice, under its helper class name and under its protocol, so
 * both lookup methods read the same map. A lookup throws when its key is absent, and building a
 * handler needs an accessible no-argument constructor.
 */
package com.zalberio.xmlprot.mxtj.layerxmlhandlers;

import com.zalberio.dp.DataProviderHelper;
import com.zalberio.mapj.LogProvider;
import com.zalberio.util.FileUtilities;
import com.zalberio.xmlprot.XMLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

import org.jdom.Element;

/**
 * Use this class to map from a data provider helper or data provider protocol to
 * the correct LayerXMLHandler.
 */
public final class DataProviderMapper {

    /**
     * Private so the class is never instantiated; every member is static.
     */
    private DataProviderMapper() {
    }

    /**
     * Resource name given to FileUtilities.getFileAsStream, and also quoted in the lookup error
     * messages so users know where to add a mapping.
     */
    private static final String HANDLER_MAPPING_FILE = "layerxmlhandlers.xml";
    /**
     * Built during class initialization. Because loadHandlerMap catches load errors, this map
     * always exists and holds at least the built-in pairs. The shown code only reads it after
     * that.
     */
    private static final HashMap handlerMap = loadHandlerMap();


    /**
     * Returns a suitable LayerXMLHandler for the given data provider helper.
     * @param dph The helper.
     * @return An appropriate LayerXMLHandler
     * @throws Exception if one cannot be found, or we fail to construct it.
     */
    public static LayerXMLHandler getLayerXMLHandler(DataProviderHelper dph) throws Exception {
        // The key is the runtime class's fully qualified name, so a subclass of a mapped helper
        // matches only if it has its own entry. A null helper throws NullPointerException here.
        String dataProviderHelper = dph.getClass().getName();
        String handler = (String) handlerMap.get(dataProviderHelper);
        if (handler == null) {
            String msg = "Cannot find LayerXMLHandler for DataProviderHelper: " + dataProviderHelper + '\n'
            + "This mapping must be provided in file " + HANDLER_MAPPING_FILE;
            throw new RuntimeException(msg);
        }
        // Each call creates a new handler, so instance state such as the JDBC handler's connection
        // fields is not shared between callers. Class loading and construction errors propagate to
        // the caller.
        return (LayerXMLHandler) Class.forName(handler).newInstance();
    }

    /**
     * Returns a suitable LayerXMLHandler for the given data provider protocol.
     * @param protocol The protocol.
     * @return An appropriate LayerXMLHandler
     * @throws Exception if one cannot be found, or we fail to construct it.
     */
    public static LayerXMLHandler getLayerXMLHandler(String protocol) throws Exception {
        // Protocol keys must match exactly, including case: "tab" is found but "TAB" is not.
        String handler = (String) handlerMap.get(protocol);
        if (handler == null) {
            String msg = "Cannot find LayerXMLHandler for DataProvider protocol: " + protocol + '\n'
            + "This mapping must be provided in file " + HANDLER_MAPPING_FILE;
            throw new RuntimeException(msg);
        }
        return (LayerXMLHandler) Class.forName(handler).newInstance();
    }

    /**
     * Fills the lookup map from the resource and then adds the built-ins. It never throws; any
     * parse failure is logged and the built-ins are still added.
     */
    private static HashMap loadHandlerMap() {
        HashMap map = new HashMap(17);
        // A missing resource gives a null stream, and then the map holds only the built-in pairs.
        InputStream is = FileUtilities.getFileAsStream(HANDLER_MAPPING_FILE);
        try {
            if (is != null) {
                // Uses a non-validating builder. Every child of the root counts as one mapping,
                // whatever the child element is called.
                Element root = XMLUtils.createSAXBuilder(false).build(is).getRootElement();
                for (Iterator iter = root.getChildren().iterator(); iter.hasNext();) {
                    Element e = (Element) iter.next();
                    // If any of the three child elements is missing, getChildText gives null and
                    // trim throws. The catch below then stops the loop, but entries already added
                    // stay in the map.
                    String helper = e.getChildText("DataProviderHelperClass").trim();
                    String handler = e.getChildText("LayerXMLHandlerClass").trim();
                    String protocol = e.getChildText("DataProviderProtocol").trim();
                    // Protocol and helper keys both point to the same handler class name. A later
                    // entry with the same key replaces an earlier one.
                    map.put(protocol, handler);
                    map.put(helper, handler);
                }
            }
        } catch (Exception e) {
            // Errors are only logged, so class initialization does not fail because of a bad
            // mapping file.
            if (LogProvider.getLog().isErrorEnabled()) {
                LogProvider.getLog().error("Unable to load handlers from " + HANDLER_MAPPING_FILE, e);
            }
        } finally {
            // Closes the stream on both success and failure; an error while closing is ignored.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        // Now put in built-in stuff
        map.put("tab", "com.zalberio.xmlprot.mxtj.layerxmlhandlers.TABLayerXMLHandler");
        // These puts run after the resource entries, so for these keys the built-in handler wins
        // over the file. Each handler is registered twice, once under its protocol and once under
        // its helper class name.
        map.put("com.zalberio.dp.tab.TABDataProviderHelper", "com.zalberio.xmlprot.mxtj.layerxmlhandlers.TABLayerXMLHandler");
        map.put("oraso", "com.zalberio.xmlprot.mxtj.layerxmlhandlers.OraSoLayerXMLHandler");
        map.put("com.zalberio.dp.jdbc.oraso.OraSoDataProviderHelper", "com.zalberio.xmlprot.mxtj.layerxmlhandlers.OraSoLayerXMLHandler");
        map.put("iusspw", "com.zalberio.xmlprot.mxtj.layerxmlhandlers.IusSpwLayerXMLHandler");
        map.put("com.zalberio.dp.jdbc.iussw.IusSpwDataProviderHelper", "com.zalberio.xmlprot.mxtj.layerxmlhandlers.IusSpwLayerXMLHandler");
        map.put("sqlserverspw", "com.zalberio.xmlprot.mxtj.layerxmlhandlers.SQLServerSpwLayerXMLHandler");
        map.put("com.zalberio.dp.jdbc.sqlserversw.SQLServerSpwDataProviderHelper", "com.zalberio.xmlprot.mxtj.layerxmlhandlers.SQLServerSpwLayerXMLHandler");
        map.put("xy", "com.zalberio.xmlprot.mxtj.layerxmlhandlers.XYLayerXMLHandler");
        map.put("com.zalberio.dp.jdbc.xy.XYDataProviderHelper", "com.zalberio.xmlprot.mxtj.layerxmlhandlers.XYLayerXMLHandler");
        map.put("geotiff", "com.zalberio.xmlprot.mxtj.layerxmlhandlers.GeoTIFFLayerXMLHandler");
        map.put("com.zalberio.dp.geotiff.GeoTIFFDataProviderHelper", "com.zalberio.xmlprot.mxtj.layerxmlhandlers.GeoTIFFLayerXMLHandler");
        map.put("migrid", "com.zalberio.xmlprot.mxtj.layerxmlhandlers.MiGridLayerXMLHandler");
        map.put("com.zalberio.dp.migrid.MIGridDataProviderHelper", "com.zalberio.xmlprot.mxtj.layerxmlhandlers.MiGridLayerXMLHandler");
        map.put("nwgrid", "com.zalberio.xmlprot.mxtj.layerxmlhandlers.NwGridLayerXMLHandler");
        map.put("com.zalberio.dp.nwgrid.NWGridDataProviderHelper", "com.zalberio.xmlprot.mxtj.layerxmlhandlers.NwGridLayerXMLHandler");
        map.put("shape", "com.zalberio.xmlprot.mxtj.layerxmlhandlers.ShapeLayerXMLHandler");
        map.put("com.zalberio.dp.shape.ShapeDataProviderHelper", "com.zalberio.xmlprot.mxtj.layerxmlhandlers.ShapeLayerXMLHandler");
        map.put("databinding", "com.zalberio.xmlprot.mxtj.layerxmlhandlers.DataBindingLayerXMLHandler");
        map.put("com.zalberio.dp.databinding.DataBindingDataProviderHelper", "com.zalberio.xmlprot.mxtj.layerxmlhandlers.DataBindingLayerXMLHandler");
        map.put("db2spw","com.zalberio.xmlprot.mxtj.layerxmlhandlers.Db2SpwLayerXmlHandler");
        map.put("com.zalberio.dp.jdbc.db2spw.Db2SpwDataProviderHelper","com.zalberio.xmlprot.mxtj.layerxmlhandlers.Db2SpwLayerXmlHandler");
        map.put("wms", "com.zalberio.xmlprot.mxtj.layerxmlhandlers.WMSRasterLayerXMLHandler");
        map.put("com.zalberio.dp.wms.WMSRasterDataProviderHelper", "com.zalberio.xmlprot.mxtj.layerxmlhandlers.WMSRasterLayerXMLHandler");
        map.put("renderedimage", "com.zalberio.xmlprot.mxtj.layerxmlhandlers.RenderedImageLayerXmlHandler");
        map.put("com.zalberio.dp.renderedimage.RenderedImageDataProviderHelper", "com.zalberio.xmlprot.mxtj.layerxmlhandlers.RenderedImageLayerXmlHandler");
        map.put("ecw", "com.zalberio.xmlprot.mxtj.layerxmlhandlers.ECWLayerXmlHandler");
        map.put("com.zalberio.dp.ecw.ECWDataProviderHelper", "com.zalberio.xmlprot.mxtj.layerxmlhandlers.ECWLayerXmlHandler");
        
        map.put("mrsid", "com.zalberio.xmlprot.mxtj.layerxmlhandlers.MrSIDLayerXmlHandler");
        map.put("com.zalberio.dp.mrsid.MrSIDDataProviderHelper", "com.zalberio.xmlprot.mxtj.layerxmlhandlers.MrSIDLayerXmlHandler");
        
        map.put("dted", "com.zalberio.xmlprot.mxtj.layerxmlhandlers.DtedLayerXmlHandler");
        map.put("com.zalberio.dp.dted.DtedDataProviderHelper", "com.zalberio.xmlprot.mxtj.layerxmlhandlers.DtedLayerXmlHandler");
        
        map.put("adrg", "com.zalberio.xmlprot.mxtj.layerxmlhandlers.AdrgLayerXmlHandler");
        map.put("com.zalberio.dp.adrg.AdrgDataProviderHelper","com.zalberio.xmlprot.mxtj.layerxmlhandlers.AdrgLayerXmlHandler");
        
        map.put("cadrg", "com.zalberio.xmlprot.mxtj.layerxmlhandlers.CadrgLayerXmlHandler");
        map.put("com.zalberio.dp.cadrg.CadrgDataProviderHelper","com.zalberio.xmlprot.mxtj.layerxmlhandlers.CadrgLayerXmlHandler");
        
        map.put("cib", "com.zalberio.xmlprot.mxtj.layerxmlhandlers.CibLayerXmlHandler");
        map.put("com.zalberio.dp.cib.CibDataProviderHelper","com.zalberio.xmlprot.mxtj.layerxmlhandlers.CibLayerXmlHandler");
        
        map.put("nitf", "com.zalberio.xmlprot.mxtj.layerxmlhandlers.NitfLayerXmlHandler");
        map.put("com.zalberio.dp.nitf.NitfDataProviderHelper","com.zalberio.xmlprot.mxtj.layerxmlhandlers.NitfLayerXmlHandler");

        map.put("db2se", "com.zalberio.xmlprot.mxtj.layerxmlhandlers.DB2SELayerXMLHandler");
        map.put("com.zalberio.dp.jdbc.db2se.DB2SEDataProviderHelper", "com.zalberio.xmlprot.mxtj.layerxmlhandlers.DB2SELayerXMLHandler");

        // Holds 56 built-in keys plus any distinct keys read from the file.
        return map;
    }

}
