/*
 * Decodes a whole feature stream in the constructor and keeps the table layout and the feature
 * list that getFeatureSet wraps. The constructor reads fields strictly in stream order, using
 * readString for nullable strings and readAttribute for each column value. Any short or misaligned
 * stream fails with an IOException from DataInputStream.
 */
package com.zalberio.dp.util.msf;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.util.FeatureImpl;
import com.zalberio.dp.util.ListFeatureSet;
import com.zalberio.dp.util.PointGeometryImpl;
import com.zalberio.dp.util.PointListImpl;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.dp.util.VectorGeometryImpl;
import com.zalberio.util.DoublePoint;
import com.zalberio.xmlprot.XMLUtils;
import com.zalberio.xmlprot.csys.CoordSysXMLCreator;
import com.zalberio.xmlprot.maplayers.StyleConverter;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Decodes a feature stream, as MapCommonElements.createAnnotationBinaryRepresentation writes it:
 * "MSF1"; table name; column count, then name and type of each column; key count and key
 * column indexes; coordsys XML; then, per feature, true, its attributes (type, null flag,
 * value), geometry type (0 none, 1 point, 2 line, 3 region), point lists (count, then per list
 * the count of doubles and the x,y doubles), rendition and label rendition (style XML); false
 * ends it. Nullable strings are a boolean then UTF.
 */
public class FeatureStreamReader
{
  private final TableInfo tableInfo;
  private final List features = new ArrayList();

  public FeatureStreamReader(InputStream input) throws Exception
  {
    DataInputStream in = new DataInputStream(input);
    byte[] magic = new byte[4];
    in.readFully(magic);
    // The four magic bytes are checked before anything else is read, so a foreign stream fails at
    // once.
    if (!"MSF1".equals(new String(magic, "US-ASCII")))
      throw new IOException("Not a feature stream");
    String name = readString(in);
    int n = in.readInt();
    String[] names = new String[n];
    int[] types = new int[n];
    for (int i = 0; i < n; i++) {
      names[i] = readString(in);
      types[i] = in.readInt();
    }
    // An empty key list becomes a null key in the table info and no PrimaryKey on each feature.
    int[] pk = new int[in.readInt()];
    for (int i = 0; i < pk.length; i++)
      pk[i] = in.readInt();
    String csXml = readString(in);
    // A null coordsys string leaves cs null; the same cs goes to the table info and to every
    // geometry.
    CoordSys cs = csXml == null ? null
      : CoordSysXMLCreator.createCoordSys(XMLUtils.createSAXBuilder(false).build(new StringReader(csXml)).getRootElement());
    tableInfo = new TableInfoImpl(name, cs, names, types, n, pk.length == 0 ? null : pk, false);
    // Each feature is announced by true. A stream that ends without the closing false throws
    // EOFException.
    while (in.readBoolean()) {
      Attribute[] atts = new Attribute[n];
      for (int i = 0; i < n; i++)
        atts[i] = readAttribute(in);
      int gtype = in.readInt();
      // Point lists are read for every geometry type, including 0, so the stream stays aligned for
      // the next fields.
      double[][] xy = new double[in.readInt()][];
      for (int i = 0; i < xy.length; i++) {
        xy[i] = new double[in.readInt()];
        for (int j = 0; j < xy[i].length; j++)
          xy[i][j] = in.readDouble();
      }
      Geometry g = null;
      // A point needs at least one list of two doubles; only xy[0][0] and xy[0][1] are used.
      if (gtype == 1)
        g = new PointGeometryImpl(cs, new DoublePoint(xy[0][0], xy[0][1]));
      else if (gtype == 2 || gtype == 3) {
        PointListImpl[] lists = new PointListImpl[xy.length];
        for (int i = 0; i < xy.length; i++)
          lists[i] = new PointListImpl(xy[i]);
        // The type code is passed through unchanged (2 line, 3 region); any other code leaves the
        // geometry null.
        g = new VectorGeometryImpl(gtype, cs, lists);
      }
      String r = readString(in), lr = readString(in);
      PrimaryKey key = null;
      if (pk.length > 0) {
        Attribute[] k = new Attribute[pk.length];
        for (int i = 0; i < k.length; i++)
          k[i] = atts[pk[i]];
        key = new PrimaryKey(k);
      }
      features.add(new FeatureImpl(key, g, atts, r == null ? null : StyleConverter.createRendition(r),
                                   lr == null ? null : StyleConverter.createRendition(lr), null));
    }
  }

  private static String readString(DataInputStream in) throws IOException
  {
    return in.readBoolean() ? in.readUTF() : null;
  }

  private static Attribute readAttribute(DataInputStream in) throws IOException
  {
    int type = in.readInt();
    // When the null flag is set, no value follows; only the date-or-string distinction survives.
    if (in.readBoolean())
      return type == Attribute.TYPE_DATE ? new Attribute((Date) null) : new Attribute((String) null);
    switch (type) {
      case Attribute.TYPE_BOOLEAN: return new Attribute(in.readBoolean());
      case Attribute.TYPE_INT: return new Attribute(in.readInt());
      case Attribute.TYPE_DOUBLE: return new Attribute(in.readDouble());
      case Attribute.TYPE_DATE: return new Attribute(new Date(in.readLong()));
      // Any type not listed is read as UTF, so string columns need no case of their own.
      default: return new Attribute(in.readUTF());
    }
  }

  /** The decoded features, with the table layout; rewindable. */
  public FeatureSet getFeatureSet()
  {
    return new ListFeatureSet(tableInfo, null, features);
  }
}
