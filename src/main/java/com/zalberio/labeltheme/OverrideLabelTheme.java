/*
 * Applies one fixed set of label properties to every feature. The constructor copies most settings
 * out of a LabelProperties into fields, and lookup builds the label text from the feature and
 * writes those settings plus the text into the supplied LabelInfo. Unlike the ranged and selection
 * themes it never returns null, so in LabelThemeList.lookup it contributes to the merged label of
 * every feature. The label column index and expression token indexes are resolved lazily on the
 * first lookup and reused by later calls.
 */
package com.zalberio.labeltheme;

import com.zalberio.dp.Feature;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.text.LabelPriority;
import com.zalberio.mapj.LabelProperties;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.ObjectUtils;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
* A theme with a simple rule which is evaluated to determine often overridden nonvariable label properties
*/
public class OverrideLabelTheme extends LabelThemeImpl{

    protected Rendition rendition = null;

    /**
     * Built in the constructor from both priority values and both cumulative flags, whereas the
     * ranged and selection themes build their LabelPriority from the two priority values alone.
     */
    protected LabelPriority priority = null;
    protected DoublePoint offset = null;
    protected java.lang.Integer horizontalAlignment;
    protected java.lang.Integer verticalAlignment;
    protected java.lang.Integer multiLineTextMode;
    protected java.lang.Integer geometryCalculationMode;
    protected boolean lineLabelHorizontal;
    protected boolean overlapAllowed;
    protected boolean duplicationAllowed;
    /**
     * The true default never survives, because the constructor always overwrites it from the
     * properties.
     */
    protected boolean partialAllowed = true;

    protected String labelColumn;
    protected String name;
    /**
     * Kept by reference: lookup still reads the expression tokens, the label column and the
     * label-following-path flag from it on each call, while the other settings were copied once by
     * the constructor.
     */
    protected LabelProperties labelProperties;
    
    /**
     * Caches filled on the first lookup, with -1 in labelColumnIndex meaning not yet resolved;
     * both reflect the TableInfo of that first call and are not rebuilt for later calls.
     */
    private int [] labelTokenIndexes = null;
    private int labelColumnIndex = -1;

    public OverrideLabelTheme(LabelProperties props, String name){
        this.name = name;
        this.priority = new LabelPriority(
            props.getPriority(),
            props.getIntraGroupPriority(),
            props.isPriorityCumulative(),
            props.isIntraGroupPriorityCumulative());
        this.rendition = props.getRendition();
        this.offset = props.getOffset();
        this.horizontalAlignment = props.getHorizontalAlignment();
        this.verticalAlignment = props.getVerticalAlignment();
        this.lineLabelHorizontal = props.isLineLabelHorizontal();
        this.multiLineTextMode = props.getMultiLineTextMode();
        this.geometryCalculationMode = props.getGeometryCalculationMode();
        this.labelColumn = (String)props.getLabelColumn();
        this.overlapAllowed = props.isOverlapAllowed();
        this.duplicationAllowed = props.isDuplicationAllowed();
        this.partialAllowed = props.isPartialAllowed();
        this.labelProperties = props;
    }

    /**
     * The copy is built from a fresh LabelProperties copied from this one, so its snapshot fields
     * are re-derived through the constructor and its index caches start empty instead of being
     * copied.
     */
    public Object clone(){    
        LabelProperties props = new LabelProperties(labelProperties);
        
        OverrideLabelTheme theme = new OverrideLabelTheme(props, name);
        copyCommonProperties(theme);
        return theme;
    }
    
    public LabelProperties getLabelProperties(){
        return labelProperties;
    }
    
    /**
     * Reports the columns named by the label properties, which LabelThemeList adds to its column
     * name list when the theme is added and drops again when it is removed.
     */
    public Iterator getColumnNames(){
        return labelProperties.getLabelColumns().iterator();
    }

    public String getName(){
        return name;
    }
    
    /**
     * Applies no matching rule: every call fills info with the fixed settings and freshly built
     * text and returns the same LabelInfo it was given.
     */
    public LabelInfo lookup(Feature inFeature, TableInfo tableInfo, LabelInfo info, Locale locale)
		throws java.lang.Exception{

        // label column
        if (labelColumn != null && labelColumnIndex == -1)
                labelColumnIndex = tableInfo.getColumnIndex(labelColumn);

        // expression toks

        // first check the cache and build if necessary
        List toks = labelProperties.getLabelExpressionToks();
        if (labelTokenIndexes == null){
            // get stufff from the LabelProperties and turn into indexes
            labelTokenIndexes = buildTokenIndexes(toks,tableInfo);
        }
        
        // now generate the text...
        String txt = buildLabelText(inFeature,toks,
            (String)labelProperties.getLabelColumn(),tableInfo,
            locale);
    
        // now init the label
        info.init(
            this.rendition,
            this.priority,
            this.offset,
            this.horizontalAlignment,
            this.verticalAlignment,
            this.multiLineTextMode,
            this.geometryCalculationMode,
            null,
            this.lineLabelHorizontal,
            this.labelProperties.isLabelFollowingPath(),
            this.overlapAllowed,
            this.duplicationAllowed,
            partialAllowed,
            txt);
            
        return info;
    }

        // equals and hashCode

    public boolean equals(Object o){
        // super.equals must pass first; the instanceof check then guards the cast before the field
        // comparison.
        if (!super.equals(o)) return false;
        if ( !(o instanceof OverrideLabelTheme)) return false;
        OverrideLabelTheme that = (OverrideLabelTheme)o;
        return (
            this.duplicationAllowed == that.duplicationAllowed
            && this.partialAllowed == that.partialAllowed
            && this.overlapAllowed == that.overlapAllowed
            && this.lineLabelHorizontal == that.lineLabelHorizontal
            && ObjectUtils.equals(this.geometryCalculationMode, that.geometryCalculationMode)
            && ObjectUtils.equals(this.name, that.name)
            && ObjectUtils.equals(this.horizontalAlignment, that.horizontalAlignment)
            && ObjectUtils.equals(this.verticalAlignment, that.verticalAlignment)
            && ObjectUtils.equals(this.labelColumn, that.labelColumn)
            && ObjectUtils.equals(this.labelProperties, that.labelProperties)
            && ObjectUtils.equals(this.multiLineTextMode, that.multiLineTextMode)
            && ObjectUtils.equals(this.offset, that.offset)
            && ObjectUtils.equals(this.priority, that.priority)
            && Arrays.equals(this.labelTokenIndexes, that.labelTokenIndexes)
            && ObjectUtils.equals(this.rendition, that.rendition)
            );
                
    }
    
    /**
     * Combines fields with the multiply-by-37 scheme; a null reference field is skipped rather
     * than adding a term, so a theme with no name hashes as if the name line were absent.
     */
    public int hashCode(){
        int result = super.hashCode();
        result = 37*result + ObjectUtils.hashCode(this.duplicationAllowed);
        result = 37*result + ObjectUtils.hashCode(this.partialAllowed);
        result = 37*result + ObjectUtils.hashCode(this.overlapAllowed);
        result = 37*result + ObjectUtils.hashCode(this.lineLabelHorizontal);
        if (this.rendition != null) result = 37* result + this.rendition.hashCode();
        if (this.labelTokenIndexes != null) result = 37*result + ObjectUtils.hashCode(this.labelTokenIndexes);
        if (this.name != null) result = 37*result + this.name.hashCode();
        result = 37*result + this.geometryCalculationMode.intValue();
        if (this.horizontalAlignment != null) result = 37*result + this.horizontalAlignment.intValue();
        if (this.labelColumn != null) result = 37*result + this.labelColumn.hashCode();
        if (this.labelProperties != null) result = 37*result + this.labelProperties.hashCode();
        if (this.multiLineTextMode != null) result = 37*result + this.multiLineTextMode.intValue();
        if (this.offset != null) result = 37*result + this.offset.hashCode();
        if (this.priority != null) result = 37*result + this.priority.hashCode();
        if (this.verticalAlignment != null) result = 37*result + this.verticalAlignment.intValue();
        return result;
    }

    
    // property keys
    private static final String PRIORITY_KEY = "priority";
    private static final String RENDITION_KEY = "rendition";
    private static final String OFFSET_X_KEY = "offsetx";
    private static final String OFFSET_Y_KEY = "offsety";
    private static final String HORIZONTAL_KEY = "horiz";
    private static final String VERTICAL_KEY = "vert";
    private static final String HORIZONTAL_LINE_KEY = "hzline";
    private static final String LABEL_COLUMN_KEY = "labelcol";
    

    
}
