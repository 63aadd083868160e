package com.zalberio.xmlprot.mxtj.layerxmlhandlers;

import com.zalberio.dp.DataProvider;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.nitf.NitfDataProvider;
import com.zalberio.dp.nitf.NitfDataProviderHelper;
import com.zalberio.dp.nitf.NitfTableDescHelper;
import com.zalberio.dp.util.RasterTableDescHelper;
import com.zalberio.mapj.DataLayer;
import com.zalberio.util.FileUtilities;
import com.zalberio.xmlprot.maplayers.MapCommonElements;

import org.jdom.Element;

/**
 * This class serializes and deserializes Nitf layers
 */
public class NitfLayerXmlHandler extends LayerXMLHandlerExImpl {
    /* A string that identifies the Nitf provider */
    private static final String NITF_PREFIX = "nitf:";
    private String FILE_URL_PREFIX = "file:///";
    private final int FILE_URL_PREFIX_LENGTH = FILE_URL_PREFIX.length();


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
                createConnection(addRemoteUrl(NITF_PREFIX, dpRef), null, null, null);
    }


    /**
     * <P>creates a <CODE>DataProvider</CODE> from the specified XML</P>
     *
     * @param connection the XML representation of the connection
     */
    public DataProvider createDataProvider(Element connection) throws Exception {
        return new NitfDataProvider();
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
     * @param tdesc           helper for a <I>table desc</I>
     * @param relativePathUrl base URL to which the table desc is considered
     *                        relative
     */
    public Element createQueryElement(TableDescHelper tdesc,
                                      String relativePathUrl) throws Exception {
        RasterTableDescHelper rth = (RasterTableDescHelper) tdesc;
        String sourceUrl = rth.getRasterUrl();
        String subPath = sourceUrl.substring(FILE_URL_PREFIX_LENGTH, sourceUrl.length());
        String table = (relativePathUrl == null) ?
                sourceUrl :
                FILE_URL_PREFIX + FileUtilities.writeRelativePath(subPath, relativePathUrl);
        Element tableElement = MapCommonElements.createTable(table, null, false);

        Element ret = new Element("ServerQuery");
        ret.addContent(tableElement);

        return ret;
    }


    /**
     * <P>creates a <CODE>TableDescHelper</CODE> from the specified XML</P>
     *
     * @param query the XML representation of the query
     */
    public TableDescHelper createTableDescHelper(Element query) throws Exception {
        return createTableDescHelper(query, null);
    }


    /**
     * @param query           the XML representation of the query
     * @param relativePathUrl the base URL for the Nitf dataset - the relative path is
     *                        assumed to be relative to this base path
     */
    public TableDescHelper createTableDescHelper(Element query, String relativePathUrl) throws Exception {
        TableDescHelper ret = null;

        Element elServerQuery = query.getChild("ServerQuery");
        String table = elServerQuery.getChildText("Table");

        String urlBase = table.substring(FILE_URL_PREFIX_LENGTH, table.length());
        String upToQuery = FileUtilities.readRelativePath(urlBase, relativePathUrl);
        String tableURL = FILE_URL_PREFIX + upToQuery;

        ret = new NitfTableDescHelper(tableURL);

        return ret;
    }

    /**
     * <P>creates a <CODE>DataProviderHelper</CODE> from the specified XML</P>
     *
     * @param connection the XML representation of the connection
     */
    public DataProviderHelper createDataProviderHelper(Element connection) throws Exception {
        return new NitfDataProviderHelper();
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
