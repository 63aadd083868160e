package com.zalberio.xmlprot.mxtj.layerxmlhandlers;

import com.zalberio.dp.DataProvider;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.geotiff.GeoTIFFDataProvider;
import com.zalberio.dp.geotiff.GeoTIFFDataProviderHelper;
import com.zalberio.dp.geotiff.GeoTIFFTableDescHelper;
import com.zalberio.mapj.DataLayer;
import com.zalberio.util.FileUtilities;
import com.zalberio.xmlprot.maplayers.MapCommonElements;

import org.jdom.Element;

public class GeoTIFFLayerXMLHandler extends LayerXMLHandlerExImpl {
    private static final String PREFIX = "geotiff:";
    private String fileUrlPrefix = "file:///";
    private final int prefixLength = fileUrlPrefix.length();

    public DataProvider createDataProvider(Element layerElement) throws Exception {
        return new GeoTIFFDataProvider();
    }

    public DataProviderHelper createDataProviderHelper(Element layerElement) throws Exception {
        return new GeoTIFFDataProviderHelper();
    }

    public TableDescHelper createTableDescHelper(Element base) throws Exception {

        return createTableDescHelper(base, null);
    }


    public TableDescHelper createTableDescHelper(Element base, String tempAreaPath) throws Exception {
        String fullUrl = null;

        // Get the table info from the XML element
        Element tableElem = base.getChild("ServerQuery");
        String tableName = tableElem.getChildText("Table");

        // The Table text is not trimmed, so whitespace before the URL would shift which 8
        // characters are dropped.
        String path = tableName.substring(prefixLength, tableName.length());
        fullUrl = fileUrlPrefix+FileUtilities.readRelativePath(path,tempAreaPath);
        return new GeoTIFFTableDescHelper(fullUrl);
    }

    public Element createConnectionElement(DataProviderRef ref, DataProviderHelper helper) throws Exception {
        String fullUrl = LayerXMLHandlerImpl.addRemoteUrl(PREFIX, ref);
        return MapCommonElements.createConnection(fullUrl, null, null, null);
    }


    public Element createQueryElement(TableDescHelper tdh) throws Exception {
        return createQueryElement(tdh, null);
    }


    public Element createQueryElement(TableDescHelper tdh, String fileLocation) throws Exception {
        // The cast is to GeoTIFFTableDescHelper itself, so any other raster helper is rejected
        // with ClassCastException.
        GeoTIFFTableDescHelper rasterTdh = (GeoTIFFTableDescHelper) tdh;
        String path = rasterTdh.getRasterUrl();
        String relPath = path.substring(prefixLength, path.length());
        // With a null fileLocation, the raster URL is written unchanged.
        if (fileLocation!=null) {
            path = fileUrlPrefix+FileUtilities.writeRelativePath(relPath,fileLocation);
        }

        Element tableElement = MapCommonElements.createTable(path, null, false);
        Element serverQueryElem = new Element("ServerQuery");

        serverQueryElem.addContent(tableElement);
        return serverQueryElem;
    }


    public Element createQueryElement(DataLayer dataLayer, String fileLocation) throws Exception {
        return createQueryElement(dataLayer.getTableDescHelper(),fileLocation);
    }

}
