package com.zalberio.xmlprot.csys;

import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.UnitFactory;
import org.jdom.Element;

/**
 * Reads and writes LinearUnit elements: the unit's abbreviation as text and its size in meters
 * as the MetersPerUnit attribute.
 */
public class UnitXmlCreator {
    private UnitXmlCreator() {
    }

    /** The unit named by the element's text; units the factory does not know are built from MetersPerUnit. */
    public static LinearUnit createLinearUnit(Element linearUnitElement) {
        String name = linearUnitElement.getTextTrim();
        LinearUnit u = UnitFactory.createLinearUnit(name);
        String mpu = linearUnitElement.getAttributeValue("MetersPerUnit");
        if (mpu != null && (u == null || u.getMetersPerUnit() != Double.parseDouble(mpu))) {
            u = new LinearUnit(name, name, Double.parseDouble(mpu));
        }
        if (u == null) {
            throw new IllegalArgumentException("Unknown linear unit: " + name);
        }
        return u;
    }

    public static Element createLinearUnitElement(LinearUnit unit) {
        Element e = new Element("LinearUnit");
        e.setText(unit.getAbbreviation());
        e.setAttribute("MetersPerUnit", String.valueOf(unit.getMetersPerUnit()));
        return e;
    }
}
