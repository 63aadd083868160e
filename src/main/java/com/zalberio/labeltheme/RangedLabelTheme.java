/*
 * Chooses label properties for a feature by comparing the value of one column against an ordered
 * set of upper bounds. The bounds are keys of a TreeMap, each mapped to a LabelProperties; lookup
 * walks them in ascending order, takes the first bound the value does not exceed, then fills the
 * LabelInfo from those properties and the built label text. A value with no matching bound yields
 * a null result. add, modifyUpperBound and the iterating methods synchronize on the map itself,
 * and the token and label column indexes are cached from the first matching lookup.
 */
package com.zalberio.labeltheme;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.text.LabelPriority;
import com.zalberio.mapj.LabelProperties;
import com.zalberio.util.ObjectUtils;
import com.zalberio.util.Verify;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
* A rule object which maps attribute values to LabelProperties using 
* discrete range breakpoints on a single column.
*/
public class RangedLabelTheme extends LabelThemeImpl{

    private static final String sizeMismatchMessage =
        "The break point and label properties lists must be equal in size.";
    
    private String themeColumn;
    private String name;
    private SortedMap labelPropertiesByBound;
    private int [] labelTokenIndexes;
    /**
     * Set on the first lookup that finds properties; -1 means not yet resolved.
     */
    private int labelColumnIndex=-1;

    /**
     * Creates a new empty ranged label theme.
     */
    public RangedLabelTheme(String themeColumn, String name){

        Verify.notNull(themeColumn, "column name");
        
        // A TreeMap with no comparator keeps bounds in the natural order of the keys, so every
        // bound must be comparable with the others.
        this.labelPropertiesByBound = new TreeMap();
        this.themeColumn = themeColumn;
        this.name = name;
    }

    /**
    * Creates a ranged theme based on vectors.  The objects at each
    * index of the vectors are linked.
    */
    public RangedLabelTheme(String themeColumn, Vector breakpoints, Vector labelProperties, String name){
        this(themeColumn, (List)breakpoints, (List)labelProperties, name);
    }

    /**
    * Creates a ranged theme based on lists.  The objects at each
    * index of the lists are linked.
    */
    public RangedLabelTheme(String themeColumn, List breakpoints, List labelProperties, String name){

        this(themeColumn, name);

        Verify.notNull(breakpoints, "breakpoints list");

        Verify.notNull(labelProperties, "label properties list");

        // Mismatched sizes are rejected before any entry is stored.
        if (breakpoints.size() != labelProperties.size()){
            throw new IllegalArgumentException(sizeMismatchMessage);
        }

        // Entries are paired by index; a duplicated breakpoint keeps the properties of its last
        // occurrence, since put replaces the earlier value.
        for( int n=0; n<breakpoints.size(); n++ ) {
            labelPropertiesByBound.put(breakpoints.get(n), labelProperties.get(n));
        }

    }


    public Object clone(){
    
        RangedLabelTheme copy = new RangedLabelTheme(themeColumn, name);

        // Each bound is copied with the Attribute copy constructor and each properties object with
        // the LabelProperties one; if copying the properties fails the exception is caught and
        // that bound is still added, mapped to null.
        synchronized (labelPropertiesByBound){
            for (Iterator it = labelPropertiesByBound.keySet().iterator(); it.hasNext(); ){
                Attribute att = (Attribute)it.next();
                LabelProperties properties = null;
                try {
                    properties = new LabelProperties(getLabelProperties(att));
                } catch (Exception e){
                }
                copy.add(new Attribute(att), properties);
            }
        }

        copyCommonProperties(copy);
        return copy;
    }
    
    
    /**
     * Always includes the theme column, plus every label column of every mapped properties object;
     * the TreeSet sorts the names and drops duplicates.
     */
    public Iterator getColumnNames(){
        TreeSet set = new TreeSet();
        set.add(themeColumn); 
        synchronized (labelPropertiesByBound){
            for (Iterator it = labelPropertiesByBound.values().iterator(); it.hasNext();){
                LabelProperties props = (LabelProperties)it.next();
                set.addAll(props.getLabelColumns());
            }
        }
        return set.iterator();
    }

    public String getName(){
        return name;
    }

    public String getThemeColumn(){
        return this.themeColumn; 
    }

    public LabelInfo lookup(Feature inFeature, TableInfo tableInfo, LabelInfo info, Locale locale)
		throws Exception{

        // get the lookupColumnValue
        Attribute attrib = inFeature.getAttribute(tableInfo.getColumnIndex(themeColumn));
       
        LabelProperties props = null;
        // A feature with no value in the theme column leaves props null and so gets no label from
        // this theme.
        if (attrib != null){
            synchronized (labelPropertiesByBound){
                // Ascending key order makes this the smallest bound for which compare returns zero
                // or less: with bounds 10, 20 and 30 and a value that compares above 10 but not
                // above 20, the entry under 20 applies; a value above every bound matches nothing.
                for (Iterator it = labelPropertiesByBound.keySet().iterator(); it.hasNext();){
                    Attribute key = (Attribute)it.next();
                    if (attrib.compare(key) <= 0){
                        props = (LabelProperties)labelPropertiesByBound.get(key);
                        break;
                    }
                }
            }
        }

        // Nulling info changes only what is returned; the caller's LabelInfo stays as it was
        // passed, and LabelThemeList.lookup merges it without checking the return value.
        if (props == null) info = null;
        if (props!= null){ // we have properties to apply

            // found it
            List toks = props.getLabelExpressionToks();
              
            // first check the cache and build if necessary
            if (this.labelTokenIndexes == null){
                // get stufff from the LabelProperties and turn into indexes
                this.labelTokenIndexes = buildTokenIndexes(toks,tableInfo);
            }

            // -2 records that the first matched properties named no label column, so this branch
            // never runs again once either index has been stored.
            if (this.labelColumnIndex == -1){
                String labelColumn = (String)props.getLabelColumn();
                if (labelColumn != null){
                    this.labelColumnIndex = tableInfo.getColumnIndex(labelColumn);
                } else {
                    labelColumnIndex = -2; // magic number indicating we are not using a labelColumn
                }
            }

            String txt = buildLabelText(inFeature,toks,
                (String)props.getLabelColumn(),tableInfo,
                locale);
                
            // now init the label
            info.init(
                props.getRendition(),
                new LabelPriority(props.getPriority(),props.getIntraGroupPriority()),
                props.getOffset(),
                props.getHorizontalAlignment(),
                props.getVerticalAlignment(),
                props.getMultiLineTextMode(),
                props.getGeometryCalculationMode(),
                null,
                props.isLineLabelHorizontal(),
                props.isLabelFollowingPath(),
                props.isOverlapAllowed(),
                props.isDuplicationAllowed(),
                props.isPartialAllowed(),
                txt);

        }
        return info;
    }

    public int getSize(){
        return labelPropertiesByBound.size();
    }

    /**
     * Returns the live key view of the map, so removing through it removes entries, and iterating
     * it does not take the map's lock.
     */
    public Set getUpperBounds(){
        return labelPropertiesByBound.keySet();
    }

    public void add(Attribute upperBound, LabelProperties properties){
        synchronized (labelPropertiesByBound){
            labelPropertiesByBound.put(upperBound, properties);
        }
    }

    public LabelProperties getLabelProperties(Attribute upperBound){
        return (LabelProperties) labelPropertiesByBound.get(upperBound);
    }

    /**
     * Moves the properties from one bound to another; an absent old bound changes nothing, and a
     * new bound that already exists has its properties replaced.
     */
    public void modifyUpperBound(Attribute oldValue, Attribute newValue){
        synchronized (labelPropertiesByBound){
            Object properties = labelPropertiesByBound.remove(oldValue);
            if (properties != null){
                labelPropertiesByBound.put(newValue, properties);
            }
        }
    }

    /** equals
    **/

    public boolean equals(Object o){
        if (!super.equals(o)) return false;
        if ( !(o instanceof RangedLabelTheme) ) return false;
        RangedLabelTheme that = (RangedLabelTheme)o;
        return (this.labelColumnIndex == that.labelColumnIndex
            && ObjectUtils.equals(this.themeColumn, that.themeColumn)
            && ObjectUtils.equals(this.name, that.name)
            && Arrays.equals(this.labelTokenIndexes, that.labelTokenIndexes)
            && ObjectUtils.equals(this.labelPropertiesByBound, that.labelPropertiesByBound));
    }

    /**
     * Mixes in the cached labelColumnIndex and token indexes as well as the configured fields, the
     * same five fields that equals compares.
     */
    public int hashCode(){
        int result = super.hashCode();
        if (this.themeColumn != null) result = 37*result + this.themeColumn.hashCode();
        if (this.labelTokenIndexes != null) result = 37*result + ObjectUtils.hashCode(this.labelTokenIndexes);
        result = 37*result + this.labelColumnIndex;
        if (this.name != null) result = 37*result + this.name.hashCode();
        if (this.labelPropertiesByBound!= null) result = 37 * result + ObjectUtils.hashCode(this.labelPropertiesByBound);
        return result; 
    }

} // end of class RangedLabelTheme
