package com.zalberio.theme;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.Rendition;
import com.zalberio.xmlprot.maplayers.StyleConverter;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.jdom.Element;

/**
 * Styles features by ranges of the values of one column. Each bin holds an upper bound; a value
 * falls in the first bin whose upper bound is at or above it.
 */
public class RangedTheme implements Theme {

    static final String ELEMENT_NAME = "RangedTheme";

    private String name;
    private String column;
    /** The bins, in ascending order of upper bound. */
    private Vector bins = new Vector();

    /**
     * @param column the column the ranges apply to
     * @param breakpoints the upper bounds (Attribute) of the bins, e.g. as
     * {@link com.zalberio.dp.util.Bucketer#computeDistribution} returns them
     * @param renditions one Rendition per breakpoint
     */
    public RangedTheme(String column, List breakpoints, List renditions, String name) {
        if (breakpoints.size() != renditions.size()) {
            throw new IllegalArgumentException("There must be one rendition per breakpoint.");
        }
        this.column = column;
        this.name = name;
        for (int i = 0; i < breakpoints.size(); i++) {
            add((Attribute) breakpoints.get(i), (Rendition) renditions.get(i));
        }
    }

    RangedTheme(Element e) throws Exception {
        name = e.getAttributeValue("Name");
        column = e.getAttributeValue("Column");
        for (Iterator it = e.getChildren("Bin").iterator(); it.hasNext();) {
            Element b = (Element) it.next();
            add(ThemeList.readAttribute(b.getChild("UpperBound")), StyleConverter.createRenditionFromParent(b));
        }
    }

    /**
     * Adds a bin in upper bound order; a bin with an equal bound gets the new rendition.
     */
    public void add(Attribute upperBound, Rendition rendition) {
        int i = 0;
        while (i < bins.size() && elementAt(i).getUpperBound().compare(upperBound) < 0) i++;
        if (i < bins.size() && elementAt(i).getUpperBound().compare(upperBound) == 0) {
            elementAt(i).setRendition(rendition);
        } else {
            bins.insertElementAt(new Bin(upperBound, rendition), i);
        }
    }

    public String getName() {
        return name;
    }

    public String getColumn() {
        return column;
    }

    public int getSize() {
        return bins.size();
    }

    public Bin elementAt(int binIndex) {
        return (Bin) bins.elementAt(binIndex);
    }

    public void setRenditionAt(Rendition rendition, int binIndex) {
        elementAt(binIndex).setRendition(rendition);
    }

    public Iterator getColumnNames() {
        return ThemeList.iterator(column);
    }

    public Rendition lookup(Feature feature, TableInfo tableInfo) throws Exception {
        Attribute value = ThemeList.getColumnValue(feature, tableInfo, column);
        if (value == null || value.isNull()) return null;
        for (int i = 0; i < bins.size(); i++) {
            if (value.compare(elementAt(i).getUpperBound()) <= 0) return elementAt(i).getRendition();
        }
        return null;
    }

    public Element toElement(TableInfo tableInfo) throws Exception {
        Element e = new Element(ELEMENT_NAME);
        if (name != null) e.setAttribute("Name", name);
        e.setAttribute("Column", column);
        for (int i = 0; i < bins.size(); i++) {
            Element b = new Element("Bin");
            b.addContent(ThemeList.createAttributeElement("UpperBound", elementAt(i).getUpperBound()));
            b.addContent(StyleConverter.createStyleElement(elementAt(i).getRendition()));
            e.addContent(b);
        }
        return e;
    }

    public Object clone() {
        Vector bounds = new Vector(), renditions = new Vector();
        for (int i = 0; i < bins.size(); i++) {
            bounds.add(elementAt(i).getUpperBound());
            renditions.add(elementAt(i).getRendition().getCopy());
        }
        return new RangedTheme(column, bounds, renditions, name);
    }
}
