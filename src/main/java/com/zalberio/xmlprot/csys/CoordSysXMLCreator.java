package com.zalberio.xmlprot.csys;

import com.zalberio.coordsys.CoordSys;
import org.jdom.Element;

/**
 * Reads and writes coordinate systems as XML: the projection string (CoordSys.computeMapInfoString,
 * with name, code and affine) as text, quadrant, precision and code space as attributes.
 */
public class CoordSysXMLCreator {
    private CoordSysXMLCreator() {
    }

    /** Reads an element written by writeCoordSys, whatever its name; an empty one gives null. */
    public static CoordSys createCoordSys(Element e) throws Exception {
        String prj = e.getTextTrim();
        if (prj.length() == 0) {
            return null;
        }
        CoordSys cs = CoordSys.createFromPRJ(prj);
        String codeSpace = e.getAttributeValue("CodeSpace");
        return new CoordSys(cs.getReferenceSystem(), cs.getAffineTransform(),
            Integer.parseInt(e.getAttributeValue("Quadrant", String.valueOf(cs.getQuadrant()))),
            Integer.parseInt(e.getAttributeValue("Precision", String.valueOf(cs.getPrecision()))),
            cs.getCode(), codeSpace != null ? codeSpace : cs.getCodeSpace());
    }

    /** A CoordinateReferenceSystem element; empty for null. */
    public static Element writeCoordSys(CoordSys cs) {
        Element e = new Element("CoordinateReferenceSystem");
        if (cs != null) {
            e.setText(cs.computeMapInfoString(true));
            e.setAttribute("Quadrant", String.valueOf(cs.getQuadrant()));
            e.setAttribute("Precision", String.valueOf(cs.getPrecision()));
            if (cs.getCodeSpace() != null) {
                e.setAttribute("CodeSpace", cs.getCodeSpace());
            }
        }
        return e;
    }
}
