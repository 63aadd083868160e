/*
 * Maps TAB layers to and from XML. The connection Url is "tab:" followed by the table directory;
 * getDirectory recovers the directory when reading, and createConnectionElement writes it,
 * optionally relative to a base path. The query holds only the table name.
 */
package com.zalberio.xmlprot.mxtj.layerxmlhandlers;

import com.zalberio.dp.DataProvider;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.tab.TABDataProvider;
import com.zalberio.dp.tab.TABDataProviderHelper;
import com.zalberio.dp.tab.TABTableDescHelper;
import com.zalberio.mapj.DataLayer;
import com.zalberio.util.FileUtilities;
import com.zalberio.xmlprot.maplayers.MapCommonElements;

import org.jdom.Element;

/**
 * Reads and writes the connection ("tab:" plus the directory of the tables) and the query
 * (ServerQuery/Table, the .tab file) of TAB layers; the data provider is the TAB reader.
 */
public class TABLayerXMLHandler extends LayerXMLHandlerExImpl {

    private static final String PREFIX = "tab:";

    private static String getDirectory(Element connection) {
        // Drops as many characters as the prefix has without checking them, then drops anything
        // from the last '?': "tab:/maps?x" gives "/maps". A Url shorter than the prefix throws
        // StringIndexOutOfBoundsException.
        String url = connection.getChildText("Url").substring(PREFIX.length());
        int q = url.lastIndexOf('?');
        return q == -1 ? url : url.substring(0, q);
    }

    public DataProvider createDataProvider(Element connection) throws Exception {
        // The provider gets the directory as written, without relativePath.
        return new TABDataProvider(getDirectory(connection));
    }

    public DataProviderHelper createDataProviderHelper(Element connection) throws Exception {
        return createDataProviderHelper(connection, null);
    }

    public DataProviderHelper createDataProviderHelper(Element connection, String relativePath) throws Exception {
        // Here the directory passes through FileUtilities.readRelativePath together with the base
        // path, the read-side counterpart of the writer below.
        return new TABDataProviderHelper(FileUtilities.readRelativePath(getDirectory(connection), relativePath));
    }

    public TableDescHelper createTableDescHelper(Element query) throws Exception {
        // The element passed in must hold the ServerQuery child; the Table text is trimmed.
        return new TABTableDescHelper(query.getChild("ServerQuery").getChildTextTrim("Table"));
    }

    public Element createConnectionElement(DataProviderRef dPRef, DataProviderHelper dH) throws Exception {
        return createConnectionElement(dPRef, dH, null);
    }

    Element createConnectionElement(DataProviderRef dPRef, DataProviderHelper dH, String relativePath)
            throws Exception {
        String dir = ((TABDataProviderHelper) dH).getDirectory();
        // Without relativePath the directory is written verbatim; otherwise
        // FileUtilities.writeRelativePath turns it into the stored form.
        String url = PREFIX + (relativePath == null ? dir : FileUtilities.writeRelativePath(dir, relativePath));
        return MapCommonElements.createConnection(addRemoteUrl(url, dPRef), null, null, null);
    }

    public Element createConnectionElement(DataLayer layer, String relativePath) throws Exception {
        DataProviderRef dPRef = layer.getDataProviderRef();
        return createConnectionElement(dPRef, dPRef.getDataProviderHelper(), relativePath);
    }

    public Element createQueryElement(TableDescHelper tH) throws Exception {
        Element serverQuery = new Element("ServerQuery");
        // The table is written with no owner and with quotes off.
        serverQuery.addContent(MapCommonElements.createTable(tH.getTableName(), null, false));
        return serverQuery;
    }
}
