package com.zalberio.xmlprot.mxtj.layerxmlhandlers;

import com.zalberio.dp.DataProvider;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.migrid.MIGridDataProvider;
import com.zalberio.dp.migrid.MIGridDataProviderHelper;
import com.zalberio.dp.migrid.MIGridTableDescHelper;
import com.zalberio.dp.util.RasterTableDescHelper;
import com.zalberio.mapj.DataLayer;
import com.zalberio.util.FileUtilities;
import com.zalberio.xmlprot.maplayers.MapCommonElements;
import com.zalberio.xmlprot.maplayers.MapLayerXml;

import java.util.Properties;

import org.jdom.Element;

/**
 * <P>
 * Implementation of <CODE>LayerXMLHandler</CODE> which reads and writes
 * XML conforming to the MRF for <B>MapInfo Grid</B> datasources
 */
public class MiGridLayerXMLHandler extends LayerXMLHandlerExImpl {

    /* A string that identifies MapInfo Grid files. */
    private static final String MIGRID_PREFIX = "migrid:";
    private String FILE_URL_PREFIX = "file:///";
    private final int FILE_URL_PREFIX_LENGTH = FILE_URL_PREFIX.length();

    /**
     * <P>creates a <CODE>MIGridDataProvider</CODE> from the specified XML</P> 
     * @param connection the XML representation of the connection
     */
    public DataProvider createDataProvider(Element connection) throws Exception {
        return new MIGridDataProvider();
    }
    
    /**
     * <P>creates a <CODE>MIGridDataProviderHelper</CODE> from the specified XML</P> 
     * @param connection the XML representation of the connection
     */
    public DataProviderHelper createDataProviderHelper(Element connection) throws Exception {
        return new MIGridDataProviderHelper();
    }

    /**
     * <P>creates a <CODE>MIGridTableDescHelper</CODE> from the specified XML</P> 
     * @param query the XML representation of the query
     */
    public TableDescHelper createTableDescHelper(Element query) throws Exception {
        return createTableDescHelper(query, null);
    }

    /**
     * <P>creates a <CODE>MIGridTableDescHelper</CODE> from the specified XML</P> 
     * @param query the XML representation of the query
     * @param relativePathUrl the base URL for the server - the relative path is
     * assumed to be relative to this base path
     */
    public TableDescHelper createTableDescHelper(Element query,
                                                 String relativePathUrl) throws Exception {
        String showHillshade = null;
        Element serverQuery = query.getChild("ServerQuery");
        String table = serverQuery.getChildTextTrim("Table");
        Element psElement = serverQuery.getChild("PropertySet");
        showHillshade = MapLayerXml.getPropertyValue(psElement, "show_hillshade");
        boolean bShowHillshade = true;
        if (showHillshade != null) {
            bShowHillshade = Boolean.valueOf(showHillshade).booleanValue();
        }
        String urlBase = table.substring(FILE_URL_PREFIX_LENGTH, table.length());
        String upToQuery = FileUtilities.readRelativePath(urlBase, relativePathUrl);
        return new MIGridTableDescHelper(FILE_URL_PREFIX + upToQuery, bShowHillshade);
    }

    /**
     * <P>creates <CODE>Element</CODE> representing the connection element
     * corresponding to the specified <I>data provider ref</I> and
     * <I>data provider helper</I></P>
     * @param dpRef a ref for a data provider
     * @param dpHelper a helper for a data provider
     */
    public Element createConnectionElement(DataProviderRef dpRef, DataProviderHelper dpHelper) throws Exception {
        return MapCommonElements.
                createConnection(addRemoteUrl(MIGRID_PREFIX, dpRef), null, null, null);
    }
    
    /**
     * <P>creates <CODE>Element</CODE> representing the query element
     * corresponding to the specified <I>table desc helper</I></P>
     * @param tdesc helper for a <I>table desc</I>
     */
    public Element createQueryElement(TableDescHelper tdesc) throws Exception {
        return this.createQueryElement(tdesc, null);
    }

    /**
     * <P>creates <CODE>Element</CODE> representing the query element
     * corresponding to the specified <I>table desc helper</I></P>
     * @param tdesc helper for a <I>table desc</I>
     * @param relativePathUrl base URL to which the table desc is considered
     * relative
     */
    public Element createQueryElement(TableDescHelper tdesc,
                                      String relativePathUrl) throws Exception {
        RasterTableDescHelper rth = (MIGridTableDescHelper) tdesc;
        String sourceUrl = rth.getTableName();
        String subPath = sourceUrl.substring(FILE_URL_PREFIX_LENGTH, sourceUrl.length());
        String table = (relativePathUrl == null) ?
                sourceUrl :
                FILE_URL_PREFIX + FileUtilities.writeRelativePath(subPath, relativePathUrl);
        Element elTable = MapCommonElements.createTable(table, null, false);

        // now add the hillshade entry
        String hillshade = String.valueOf(((MIGridTableDescHelper) rth).getHillshade());
        Element elPropertySet = MapCommonElements.createPropertySet(new Properties());
        elPropertySet.addContent(MapCommonElements.createProperty("show_hillshade", hillshade));

        Element elServerQuery = new Element("ServerQuery");
        elServerQuery.addContent(elTable).addContent(elPropertySet);
        
        return elServerQuery;
    }

    /**
     * <P>creates <CODE>Element</CODE> representing the query element
     * corresponding to the specified <I>layer</I></P>
     * @param layer a <I>layer</I>
     * @param relativePathUrl base URL to which the table desc is considered
     * relative
     */
    public Element createQueryElement(DataLayer layer,
                                      String relativePathUrl) throws Exception {
        return createQueryElement(layer.getTableDescHelper(), relativePathUrl);
    }

}
