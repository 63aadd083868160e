package com.zalberio.theme;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.Rendition;
import com.zalberio.unit.LinearUnit;
import com.zalberio.xmlprot.maplayers.VisibleThemeIterator;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import org.jdom.Element;

/**
 * The ordered list of the feature themes of a layer. When several themes apply to a feature, the
 * one nearer the start of the list wins.
 */
public class ThemeList implements Serializable {

    protected Vector themes = new Vector();

    public ThemeList() {}

    /**
     * Copies the list; each theme is cloned.
     */
    public ThemeList(ThemeList toCopy) {
        for (int i = 0; i < toCopy.size(); i++) {
            add((Theme) toCopy.elementAt(i).clone());
        }
    }

    /**
     * Builds the list from a FeatureThemeList element; a null element gives an empty list.
     */
    public ThemeList(Element featureThemeList) throws Exception {
        if (featureThemeList == null) return;
        for (Iterator it = featureThemeList.getChildren().iterator(); it.hasNext();) {
            add(createTheme((Element) it.next()));
        }
    }

    /**
     * Adds the theme at the end of the list; null is ignored.
     */
    public void add(Theme theme) {
        if (theme != null) themes.addElement(theme);
    }

    public int size() {
        return themes.size();
    }

    public Theme elementAt(int pos) {
        return (Theme) themes.elementAt(pos);
    }

    public Iterator iterator() {
        return themes.iterator();
    }

    /**
     * @return the style the themes give the feature, merged so that earlier themes win, or null
     * when no theme applies
     */
    public Rendition lookup(Feature feature, TableInfo tableInfo) throws Exception {
        Rendition result = null;
        for (int i = themes.size() - 1; i >= 0; i--) {
            Rendition r = elementAt(i).lookup(feature, tableInfo);
            if (r == null) continue;
            if (result == null) result = r.getCopy();
            else result.merge(r);
        }
        return result;
    }

    /**
     * @return a new set of the column names read by the themes visible at the zoom
     */
    public Set getEnabledThemeColumns(double zoom, LinearUnit units) throws Exception {
        Set set = new TreeSet();
        for (Iterator it = new VisibleThemeIterator(iterator(), zoom, units); it.hasNext();) {
            for (Iterator cols = ((Theme) it.next()).getColumnNames(); cols.hasNext();) {
                set.add(cols.next());
            }
        }
        return set;
    }

    /**
     * Builds a theme from its XML form, as written by {@link Theme#toElement(TableInfo)}.
     */
    public static Theme createTheme(Element e) throws Exception {
        String kind = e.getName();
        if (kind.equals(RangedTheme.ELEMENT_NAME)) return new RangedTheme(e);
        if (kind.equals(IndividualValueTheme.ELEMENT_NAME)) return new IndividualValueTheme(e);
        if (kind.equals(OverrideTheme.ELEMENT_NAME)) return new OverrideTheme(e);
        if (kind.equals(SelectionTheme.ELEMENT_NAME)) return new SelectionTheme(e);
        throw new IllegalArgumentException("Unknown feature theme: " + kind);
    }

    // XML helpers shared by the themes --------------------------------------

    /** Writes an attribute value as &lt;name Type="n"&gt;text&lt;/name&gt;. */
    static Element createAttributeElement(String name, Attribute a) {
        Element e = new Element(name);
        e.setAttribute("Type", Integer.toString(a.getType()));
        if (a.isNull()) e.setAttribute("IsNull", "true");
        else e.setText(a.getString());
        return e;
    }

    static Attribute readAttribute(Element e) throws Exception {
        int type = Integer.parseInt(e.getAttributeValue("Type"));
        String s = "true".equals(e.getAttributeValue("IsNull")) ? null : e.getText();
        switch (type) {
            case Attribute.TYPE_BOOLEAN: return new Attribute(Boolean.valueOf(s).booleanValue());
            case Attribute.TYPE_INT: return new Attribute(Integer.parseInt(s));
            case Attribute.TYPE_DOUBLE: return new Attribute(Double.parseDouble(s));
            case Attribute.TYPE_DATE: return new Attribute(s == null ? null : DateFormat.getDateInstance().parse(s));
            default: return new Attribute(s);
        }
    }

    /** @return the value of the named column of the feature, or null when it has no such column */
    static Attribute getColumnValue(Feature feature, TableInfo tableInfo, String column) throws Exception {
        int index = tableInfo.getColumnIndex(column);
        return (index < 0 || index >= feature.getAttributeCount()) ? null : feature.getAttribute(index);
    }

    static Iterator iterator(String column) {
        List l = new Vector(1);
        l.add(column);
        return l.iterator();
    }
}
