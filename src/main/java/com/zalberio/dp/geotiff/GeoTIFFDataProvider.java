/*
 * Places TIFF images on the map from their GeoTIFF tags and picks a coordinate system from their
 * GeoKeys, leaving image decoding and pixel access to JaiDataProvider. getTags reads the four tags
 * of interest once per file into a cached map, and both getCornerCoordinates and getMapCoordSys
 * consult it. When the needed tags are absent, each falls back to the superclass: a world file,
 * then the helper's coordinate system.
 */
package com.zalberio.dp.geotiff;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.jai.JaiDataProvider;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Reads GeoTIFF rasters through the JDK's ImageIO TIFF reader. The image is placed by its
 * ModelTiepoint (33922) and ModelPixelScale (33550) tags, or by ModelTransformation (34264);
 * without them as JaiDataProvider places images. GeoKeys (34735) tell a geographic model
 * (longLatWGS84) or a WGS 84 UTM system (transverse Mercator); otherwise the helper's coordinate
 * system is used.
 */
public class GeoTIFFDataProvider extends JaiDataProvider {

    /**
     * Name of the JDK's native TIFF metadata format; its tree has the IFD as its first child, with
     * one field node per tag.
     */
    private static final String TIFF_FORMAT = "javax_imageio_tiff_image_1.0";

    /** TIFF tag number -> double[] (or int[] for short tags), by file. */
    private final Map tagsByFile = new HashMap();

    /**
     * Probes with the first reader ImageIO offers for the stream, and accepts the stream only when
     * that reader's format name starts with tif.
     */
    public boolean loadImage(String name, URL url) throws IOException {
        InputStream in = url.openStream();
        try {
            ImageInputStream iis = ImageIO.createImageInputStream(in);
            try {
                Iterator it = ImageIO.getImageReaders(iis);
                return it.hasNext() && ((ImageReader) it.next()).getFormatName().toLowerCase().startsWith("tif");
            } finally {
                iis.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Cached by File and synchronized, so each file's metadata is parsed once. Every value is
     * stored as a double, whatever the tag's TIFF type.
     */
    private synchronized Map getTags(TableDescHelper tdh) throws Exception {
        File f = toFile(getUrl(tdh));
        Map tags = (Map) tagsByFile.get(f);
        if (tags == null) {
            tags = new HashMap();
            ImageInputStream iis = ImageIO.createImageInputStream(f);
            ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
            try {
                reader.setInput(iis);
                IIOMetadata md = reader.getImageMetadata(0);
                Node ifd = md.getAsTree(TIFF_FORMAT).getFirstChild();
                for (Node field = ifd.getFirstChild(); field != null; field = field.getNextSibling()) {
                    int number = Integer.parseInt(attr(field, "number"));
                    if (number == 33550 || number == 33922 || number == 34264 || number == 34735) {
                        // The field's first child holds one child node per value, each with a
                        // value attribute.
                        Node values = field.getFirstChild();
                        int n = values.getChildNodes().getLength();
                        double[] v = new double[n];
                        for (int i = 0; i < n; i++) {
                            v[i] = Double.parseDouble(attr(values.getChildNodes().item(i), "value"));
                        }
                        tags.put(Integer.valueOf(number), v);
                    }
                }
            } finally {
                reader.dispose();
                iis.close();
            }
            tagsByFile.put(f, tags);
        }
        return tags;
    }

    private static String attr(Node n, String name) {
        NamedNodeMap a = n.getAttributes();
        return a.getNamedItem(name).getNodeValue();
    }

    protected double[] getCornerCoordinates(TableDescHelper tdh, Dimension d) throws Exception {
        Map tags = getTags(tdh);
        double[] m = (double[]) tags.get(Integer.valueOf(34264));
        double[] scale = (double[]) tags.get(Integer.valueOf(33550));
        double[] tie = (double[]) tags.get(Integer.valueOf(33922));
        double a, b, c, e, f, g;
        // ModelTransformation is a row-major 4x4 matrix whose first two rows give the x and y
        // terms. It wins over tiepoint and scale when both are present.
        if (m != null && m.length >= 8) {
            a = m[0]; b = m[1]; c = m[3]; e = m[4]; f = m[5]; g = m[7];
        } else if (scale != null && tie != null && tie.length >= 6) {
            // Tiepoint is (I,J,K,X,Y,Z) and scale is (sx,sy,sz), and y falls as rows grow. For
            // example, tie (0,0,0,500000,4000000,0) with scale 30 gives c = 500000, g = 4000000
            // and f = -30.
            a = scale[0]; b = 0; c = tie[3] - tie[0] * scale[0];
            e = 0; f = -scale[1]; g = tie[4] + tie[1] * scale[1];
        } else {
            return super.getCornerCoordinates(tdh, d);
        }
        // x = a*col + b*row + c, y = e*col + f*row + g at the corners (0,0), (w,0), (0,h).
        return new double[] {c, g, a * d.width + c, e * d.width + g, b * d.height + c, f * d.height + g};
    }

    protected CoordSys getMapCoordSys(TableDescHelper tdh) throws Exception {
        double[] keys = (double[]) getTags(tdh).get(Integer.valueOf(34735));
        // Header of 4 values, then key entries of 4: id, location, count, value.
        for (int i = 4; keys != null && i + 3 < keys.length; i += 4) {
            // The first matching key decides; a geographic model type gives longLatWGS84.
            if ((int) keys[i] == 1024 && (int) keys[i + 3] == 2) {
                return CoordSys.longLatWGS84;
            }
            // ProjectedCSTypeGeoKey: WGS 84 / UTM zone n, 326nn north, 327nn south
            int code = (int) keys[i + 3], zone = code % 100;
            if ((int) keys[i] == 3072 && (code / 100 == 326 || code / 100 == 327) && zone >= 1 && zone <= 60) {
                // The central meridian is zone * 6 - 183, so code 32633 gives zone 33 and meridian
                // 15. 0.9996 and 500000 are the UTM scale factor and false easting, and southern
                // zones take a false northing of 10000000.
                return CoordSys.createFromPRJ("8, 104, 7, " + (zone * 6 - 183) + ", 0, 0.9996, 500000, "
                                              + (code / 100 == 327 ? 10000000 : 0));
            }
        }
        return super.getMapCoordSys(tdh);
    }
}
