/*
 * Theme that gives one rendition to the features whose primary key is in its Selection and returns
 * null for all others, including features without a key; ThemeList.lookup then leaves those
 * features to the other themes. It round-trips through XML. toElement writes the style, the key
 * column names taken from the table, and one value tuple per selected key. The Element constructor
 * reads the style and the value tuples back into the selection. clone copies the keys into a new
 * Selection and copies the rendition.
 */
package com.zalberio.theme;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.Rendition;
import com.zalberio.mapj.Selection;
import com.zalberio.xmlprot.maplayers.StyleConverter;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Styles the features whose primary key is in a Selection.
 */
public class SelectionTheme implements Theme {

    static final String ELEMENT_NAME = "SelectionTheme";

    private String name;
    /**
     * Starts empty so the Element constructor can add keys to it; the public constructor replaces
     * it with the caller's Selection, stored as given rather than copied.
     */
    private Selection selection = new Selection();
    private Rendition rendition;

    public SelectionTheme(String name, Selection selection, Rendition rendition) {
        this.name = name;
        this.selection = selection;
        this.rendition = rendition;
    }

    /**
     * Reads the style and the selected keys: AttTupleCondition holds AttNameTuple (the key
     * columns) and one AttValueTuple per key.
     */
    SelectionTheme(Element e) throws Exception {
        name = e.getAttributeValue("Name");
        rendition = StyleConverter.createRenditionFromParent(e);
        Element cond = e.getChild("AttTupleCondition");
        // Without an AttTupleCondition the selection stays empty, and lookup returns null for
        // every feature.
        if (cond == null) return;
        // AttNameTuple is not read here; each key is rebuilt from its Attribute children in
        // document order, so the key attributes keep the order toElement wrote them in.
        for (Iterator it = cond.getChildren("AttValueTuple").iterator(); it.hasNext();) {
            List values = ((Element) it.next()).getChildren("Attribute");
            Attribute[] key = new Attribute[values.size()];
            for (int i = 0; i < key.length; i++) key[i] = ThemeList.readAttribute((Element) values.get(i));
            selection.add(new PrimaryKey(key));
        }
    }

    public String getName() {
        return name;
    }

    public Rendition getRendition() {
        return rendition;
    }

    public void setRendition(Rendition rendition) {
        this.rendition = rendition;
    }

    public Iterator getColumnNames() {
        return Collections.EMPTY_LIST.iterator();
    }

    public Rendition lookup(Feature feature, TableInfo tableInfo) throws Exception {
        PrimaryKey key = feature.getPrimaryKey();
        return (key != null && selection.contains(key)) ? rendition : null;
    }

    public Element toElement(TableInfo tableInfo) throws Exception {
        Element e = new Element(ELEMENT_NAME);
        if (name != null) e.setAttribute("Name", name);
        e.addContent(StyleConverter.createStyleElement(rendition));
        Element cond = new Element("AttTupleCondition");
        Element names = new Element("AttNameTuple");
        // Without table info the AttNameTuple is written empty, but the value tuples are still
        // written.
        int[] keyColumns = (tableInfo == null) ? null : tableInfo.getPrimaryKeyInfo();
        for (int i = 0; keyColumns != null && i < keyColumns.length; i++) {
            names.addContent(new Element("AttName").setText(tableInfo.getColumnName(keyColumns[i])));
        }
        cond.addContent(names);
        PrimaryKey[] keys = selection.getPrimaryKeys();
        for (int k = 0; k < keys.length; k++) {
            Element values = new Element("AttValueTuple");
            for (int i = 0; i < keys[k].getAttributeCount(); i++) {
                values.addContent(ThemeList.createAttributeElement("Attribute", keys[k].getAttribute(i)));
            }
            cond.addContent(values);
        }
        e.addContent(cond);
        return e;
    }

    public Object clone() {
        Selection copy = new Selection();
        PrimaryKey[] keys = selection.getPrimaryKeys();
        for (int i = 0; i < keys.length; i++) copy.add(keys[i]);
        return new SelectionTheme(name, copy, (rendition == null) ? null : rendition.getCopy());
    }
}
