/*
 * Converts ECW raster layers between data provider objects and XML, in the same way as the other
 * file-based raster handlers, but it also carries an optional coordinate system and registration
 * points. When writing, a CoordSys element is added if the helper has one, and the map and raster
 * registration points are stored as comma-separated property values only when both exist. When
 * reading, those values are parsed back into DoublePoint arrays, and which ECWTableDescHelper
 * constructor is used depends on which optional parts are present.
 */
package com.zalberio.xmlprot.mxtj.layerxmlhandlers;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.ecw.ECWDataProvider;
import com.zalberio.dp.ecw.ECWDataProviderHelper;
import com.zalberio.dp.ecw.ECWTableDescHelper;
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

public class ECWLayerXmlHandler extends LayerXMLHandlerExImpl {

    private static final String PREFIX = "ecw:";
    private String fileUrlPrefix = "file:///";
    private final int prefixLength = fileUrlPrefix.length();


    /**
     * Creates a connect element from a data provider ref and helper.
     * @param ref The data provider ref of an open ecw data source
     * @param dph The data provider helper from which the ref was generated
     * @return An XML connection element.
     */
    public Element createConnectionElement(DataProviderRef ref, DataProviderHelper dph) throws Exception {

        String fullUrl = LayerXMLHandlerImpl.addRemoteUrl(PREFIX, ref);
        return MapCommonElements.createConnection(fullUrl, null, null, null);
    }

    public DataProvider createDataProvider(Element layerElement) throws Exception {
        return new ECWDataProvider();
    }

    public Element createQueryElement(TableDescHelper tdh) throws Exception {
        return createQueryElement(tdh,null);
    }

    public Element createQueryElement(TableDescHelper tdh, String fileLocation) throws Exception {
        RasterTableDescHelper rasterTdh = (RasterTableDescHelper) tdh;
        String path = rasterTdh.getRasterUrl();
        String relPath = path.substring(prefixLength, path.length());
        if (fileLocation!=null) {
            path = fileUrlPrefix+FileUtilities.writeRelativePath(relPath,fileLocation);
        }
        Element tableElement = MapCommonElements.createTable(path, null, false);
        Element serverQueryElem = new Element("ServerQuery");

        serverQueryElem.addContent(tableElement);
        
        // Optional Coord Sys element
        if (rasterTdh.getCoordSys()!=null) {
            // The element is renamed "CoordSys" so that createTableDescHelper can find it with
            // getChild("CoordSys").
            Element coordSysElem = CoordSysXMLCreator.writeCoordSys(rasterTdh.getCoordSys());
            coordSysElem.setName("CoordSys");
            serverQueryElem.addContent(coordSysElem);
        }

        // Optional registration points
        double[] mapRegistrationPoints = rasterTdh.getMapRegistrationPoints();
        double[] rasterRegistrationPoints = rasterTdh.getRasterRegistrationPoints();
        // Points are written only when both arrays are present. For example, map {1.0, 2.0}
        // becomes the property mapRegPts="1.0,2.0".
        if (mapRegistrationPoints!=null && rasterRegistrationPoints!=null) {
            String mapRegPts = formatRegistrationPoints(mapRegistrationPoints);
            String rasterRegPts = formatRegistrationPoints(rasterRegistrationPoints);
            Properties properties = new Properties();
            properties.setProperty("mapRegPts",mapRegPts);
            properties.setProperty("rasterRegPts",rasterRegPts);
            serverQueryElem.addContent(MapCommonElements.createPropertySet(properties));
        }
        return serverQueryElem;
    }

    public TableDescHelper createTableDescHelper(Element base) throws Exception {
        return createTableDescHelper(base,null);
    }

    public TableDescHelper createTableDescHelper(Element base, String tempAreaPath) throws Exception {

        TableDescHelper tdh = null;

        // Get the table info from the XML element

        CoordSys coordSys = null;
        DoublePoint[] mapPoints = null;
        DoublePoint[] rasterPoints = null;


        Element tableElem = base.getChild("ServerQuery");
        // Trims the Table text here, unlike the DTED and GeoTIFF readers, so surrounding
        // whitespace in the XML is accepted.
        String fullUrl = tableElem.getChildTextTrim("Table");

        // Optional Element
        Element coordSysElem = tableElem.getChild("CoordSys");

        String path = fullUrl.substring(prefixLength, fullUrl.length());
        fullUrl = fileUrlPrefix+FileUtilities.readRelativePath(path,tempAreaPath);

        // Optional Property Set
        Element propertySet = tableElem.getChild("PropertySet");
        // Only mapRegPts and rasterRegPts are allowed here. Any other property name makes the
        // whole read fail.
        if (propertySet!= null) {
            List propertySetElems = propertySet.getChildren("Property");
            Iterator itProp = propertySetElems.iterator();

            while (itProp.hasNext()) {
                Element nextPropertyElem = (Element) itProp.next();
                String attrName = nextPropertyElem.getAttributeValue("Name");
                String attrValue = nextPropertyElem.getAttributeValue("Value");
                // parse the name and value and populate the values
                if ("mapRegPts".equals(attrName)) {
                    mapPoints = parseRegistrationPoints(attrValue);
                }
                else if ("rasterRegPts".equals(attrName)) {
                    rasterPoints = parseRegistrationPoints(attrValue);
                }
                else {
                    throw new Exception("Unexpected property: "+ attrName);
                }

            }

        }

        // Registration points are used only together with a CoordSys element. Points read without
        // one are parsed and then ignored.
        if (coordSysElem != null) {
            coordSys = CoordSysXMLCreator.createCoordSys(coordSysElem);
            if (mapPoints != null && rasterPoints != null) {
                tdh = new ECWTableDescHelper(fullUrl,coordSys,mapPoints,rasterPoints);
            }
            else {
                tdh = new ECWTableDescHelper(fullUrl,coordSys);
            }
        }
        else {
            tdh = new ECWTableDescHelper(fullUrl);
        }

        return tdh;
    }


    public DataProviderHelper createDataProviderHelper(Element layerElement) throws Exception {
        return new ECWDataProviderHelper();
    }

    public Element createQueryElement(DataLayer dataLayer, String filePathPrefix) throws Exception {
        return createQueryElement(dataLayer.getTableDescHelper(),filePathPrefix);
    }

    /**
     * Pairs up the values in order: "1.0,2.0,3.0,4.0" gives (1,2) and (3,4). An odd last value is
     * dropped because length/2 rounds down, and a non-numeric value throws NumberFormatException.
     */
    private static DoublePoint[] parseRegistrationPoints(String registrationPoints) {
        String[] points = registrationPoints.split(",");
        DoublePoint[] p = new DoublePoint[points.length/2];
        for (int i=0; i<points.length/2;i++) {
            p[i] = new DoublePoint(Double.parseDouble(points[i*2]),Double.parseDouble(points[(i*2)+1]));
        }

        return p;
    }

    /**
     * Joins the values with commas, so {1.5, 2.0} gives "1.5,2.0". The array must not be empty,
     * because then the substring end would be -1.
     */
    private static String formatRegistrationPoints(double[] values) {

        StringBuffer buffer = new StringBuffer();
        for (int i=0; i < values.length; i++)
        {
            buffer.append(Double.toString(values[i]));
            buffer.append(',');
        }
        // Cuts off the comma added after the last value.
        return buffer.substring(0, buffer.length() - 1);
    }
}
