package com.zalberio.theme;

import com.zalberio.dp.Feature;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.Rendition;
import com.zalberio.xmlprot.maplayers.StyleConverter;

import java.util.Collections;
import java.util.Iterator;

import org.jdom.Element;

/**
 * Gives every feature of a layer one style: the brush for regions, the pen for lines and the
 * symbol for points. The common rendition holds all three together; once it is set, it is used
 * for every feature.
 */
public class OverrideTheme implements Theme {

    static final String ELEMENT_NAME = "OverrideTheme";
    private static final String[] PARTS = {"Symbol", "Pen", "Brush", "Common"};

    private String name;
    /** Indexed by geometry type - 1: symbol, pen, brush; then the common rendition. */
    private Rendition[] renditions = new Rendition[4];

    /**
     * @param brush the style of regions, or null
     * @param pen the style of lines, or null
     * @param symbol the style of points, or null
     */
    public OverrideTheme(Rendition brush, Rendition pen, Rendition symbol, String name) {
        this.name = name;
        renditions[0] = symbol;
        renditions[1] = pen;
        renditions[2] = brush;
        Rendition common = null;
        for (int i = 2; i >= 0; i--) {
            if (renditions[i] == null) continue;
            if (common == null) common = renditions[i].getCopy();
            else common.merge(renditions[i], false);
        }
        if (common == null) throw new IllegalArgumentException("An override theme needs a rendition.");
        renditions[3] = common;
    }

    OverrideTheme(Element e) throws Exception {
        name = e.getAttributeValue("Name");
        for (int i = 0; i < PARTS.length; i++) {
            Element part = e.getChild(PARTS[i]);
            if (part != null) renditions[i] = StyleConverter.createRenditionFromParent(part);
        }
    }

    public Rendition getCommonRendition() {
        return renditions[3];
    }

    /**
     * Makes the rendition the style of every feature, whatever its geometry.
     */
    public void setCommonRendition(Rendition rendition) {
        renditions = new Rendition[] {null, null, null, rendition};
    }

    public String getName() {
        return name;
    }

    public Iterator getColumnNames() {
        return Collections.EMPTY_LIST.iterator();
    }

    public Rendition lookup(Feature feature, TableInfo tableInfo) throws Exception {
        Geometry g = feature.getGeometry();
        int type = (g == null) ? 0 : g.getType();
        if (type >= 1 && type <= 3 && renditions[type - 1] != null) return renditions[type - 1];
        return renditions[3];
    }

    public Element toElement(TableInfo tableInfo) throws Exception {
        Element e = new Element(ELEMENT_NAME);
        if (name != null) e.setAttribute("Name", name);
        for (int i = 0; i < PARTS.length; i++) {
            if (renditions[i] == null) continue;
            Element part = new Element(PARTS[i]);
            part.addContent(StyleConverter.createStyleElement(renditions[i]));
            e.addContent(part);
        }
        return e;
    }

    public Object clone() {
        try {
            OverrideTheme copy = (OverrideTheme) super.clone();
            copy.renditions = new Rendition[4];
            for (int i = 0; i < 4; i++) {
                if (renditions[i] != null) copy.renditions[i] = renditions[i].getCopy();
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }
}
