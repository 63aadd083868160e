package com.zalberio.xmlprot.mxtj.layerxmlhandlers;

import com.zalberio.dp.DataProvider;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.dted.DtedDataProvider;
import com.zalberio.dp.dted.DtedDataProviderHelper;
import com.zalberio.dp.dted.DtedTableDescHelper;
import com.zalberio.dp.util.RasterTableDescHelper;
import com.zalberio.mapj.DataLayer;
import com.zalberio.util.FileUtilities;
import com.zalberio.xmlprot.maplayers.MapCommonElements;

import org.jdom.Element;

/**
 * Implementation of a LayerXMLHandler for Dted Rasters.
 */

public class DtedLayerXmlHandler extends LayerXMLHandlerExImpl {
    private static final String PREFIX = "dted:";
    private String fileUrlPrefix = "file:///";
    private final int prefixLength = fileUrlPrefix.length();
    
    /**
     * @see com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandler#createConnectionElement(com.zalberio.dp.DataProviderRef, com.zalberio.dp.DataProviderHelper)
     */
    public Element createConnectionElement(DataProviderRef dpRef, DataProviderHelper dph) throws Exception {
        String fullUrl = LayerXMLHandlerImpl.addRemoteUrl(PREFIX, dpRef);
        return MapCommonElements.createConnection(fullUrl, null, null, null);
    }

    /**
     * @see com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandler#createDataProvider(org.jdom.Element)
     */
    public DataProvider createDataProvider(Element layerElement) throws Exception {
        return new DtedDataProvider();
    }

    /**
     * @see com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandler#createQueryElement(com.zalberio.dp.TableDescHelper)
     */
    public Element createQueryElement(TableDescHelper tdh) throws Exception {
        return createQueryElement(tdh,null);
    }

    /**
     * @see com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandler#createQueryElement(com.zalberio.dp.TableDescHelper, java.lang.String)
     */
    public Element createQueryElement(TableDescHelper tdh, String fileLocation) throws Exception {
        // Throws ClassCastException if the helper is not a RasterTableDescHelper.
        RasterTableDescHelper rasterTdh = (RasterTableDescHelper) tdh;
        String path = rasterTdh.getRasterUrl();
        // The prefix is cut off without checking, so a URL shorter than 8 characters throws
        // StringIndexOutOfBoundsException.
        String relPath = path.substring(prefixLength, path.length());
        // When fileLocation is null, the original full URL is written unchanged and relPath is not
        // used.
        if (fileLocation!=null) {
            path = fileUrlPrefix+FileUtilities.writeRelativePath(relPath,fileLocation);
        }
        // Wraps the path in a Table element inside a ServerQuery element; createTableDescHelper
        // reads back this same structure.
        Element tableElement = MapCommonElements.createTable(path, null, false);
        Element serverQueryElem = new Element("ServerQuery");
        
        serverQueryElem.addContent(tableElement);
        return serverQueryElem;
    }

    /**
     * @see com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandler#createTableDescHelper(org.jdom.Element)
     */
    public TableDescHelper createTableDescHelper(Element base) throws Exception {
        return createTableDescHelper(base,null);
    }

    /**
     * @see com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandler#createTableDescHelper(org.jdom.Element, java.lang.String)
     */
    public TableDescHelper createTableDescHelper(Element base, String tempAreaPath) throws Exception {
        // Expects a ServerQuery child with a Table child; if either is missing, a
        // NullPointerException is thrown.
        Element tableElem = base.getChild("ServerQuery");
        String fullUrl = tableElem.getChildText("Table");
        String path = fullUrl.substring(prefixLength, fullUrl.length());
        // When called through the one-argument overload, tempAreaPath is null, and that is passed
        // straight to readRelativePath.
        fullUrl = fileUrlPrefix+FileUtilities.readRelativePath(path,tempAreaPath);
        return new DtedTableDescHelper(fullUrl);
    }

    /**
     * @see com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandler#createDataProviderHelper(org.jdom.Element)
     */
    public DataProviderHelper createDataProviderHelper(Element layerElement) throws Exception {
        return new DtedDataProviderHelper();
    }

    /**
     * @see com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandler#createQueryElement(com.zalberio.mapj.DataLayer, java.lang.String)
     */
    public Element createQueryElement(DataLayer dataLayer, String fileLocation) throws Exception {
        // Uses the layer's own table description helper, so the same rules apply: the cast, and
        // the path rewriting when fileLocation is set.
        return createQueryElement(dataLayer.getTableDescHelper(),fileLocation);
    }

}
