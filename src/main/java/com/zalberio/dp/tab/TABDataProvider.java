/*
 * Turns a TAB table and its .dat, .id and .map siblings into one in-memory Table; a raster table
 * becomes a Table wrapping a raster provider instead. read(File) takes the field list from the
 * .tab text, decodes each live .dat row, looks up its object offset in the .id and lets MapFile
 * build the geometry and style. MapFile loads the .map once and reads scale, displacement,
 * quadrant and coordinate system from its header. It also indexes the tool block, so objects can
 * fetch pen, brush, font and symbol definitions by number. Each .map position is resolved within
 * fixed-size blocks that may chain to further blocks.
 */
package com.zalberio.dp.tab;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.ReferenceSystem;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.util.CachedTableDataProvider;
import com.zalberio.dp.util.PointGeometryImpl;
import com.zalberio.dp.util.PointListImpl;
import com.zalberio.dp.util.RasterDataProviderFactory;
import com.zalberio.dp.util.RasterTableDescHelper;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.dp.util.TextGeometryImpl;
import com.zalberio.dp.util.VectorGeometryImpl;
import com.zalberio.graphics.Rendition;
import com.zalberio.mapj.LabelProperties;
import com.zalberio.tab.TABStyleFactory;
import com.zalberio.tab.styles.FontStyle;
import com.zalberio.unit.Distance;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the TAB tables of a directory; a helper's table name is the .tab file, relative to it.
 * A NATIVE table gives the fields of the .tab, the rows of the .dat in the table's charset
 * (deleted rows skipped) and each row's object through the .id and the .map: points, font
 * points, lines, polylines, multi-polylines, regions (every ring of every polygon) and texts,
 * each with its own style from the .map's tool block as a TABRendition, in the coordinate
 * system of the .map header. Other objects (multipoints, rectangles, ellipses, arcs,
 * collections) give rows without geometry. A RASTER table gives the image's raster provider,
 * registered by the table's control points. Each table is read once and kept in
 * TabTableInfoCache.
 */
public class TABDataProvider extends CachedTableDataProvider {

    /** TAB charset names and their Java names; any other (Neutral) reads the bytes as Latin-1. */
    private static final String[] CHARSETS = {"WindowsLatin1", "Cp1252", "WindowsLatin2", "Cp1250",
        "WindowsCyrillic", "Cp1251", "WindowsGreek", "Cp1253", "WindowsTurkish", "Cp1254", "WindowsHebrew", "Cp1255",
        "WindowsArabic", "Cp1256", "WindowsBalticRim", "Cp1257", "WindowsJapanese", "MS932", "WindowsSimpChinese",
        "GBK", "WindowsKorean", "MS949", "WindowsTradChinese", "MS950", "ISO8859_1", "ISO-8859-1", "ISO8859_2",
        "ISO-8859-2", "ISO8859_5", "ISO-8859-5", "CodePage437", "IBM437", "CodePage850", "IBM850"};
    /** A control point of a raster table: (x,y) (px,py). */
    private static final Pattern CONTROL_POINT = Pattern.compile("\\(([^(),]*),([^(),]*)\\)\\s*\\(([^(),]*),([^(),]*)\\)");

    /**
     * Base directory against which relative table names are resolved.
     */
    private final String directory;

    public TABDataProvider(String directory) {
        this.directory = directory;
    }

    /**
     * The absolute path keys both the provider cache and TabTableInfoCache, so a relative and an
     * absolute name of one file meet.
     */
    protected String key(TableDescHelper tdh) {
        File f = new File(tdh.getTableName());
        return (f.isAbsolute() ? f : new File(directory, tdh.getTableName())).getAbsolutePath();
    }

    protected Table read(TableDescHelper tdh) throws Exception {
        String file = key(tdh);
        // A table already in TabTableInfoCache is reused instead of being parsed again.
        Table t = (Table) TabTableInfoCache.get(file);
        if (t == null) {
            t = read(new File(file));
            TabTableInfoCache.put(file, t);
        }
        return t;
    }

    /** The first group of the first match of regex in text, or null. */
    private static String find(String text, String regex) {
        // The regex is compiled anew on each call.
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group(1) : null;
    }

    private static Table read(File tab) throws Exception {
        // Read as Latin-1 so every byte maps to one char; field names are re-encoded from this
        // text later.
        String text = new String(Files.readAllBytes(tab.toPath()), "ISO-8859-1");
        // Drops the last extension: "roads.tab" becomes "roads".
        String name = tab.getName().replaceFirst("\\.[^.]*$", "");
        String type = find(text, "(?i)\\bType\\s+\"?(\\w+)");
        // Raster tables have no .dat and return before any charset or field parsing.
        if ("RASTER".equalsIgnoreCase(type)) {
            return raster(tab, name, text);
        }
        if (!"NATIVE".equalsIgnoreCase(type)) {
            throw new Exception("TAB tables of type " + type + " are not read: " + tab);
        }
        String charset = "ISO-8859-1";
        String tabCharset = find(text, "(?i)charset\\s+\"?(\\w+)");
        // Entries alternate TAB name and Java name. An unknown or missing charset keeps Latin-1.
        for (int i = 0; i < CHARSETS.length; i += 2) {
            if (CHARSETS[i].equalsIgnoreCase(tabCharset)) charset = CHARSETS[i + 1];
        }

        String[] lines = text.split("\r?\n");
        int f = 0;
        while (!lines[f].trim().toLowerCase().startsWith("fields")) f++;
        // "Fields 3" gives n = 3.
        int n = Integer.parseInt(lines[f].trim().split("\\s+")[1]);
        String[] names = new String[n], kinds = new String[n];
        int[] types = new int[n];
        for (int i = 0; i < n; i++) {
            // Splitting on spaces and the punctuation of a declaration turns "Name Char (20) ;"
            // into Name, Char and 20.
            String[] words = lines[f + 1 + i].trim().split("[\\s(),;]+");
            // The name bytes are recovered from the Latin-1 text and decoded again in the table's
            // charset.
            names[i] = new String(words[0].getBytes("ISO-8859-1"), charset);
            kinds[i] = words[1].toLowerCase();
            // Decimal, float, largeint and any unknown kind fall to double; date, datetime and
            // time become dates.
            types[i] = kinds[i].equals("char") ? Attribute.TYPE_STRING
                : kinds[i].equals("integer") || kinds[i].equals("smallint") ? Attribute.TYPE_INT
                : kinds[i].equals("logical") ? Attribute.TYPE_BOOLEAN
                : kinds[i].startsWith("date") || kinds[i].equals("time") ? Attribute.TYPE_DATE : Attribute.TYPE_DOUBLE;
        }

        // Field values in the .dat are binary little-endian or fixed-width text.
        ByteBuffer dat = load(sibling(tab, ".dat")).order(ByteOrder.LITTLE_ENDIAN);
        File mapFile = sibling(tab, ".map");
        // Without a .map, no .id is read and every row has no geometry, no coordinate system and
        // no bounds.
        MapFile map = mapFile.exists() ? new MapFile(mapFile, charset) : null;
        ByteBuffer id = map == null ? null : load(sibling(tab, ".id")).order(ByteOrder.LITTLE_ENDIAN);
        Table t = new Table(new TableInfoImpl(name, map == null ? null : map.cs, names, types, n, null, false,
                                              map == null ? null : map.bounds()));
        // The .dat header gives the row count at 4, the header length at 8 and the record length
        // at 10.
        int rows = dat.getInt(4), headerLength = dat.getShort(8) & 0xffff, recordLength = dat.getShort(10) & 0xffff;
        for (int r = 1; r <= rows; r++) {
            int at = headerLength + (r - 1) * recordLength;
            // Only rows whose marker byte is a space are live. Any other marker skips the row,
            // while r still counts it, so row numbers match the .id.
            if (dat.get(at++) != ' ') {
                continue;
            }
            Attribute[] atts = new Attribute[n];
            for (int i = 0; i < n; i++) {
                // Each field's width sits at offset 16 of its 32-byte descriptor in the .dat
                // header.
                int width = dat.get(32 + 32 * i + 16) & 0xff;
                atts[i] = value(dat, at, width, kinds[i], charset);
                at += width;
            }
            // The .id holds one 4-byte .map offset per row. A row past its end, or with an offset
            // of 0, gets no geometry.
            int p = id == null || 4 * r > id.capacity() ? 0 : id.getInt(4 * (r - 1));
            if (p == 0) {
                t.add(r, null, atts, null);
            } else {
                map.add(t, r, atts, p);
            }
        }
        return t;
    }

    /**
     * Binary kinds are read at the field start; the rest are text of the field's width in the
     * table's charset.
     */
    private static Attribute value(ByteBuffer dat, int at, int width, String kind, String charset) throws Exception {
        switch (kind) {
            case "integer": return new Attribute(dat.getInt(at));
            case "smallint": return new Attribute((int) dat.getShort(at));
            // A largeint is kept as a double attribute, so values above 2^53 lose precision.
            case "largeint": return new Attribute((double) dat.getLong(at));
            case "float": return new Attribute(dat.getDouble(at));
            case "logical": return new Attribute(dat.get(at) != 0);
            case "date": return date(dat.getShort(at), dat.get(at + 2), dat.get(at + 3), 0);
            case "time": return date(1970, 1, 1, dat.getInt(at));
            case "datetime": return date(dat.getShort(at), dat.get(at + 2), dat.get(at + 3), dat.getInt(at + 4));
        }
        String s = new String(dat.array(), at, width, charset);
        if (kind.equals("decimal")) {
            // Decimals are space-padded text; an all-blank one gives a null attribute.
            return s.trim().length() == 0 ? new Attribute((String) null) : new Attribute(Double.parseDouble(s.trim()));
        }
        // Char fields end at the first NUL, if there is one.
        return new Attribute(s.indexOf('\0') < 0 ? s : s.substring(0, s.indexOf('\0')));
    }

    /** A date plus ms milliseconds; null for an all-zero date or a time of -1. */
    private static Attribute date(int year, int month, int day, int ms) {
        if (year == 0 && month == 0 && day == 0 || ms == -1) {
            return new Attribute((Date) null);
        }
        // Calendar months count from 0, so month 1 maps to 0. A time of 3,600,000 ms adds one
        // hour.
        Calendar c = new GregorianCalendar(year, month - 1, day);
        c.add(Calendar.MILLISECOND, ms);
        return new Attribute(c.getTime());
    }

    /** A RASTER table: the image of its File, registered by its control points in its CoordSys. */
    private static Table raster(File tab, String name, String text) throws Exception {
        // Collects the numbers of all control points in order: map x, map y, raster x and raster y
        // for each point.
        List points = new ArrayList();
        String[] lines = text.split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].trim().regionMatches(true, 0, "CoordSys", 0, 8)) {
                continue;  // its Bounds look like a control point
            }
            Matcher m = CONTROL_POINT.matcher(lines[i]);
            while (m.find()) {
                // Each match adds four numbers, so several points on one line are all taken.
                for (int k = 1; k <= 4; k++) points.add(Double.valueOf(m.group(k).trim()));
            }
        }
        int n = points.size() / 4;
        double[] mapPoints = new double[2 * n], rasterPoints = new double[2 * n];
        for (int i = 0; i < 2 * n; i++) {
            // Interleaves x and y: for i = 3, point 1's y is read from index 5 for the map and
            // index 7 for the raster.
            mapPoints[i] = ((Double) points.get(4 * (i / 2) + i % 2)).doubleValue();
            rasterPoints[i] = ((Double) points.get(4 * (i / 2) + 2 + i % 2)).doubleValue();
        }
        // The whole CoordSys line, up to its end of line, becomes the clause.
        String clause = find(text, "(?im)^\\s*(CoordSys\\b.*)$");
        File image = new File(find(text, "(?i)\\bFile\\s+\"([^\"]*)\""));
        // A relative image path is resolved from the .tab's directory.
        URL url = (image.isAbsolute() ? image : new File(tab.getParentFile(), image.getPath())).toURI().toURL();
        // The raster provider is picked by the suffix of the image name.
        return new Table(RasterDataProviderFactory.getRasterDataProviderBySuffix(name, url),
                         new RasterTableDescHelper(name, url.toString(),
                                                   clause == null ? null : CoordSys.createFromPRJ(clause), null,
                                                   mapPoints, rasterPoints, n, false));
    }

    /** The .map of a table: its header, the styles of its tool blocks and its objects. */
    private static class MapFile {
        /** Record length of each tool kind: 1 pen, 2 brush, 3 font, 4 symbol. */
        private static final int[] TOOL_SIZES = {0, 11, 13, 37, 13};

        /**
         * The whole .map file; every object and block offset is a position in it.
         */
        final ByteBuffer m;
        final String charset;
        /**
         * quadrant selects which axes x and y negate.
         */
        final int blockSize, quadrant;
        final double xScale, yScale, xDispl, yDispl;
        /** Results are rounded to 1 / 10^round(log10 scale), as GDAL does. */
        final double xRound, yRound;
        final CoordSys cs;
        final ByteBuffer tools;
        /** Offsets in tools of the definitions of each kind, in file order. */
        final List[] toolAt = {null, new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList()};

        MapFile(File f, String charset) throws Exception {
            m = load(f).order(ByteOrder.LITTLE_ENDIAN);
            this.charset = charset;
            blockSize = m.getShort(0x106);
            quadrant = m.get(0x161);
            // When the short at 0x104 is at most 100, one power-of-ten scale from 0x160 serves
            // both axes and there is no displacement.
            boolean old = m.getShort(0x104) <= 100;
            double scale = Math.pow(10, m.get(0x160));
            xScale = old ? scale : m.getDouble(0x170);
            yScale = old ? scale : m.getDouble(0x178);
            xDispl = old ? 0 : m.getDouble(0x180);
            yDispl = old ? 0 : m.getDouble(0x188);
            // With xScale 1e6, log10 gives 6 and xRound is 1e6, so x values keep six decimals.
            xRound = Math.pow(10, Math.round(Math.log10(xScale)));
            yRound = Math.pow(10, Math.round(Math.log10(yScale)));
            cs = coordSys();
            int toolBlock = m.getInt(0x138);
            // A tool block offset of 0 gives an empty buffer and so no tools. Otherwise 8 skips
            // the block header, as data does for each next block.
            tools = data(toolBlock == 0 ? 0 : toolBlock + 8, -1);
            // Walks the definitions, each starting with its kind byte and sized by TOOL_SIZES. The
            // walk stops at the end or at any byte outside 1 to 4.
            for (int at = 0; at < tools.capacity() && tools.get(at) >= 1 && tools.get(at) <= 4;
                 at += TOOL_SIZES[tools.get(at)]) {
                toolAt[tools.get(at)].add(Integer.valueOf(at));
            }
        }

        /** The projection clause of the header numbers (projection, datum, units, parameters). */
        private CoordSys coordSys() throws Exception {
            int proj = m.get(0x16D) & 0xff, datum = m.getShort(0x16A);
            StringBuffer s = new StringBuffer().append(proj);
            // Projection 0 gets no datum. Datums 999 and 9999 add one byte and 3 or 8 doubles
            // respectively.
            if (proj != 0) {
                s.append(", ").append(datum);
            }
            if (proj != 0 && (datum == 999 || datum == 9999)) {
                s.append(", ").append(m.get(0x16E) & 0xff);
                for (int i = 0; i < (datum == 999 ? 3 : 8); i++) s.append(", ").append(m.getDouble(0x1C0 + 8 * i));
            }
            // Projection 1 leaves out the byte at 0x16F.
            if (proj != 1) {
                s.append(", ").append(m.get(0x16F) & 0xff);
            }
            // The parameter count comes from ReferenceSystem for this projection.
            for (int i = 0; i < ReferenceSystem.paramCount(proj); i++) s.append(", ").append(m.getDouble(0x190 + 8 * i));
            return CoordSys.createFromPRJ(s.toString());
        }

        DoubleRect bounds() {
            // The header's integer bounds go through x and y, so they get the same shift, scale
            // and rounding as the objects.
            return new DoubleRect(x(m.getInt(0x110)), y(m.getInt(0x114)), x(m.getInt(0x118)), y(m.getInt(0x11C)));
        }

        /** n bytes (all when n < 0) of block data from offset p on, continued in the next block of the chain. */
        private ByteBuffer data(int p, int n) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while (p != 0 && (n < 0 || out.size() < n)) {
                // Rounding p down to a multiple of blockSize gives its block: with blockSize 512,
                // p = 1300 lies in block 1024. The short at block + 2 counts the used bytes after
                // the 8-byte block header.
                int block = p - p % blockSize, end = block + 8 + (m.getShort(block + 2) & 0xffff);
                out.write(m.array(), p, n < 0 ? end - p : Math.min(end - p, n - out.size()));
                // The int at block + 4 chains to the next block, where the data resumes 8 bytes
                // in. A 0 ends the chain.
                int next = m.getInt(block + 4);
                p = next == 0 ? 0 : next + 8;
            }
            return ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        }

        private double x(double x) {
            // Quadrants 2, 3 and 0 negate x, and quadrants 3, 4 and 0 negate y. The result is then
            // divided by the scale and rounded with xRound or yRound.
            double v = quadrant == 2 || quadrant == 3 || quadrant == 0 ? -(x + xDispl) : x - xDispl;
            return Math.round(v / xScale * xRound) / xRound;
        }

        private double y(double y) {
            double v = quadrant == 3 || quadrant == 4 || quadrant == 0 ? -(y + yDispl) : y - yDispl;
            return Math.round(v / yScale * yRound) / yRound;
        }

        /** The point stored at q (compressed: two int16 added to ox, oy) into xy[k], xy[k + 1]. */
        private void point(ByteBuffer b, int q, boolean compressed, int ox, int oy, double[] xy, int k) {
            // Compressed points add int16 deltas to the given origin; other points are absolute
            // int32 values.
            xy[k] = x(compressed ? ox + b.getShort(q) : b.getInt(q));
            xy[k + 1] = y(compressed ? oy + b.getShort(q + 2) : b.getInt(q + 4));
        }

        private PointListImpl list(ByteBuffer b, int at, int count, boolean compressed, int ox, int oy) {
            double[] xy = new double[2 * count];
            for (int k = 0; k < count; k++) point(b, at + k * (compressed ? 4 : 8), compressed, ox, oy, xy, 2 * k);
            return new PointListImpl(xy);
        }

        private static Color rgb(ByteBuffer b, int at) {
            return new Color(b.get(at) & 0xff, b.get(at + 1) & 0xff, b.get(at + 2) & 0xff);
        }

        /** Offset in tools of definition k (from 1) of a kind, or -1 for none. */
        private int tool(int kind, int k) {
            // Index 0 and indices past the definitions read give -1, so callers fall back to
            // defaults.
            return k == 0 || k > toolAt[kind].size() ? -1 : ((Integer) toolAt[kind].get(k - 1)).intValue();
        }

        /** Pen width: pixels (1 to 7), or 10 plus tenths of a point. */
        private int penWidth(int at) {
            int pixels = tools.get(at + 5) & 0xff, points = tools.get(at + 7) & 0xff;
            // Pixels 3 gives 3; pixels 0 with points 5 gives 15; pixels 9 with points 4 gives 256
            // + 4 + 10 = 270.
            return pixels > 7 ? (pixels - 8) * 256 + points + 10 : points > 0 ? points + 10 : pixels;
        }

        private Rendition line(int pen) {
            int at = tool(1, pen);
            // Without a pen definition the line is 1 wide, with pattern 1, in black.
            return at < 0 ? TABStyleFactory.createLineStyle(1, 1, Color.black)
                : TABStyleFactory.createLineStyle(penWidth(at), tools.get(at + 6), rgb(tools, at + 8));
        }

        private Rendition region(int pen, int brush) {
            int at = tool(1, pen), b = tool(2, brush);
            // A missing pen or brush falls back to width 1, pattern 1, a black outline and white
            // colours. The last flag is true only when a brush exists and its byte at 6 is 1.
            return TABStyleFactory.createRegionStyle(at < 0 ? 1 : penWidth(at), at < 0 ? 1 : tools.get(at + 6),
                at < 0 ? Color.black : rgb(tools, at + 8), b < 0 ? 1 : tools.get(b + 5),
                b < 0 ? Color.white : rgb(tools, b + 7), b < 0 ? Color.white : rgb(tools, b + 10),
                b >= 0 && tools.get(b + 6) == 1);
        }

        private String font(int k) throws Exception {
            int at = tool(3, k);
            // The 32-byte name is cut at its first NUL. With no definition, the default font's
            // name is used.
            return at < 0 ? FontStyle.DEFAULT_FONT.getName()
                : new String(tools.array(), at + 5, 32, charset).replaceFirst("\0.*", "");
        }

        /** The font style bits of the .map as the style bits of TABRendition. */
        private static int fontStyle(int s) {
            // Bits 0x37 stay where they are, 0x100 moves to 0x08 and 0xE00 moves to 0x700.
            return (s & 0x37) | (s & 0x100) >> 5 | (s & 0xE00) >> 1;
        }

        /** Adds row with the object at offset p of the .map. */
        void add(Table t, int row, Attribute[] atts, int p) throws Exception {
            // The ints at block + 4 and block + 8 are the origin that compressed coordinates are
            // added to.
            int type = m.get(p) & 0xff, block = p - p % blockSize, cx = m.getInt(block + 4), cy = m.getInt(block + 8);
            // type % 3 == 1 marks compressed coordinates: 0x01, 0x28 and 0x0D are compressed, 0x02
            // and 0x29 are not.
            boolean compressed = type % 3 == 1;
            int size = compressed ? 4 : 8;
            // Holds up to four points; texts use all of them.
            double[] xy = new double[8];
            Geometry g = null;
            Rendition r = null;
            switch (type) {
                case 0x01: case 0x02:
                    point(m, p + 5, compressed, cx, cy, xy, 0);
                    g = new PointGeometryImpl(cs, new DoublePoint(xy[0], xy[1]));
                    // The symbol number follows the coordinates. With no symbol definition the
                    // rendition is null.
                    int at = tool(4, m.get(p + 5 + size) & 0xff);
                    r = at < 0 ? null : TABStyleFactory.createPointStyle((char) tools.getShort(at + 5), rgb(tools, at + 10),
                                                                         tools.getShort(at + 7));
                    break;
                case 0x28: case 0x29:
                    point(m, p + 17, compressed, cx, cy, xy, 0);
                    g = new PointGeometryImpl(cs, new DoublePoint(xy[0], xy[1]));
                    r = TABStyleFactory.createPointStyle(font(m.get(p + 17 + size) & 0xff), (char) (m.get(p + 5) & 0xff),
                        m.get(p + 6) & 0xff, rgb(m, p + 9), Color.white, fontStyle(m.getShort(p + 7)));
                    // The angle is stored in tenths of a degree, 900 being 90, and is negated for
                    // the rotation transform.
                    double angle = m.getShort(p + 15) / 10.0;
                    if (angle != 0) {
                        r.setValue(Rendition.SYMBOL_TRANSFORM, AffineTransform.getRotateInstance(Math.toRadians(-angle)));
                    }
                    break;
                case 0x04: case 0x05:
                    point(m, p + 5, compressed, cx, cy, xy, 0);
                    point(m, p + 5 + size, compressed, cx, cy, xy, 2);
                    g = new VectorGeometryImpl(2, cs, new PointListImpl[] {
                        new PointListImpl(new double[] {xy[0], xy[1], xy[2], xy[3]})});
                    // The pen number follows the two end points.
                    r = line(m.get(p + 5 + 2 * size) & 0xff);
                    break;
                case 0x10: case 0x11:
                    // The anchor point goes to xy[6..7], because text fills xy[0..5] with the box
                    // corners.
                    point(m, p + 23, compressed, cx, cy, xy, 6);
                    int q = p + 23 + size;
                    // The height is stored in file units; dividing by yScale turns it into map
                    // units.
                    double h = (compressed ? m.getShort(q) : m.getInt(q)) / yScale;
                    q += compressed ? 2 : 4;
                    double[] box = new double[4];
                    // The two box corners follow the font byte at q.
                    point(m, q + 1, compressed, cx, cy, box, 0);
                    point(m, q + 1 + size, compressed, cx, cy, box, 2);
                    text(p, h, new DoubleRect(box[0], box[1], box[2], box[3]), xy);
                    int flags = m.getShort(p + 11) & 0xffff, style = m.getShort(p + 15);
                    // a point size to construct with; the text's size is its height on the map
                    r = TABStyleFactory.createFontStyle(font(m.get(q) & 0xff), fontStyle(style), 12, rgb(m, p + 17),
                                                        rgb(m, p + 20));
                    r.setValue(Rendition.FONT_SIZE, new Distance(h, cs.getLinearUnit()));
                    // The string is read from the block chain starting at the offset at p + 5, for
                    // the length given at p + 9.
                    String text = new String(data(m.getInt(p + 5), m.getShort(p + 9) & 0xffff).array(), charset);
                    g = new TextGeometryImpl(cs, text, r,
                        (flags & 0x200) != 0 ? LabelProperties.HORIZ_ALIGN_CENTER
                            : (flags & 0x400) != 0 ? LabelProperties.HORIZ_ALIGN_RIGHT : LabelProperties.HORIZ_ALIGN_LEFT,
                        (flags & 0x800) != 0 ? 1.5 : (flags & 0x1000) != 0 ? 2 : 1, (style & 0x800) != 0, (style & 0x20) != 0,
                        (flags & 0x4000) != 0 ? 64 : (flags & 0x2000) != 0 ? 1 : 0, xy);
                    break;
                case 0x07: case 0x08: case 0x25: case 0x26: case 0x31: case 0x32: case 0x40: case 0x41:
                case 0x0D: case 0x0E: case 0x2E: case 0x2F: case 0x3D: case 0x3E:
                    boolean region = type == 0x0D || type == 0x0E || type == 0x2E || type == 0x2F || type == 0x3D
                                     || type == 0x3E;
                    // Section headers are 16 bytes for types up to 0x26, 20 from 0x3D and 18 in
                    // between, plus 8 when not compressed.
                    boolean v300 = type <= 0x26, v800 = type >= 0x3D;
                    // Types up to 0x08 hold one polyline and no sections. Other types read their
                    // section count as an int (from 0x3D) or a short.
                    int sections = type <= 0x08 ? 0 : v800 ? m.getInt(p + 13) : m.getShort(p + 13);
                    int o = p + 13 + (type <= 0x08 ? 0 : v800 ? 37 : 2);
                    int ox = compressed ? m.getInt(o + 4) : 0, oy = compressed ? m.getInt(o + 8) : 0;
                    int pen = o + (compressed ? 20 : 24);
                    // The top bit of the stored length is masked off before the coordinate block
                    // is read.
                    ByteBuffer c = data(m.getInt(p + 5), m.getInt(p + 9) & 0x7fffffff);
                    PointListImpl[] lists = new PointListImpl[type <= 0x08 ? 1 : sections];
                    if (type <= 0x08) {
                        // A single polyline takes the whole coordinate block as its points.
                        lists[0] = list(c, 0, c.capacity() / size, compressed, ox, oy);
                    }
                    int header = (v300 ? 16 : v800 ? 20 : 18) + (compressed ? 0 : 8);
                    for (int i = 0; i < sections; i++) {
                        // The last int of each section header, less sections * 24 (or 28) and
                        // divided by 8, gives the section's first point.
                        int first = (c.getInt((i + 1) * header - 4) - sections * (v300 ? 24 : 28)) / 8;
                        int count = v300 ? c.getShort(i * header) : c.getInt(i * header);
                        // Points start after all the section headers.
                        lists[i] = list(c, sections * header + first * size, count, compressed, ox, oy);
                    }
                    g = new VectorGeometryImpl(region ? 3 : 2, cs, lists);
                    // The pen byte, and for regions the brush byte after it, select the style.
                    r = region ? region(m.get(pen) & 0xff, m.get(pen + 1) & 0xff) : line(m.get(pen) & 0xff);
                    break;
            }
            // Types not matched above leave g and r null, so the row is added without geometry or
            // style.
            t.add(row, g, atts, r);
        }

        /**
         * Puts the top-left, top-right and bottom-left corners of a text's box into xy[0..5], from
         * its height h and its box after rotation: the bottom-left corner is placed as GDAL does.
         */
        private void text(int p, double h, DoubleRect b, double[] xy) {
            // For angle 0, s is 0 and c is 1. The width is then the box width, the bottom-left
            // corner is (xmin, ymax - h) and the top-left corner is (xmin, ymax).
            double a = Math.toRadians(m.getShort(p + 13) / 10.0), s = Math.sin(a), c = Math.cos(a);
            // Uses whichever of the box width or height the rotation leans on more, so the divisor
            // is the larger of |c| and |s|.
            double w = Math.abs(c) >= Math.abs(s) ? (b.width() - h * Math.abs(s)) / Math.abs(c)
                                                  : (b.height() - h * Math.abs(c)) / Math.abs(s);
            xy[4] = s > 0 && c > 0 ? b.xmin + h * s : s > 0 ? b.xmax : c < 0 ? b.xmax + h * s : b.xmin;
            xy[5] = s > 0 && c > 0 ? b.ymin : s > 0 ? b.ymin - h * c : c < 0 ? b.ymax : b.ymax - h * c;
            // Top-left lies h along the rotated vertical from bottom-left, and top-right lies w
            // along the rotated baseline from top-left.
            xy[0] = xy[4] - h * s;
            xy[1] = xy[5] + h * c;
            xy[2] = xy[0] + w * c;
            xy[3] = xy[1] + w * s;
        }
    }
}
