package com.zalberio.xmlprot.mxtj.layerxmlhandlers;

import com.zalberio.dp.DataProvider;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.nwgrid.NWGridDataProvider;
import com.zalberio.dp.nwgrid.NWGridDataProviderHelper;
import com.zalberio.dp.nwgrid.NWGridTableDescHelper;
import com.zalberio.mapj.DataLayer;
import com.zalberio.util.FileUtilities;
import com.zalberio.xmlprot.maplayers.MapCommonElements;

import org.jdom.Element;

/**
 * <P>
 * Implementation of <CODE>LayerXMLHandler</CODE> which reads and writes
 * XML conforming to the MRF for <B>Northwood</B> datasources
 */
public class NwGridLayerXMLHandler extends LayerXMLHandlerExImpl {

    /* A string that identifies Northwood Grid files. */
    private static final String NWGRID_PREFIX = "nwgrid:";

    /**
     * <P>creates a <CODE>NWGridDataProvider</CODE> from the specified XML</P>
     *
     * @param connection the XML representation of the connection
     */
    public DataProvider createDataProvider(Element connection) throws Exception {
        return new NWGridDataProvider();
    }

    /**
     * <P>creates a <CODE>NWGridDataProviderHelper</CODE> from the specified XML</P>
     *
     * @param connection the XML representation of the connection
     */
    public DataProviderHelper createDataProviderHelper(Element connection) throws Exception {
        return new NWGridDataProviderHelper();
    }

    /**
     * <P>creates a <CODE>NWGridTableDescHelper</CODE> from the specified XML</P>
     *
     * @param query the XML representation of the query
     */
    public TableDescHelper createTableDescHelper(Element query) throws Exception {
        return createTableDescHelper(query, null);
    }

    /**
     * <P>creates a <CODE>NWGridTableDescHelper</CODE> from the specified XML</P>
     *
     * @param query           the XML representation of the query
     * @param relativePathUrl the base URL for the server - the relative path is
     *                        assumed to be relative to this base path
     */
    public TableDescHelper createTableDescHelper(Element query,
                                                 String relativePathUrl) throws Exception {
        String tableName = null;
        Element serverQuery = query.getChild("ServerQuery");
        tableName = FileUtilities.readRelativePath(serverQuery.getChildText("Table"), relativePathUrl);

        return new NWGridTableDescHelper(tableName);
    }

    /**
     * <P>creates <CODE>Element</CODE> representing the connection element
     * corresponding to the specified <I>data provider ref</I> and
     * <I>data provider helper</I></P>
     *
     * @param dpRef    a ref for a data provider
     * @param dpHelper a helper for a data provider
     */
    public Element createConnectionElement(DataProviderRef dpRef, DataProviderHelper dpHelper) throws Exception {
        return MapCommonElements.
                createConnection(addRemoteUrl(NWGRID_PREFIX, dpRef), null, null, null);
    }

    /**
     * <P>creates <CODE>Element</CODE> representing the query element
     * corresponding to the specified <I>table desc helper</I></P>
     *
     * @param tdesc helper for a <I>table desc</I>
     */
    public Element createQueryElement(TableDescHelper tdesc) throws Exception {
        return this.createQueryElement(tdesc, null);
    }

    /**
     * <P>creates <CODE>Element</CODE> representing the query element
     * corresponding to the specified <I>table desc helper</I></P>
     *
     * @param tdesc           helper for a <I>table desc</I>
     * @param relativePathUrl base URL to which the table desc is considered
     *                        relative
     */
    public Element createQueryElement(TableDescHelper tdesc,
                                      String relativePathUrl) throws Exception {
        NWGridTableDescHelper rth = (NWGridTableDescHelper) tdesc;
        String sourceUrl = rth.getTableName();
        String table = (relativePathUrl == null) ?
                sourceUrl :
                FileUtilities.writeRelativePath(sourceUrl, relativePathUrl);
        Element tableElement = MapCommonElements.createTable(table, null, false);

        Element ret = new Element("ServerQuery");
        ret.addContent(tableElement);

        return ret;
    }

    /**
     * <P>creates <CODE>Element</CODE> representing the query element
     * corresponding to the specified <I>layer</I></P>
     *
     * @param layer           a <I>layer</I>
     * @param relativePathUrl base URL to which the table desc is considered
     *                        relative
     */
    public Element createQueryElement(DataLayer layer,
                                      String relativePathUrl) throws Exception {
        return createQueryElement(layer.getTableDescHelper(), relativePathUrl);
    }

}
