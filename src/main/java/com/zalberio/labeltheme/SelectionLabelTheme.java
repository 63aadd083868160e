/*
 * Labels only features whose primary key is in a held Selection, using one LabelProperties for all
 * of them; any other feature gets a null result. lookup builds the text on each call without
 * caching token indexes, and LabelThemeList.hasEnabledSelectionTheme looks for visible instances
 * of this class.
 */
package com.zalberio.labeltheme;

import com.zalberio.dp.Feature;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.text.LabelPriority;
import com.zalberio.mapj.LabelProperties;
import com.zalberio.mapj.Selection;
import com.zalberio.util.ObjectUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
* A rule object which allows labels only to be displayed on members of the selection set.
*/
public class SelectionLabelTheme extends LabelThemeImpl{

    private String name;
    private Selection selection;
    private LabelProperties labelProperties;
        
    public SelectionLabelTheme(String name){
        this.name = name;
    }

    public Object clone(){
        SelectionLabelTheme copy = new SelectionLabelTheme(name);
        if (labelProperties != null)
            copy.setLabelProperties(new LabelProperties(labelProperties));
        // The copy gets a new Selection filled with the same primary keys, so adding to or
        // removing from one theme's selection leaves the other's membership unchanged.
        if (selection != null){
            PrimaryKey [] keys = selection.getPrimaryKeys();
            Selection sel = new Selection();
            for (int i = 0; i < keys.length; i++) 
                sel.add(keys[i]);
            copy.setSelection(sel);
        }
        
        copyCommonProperties(copy);
        return copy;
    }

    public String getName(){
        return name;
    } 

   public Iterator getColumnNames(){
        return labelProperties.getLabelColumns().iterator();
    }
 
    /**
     * Needs both a selection and label properties set beforehand, since neither is checked for
     * null here.
     */
    public LabelInfo lookup(Feature inFeature, TableInfo tableInfo, LabelInfo info, Locale locale)
		throws java.lang.Exception{

        LabelProperties props = null;
        PrimaryKey key = inFeature.getPrimaryKey();
        // A feature without a primary key can never match, so props stays null.
        if (key != null){
            if (selection.contains(key))
                props = labelProperties;
        }

        // As in the ranged theme, only the return value becomes null; the caller's LabelInfo is
        // left unfilled.
        if (props == null) info = null;

        if (props != null){
            // found it
            List toks = props.getLabelExpressionToks();
              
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

    public LabelProperties getLabelProperties(){
        return labelProperties;
    }

    public void setLabelProperties(LabelProperties props){
        this.labelProperties = props;
    }

    public Selection getSelection(){
        return selection;
    }

    /**
     * Stored by reference, so later changes to the given Selection change which features lookup
     * labels.
     */
    public void setSelection(Selection selection){
        this.selection = selection;
    }

    public boolean equals(Object o){
        if (! super.equals(o)) return false;
        if ( !(o instanceof SelectionLabelTheme)) return false;
        SelectionLabelTheme that = (SelectionLabelTheme) o;
        return(ObjectUtils.equals(this.name,that.name)
            && ObjectUtils.equals(this.labelProperties,that.labelProperties)
            && ObjectUtils.equals(this.selection, that.selection));
    }

    /**
     * Null fields are skipped rather than adding a term; the fields mixed in are the same three
     * that equals compares.
     */
    public int hashCode(){
        int result = super.hashCode();
        if (this.name != null) result = 37* result + this.name.hashCode();
        if (this.labelProperties != null) result = 37*result + this.labelProperties.hashCode();
        if (this.selection != null) result = 37*result + this.selection.hashCode();
        return result;
    }

} // end of class SelectionLabelTheme
