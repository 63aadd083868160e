/*
 * Rebuilds an annotation data provider from the AnnLayer child of a layer element. When an
 * AnnFeatureStream is present, its Base64 text is decoded and fed to the provider's init.
 * Otherwise the table layout is built from AnnFeatureSet, and one feature is added for each
 * AnnFeature child. createTableInfo supplies the column names, types, key indexes and coordsys.
 * createFeature uses these to size the attribute array, build the primary key and place the
 * geometry, which createGeometry builds from the parsed coordinates. createTable runs on the
 * provider before any addFeature call.
 */
package com.zalberio.xmlprot.maplayers;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.Feature;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.annotation.AnnotationDataProvider;
import com.zalberio.dp.annotation.AnnotationTableDescHelper;
import com.zalberio.dp.util.FeatureImpl;
import com.zalberio.dp.util.PointGeometryImpl;
import com.zalberio.dp.util.PointListImpl;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.dp.util.VectorGeometryImpl;
import com.zalberio.graphics.Rendition;
import com.zalberio.util.Base64;
import com.zalberio.util.DoublePoint;
import com.zalberio.xmlprot.csys.CoordSysXMLCreator;

import java.io.ByteArrayInputStream;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.jdom.Element;

/**
 * Reads the annotation layer elements that MapCommonElements writes: AnnFeatureSet (table
 * layout and AnnFeature children) and AnnFeatureStream (a Base64 feature stream).
 */
public final class AnnotationFeatureXml
{
  private AnnotationFeatureXml() {}

  /** The table layout of an AnnFeatureSet: @Name, AttNameTypedTuple, KeyColumns, CoordinateReferenceSystem. */
  public static TableInfoImpl createTableInfo(Element annFeatureSet) throws Exception
  {
    // The tuple's name and type arrays are index-aligned, so column i gets names[i] and types[i].
    AttributeTupleXml tuple = new AttributeTupleXml(annFeatureSet.getChild("AttNameTypedTuple"));
    String[] names = tuple.getColumnNames();
    Element crs = annFeatureSet.getChild("CoordinateReferenceSystem");
    // Without a CoordinateReferenceSystem child, the table has a null coordsys, and so does every
    // geometry built from it.
    CoordSys cs = crs == null ? null : CoordSysXMLCreator.createCoordSys(crs);
    // Key names are matched case-insensitively against the column names. A missing or empty
    // KeyColumns gives null, meaning no primary key.
    int[] pk = LayerXmlUtils.getPrimaryKeyIndices(annFeatureSet.getChild("KeyColumns"), names);
    return new TableInfoImpl(annFeatureSet.getAttributeValue("Name"), cs, names, tuple.getColumnTypes(),
                             names.length, pk, false);
  }

  /** A feature from AnnFeature &gt; Attribute*, Geometry?, style?, LabelStyle?; keyed by the key columns. */
  public static Feature createFeature(Element annFeature, CoordSys cs, int[] columnTypes, int[] primaryKeyIndices) throws Exception
  {
    List atts = annFeature.getChildren("Attribute");
    // The array is sized by the table's column count, not by the number of Attribute children.
    // Extra children are ignored, and missing trailing ones leave null slots: with 3 columns and 2
    // Attribute elements the result is [a0, a1, null].
    Attribute[] values = new Attribute[columnTypes.length];
    for (int i = 0; i < values.length && i < atts.size(); i++)
      values[i] = LayerXmlUtils.getAttribute((Element) atts.get(i));
    PrimaryKey key = null;
    // A null or empty index array leaves the key null. Otherwise each key part is picked from
    // values by column index, so a key column past the supplied attributes contributes null.
    if (primaryKeyIndices != null && primaryKeyIndices.length > 0) {
      Attribute[] k = new Attribute[primaryKeyIndices.length];
      for (int i = 0; i < k.length; i++)
        k[i] = values[primaryKeyIndices[i]];
      key = new PrimaryKey(k);
    }
    Geometry g = null;
    Element ge = annFeature.getChild("Geometry");
    if (ge != null) {
      // A missing or non-numeric Type makes parseInt throw, and that exception leaves
      // createDataProvider before the remaining features are added.
      int type = Integer.parseInt(ge.getAttributeValue("Type"));
      List lists = ge.getChildren("PointList");
      double[][] xy = new double[lists.size()][];
      for (int i = 0; i < xy.length; i++) {
        // Each PointList holds whitespace-separated numbers in x y x y order, as
        // createAnnotationFeature writes them. "1.0 2.0 3.0 4.0" becomes {1.0, 2.0, 3.0, 4.0},
        // which is two points.
        StringTokenizer st = new StringTokenizer(((Element) lists.get(i)).getText());
        xy[i] = new double[st.countTokens()];
        for (int j = 0; j < xy[i].length; j++)
          xy[i][j] = Double.parseDouble(st.nextToken());
      }
      g = createGeometry(type, cs, xy);
    }
    // The feature style is read only when Style, NamedStyle or TABStyle is a direct child. The
    // label style is read from the children of the LabelStyle wrapper.
    Rendition r = hasStyle(annFeature) ? StyleConverter.createRenditionFromParent(annFeature) : null;
    Element ls = annFeature.getChild("LabelStyle");
    Rendition lr = ls == null ? null : StyleConverter.createRenditionFromParent(ls);
    return new FeatureImpl(key, g, values, r, lr, null);
  }

  /** A point (type 1) or line / region (2, 3) geometry from x,y pairs; null for other types. */
  static Geometry createGeometry(int type, CoordSys cs, double[][] xy)
  {
    // A point uses only the first two numbers of the first list; further numbers and lists are
    // ignored.
    if (type == 1)
      return new PointGeometryImpl(cs, new DoublePoint(xy[0][0], xy[0][1]));
    // Types other than 1, 2 and 3 give a null geometry, and the feature is still added without a
    // shape.
    if (type != 2 && type != 3)
      return null;
    // Each coordinate array becomes one point list, keeping the order of the PointList elements.
    PointListImpl[] lists = new PointListImpl[xy.length];
    for (int i = 0; i < xy.length; i++)
      lists[i] = new PointListImpl(xy[i]);
    return new VectorGeometryImpl(type, cs, lists);
  }

  private static boolean hasStyle(Element e)
  {
    return e.getChild("Style") != null || e.getChild("NamedStyle") != null || e.getChild("TABStyle") != null;
  }

  /**
   * The annotation provider of a layer element holding AnnLayer &gt; AnnFeatureStream (image
   * requests) or AnnLayer &gt; AnnFeatureSet (a table layout, possibly with features).
   */
  public static DataProvider createDataProvider(Element layerElement, String linkBase) throws Exception
  {
    Element ann = layerElement.getChild("AnnLayer");
    AnnotationDataProvider dp = new AnnotationDataProvider();
    // The stream form takes precedence: when AnnFeatureStream is present, any AnnFeatureSet beside
    // it is not read.
    Element stream = ann.getChild("AnnFeatureStream");
    if (stream != null) {
      dp.init(new ByteArrayInputStream(Base64.decode(stream.getTextTrim())));
      return dp;
    }
    Element set = ann.getChild("AnnFeatureSet");
    TableInfoImpl ti = createTableInfo(set);
    dp.createTable(ti);
    // The helper named after the table is the handle that each addFeature call passes to reach
    // that table.
    AnnotationTableDescHelper th = new AnnotationTableDescHelper(ti.getName());
    int[] types = new int[ti.getColumnCount()];
    for (int i = 0; i < types.length; i++)
      types[i] = ti.getColumnType(i);
    // Features are added in document order.
    for (Iterator it = set.getChildren("AnnFeature").iterator(); it.hasNext();)
      dp.addFeature(th, createFeature((Element) it.next(), ti.getCoordSys(), types, ti.getPrimaryKeyInfo()));
    return dp;
  }
}
