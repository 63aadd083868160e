package com.zalberio.labeltheme;

import com.zalberio.dp.Feature;
import com.zalberio.dp.TableInfo;
import com.zalberio.mapj.EventListenerSupport;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.LabelInfoPool;
import com.zalberio.xmlprot.maplayers.VisibleThemeIterator;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

/** A list for storing and interpreting label themes.
* 
* @see LabelTheme
*/
public class LabelThemeList implements Serializable{

    /**
     * Themes are merged in reverse order by lookup, so index 0 is merged last.
     */
    protected Vector themes = new Vector(); // the ordered list of themes
    /**
     * Holds one entry per column per added theme, so duplicates are expected. A column shared by
     * two themes stays listed until both themes are removed.
     */
    protected Vector columnNames = new Vector(); // Collection of String objects

    /**
     * Must be set before lookup is called. No constructor sets it, and the copy constructor does
     * not carry it over.
     */
    protected LabelInfoPool labelInfoFactory; // factory for generating LabelInfo objects

    /** Sets a new labelInfoFactory.
    **/
    public void setLabelInfoFactory(LabelInfoPool labelInfoFactory){
        this.labelInfoFactory = labelInfoFactory;
    }

    /** Creates an empty theme set.
    **/
    public LabelThemeList(){
    }

    /** Creates a copy of an already-existing set.  Copies all themes -- deep copy.
    **/
    public LabelThemeList(LabelThemeList themelist) {
        this();

        // Each theme is cloned, so the copy does not share themes with the source. No event is
        // sent because the new list has no listeners yet.
        for( int i=0; i<themelist.size(); i++ ) {
            LabelTheme theme = themelist.elementAt(i);
            themes.addElement((LabelTheme)theme.clone());
        }

        columnNames.addAll(themelist.columnNames);
    }

    /** Used to resolve a set of themes into one final theme.
    * 
    * @param inFeature The inFeature which is to be tested for membership in the themes.
    * @param tableInfo TableInfo data for the inFeature being tested.
    * @param locale Language specific locale to use for translating text representations of parameters.
    * 
    * @return A LabelInfo object with a merge of the properties specified by the 
    * LabelTheme rules.
    * 
    * @exception Exception if anything goes wrong in evaluating the rule.
    */
    public LabelInfo lookup(Feature inFeature, TableInfo tableInfo, Locale locale)
		throws Exception {

        // This object is returned to the caller and is not put back into the pool here.
        LabelInfo finalInfo = labelInfoFactory.get();

        // cycle through the themes from the last one to the first one
        int bottommost = themes.size(); // bottommost
        // Walks from the last theme to the first. With three themes, indexes 2, 1 and 0 are merged
        // in that order. An empty list returns an unmerged object from the pool.
        while(bottommost > 0){
            // This is a scratch object for one theme. The theme's return value is ignored; a theme
            // that does not match returns null but leaves this object untouched, and it is still
            // merged.
            LabelInfo info = labelInfoFactory.get();
            LabelTheme theme = (LabelTheme) themes.elementAt(bottommost-1);

            // populate info
            theme.lookup(inFeature, tableInfo, info, locale);

            finalInfo.merge(info); // merge in the theme
            // Returned to the pool only after merge has read it.
            labelInfoFactory.put(info); // done with this one...
            bottommost--; // move up the stack
        }
    
        return finalInfo;
    }

    /** Adds a label theme to the end of the list, and fires a ThemeAdded event
    * with the new theme.
    *
    * @param theme: new theme to add to the list.
    */
    public void add(LabelTheme theme){
        add(theme, true);
    }

    /**
     * Adds the given label theme to the end of the list. If 'sendEvent' is
     * true, an event will be sent notifying all the listeners of the newly added
     * theme.
     */
    public void add(LabelTheme theme, boolean sendEvent){
        // A null theme is silently ignored, whereas insert and remove throw for null.
        if (theme == null) return;
        themes.addElement(theme);
        addColumnNames(theme);

        if (sendEvent) {
            listSupport.fireThemeListChanged("ThemeAdded", new LabelTheme[] {theme});
        }
    }

    /** Insert a label theme into the specified position in the list.
    */
    public void insert(LabelTheme theme, int position){
        insert(theme, position, true);
    }

    /**
     * Inserts the given label theme in the given poisition. If 'sendEvent' is true,
     * an event will be sent notifying all the listeners of the newly added theme.
     */
    public void insert(LabelTheme theme, int position, boolean sendEvent){
        // Position may equal size(), which appends; the valid range is 0 to size().
        if (theme == null || position<0 || position>themes.size()) throw new IllegalArgumentException();
        themes.insertElementAt(theme, position);

        addColumnNames(theme);

        if (sendEvent) {
            listSupport.fireThemeListChanged("ThemeAdded", new LabelTheme[] {theme});
        }
    }

    /** move a label theme to a new position in the list
    */
    public void move(int oldPosition, int newPosition){
        int size = themes.size() - 1;
        // Both positions must be existing indexes. The element is removed before it is reinserted,
        // so newPosition indexes the shortened list: moving 0 to 2 in [A,B,C] gives [B,C,A]. No
        // event is fired.
        if (oldPosition<0 || newPosition<0 || oldPosition> size || newPosition> size) throw new IllegalArgumentException();
        LabelTheme theme = (LabelTheme) themes.elementAt(oldPosition);
        themes.removeElementAt(oldPosition);
        themes.insertElementAt(theme, newPosition);
    }

    /** Removes a label theme from the list if it's present.
    * 
    * @param theme: The label theme to remove from the list.
    */
    public void remove(LabelTheme theme){
        remove(theme, true);
    }

    /**
     * Removes the given theme from this list. If 'sendEvent' is true, an event
     * notifying all the listeners of the removed theme will be sent.
     */
    public void remove(LabelTheme theme, boolean sendEvent) {
        // Null throws here, unlike add, which ignores it.
        if (theme == null) throw new IllegalArgumentException();
        if (!themes.removeElement(theme)) return;
        // Removes one occurrence of each of the theme's column names, matching what add
        // contributed.
        removeColumnNames(theme);

        if (sendEvent) {
            listSupport.fireThemeListChanged("ThemeRemoved", new LabelTheme[] {theme});
        }
    }

    /** Removes all themes from the list, if present, and fires a ThemesRemoved 
    * event with a LabelThemeListEvent listing all the removed themes.
    */
    public void removeAll(){
        removeAll(true);
    }

    /**
     * Removes all the the themes from this list. If 'sendEvent' is true, an event
     * notifying all the listeners of the removed themes will be sent.
     */ 
    public void removeAll(boolean sendEvent) {
        columnNames.removeAllElements();

        int themeCount = themes.size();
        // The themes are copied out before clearing, so the event can list them.
        LabelTheme[] themeArray = new LabelTheme[themeCount];
        for (int themeIndex = 0; themeIndex < themeCount; themeIndex++) {
            themeArray[themeIndex] = (LabelTheme) themes.elementAt(themeIndex);
        }

        if (sendEvent) {
            // The event fires before the list is cleared, so listeners still see the old themes in
            // it.
            listSupport.fireThemeListChanged("ThemesRemoved", themeArray);
        }

        // Column names were cleared first, so after this call both collections are empty.
        themes.removeAllElements();
    }
     
    /** Return an iterator over the themes in LabelThemeList.
    **/
    public Iterator iterator(){
        // This is a live iterator over the list. Adding or removing themes while iterating makes
        // the Vector iterator throw ConcurrentModificationException.
        return themes.iterator();
    }

    /** Returns a SortedSet of the column names that might be associated 
     * with this label theme list.
    */
    public SortedSet getLabelThemeColumns() {
        // The TreeSet drops the duplicates kept in columnNames and sorts the names in natural
        // String order.
        return new TreeSet(columnNames);
    }

    /**
     * Returns a Set of the column names that are used by the themes
     * visible at the given scale.
     * @param scale The current map scale 
     * @param linearUnit The linear unit of the map
     */
    public Set getEnabledThemeColumns(double scale, LinearUnit linearUnit)
    throws Exception
    {
        // Filter on visible themes
        Set set = new TreeSet(); // Use the natural compareTo
        // Only themes yielded by VisibleThemeIterator for this scale and unit contribute columns.
        VisibleThemeIterator it = new VisibleThemeIterator(iterator(), scale, linearUnit);
        while(it.hasNext())
        {
            LabelTheme theme = (LabelTheme)it.next();
            for (Iterator colIt = theme.getColumnNames(); colIt.hasNext();)
            {
                set.add(colIt.next());
            }
        }
        return set;
    }


    /**
     * Returns true if any theme yielded by VisibleThemeIterator for this scale is a
     * SelectionLabelTheme. The loop stops at the first one found.
     */
    public boolean hasEnabledSelectionTheme(double scale, LinearUnit linearUnit)
    throws Exception
    {

        // Filter on visible themes
        boolean hasEnabledSelectionTheme = false;
        VisibleThemeIterator it = new VisibleThemeIterator(iterator(), scale, linearUnit);        
        while(it.hasNext() && !hasEnabledSelectionTheme)
        {
            LabelTheme theme = (LabelTheme)it.next();
            if (theme instanceof SelectionLabelTheme)
                hasEnabledSelectionTheme = true;
        }
        return hasEnabledSelectionTheme;    
    }

    /** Get the number of elements in the LabelThemeList.
    * 
    * @return <code>int</code> Number of elements in the LabelThemeList.
    */
    public int size(){
        return themes.size();
    }

    /**
     * Throws ArrayIndexOutOfBoundsException for a position outside 0 to size()-1.
     */
    public LabelTheme elementAt(int pos){
        return (LabelTheme) themes.elementAt(pos);
    }

    /**
     * Returns the theme with the specified name from the list.
     * @param name theme name
     * @return theme object if found, null otherwise
     */
    public LabelTheme getTheme(String name) {
        LabelTheme theme = null;

        // The name match ignores case and the first match wins. Unnamed themes are skipped, and a
        // null name matches nothing.
        for (int i = 0; i < themes.size(); i++) {
            LabelTheme t = (LabelTheme) themes.elementAt(i);
            String themeName = t.getName();
            if (themeName == null) continue;
            if (themeName.equalsIgnoreCase(name)) {
                theme = t;
                break;
            }
        }

        return theme;
    }

    /** Adds a listener for ThemeListChanged events.
    */
    public void addThemeListListener(LabelThemeListListener listener) {
        listSupport.addEventListener(listener);
    }

    /** Removes a listener for ThemeListChanged events.
    */
    public void removeThemeListListener(LabelThemeListListener listener) {
        listSupport.removeEventListener(listener);
    }





    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }

    /**
     * listSupport is transient and field initializers do not run on deserialization, so it must be
     * rebuilt here. A deserialized list starts with no listeners.
     */
    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        in.defaultReadObject();
        listSupport = new ThemeListSupport(this);
    }

    /**
     * Transient, so registered listeners are never written out with the list.
     */
    protected transient ThemeListSupport listSupport
        = new ThemeListSupport(this);

    private class ThemeListSupport extends EventListenerSupport {

        private final LabelThemeList owner=LabelThemeList.this;

        ThemeListSupport(Object source){
            super(source);
        }

        public void fireThemeListChanged(String id, LabelTheme[] themes){
            Vector listeners;
            // A snapshot is taken under the lock and listeners are called outside it. A listener
            // that adds or removes listeners during its callback only affects later events.
            synchronized(this){
                // With no listeners registered, no event object is built.
                if (this.listeners == null)
                    return;
                listeners = (Vector) this.listeners.clone();
            }
            
            // One event object is shared by all listeners.
            LabelThemeListEvent event = new LabelThemeListEvent(getSource(), id, themes);

            for (int i=0; i<listeners.size(); i++){
                LabelThemeListListener listener = (LabelThemeListListener) listeners.elementAt(i);
                listener.themeListChanged(event);
            }
        }
    }


    /*
    ** --------------------------------------------------------
    ** Helper methods for handling the column names collection
    ** --------------------------------------------------------
    */

    /**
     * Adds all the columns names of the given label theme to the global 
     * columnNames list.
     */
    private void addColumnNames(LabelTheme theme) {
        // Null names are skipped; duplicates are kept on purpose so that removal counts work.
        for (Iterator it = theme.getColumnNames(); it.hasNext();) {
            String name = (String) it.next();
            if (name != null)
                columnNames.add(name);
        }
    }

    /**
     * Removes all the columns names of the given label theme from the global 
     * columnNames list.
     */
    private void removeColumnNames(LabelTheme theme) {
        for (Iterator it = theme.getColumnNames(); it.hasNext();) {
            String name = (String) it.next();
            // Vector.remove removes only the first occurrence, so a name also used by another
            // theme survives.
            columnNames.remove(name);
        }
    }

}
