/*
 * Converts shape data connections and queries to and from XML. The connection Url is "shape:" plus
 * a directory, optionally followed by a remote=value parameter. createDataProviderHelper strips
 * the prefix and the '?' part and resolves the directory against an optional base path.
 * createConnectionElement does the reverse: it writes the directory, relative to the base path if
 * one is given, and appends the remote URL. On the query side, a ShapeTableDescHelper maps to a
 * ServerQuery holding a Table, a TableGeometry coordinate system, an optional shape_encoding
 * property and an optional shape_feature_rendition. The table path is read as written, because the
 * inherited two-argument createTableDescHelper drops its path.
 */
package com.zalberio.xmlprot.mxtj.layerxmlhandlers;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.shape.ShapeDataProvider;
import com.zalberio.dp.shape.ShapeDataProviderHelper;
import com.zalberio.dp.shape.ShapeTableDescHelper;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.mapj.DataLayer;
import com.zalberio.util.FileUtilities;
import com.zalberio.xmlprot.csys.CoordSysXMLCreator;
import com.zalberio.xmlprot.maplayers.LayerXmlUtils;
import com.zalberio.xmlprot.maplayers.MapCommonElements;
import com.zalberio.xmlprot.maplayers.MapLayerXml;
import com.zalberio.xmlprot.maplayers.RenditionInfo;
import com.zalberio.xmlprot.maplayers.StyleConverter;

import java.util.Properties;

import org.jdom.Element;

/**
 * <P>
 * Implementation of <CODE>LayerXMLHandler</CODE> which reads and writes
 * XML conforming to the MRF.  This specific instance reads
 * connection information relating to ShapeDataProviders
 */
public class ShapeLayerXMLHandler extends LayerXMLHandlerExImpl
{

  /* the xml tag in a MRSP XML stream that refers to urls/connections */
  private static final String URL_ELEMENT = "Url";


  /* A string that identifies Shape files
   * note this string will preceed the  string as specified
   * in the url element */
  private static final String SHAPE_PREFIX = "shape:";

  /**
   * Used to cut "shape:" off by length alone; the prefix itself is never checked.
   */
  private static final int SHAPE_PREFIX_LENGTH = SHAPE_PREFIX.length();


  public DataProvider createDataProvider(Element connection) throws Exception
  {
    // strip the shape: prefix from the URL
    String url = connection.getChildText(URL_ELEMENT);
    // "shape:/data/roads" gives "/data/roads"; unlike createDataProviderHelper, any "?remote=..."
    // suffix stays on the string passed to ShapeDataProvider.
    url = url.substring(SHAPE_PREFIX_LENGTH);


    return new ShapeDataProvider(url);
  }



  public DataProviderHelper createDataProviderHelper(Element connection)
      throws Exception
  {
    // Passes a null base path on to the two-argument form.
    return createDataProviderHelper(connection, null);
  }


  public DataProviderHelper createDataProviderHelper(Element connection,
                                                     String relativePathUrl)
      throws Exception
  {
    DataProviderHelper dTHelper = null;
    String url = connection.getChildText(URL_ELEMENT);
    url = url.substring(SHAPE_PREFIX_LENGTH);

    // handle stuff after the question mark
    int questionMark = url.lastIndexOf("?");

    // Cuts at the last '?', so "shape:/d?remote=abc" leaves "/d" before path resolution.
    if (questionMark != -1) {
      url = url.substring(0, questionMark);
    }

    // Resolves the bare directory against relativePathUrl, mirroring writeRelativePath in
    // createConnectionElement.
    return new ShapeDataProviderHelper(FileUtilities.readRelativePath(url,
        relativePathUrl));
  }



  public TableDescHelper createTableDescHelper(Element query)
      throws Exception
  {
    Element serverQuery = query.getChild("ServerQuery");
    String table = serverQuery.getChildText("Table");

    CoordSys coordSys = null;
    // TableGeometry and its CoordinateReferenceSystem child are both optional; coordSys stays null
    // if either is missing.
    Element tgElement = serverQuery.getChild("TableGeometry");
    if (tgElement != null) {
      Element csElement = tgElement.getChild("CoordinateReferenceSystem");
      if (csElement != null) {
        coordSys = CoordSysXMLCreator.createCoordSys(csElement);
      }
    }

    String charSet =
        MapLayerXml.getPropertyValue(serverQuery.getChild("PropertySet"),
        "shape_encoding");
    Element ftElement = serverQuery.getChild("shape_feature_rendition");
    Rendition rendition = null;
    // The rendition is read from the wrapper's children; with no wrapper, RenditionImpl's default
    // rendition is used instead.
    if (ftElement != null) {
      rendition =
          StyleConverter.createRenditionFromParent(ftElement);
    } else {
      rendition = RenditionImpl.getDefaultRendition();
    }

    String labelColumnName = null;
    // These defaults apply when no TextLabels element exists: no label column and
    // RenditionType.none.
    RenditionType labelRenditionType = RenditionType.none;

    // TextLabels is looked up on the query element itself, not inside ServerQuery.
    Element textLabels = query.getChild("TextLabels");
    if (textLabels != null) {
      RenditionInfo renditionInfo =
          LayerXmlUtils.createPerFeatureRenditionInfo(
          textLabels.getChild("LabelStyleColumn"));
      labelColumnName = renditionInfo.getRenditionColumn();
      labelRenditionType = renditionInfo.getRenditionType();
    }

    return new
        ShapeTableDescHelper(table,
                             coordSys,
                             charSet,
                             rendition,
                             labelColumnName,
                             labelRenditionType);
  }



  public Element createConnectionElement(DataProviderRef dPRef, DataProviderHelper dH)
      throws Exception
  {
    return createConnectionElement(dPRef, dH, null);
  }


  public Element createConnectionElement(DataProviderRef dPRef,
                                         DataProviderHelper dH,
                                         String relativePathUrl)
      throws Exception
  {
    // With directory "/data/roads" and no base path, this builds "shape:/data/roads"; addRemoteUrl
    // may then append "?remote=...".
    String url = SHAPE_PREFIX;
    // The cast means any helper that is not a ShapeDataProviderHelper throws a ClassCastException.
    String path = ( (ShapeDataProviderHelper) dH).getDirectory();
    if (relativePathUrl != null) {
      url += FileUtilities.writeRelativePath(path, relativePathUrl);
    } else {
      url += path;
    }
    return  MapCommonElements.createConnection(addRemoteUrl(url, dPRef), null, null, null);
  }



  public Element createQueryElement(TableDescHelper tdHelper)
      throws Exception
  {
    ShapeTableDescHelper shapeTableDescHelper = (ShapeTableDescHelper) tdHelper;
    Element elQuery = new Element("ServerQuery");
    elQuery.addContent(MapCommonElements.createTable(shapeTableDescHelper.
        getTableName(), null, false));
    // TableGeometry is always emitted, whether or not the helper has a coordinate system.
    Element elTableGeometry = new Element("TableGeometry");
    elTableGeometry.addContent(CoordSysXMLCreator.writeCoordSys(
        shapeTableDescHelper.getCoordSys()));
    elQuery.addContent(elTableGeometry);
    String charSet = shapeTableDescHelper.getCharSet();
    // The PropertySet is written only when a charset is set, matching the shape_encoding lookup on
    // read.
    if (charSet != null) {
      Element elPropertySet = MapCommonElements.createPropertySet(new
          Properties());
      elPropertySet.addContent(MapCommonElements.createProperty("shape_encoding",
          charSet));
      elQuery.addContent(elPropertySet);
    }

    Rendition ft = shapeTableDescHelper.getFeatureRendition();
    if (ft != null) {
      // The wrapper name matches what createTableDescHelper looks for, and the style goes inside
      // it as a child.
      Element ftElement = new Element("shape_feature_rendition");
      ftElement.addContent(StyleConverter.createXmlElement(ft));
      elQuery.addContent(ftElement);
    }

    return elQuery;
  }



  public Element createConnectionElement(DataLayer layer, String relativePathUrl)
      throws Exception
  {
    DataProviderRef dPRef = layer.getDataProviderRef();

    // Unlike the inherited version, which drops the path, this passes relativePathUrl through so
    // the directory can be written relative to it.
    return createConnectionElement(dPRef, dPRef.getDataProviderHelper(),
                                    relativePathUrl);
  }


}
