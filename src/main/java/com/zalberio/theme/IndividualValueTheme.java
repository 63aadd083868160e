package com.zalberio.theme;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.Rendition;
import com.zalberio.xmlprot.maplayers.StyleConverter;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jdom.Element;

/**
 * Styles features by the distinct values of one column: each value has its own rendition.
 */
public class IndividualValueTheme implements Theme {

    static final String ELEMENT_NAME = "IndividualValueTheme";

    private String name;
    private String column;
    /** The values, in the order they were first added, to their renditions. */
    private LinkedHashMap renditions = new LinkedHashMap();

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
        renditions.put(value, rendition);
    }

    /**
     * @return the values, in the order they were added
     */
    public Attribute[] getAttributes() {
        return (Attribute[]) renditions.keySet().toArray(new Attribute[renditions.size()]);
    }

    /**
     * @return the rendition of the value, or null when the value has none
     */
    public Rendition getRendition(Attribute value) {
        return (Rendition) renditions.get(value);
    }

    public String getName() {
        return name;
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
        for (Iterator it = renditions.entrySet().iterator(); it.hasNext();) {
            Map.Entry en = (Map.Entry) it.next();
            Element v = new Element("Value");
            v.addContent(ThemeList.createAttributeElement("Attribute", (Attribute) en.getKey()));
            v.addContent(StyleConverter.createStyleElement((Rendition) en.getValue()));
            e.addContent(v);
        }
        return e;
    }

    public Object clone() {
        IndividualValueTheme copy = new IndividualValueTheme(column, name);
        for (Iterator it = renditions.entrySet().iterator(); it.hasNext();) {
            Map.Entry en = (Map.Entry) it.next();
            copy.add((Attribute) en.getKey(), ((Rendition) en.getValue()).getCopy());
        }
        return copy;
    }
}
