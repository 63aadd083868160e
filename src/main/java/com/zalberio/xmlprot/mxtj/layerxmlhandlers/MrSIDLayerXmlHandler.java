package com.zalberio.xmlprot.mxtj.layerxmlhandlers;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.mrsid.MrSIDDataProvider;
import com.zalberio.dp.mrsid.MrSIDDataProviderHelper;
import com.zalberio.dp.mrsid.MrSIDTableDescHelper;
import com.zalberio.dp.util.RasterTableDescHelper;
import com.zalberio.mapj.DataLayer;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.FileUtilities;
import com.zalberio.xmlprot.csys.CoordSysXMLCreator;
import com.zalberio.xmlprot.maplayers.MapCommonElements;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.jdom.Element;

/**
 * This class serializes and deserializes MrSID layers
 */
public class MrSIDLayerXmlHandler extends LayerXMLHandlerExImpl {

    /* A string that identifies the MrSID provider */
    private static final String MRSID_PREFIX = "mrsid:";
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
                createConnection(addRemoteUrl(MRSID_PREFIX, dpRef), null, null, null);
    }


    /**
     * <P>creates a <CODE>DataProvider</CODE> from the specified XML</P>
     *
     * @param connection the XML representation of the connection
     */
    public DataProvider createDataProvider(Element connection) throws Exception {
        return new MrSIDDataProvider();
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


    public Element createQueryElement(TableDescHelper tdesc, String relativePathUrl) throws Exception {
        RasterTableDescHelper rth = (RasterTableDescHelper) tdesc;
        String sourceUrl = rth.getRasterUrl();
        String subPath = sourceUrl.substring(FILE_URL_PREFIX_LENGTH, sourceUrl.length());
        String table = (relativePathUrl == null) ?
                sourceUrl :
                FILE_URL_PREFIX + FileUtilities.writeRelativePath(subPath, relativePathUrl);
        Element tableElement = MapCommonElements.createTable(table, null, false);

        Element ret = new Element("ServerQuery");
        ret.addContent(tableElement);

        // CoordSys
        if (rth.getCoordSys() != null) {
            Element csElement = CoordSysXMLCreator.writeCoordSys(rth.getCoordSys());
            csElement.setName("CoordSys");
            ret.addContent(csElement);
        }

        // property set for map reg points
        double mapRegPts[] = rth.getMapRegistrationPoints();
        double rasterRegPts[] = rth.getRasterRegistrationPoints();

        if (mapRegPts != null && rasterRegPts != null) {
            String mapRegString = formatPoints(mapRegPts);
            String rasterRegString = formatPoints(rasterRegPts);

            Properties props = new Properties();
            props.setProperty("mapRegPts", mapRegString);
            props.setProperty("rasterRegPts", rasterRegString);

            ret.addContent(MapCommonElements.createPropertySet(props));
        }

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
     * <P>creates a <CODE>TableDescHelper</CODE> from the specified XML</P>
     *
     * @param query           the XML representation of the query
     * @param relativePathUrl the base URL for the MrSID dataset - the relative path is
     *                        assumed to be relative to this base path
     */

    public TableDescHelper createTableDescHelper(Element query, String relativePathUrl) throws Exception {
        TableDescHelper ret = null;
        CoordSys cs = null;
        DoublePoint[] mapRegPts = null;
        DoublePoint[] rasterRegPts = null;

        Element elServerQuery = query.getChild("ServerQuery");
        String table = elServerQuery.getChildTextTrim("Table");

        Element elCoordSys = elServerQuery.getChild("CoordSys");

        String urlBase = table.substring(FILE_URL_PREFIX_LENGTH, table.length());
        String upToQuery = FileUtilities.readRelativePath(urlBase, relativePathUrl);
        String tableURL = FILE_URL_PREFIX + upToQuery;

        // property set
        Element elPropertySet = elServerQuery.getChild("PropertySet");
        if (elPropertySet != null) {

            List properties = elPropertySet.getChildren("Property");

            Iterator iProperties = properties.iterator();

            while (iProperties.hasNext()) {
                Element elProperty = (Element) iProperties.next();
                String name = elProperty.getAttributeValue("Name");
                String value = elProperty.getAttributeValue("Value");
                if ("mapRegPts".equals(name)) {
                    mapRegPts = parsePoints(value);
                } else if ("rasterRegPts".equals(name)) {
                    rasterRegPts = parsePoints(value);
                } else {
                    throw new Exception("Unexpected property: " + name);
                }
            }
        }

        if (elCoordSys != null) {
            cs = CoordSysXMLCreator.createCoordSys(elCoordSys);
            if (mapRegPts == null || rasterRegPts == null) {
                ret = new MrSIDTableDescHelper(tableURL, cs);
            } else {
                ret = new MrSIDTableDescHelper(tableURL, cs, mapRegPts, rasterRegPts);
            }
        } else {
            ret = new MrSIDTableDescHelper(tableURL);
        }

        return ret;
    }


    /**
     * <P>creates a <CODE>DataProviderHelper</CODE> from the specified XML</P>
     *
     * @param connection the XML representation of the connection
     */
    public DataProviderHelper createDataProviderHelper(Element connection) throws Exception {
        return new MrSIDDataProviderHelper();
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

    private static DoublePoint[] parsePoints(String s) {
        String[] tokens = s.split(",");
        DoublePoint[] ret = new DoublePoint[tokens.length / 2];
        for (int i = 0; i < tokens.length / 2; i++) {
            ret[i] = new DoublePoint(Double.parseDouble(tokens[i * 2]),
                    Double.parseDouble(tokens[i * 2 + 1]));
        }

        return ret;
    }


    private static String formatPoints(double[] points) {
        StringBuffer ret = new StringBuffer();

        for (int i = 0; i < points.length; i++) {
            ret.append(Double.toString(points[i]));
            ret.append(',');
        }

        // return everything up to the last comma
        return ret.substring(0, ret.length() - 1);
    }

}
