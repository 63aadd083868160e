package com.zalberio.theme;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.Rendition;
import com.zalberio.xmlprot.maplayers.StyleConverter;

import java.util.Iterator;
import java.util.Vector;

import org.jdom.Element;

/**
 * Styles features by the distinct values of one column: each value has its own rendition.
 */
public class IndividualValueTheme implements Theme {

    static final String ELEMENT_NAME = "IndividualValueTheme";

    private String name;
    private String column;
    /** The values, in the order they were first added, and their renditions. */
    private Vector values = new Vector();
    private Vector renditions = new Vector();

    public IndividualValueTheme(String column, String name) {
        this.column = column;
        this.name = name;
    }

    IndividualValueTheme(Element e) throws Exception {
        this(e.getAttributeValue("Column"), e.getAttributeValue("Name"));
        for (Iterator it = e.getChildren("Value").iterator(); it.hasNext();) {
            Element v = (Element) it.next();
            add(ThemeList.readAttribute(v.getChild("Attribute")), StyleConverter.createRenditionFromParent(v));
        }
    }

    /**
     * Gives the value a rendition. A value already present keeps its place and gets the new
     * rendition.
     */
    public void add(Attribute value, Rendition rendition) {
        int i = values.indexOf(value);
        if (i >= 0) {
            renditions.setElementAt(rendition, i);
        } else {
            values.addElement(value);
            renditions.addElement(rendition);
        }
    }

    public void remove(Attribute value) {
        int i = values.indexOf(value);
        if (i >= 0) {
            values.removeElementAt(i);
            renditions.removeElementAt(i);
        }
    }

    /**
     * @return the values, in the order they were added
     */
    public Attribute[] getAttributes() {
        return (Attribute[]) values.toArray(new Attribute[values.size()]);
    }

    /**
     * @return the rendition of the value, or null when the value has none
     */
    public Rendition getRendition(Attribute value) {
        int i = values.indexOf(value);
        return (i < 0) ? null : (Rendition) renditions.elementAt(i);
    }

    public String getName() {
        return name;
    }

    public String getColumn() {
        return column;
    }

    public Iterator getColumnNames() {
        return ThemeList.iterator(column);
    }

    public Rendition lookup(Feature feature, TableInfo tableInfo) throws Exception {
        Attribute value = ThemeList.getColumnValue(feature, tableInfo, column);
        return (value == null) ? null : getRendition(value);
    }

    public Element toElement(TableInfo tableInfo) throws Exception {
        Element e = new Element(ELEMENT_NAME);
        if (name != null) e.setAttribute("Name", name);
        e.setAttribute("Column", column);
        for (int i = 0; i < values.size(); i++) {
            Element v = new Element("Value");
            v.addContent(ThemeList.createAttributeElement("Attribute", (Attribute) values.elementAt(i)));
            v.addContent(StyleConverter.createStyleElement((Rendition) renditions.elementAt(i)));
            e.addContent(v);
        }
        return e;
    }

    public Object clone() {
        IndividualValueTheme copy = new IndividualValueTheme(column, name);
        for (int i = 0; i < values.size(); i++) {
            copy.add((Attribute) values.elementAt(i), ((Rendition) renditions.elementAt(i)).getCopy());
        }
        return copy;
    }
}
