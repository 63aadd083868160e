/*
 * Reads a geoset text stream into a set of layers and view settings, then copies them into a MapJ.
 * The constructor parses the whole stream at once. parseGeoset skips to the begin_metadata line
 * and reads the section after the \GEOSET tag into the shared properties map, which
 * applyHeaderProperties turns into coordinate system, unit, bounds, center and zoom fields. Then,
 * for each \TABLE\ section, it reads the properties, creates or reuses a layer and styles feature
 * layers. Every read goes through readLine, which keeps endOfFile current, and mark/reset pairs
 * let readProperties read a tag line again. load builds a loader and applies its view and layers
 * to a MapJ.
 */
package com.zalberio.mapj;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.tab.TABDataProviderHelper;
import com.zalberio.dp.tab.TABTableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.dp.util.RenditionFactory;
import com.zalberio.graphics.Rendition;
import com.zalberio.mapxtreme.client.MapXtremeDataProviderRef;
import com.zalberio.theme.OverrideTheme;
import com.zalberio.unit.Distance;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.UnitFactory;
import com.zalberio.unit.UnitUtil;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

/**
 *  A class for loading Geoset files.
 */
public final class GeosetLoader {

    // Constants -----------------------------------------------------------

    private static final String beginMetadataTag = "begin_metadata";
    /**
     * This is used as the match length, so a line counts when its first characters equal
     * begin_metadata in any letter case, whatever follows them.
     */
    private static final int beginMetadataLength = beginMetadataTag.length();
    private static final String endMetadataTag = "end_metadata";
    /**
     * The upper-case and lower-case spellings are tried first, then the upper-cased line, so a
     * mixed spelling such as "\Geoset also matches.
     */
    private static final String geosetTag = "\"\\GEOSET";
    private static final String geosetTag2 = "\"\\geoset";
    private static final String tableTag = "\"\\TABLE\\";
    private static final String tableTag2 = "\"\\table\\";
    /**
     * The table tag and its lower-case twin are both 8 characters long, so this steps past
     * whichever one matched.
     */
    private static final int tabTagLength = tableTag.length();
    /**
     * Boolean keys are true for "1" or this word in any case, and any other value is false.
     */
    private static final String trueValue = "TRUE";

    // Fields --------------------------------------------------------------

    private Layers layers;

    /** the directory holding the TAB files */
    private String tabDirectory;

    private MapJ mapJ;
    private CoordSys coordSys;
    private CoordSys displayCoordSys;
    /**
     * Starts as mile and is replaced only by a valid MAPUNIT index. Layer zoom distances are built
     * in it, and load hands it to MapJ.
     */
    private LinearUnit distanceUnit = LinearUnit.mile;
    private Double zoom;
    private DoublePoint center;
    /**
     * Set only when both MBR corners are present, and in that case center and zoom stay null.
     */
    private DoubleRect bounds = null;
    private String serverName;
    private BufferedReader reader;
    /**
     * Holds the key/value pairs of the section just read. Each readProperties call clears it, so
     * the header values are gone by the time table sections are read.
     */
    private HashMap properties = new HashMap();
    private String currentLine;
    /**
     * A two-slot buffer that the parser fills with the key at index 0 and the value at index 1.
     */
    private String[] keyValue = new String[2];
    /**
     * Becomes true once reader.readLine has returned null, and is reset on every read.
     */
    private boolean endOfFile;

    // Constructing --------------------------------------------------------

    public GeosetLoader(MapJ mapJ,
                        BufferedReader reader,
                        String tabDirectory,
                        String viewName,
                        int dpiX,
                        String serverName) throws IOException {
        // A null directory becomes "." before it reaches the data provider helper.
        if (tabDirectory == null) tabDirectory = ".";

        this.reader = reader;
        this.mapJ = mapJ;
        this.serverName = serverName;
        this.layers = new Layers(mapJ);
        this.tabDirectory = tabDirectory;
        this.endOfFile = false;

        // All parsing happens here, so a malformed geoset makes construction fail with
        // IOException, or with NumberFormatException from a numeric key.
        parseGeoset();
    }

    private void parseGeoset() throws IOException {
        // Skip past the "begin_metadata" text
        int index;
        int length;
        while ((currentLine = readLine()) != null) {
            if (currentLine.regionMatches(true, 0, beginMetadataTag, 0, beginMetadataLength)) break;
        }
        // readLine sets endOfFile only when it gets null, so this is true only if no line matched.
        if (endOfFile) {
            throw new IOException("Bad geoset encountered: begin_metadata tag not found.");
        }

        // Find the "\GEOSET" tag.
        index = -1;
        while (!endOfFile) {
            // The mark is set before each read so that reset returns to the start of the line
            // holding the tag. With a read-ahead limit of 240, a reset back over a longer line may
            // fail.
            reader.mark(240);
            currentLine = readLine();

            if (endOfFile) break;
            if (currentLine == null || currentLine.length() == 0) continue;

            index = currentLine.indexOf(geosetTag);
            if (index != -1) break;

            index = currentLine.indexOf(geosetTag2);
            if (index != -1) break;

            index = currentLine.toUpperCase().indexOf(geosetTag);
            if (index != -1) break;
        }
        // Without a \GEOSET tag the loader ends normally, with no layers and default view fields.
        if (endOfFile) return;
        // read stuff from first line that may be useful
        reader.reset();

        // These eight characters are the tag exactly as written, for example "\geoset, and they
        // become the header section name passed to readProperties.
        String name = currentLine.substring(index, index + 8);
        readProperties(name);
        // The header is applied before any table, so distanceUnit is already final when layer zoom
        // distances are built.
        applyHeaderProperties();

        while (!endOfFile) {
            // Find the "\Table" tag.
            index = -1;
            while (!endOfFile) {
                reader.mark(240);
                currentLine = readLine();

                if (currentLine == null || currentLine.length() == 0) continue;

                index = currentLine.indexOf(tableTag);
                if (index != -1) break;

                index = currentLine.indexOf(tableTag2);
                if (index != -1) break;

                index = currentLine.toUpperCase().indexOf(tableTag);
                if (index != -1) break;
            }
            if (endOfFile) return;

            reader.reset();
            // Example: for "\TABLE\1\FILE" = "a.tab", index 0 becomes 8 and the next backslash is
            // at 9. The name is then "1" and the section prefix passed below is "\TABLE\1.
            index += tabTagLength;
            length = currentLine.indexOf('\\', index);
            // Without a later backslash the name ends at the next quote, and if there is neither,
            // the layer is rejected.
            if (length == -1) {
                length = currentLine.indexOf('"', index);
                if (length == -1) throw new IOException("Bad geoset encountered: A valid layer name was not found.");
            }
            name = currentLine.substring(index, length);

            // if there's a meta data section
            readProperties(currentLine.substring(0, index + name.length()));
            // A table section that yields no entries is skipped without creating a layer.
            if (properties.isEmpty()) continue;

            // Keys are looked up without the section prefix.
            String fileName = (String) properties.get("FILE");
            if (fileName == null) {
                throw new IOException("Bad geoset encountered: TAB filename not found.");
            }

            AbstractLayer layer;

            String description = (String) properties.get("DESCRIPTION");
            // Example: "maps/states.TAB" with '/' as File.separator gives the description
            // "states", since the extension test ignores case.
            if (description == null) {
                description = fileName;
                if (description.toLowerCase().endsWith(".tab")) {
                    description = description.substring(0, description.length() - 4);
                }

                if (description.indexOf(File.separator) != -1) {
                    description = description.substring(description.lastIndexOf(File.separator) + 1,
                            description.length());
                }
            }

            // The description is the layer's identity within this loader. A repeated description
            // reuses the existing layer, which is styled again and added again.
            if ((layer = layers.get(description)) == null) {
                TABDataProviderHelper dataProviderHelper =
                        new TABDataProviderHelper(tabDirectory);
                TABTableDescHelper tableDescHelper =
                        new TABTableDescHelper(fileName);
                try {
                    DataProviderRef dataProviderRef;
                    // A null serverName selects a local data provider; otherwise the server name
                    // is handed to the remote provider reference.
                    if (serverName == null) {
                        dataProviderRef = new LocalDataProviderRef(dataProviderHelper);
                    } else {
                        dataProviderRef = new MapXtremeDataProviderRef(dataProviderHelper, serverName);
                    }
                    layer = new FeatureLayer(mapJ, dataProviderRef, tableDescHelper);
                } catch (Exception e) {
                    // Only the message is kept, so the original exception's type and stack trace
                    // are not carried.
                    throw new IOException(e.getMessage());
                }

                layer.setName(description);
            }

            // A layer found by description may be of another type, and only feature layers are
            // styled.
            if (layer instanceof FeatureLayer) {
              applyLayerProperties((FeatureLayer) layer);
            }

            // Position -1 and false are the values LayerList.add passes for an add without an
            // event.
            layers.addLayerAt(layer, -1, false);
            layer = null;
        }

    }

    /**
     * Collects the following key/value lines into properties, which is cleared first so it holds
     * only the current section. Reading stops at the first non-blank line the parser reports as
     * NOT_IN_SECTION, and reset returns to that line so the caller's tag search sees it.
     */
    private void readProperties(String name) throws IOException {
        int result;
        properties.clear();
        while (!endOfFile) {
            // Marking before each line puts the final reset at the start of the line that stopped
            // the section.
            reader.mark(240);
            currentLine = readLine();
            if (currentLine == null) continue;

            // name is the section prefix, and on FOUND the parser has filled keyValue.
            result = KeyValueParser.parseKeyValuePair(name, currentLine, keyValue);
            // the entry may continue on the next line
            if (result == KeyValueParser.INCOMPLETE) {
                // The next line is joined with no separator and parsed once more. A result that is
                // still incomplete falls to the default branch and is skipped.
                currentLine += readLine();
                result = KeyValueParser.parseKeyValuePair(name, currentLine, keyValue);
            }
            switch (result) {
                case KeyValueParser.FOUND:
                    properties.put(keyValue[0], keyValue[1]);
                    continue;
                case KeyValueParser.NOT_IN_SECTION:
                    // Blank lines do not end the section; results other than FOUND and
                    // NOT_IN_SECTION are skipped.
                    if (currentLine.trim().length() == 0) continue;
                    break;
                default:
                    continue;
            }
            break;
        }
        reader.reset();
    }

    private void applyHeaderProperties() {
        String prop;

        // A PROJECTION that fails to parse is reported on standard output and leaves both
        // coordinate systems, the bounds, the center and the zoom null, so load keeps MapJ's own.
        boolean badProjection = false;
        if ((prop = (String) properties.get("PROJECTION")) != null) {
            try {
                // A single parsed system serves as both the numeric and the display coordinate
                // system.
                coordSys = displayCoordSys = CoordSys.createFromPRJ(prop);
            } catch (Exception e) {
                System.out.println("Bad coordinate system in geoset");
                badProjection = true;
            }
        }

        if ((prop = (String) properties.get("MAPUNIT")) != null) {
            // MAPUNIT is an integer index. An index outside the valid range keeps the current
            // unit, and a non-integer value throws NumberFormatException.
            int unitIndex = Integer.parseInt(prop);
            if (UnitUtil.isValidLinearUnitIndex(unitIndex)) {
              distanceUnit = UnitFactory.createLinearUnit(unitIndex);
            }
        }

        if (badProjection) return;

        String LowerLeft = null, UpperRight = null;

        if ((prop = (String) properties.get("MBR\\LOWERLEFT")) != null) {
            LowerLeft = prop;
        }

        DoublePoint dp1 = null;
        if (LowerLeft != null) {
          // Points are written as "x,y".
          dp1 = parsePoint(LowerLeft);
        }

        if ((prop = (String) properties.get("MBR\\UPPERRIGHT")) != null) {
            UpperRight = prop;
        }
        DoublePoint dp2 = null;
        if (UpperRight != null) {
          dp2 = parsePoint(UpperRight);
        }
        // Both corners are needed for bounds. When both are given, CENTER and ZOOMLEVEL are
        // ignored.
        if ((dp1 != null) && (dp2 != null)) {
            bounds = new DoubleRect(dp1,dp2);
        } else {
          if ((prop = (String) properties.get("CENTER")) != null) {
            center = parsePoint(prop);
          }

          if ((prop = (String) properties.get("ZOOMLEVEL")) != null) {
            zoom = Double.valueOf(prop);
          }
        }
    }

    private void applyLayerProperties(FeatureLayer layer) {
        String prop;
        // The label offset defaults to 0. A font size of 12 is the symbol size unless overridden,
        // and position -1 means no placement is applied.
        int labelOffset = 0;
        float dbfFontSize = 12F;
        int labelPosition = -1;

        Rendition brush = null;
        Rendition pen = null;
        Rendition symbol = null;

        BaseLabelProperties lblPrp = layer.getLabelProperties();
        Rendition rendition = lblPrp.getRendition();
        // The label column is reset to 0 for every layer styled here.
        lblPrp.setLabelColumn(0);

        if ((prop = (String) properties.get("ISVISIBLE")) != null) {
            layer.setEnabled(prop.equals("1") || prop.equalsIgnoreCase(trueValue));
        }
        if ((prop = (String) properties.get("AUTOLABEL")) != null) {
          layer.setAutoLabel(prop.equals("1") || prop.equalsIgnoreCase(trueValue));
        }
        if ((prop = (String) properties.get("SELECTABLE")) != null) {
            layer.setSelectable(prop.equals("1") || prop.equalsIgnoreCase(trueValue));
        }
        if ((prop = (String) properties.get("ZOOM\\MIN")) != null) {
            layer.setZoomLayer(true);
            // Example: a ZOOM\MIN of 100 becomes 100 of the header's unit, which is miles when
            // MAPUNIT is absent or invalid.
            layer.setMinZoom(new Distance(Double.parseDouble(prop), distanceUnit));
        }
        if ((prop = (String) properties.get("ZOOM\\MAX")) != null) {
            layer.setZoomLayer(true);
            layer.setMaxZoom(new Distance(Double.parseDouble(prop), distanceUnit));
        }
        if ((prop = (String) properties.get("LABEL\\ZOOM\\MIN")) != null) {
            lblPrp.setZoom(true);
            lblPrp.setZoomMin(new Distance(Double.parseDouble(prop), distanceUnit));
        }
        if ((prop = (String) properties.get("LABEL\\ZOOM\\MAX")) != null) {
            lblPrp.setZoom(true);
            lblPrp.setZoomMax(new Distance(Double.parseDouble(prop), distanceUnit));
        }
        if ((prop = (String) properties.get("LABEL\\OFFSET")) != null) {
            labelOffset = Integer.parseInt(prop);
        }
        if ((prop = (String) properties.get("LABEL\\POSITION")) != null) {
            labelPosition = Integer.parseInt(prop);
        }
        if ((prop = (String) properties.get("LABEL\\DUPLICATE")) != null) {
            lblPrp.setDuplicationAllowed(prop.equals("1") || prop.equalsIgnoreCase(trueValue));
        }
        if ((prop = (String) properties.get("LABEL\\OVERLAP")) != null) {
            lblPrp.setOverlapAllowed(prop.equals("1") || prop.equalsIgnoreCase(trueValue));
        }
        if ((prop = (String) properties.get("LABEL\\PARALLEL")) != null) {
            // Labels are made horizontal only for "0" or "FALSE"; any other value makes them not
            // horizontal.
            lblPrp.setLineLabelHorizontal(prop.equals("0") || prop.equalsIgnoreCase("FALSE"));
        }
        if ((prop = (String) properties.get("LABEL\\FONT\\STYLE")) != null) {
            int fontStyle = Integer.parseInt(prop);
            // The style is a bit set. For example, 5 (binary 101) gives weight 2, normal style and
            // decoration 1, while 2 gives weight 1 and italic.
            rendition.setValue(Rendition.FONT_WEIGHT, (fontStyle & 1) > 0 ? new Float(2) : new Float(1));
            rendition.setValue(Rendition.FONT_STYLE, (fontStyle & 2) > 0 ? Rendition.FontStyle.ITALIC : Rendition.FontStyle.NORMAL);
            rendition.setValue(Rendition.TEXT_DECORATIONS, new Integer((fontStyle & 4) > 0 ? 1 : 0));
        }
        // Opaque wins over the extended style: a halo is set only when OPAQUE is absent or false
        // and EXTSTYLE has bit 1 set.
        if ((prop = (String) properties.get("LABEL\\FONT\\OPAQUE")) != null &&
                (prop.equals("1") || prop.equalsIgnoreCase(trueValue))) {
            rendition.setValue(Rendition.FILTER_EFFECTS, Rendition.FilterEffects.BOX);
        } else {
            if ((prop = (String) properties.get("LABEL\\FONT\\EXTSTYLE")) != null) {
                if ((Integer.parseInt(prop) & 1) > 0)
                    rendition.setValue(Rendition.FILTER_EFFECTS, Rendition.FilterEffects.HALO);
            }
        }
        if ((prop = (String) properties.get("LABEL\\FONT\\DESCRIPTION")) != null) {
            if (prop.length() != 0) rendition.setValue(Rendition.FONT_FAMILY, prop);
        }
        if ((prop = (String) properties.get("LABEL\\FONT\\SIZE")) != null) {
            rendition.setValue(Rendition.FONT_SIZE, Float.parseFloat(prop));
        }
        if ((prop = (String) properties.get("LABEL\\FONT\\FORECOLOR")) != null) {
                // The value is masked to 0xRRGGBB by parseColor, and Color(int) makes it fully
                // opaque.
                int c = parseColor(prop);
                rendition.setValue(Rendition.SYMBOL_FOREGROUND, new Color(c));
            }
        if ((prop = (String) properties.get("LABEL\\FONT\\BACKCOLOR")) != null) {
                int c = parseColor(prop);
                rendition.setValue(Rendition.SYMBOL_BACKGROUND, new Color(c));
            }
        boolean value = false;
        int style = 2;
        int brushChanged = 0;

        Color foregroundColor = Color.white;
        Color backgroundColor = Color.white;
        // Defaults are pattern 2, not transparent, and white on white. A brush is built only if at
        // least one of these four keys is present.
        if ((prop = (String) properties.get("DISPLAY\\BRUSH\\PATTERN")) != null) {
            style = Integer.parseInt(prop);
            brushChanged = 1;
        }
        if ((prop = (String) properties.get("DISPLAY\\BRUSH\\TRANSPARENT")) != null) {
            value = prop.equals("1") || prop.equalsIgnoreCase(trueValue);
            brushChanged = 1;
        }
        if ((prop = (String) properties.get("DISPLAY\\BRUSH\\FORECOLOR")) != null) {
            foregroundColor = new Color(parseColor(prop));
            brushChanged = 1;
        }
        if ((prop = (String) properties.get("DISPLAY\\BRUSH\\BACKCOLOR")) != null) {
            backgroundColor = new Color(parseColor(prop));
            brushChanged = 1;
        }
        if (brushChanged != 0) {
            brush =
                RenditionFactory.createBrushRendition(
                    style,
                    value,
                    foregroundColor,
                    backgroundColor);
        }
        int defaultStyle = 2;
        int defaultWidth = 1;
        Color defaultColor = Color.black;
        int defaultPenChanged = 0;
        // Line styles below 2 are raised by one, so 0 becomes 1, 1 becomes 2, and 2 and above are
        // kept.
        if ((prop = (String) properties.get("DISPLAY\\PEN\\LINESTYLE")) != null) {
            defaultStyle = Integer.parseInt(prop);
            defaultPenChanged = 1;
            if (defaultStyle < 2)
                defaultStyle ++ ;
        }
        if ((prop = (String) properties.get("DISPLAY\\PEN\\LINEWIDTH")) != null) {
            defaultWidth = Integer.parseInt(prop);
            defaultPenChanged = 1;
        }
        if ((prop = (String) properties.get("DISPLAY\\PEN\\COLOR")) != null) {
            defaultColor = new Color(parseColor(prop));
            defaultPenChanged = 1;
        }

        Rendition tmp = null;
        if (defaultPenChanged != 0) {
            tmp =
                RenditionFactory.createPenRendition(
                    defaultStyle,
                    defaultWidth,
                    defaultColor);
        }

        // The DISPLAY\PEN rendition is merged into the brush, or becomes the brush when there is
        // none, so it shares the override's brush slot. The DISPLAY\LINEPEN rendition fills the
        // pen slot.
        if (brush != null) {
          brush.merge(tmp);
        } else {
          brush = tmp;
        }

        int lineStyle = 2;
        int lineWidth = 1;
        Color linecolor = Color.black;
        int linePenChanged = 0;

        if ((prop = (String) properties.get("DISPLAY\\LINEPEN\\LINESTYLE")) != null) {
            lineStyle = Integer.parseInt(prop);
            linePenChanged = 1;
            if (lineStyle < 2)
                lineStyle ++ ;
        }
        if ((prop = (String) properties.get("DISPLAY\\LINEPEN\\LINEWIDTH")) != null) {
            lineWidth = Integer.parseInt(prop);
            linePenChanged = 1;
        }
        if ((prop = (String) properties.get("DISPLAY\\LINEPEN\\COLOR")) != null) {
            linecolor = new Color(parseColor(prop));
            linePenChanged = 1;
        }

        if (linePenChanged != 0) {
            pen =
                RenditionFactory.createPenRendition(
                    lineStyle,
                    lineWidth,
                    linecolor);
        }

        // Without a font description, the default code 33 is cast to a char for the overload that
        // takes no font family.
        int symbolCode = 33;
        int pointSize = 8;
        Color symbolColor = Color.black;
        int stl = 0;
        String fontFamily = null;
        boolean symbolChanged = false;

        if ((prop = (String) properties.get("DISPLAY\\SYMBOL\\CODE")) != null) {
            symbolCode = Integer.parseInt(prop);
            symbolChanged = true;
        }
        if ((prop = (String) properties.get("DISPLAY\\SYMBOL\\POINTSIZE")) != null) {
            // Both POINTSIZE and FONT\SIZE write dbfFontSize, so FONT\SIZE wins when both are
            // present because it is read second.
            dbfFontSize = Float.parseFloat(prop);
            symbolChanged = true;
        }
        if ((prop = (String) properties.get("DISPLAY\\SYMBOL\\COLOR")) != null) {
            symbolColor = new Color(parseColor(prop));
            symbolChanged = true;
        }
        if ((prop = (String) properties.get("DISPLAY\\SYMBOL\\FONT\\SIZE")) != null) {
            dbfFontSize = Float.parseFloat(prop);
            symbolChanged = true;
        }
        if ((prop = (String) properties.get("DISPLAY\\SYMBOL\\FONT\\DESCRIPTION")) != null) {
            if (prop.length() != 0) {
              fontFamily = prop;
              symbolChanged = true;
            }
        }
        if ((prop = (String) properties.get("DISPLAY\\SYMBOL\\FONT\\STYLE")) != null) {
           stl = Integer.parseInt(prop);
           symbolChanged = true;
        }

        // With no font family, the size is truncated to int (10.5 becomes 10). Otherwise the float
        // size, the family and FONT\STYLE are used.
        if ((fontFamily == null) && symbolChanged) {
            symbol =
                RenditionFactory.createSymbolRendition(
                    (char) symbolCode,
                    symbolColor,
                    (int) dbfFontSize);
        } else if (symbolChanged) {
            symbol =
                RenditionFactory.createSymbolRendition(
                    symbolCode,
                    symbolColor,
                    null,
                    dbfFontSize,
                    fontFamily,
                    stl,
                    0.0);
        }
        // Read before the null check. Every built symbol gets a white background, then BOX or HALO
        // by the same rule as for labels.
        prop = (String) properties.get("DISPLAY\\SYMBOL\\FONT\\OPAQUE");
        if (symbol != null) {
            symbol.setValue(Rendition.SYMBOL_BACKGROUND, Color.white);
            if (prop != null &&
                    (prop.equals("1") || prop.equalsIgnoreCase(trueValue))) {
                symbol.setValue(Rendition.FILTER_EFFECTS, Rendition.FilterEffects.BOX);
            } else {
                if ((prop = (String) properties.get("DISPLAY\\SYMBOL\\FONT\\EXTSTYLE")) != null) {
                    if ((Integer.parseInt(prop) & 1) > 0)
                        symbol.setValue(Rendition.FILTER_EFFECTS, Rendition.FilterEffects.HALO);
                }
            }
        }

        // Placement is applied only when LABEL\POSITION is present, so LABEL\OFFSET on its own
        // changes nothing.
        if (labelPosition != -1) {
            setLabelPlacement(lblPrp, labelPosition, labelOffset);
        }

        // One theme named "override" is added per styled layer, holding whichever renditions were
        // built, with null in the other slots.
        if (brush != null || pen != null || symbol != null) {
            OverrideTheme themes =
                new OverrideTheme(
                  brush,
                  pen,
                  symbol,
                  "override");
            layer.getThemeList().add(themes);
        }
    }

    /**
     * The value is parsed as a long so that numbers above Integer.MAX_VALUE are accepted, and only
     * the low 24 bits are kept. For example, "4294967295" becomes 0xFFFFFF (white) and "255"
     * becomes 0x0000FF (blue).
     */
    private int parseColor(String str) {
        return (int) (Long.parseLong(str) & 0x00FFFFFF);
    }

    /**
     * The value is split at the first comma, so "1.5,-2" gives (1.5, -2). A value without a comma
     * makes substring(0, -1) throw StringIndexOutOfBoundsException.
     */
    private static DoublePoint parsePoint(String value) {
        int i = value.indexOf(',');
        double x = Double.parseDouble(value.substring(0,i));
        double y = Double.parseDouble(value.substring(i+1));
        return new DoublePoint(x,y);
    }

    // Static Methods ------------------------------------------------------

    protected static void load(MapJ mapJ,
                               BufferedReader reader,
                               String tabDirectory,
                               String viewName,
                               int dpiX,
                               String serverName,
                               boolean setView) throws Exception {
        Iterator i;

        // The whole stream is parsed here, before any MapJ setter below runs, so a parse failure
        // throws before those setters are reached.
        GeosetLoader gl =
            new GeosetLoader(
                mapJ,
                reader,
                tabDirectory,
                viewName,
                dpiX,
                serverName);

        // First, set the view.
        if (setView) {
            CoordSys numericCoordSys = null;

            // Set MapJ's distance units to those of the geoset.
            if (gl.distanceUnit != null) {
                mapJ.setDistanceUnits(gl.distanceUnit);
            }

            // Saved before it is replaced, so that the geoset's system is the numeric one only
            // while the bounds, zoom and center are applied.
            numericCoordSys = mapJ.getNumericCoordSys();

            // Set MapJ's numeric coordSys to that of the geoset.
            if (gl.coordSys != null) {
                mapJ.setNumericCoordSys(gl.coordSys);
            }

            // Set MapJ's display coordSys to that of the geoset.
            if (gl.displayCoordSys != null) {
                mapJ.setDisplayCoordSys(gl.displayCoordSys);
            }

            // Set MapJ's bounds to that of the geoset.
            if (gl.bounds != null) {
                // Bounds win when present. Otherwise zoom is set before center, and either may be
                // absent.
                mapJ.setBounds(gl.bounds);
            } else {
                // there was no bounds so assign a center or zoom (maybe neither)
                if (gl.zoom != null) {
                    mapJ.setZoom(gl.zoom);
                }
                if (gl.center != null) {
                    mapJ.setCenter(gl.center);
                }
            }
            // Restore the previous numeric coordSys
            if (gl.coordSys != null)
                mapJ.setNumericCoordSys(numericCoordSys);
            // Clear out all previously added layers.
            mapJ.getLayers().clearLayers(false);
        }

        // Get the layers from the GeosetLoader instance and add them
        // to our MapJ instance.
        for (i = gl.layers.iterator(LayerType.ALL); i.hasNext(); ) {
            // Layers are added in the loader's iteration order. Only with setView are MapJ's
            // layers cleared first; without it, the geoset layers join the ones already there.
            mapJ.getLayers().addLayerAt((AbstractLayer)i.next(), -1, false);
        }
    }

    /**
     * Position 0 centers the label and sets no offset, and positions 1 to 8 set an alignment and a
     * signed offset. For example, position 3 with offset 4 aligns bottom and left with offset (4,
     * -4). Other values change no alignment but still pass the fresh DoublePoint to setOffset.
     */
    private final static void setLabelPlacement(BaseLabelProperties lblPrp, int pos, int offset) {
        DoublePoint dp = new DoublePoint();
        switch (pos) {
            case 0:
                lblPrp.setVerticalAlignment(LabelProperties.VERT_ALIGN_CENTER);
                lblPrp.setHorizontalAlignment(LabelProperties.HORIZ_ALIGN_CENTER);
                break;
            case 1:
                lblPrp.setVerticalAlignment(LabelProperties.VERT_ALIGN_BOTTOM);
                lblPrp.setHorizontalAlignment(LabelProperties.HORIZ_ALIGN_RIGHT);
                dp.set(-offset, -offset);
                break;
            case 2:
                lblPrp.setVerticalAlignment(LabelProperties.VERT_ALIGN_BOTTOM);
                lblPrp.setHorizontalAlignment(LabelProperties.HORIZ_ALIGN_CENTER);
                dp.set(0, -offset);
                break;
            case 3:
                lblPrp.setVerticalAlignment(LabelProperties.VERT_ALIGN_BOTTOM);
                lblPrp.setHorizontalAlignment(LabelProperties.HORIZ_ALIGN_LEFT);
                dp.set(offset, -offset);
                break;
            case 4:
                lblPrp.setVerticalAlignment(LabelProperties.VERT_ALIGN_CENTER);
                lblPrp.setHorizontalAlignment(LabelProperties.HORIZ_ALIGN_RIGHT);
                dp.set(-offset, 0);
                break;
            case 5:
                lblPrp.setVerticalAlignment(LabelProperties.VERT_ALIGN_CENTER);
                lblPrp.setHorizontalAlignment(LabelProperties.HORIZ_ALIGN_LEFT);
                dp.set(offset, 0);
                break;
            case 6:
                lblPrp.setVerticalAlignment(LabelProperties.VERT_ALIGN_TOP);
                lblPrp.setHorizontalAlignment(LabelProperties.HORIZ_ALIGN_RIGHT);
                dp.set(-offset, offset);
                break;
            case 7:
                lblPrp.setVerticalAlignment(LabelProperties.VERT_ALIGN_TOP);
                lblPrp.setHorizontalAlignment(LabelProperties.HORIZ_ALIGN_CENTER);
                dp.set(0, offset);
                break;
            case 8:
                lblPrp.setVerticalAlignment(LabelProperties.VERT_ALIGN_TOP);
                lblPrp.setHorizontalAlignment(LabelProperties.HORIZ_ALIGN_LEFT);
                dp.set(offset, offset);
                break;
        }
        lblPrp.setOffset(dp);
    }

    /**
     * endOfFile is rewritten on every call, so it always reflects the most recent read.
     */
    private final String readLine() throws IOException {
        String currentLine = reader.readLine();
        endOfFile = currentLine == null;
        return currentLine;
    }
}
