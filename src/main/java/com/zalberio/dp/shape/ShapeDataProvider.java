/*
 * Loads a shapefile's .shp, .shx and .dbf whole into byte buffers and turns every live record into
 * one in-memory Table row, keyed by its record number and holding its attributes and geometry.
 * read first parses the .dbf field descriptors, then walks the records in step with the .shx
 * index, whose big-endian offsets lead to each shape in the .shp. The buffers change byte order as
 * they go: little-endian for .dbf and .shp content, big-endian for .shx entries. Each read
 * therefore sets the order it needs first.
 */
package com.zalberio.dp.shape;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.util.CachedTableDataProvider;
import com.zalberio.dp.util.PointGeometryImpl;
import com.zalberio.dp.util.PointListImpl;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.dp.util.VectorGeometryImpl;
import com.zalberio.graphics.Rendition;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;

/**
 * Reads shapefiles of a directory: the .shx index locates each record of the .shp (points,
 * multipoints as their first point, polylines and polygons, with or without Z/M), the .dbf
 * gives its attributes (C text in the helper's charset, N/F numbers, L logical, D date). Each
 * table is read once into memory; the queries (rectangle, point, radius, region, attributes,
 * keys, statistics) run on it as they do for annotation tables. The key of a feature is its
 * record number. The coordinate system comes from the table description helper.
 */
public class ShapeDataProvider extends CachedTableDataProvider {

    private final String directory;

    /**
     * Anything from the first '?' on is dropped, so "maps?x" reads shapefiles from "maps".
     */
    public ShapeDataProvider(String directory) {
        int q = directory.indexOf('?');
        this.directory = q == -1 ? directory : directory.substring(0, q);
    }

    /**
     * Strips a ".shp" suffix in any letter case, so "Roads.SHP" and "Roads" name the same file
     * set.
     */
    private static String baseName(TableDescHelper tdh) {
        String t = tdh.getTableName();
        return t.toLowerCase().endsWith(".shp") ? t.substring(0, t.length() - 4) : t;
    }

    /**
     * Both spellings of a table name give one key, so they share one cached table.
     */
    protected String key(TableDescHelper tdh) {
        return baseName(tdh);
    }

    /**
     * The .shx and .dbf are looked up as siblings of the .shp in the provider's directory.
     */
    private File file(TableDescHelper tdh, String ext) {
        return sibling(new File(directory, baseName(tdh) + ".shp"), ext);
    }

    protected Table read(TableDescHelper tdh) throws Exception {
        CoordSys cs = tdh.getCoordSys();
        String charSet = tdh instanceof ShapeTableDescHelper ? ((ShapeTableDescHelper) tdh).getCharSet() : null;
        Rendition rendition = tdh instanceof ShapeTableDescHelper ? ((ShapeTableDescHelper) tdh).getFeatureRendition() : null;
        ByteBuffer shp = load(file(tdh, ".shp"));
        ByteBuffer shx = load(file(tdh, ".shx"));
        ByteBuffer dbf = load(file(tdh, ".dbf")).order(ByteOrder.LITTLE_ENDIAN);

        // .dbf header and field descriptors
        int nRecords = dbf.getInt(4);
        int headerLength = dbf.getShort(8) & 0xffff;
        int recordLength = dbf.getShort(10) & 0xffff;
        // The .dbf header is 32 bytes, then 32 bytes per field, then one terminator byte: a header
        // length of 129 gives (129 - 33) / 32 = 3 fields.
        int nFields = (headerLength - 33) / 32;
        String[] names = new String[nFields];
        char[] kinds = new char[nFields];
        int[] lengths = new int[nFields];
        int[] types = new int[nFields];
        for (int i = 0; i < nFields; i++) {
            int at = 32 + 32 * i;
            int end = at;
            while (end < at + 11 && dbf.get(end) != 0) end++;
            // Field names take at most 11 bytes and end early at a NUL.
            names[i] = new String(dbf.array(), at, end - at, "US-ASCII").trim();
            kinds[i] = (char) dbf.get(at + 11);
            lengths[i] = dbf.get(at + 16) & 0xff;
            int decimals = dbf.get(at + 17) & 0xff;
            switch (kinds[i]) {
                // The codes are those the value switch below parses: 4 as int, 6 as double, 1 as
                // logical, 8 as date, and 7 as text for anything else. An N field with no decimals
                // and fewer than 10 digits fits an int; N(12,0) becomes a double.
                case 'N': types[i] = decimals == 0 && lengths[i] < 10 ? 4 : 6; break;
                case 'F': types[i] = 6; break;
                case 'L': types[i] = 1; break;
                case 'D': types[i] = 8; break;
                default: types[i] = 7;
            }
        }
        String table = baseName(tdh);
        // The .shx has a 100-byte header and then one 8-byte entry per shape.
        int nShapes = (shx.capacity() - 100) / 8;
        // The .shp header's box is read from offsets 36 to 60. Setting little-endian here also
        // serves the first shape reads that follow.
        DoubleRect bounds = new DoubleRect(shp.order(ByteOrder.LITTLE_ENDIAN).getDouble(36), shp.getDouble(44),
                                           shp.getDouble(52), shp.getDouble(60));
        Table t = new Table(new TableInfoImpl(table, cs, names, types, nFields, null, false, bounds));
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        String cset = charSet != null ? charSet : "ISO-8859-1";
        // Stops at the shorter of the .dbf and the .shx, so each record read has both its
        // attributes and an index entry.
        for (int r = 0; r < Math.min(nRecords, nShapes); r++) {
            int recordAt = headerLength + r * recordLength;
            // A leading '*' marks a deleted record. Skipping it still advances r, so keys stay
            // equal to record numbers.
            if (dbf.get(recordAt) == '*') {
                continue;
            }
            Attribute[] atts = new Attribute[nFields];
            int at = recordAt + 1;
            for (int i = 0; i < nFields; i++) {
                String text = new String(dbf.array(), at, lengths[i], cset).trim();
                at += lengths[i];
                // Empty text or a leading '*' counts as no value for numbers and dates.
                boolean blank = text.length() == 0 || text.startsWith("*");
                switch (types[i]) {
                    case 4: atts[i] = blank ? new Attribute((String) null) : new Attribute(Integer.parseInt(text)); break;
                    case 6: atts[i] = blank ? new Attribute((String) null) : new Attribute(Double.parseDouble(text)); break;
                    // True only when the first character is T, t, Y or y; an empty value tests '?'
                    // and gives false.
                    case 1: atts[i] = new Attribute("TtYy".indexOf(text.length() == 0 ? '?' : text.charAt(0)) != -1); break;
                    case 8: atts[i] = new Attribute(blank ? null : dateFormat.parse(text)); break;
                    default: atts[i] = new Attribute(text);
                }
            }
            // Index offsets are big-endian counts of 16-bit words, hence the doubling. The 8 added
            // on the next line skips the record's number and length.
            int offset = shx.order(ByteOrder.BIG_ENDIAN).getInt(100 + 8 * r) * 2;
            Geometry g = shape(shp, offset + 8, cs);
            t.add(r + 1, g, atts, rendition);
        }
        return t;
    }

    /** The geometry of the record content at the given position, null for a null shape. */
    private static Geometry shape(ByteBuffer shp, int at, CoordSys cs) {
        // The shared buffer may have been switched to big-endian by the .shx read, so the order is
        // set again.
        shp.order(ByteOrder.LITTLE_ENDIAN);
        int type = shp.getInt(at);
        // type % 10 folds the Z and M variants onto the base type, e.g. 13 and 23 onto polyline 3.
        switch (type % 10) {
            case 1:
                return new PointGeometryImpl(cs, new DoublePoint(shp.getDouble(at + 4), shp.getDouble(at + 12)));
            case 8:
                // A multipoint's first point follows its type, box and point count, 40 bytes in.
                return new PointGeometryImpl(cs, new DoublePoint(shp.getDouble(at + 40), shp.getDouble(at + 48)));
            case 3:
            case 5:
                // After the type (4 bytes) and the box (32 bytes) come the part count, the point
                // count and the part start indices. Points follow at 44 + 4 * nParts.
                int nParts = shp.getInt(at + 36), nPoints = shp.getInt(at + 40);
                int pts = at + 44 + 4 * nParts;
                PointListImpl[] lists = new PointListImpl[nParts];
                for (int p = 0; p < nParts; p++) {
                    int first = shp.getInt(at + 44 + 4 * p);
                    // A part ends where the next begins, and the last one ends at nPoints: starts
                    // 0 and 5 with 9 points give parts of 5 and 4 points.
                    int last = p + 1 < nParts ? shp.getInt(at + 48 + 4 * p) : nPoints;
                    double[] xy = new double[2 * (last - first)];
                    // Points are x,y pairs of doubles, so a part starting at point first begins 16
                    // * first bytes after pts.
                    for (int k = 0; k < xy.length; k++) xy[k] = shp.getDouble(pts + 8 * (2 * first + k));
                    lists[p] = new PointListImpl(xy);
                }
                // Polylines become kind 2 and polygons kind 3, with each ring as a separate point
                // list.
                return new VectorGeometryImpl(type % 10 == 3 ? 2 : 3, cs, lists);
            default:
                // Null shapes and any other type yield no geometry.
                return null;
        }
    }
}
