/*
 * Supplies one fixed set of label settings for every feature, varying only the label text. The
 * constructor copies each setting out of a LabelProperties and keeps that object, whose label
 * expression tokens and label column drive text building. lookup resolves column indices against
 * the table on first use, caches them in the instance, then builds the text and fills the caller's
 * LabelInfo with the shared settings. Because equals and hashCode include those cached indices, a
 * theme's equality and hash can change after its first lookup.
 */
package com.zalberio.labeltheme;

import com.zalberio.dp.Feature;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.text.LabelPriority;
import com.zalberio.mapj.LabelProperties;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.ObjectUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Provides a simple label theme, initialized via {@link LabelProperties}.  For each feature
 * this instance will provide the same label settings; only the label text varies.
 */
public class SimpleLabelTheme extends LabelThemeImpl   implements Serializable{

    protected Rendition rendition = null;
    protected LabelPriority priorityInfo = null;
    protected DoublePoint offset = null;
    protected Integer horizontalAlignment, verticalAlignment, multiLineTextMode, geometryCalculationMode;
    /**
     * Only partialAllowed has an initializer, and the constructor overwrites it; the other flags
     * start false until the constructor sets them.
     */
    protected boolean lineLabelHorizontal, labelFollowingPath, overlapAllowed, duplicationAllowed, partialAllowed = true;

    protected String labelColumn;        
    private LabelProperties labelProperties = null;
    /**
     * Resolved from the label expression tokens on the first lookup and reused after that; null
     * means not yet resolved.
     */
    private int[] expressionColumnIndices = null;
    /**
     * -1 means unresolved; lookup queries the table on any call where this is still -1 and
     * labelColumn is non-null, so it is re-queried until the table returns something other than
     * -1.
     */
    private int labelColumnIndex = -1;

    private static final String PRIORITY_KEY = "priority";
    private static final String RENDITION_KEY = "rendition";
    private static final String OFFSETX_KEY = "offsetx";
    private static final String OFFSETY_KEY = "offsety";
    private static final String HORIZ_KEY = "horiz";
    private static final String VERT_KEY = "vert";
    private static final String HZLINE_KEY = "hzline";
    private static final String LABELCOL_KEY = "labelcol";

    /**
     * Constructs a SimpleLabelTheme instance
     * @param lp the base LabelProperties for this instance.
     */
    public SimpleLabelTheme(LabelProperties lp) {
        super();
        // Builds the priority from the group priority and intra-group priority together with their
        // two cumulative flags.
        priorityInfo = new LabelPriority(lp.getPriority(), lp.getIntraGroupPriority(),
                                         lp.isPriorityCumulative(),
                                         lp.isIntraGroupPriorityCumulative());
        rendition = lp.getRendition();
        offset = lp.getOffset();
        horizontalAlignment = lp.getHorizontalAlignment();
        verticalAlignment = lp.getVerticalAlignment();
        lineLabelHorizontal = lp.isLineLabelHorizontal();
        labelFollowingPath = lp.isLabelFollowingPath();
        multiLineTextMode = lp.getMultiLineTextMode();
        geometryCalculationMode = lp.getGeometryCalculationMode();
        labelColumn = (String)lp.getLabelColumn();
        overlapAllowed = lp.isOverlapAllowed();
        duplicationAllowed = lp.isDuplicationAllowed();
        partialAllowed = lp.isPartialAllowed();
        // The reference is kept rather than copied, so lookup, clone and equals see later changes
        // made to it, while the fields above keep the values read here.
        labelProperties = lp;
    }

    /**
     * Clones this label theme
     */
    public Object clone() {
        // Running the constructor on a new LabelProperties built from this one leaves the clone
        // with unresolved column indices, which it resolves on its own first lookup.
        LabelProperties cp = new LabelProperties(labelProperties);
        SimpleLabelTheme ret = new SimpleLabelTheme(cp);
        copyBaseState(ret);
        return ret;
    }

    /**
     * Returns a one-element iterator holding the label column name, which is null when the
     * properties name no column.
     */
    public Iterator getColumnNames() {
        Vector v = new Vector(1);
        v.add(labelColumn);
        return v.iterator();
    }

    /**
     * @see LabelTheme#getName
     */
    public String getName(){
        return "simple";
    }

    /**
     * @see LabelTheme#lookup
     */
    public LabelInfo lookup(Feature feature, TableInfo tableDesc, LabelInfo labelInfo, Locale locale) throws Exception {
        // Indices are resolved against the first table seen and never rechecked, so one instance
        // should serve a single table layout.
        if( (labelColumn != null) && (labelColumnIndex == -1) )
            labelColumnIndex = tableDesc.getColumnIndex(labelColumn);
        List toks = labelProperties.getLabelExpressionToks();
        if( expressionColumnIndices == null ) {
            expressionColumnIndices = resolveColumnIndices(toks, tableDesc);
        }

        // The column name is read from labelProperties rather than the labelColumn field, so it
        // follows later changes to the properties.
        String text = buildLabelText(feature, toks, (String)labelProperties.getLabelColumn(), tableDesc, locale);

        labelInfo.init(rendition, priorityInfo, offset,
                horizontalAlignment, verticalAlignment,
                multiLineTextMode, geometryCalculationMode, null,
                lineLabelHorizontal, labelFollowingPath,
                overlapAllowed, duplicationAllowed, partialAllowed,
                text);

        return labelInfo;

        }

    /**
     * Assesses whether the given object is
     * actually equal to this object.
     * @param obj the object to compare.
     * @return <code>true</code> if and only if the given object is of the same type as this
     *         object and is equal to this object.
     */
    public boolean equals(final Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        if (!(obj instanceof SimpleLabelTheme)) {
            return false;
        }
        final SimpleLabelTheme lt = (SimpleLabelTheme) obj;
        // Comparing the cached indices means two themes built from equal properties differ when
        // only one of them has been through lookup.
        return    (duplicationAllowed == lt.duplicationAllowed)
               && (partialAllowed == lt.partialAllowed)
               && (overlapAllowed == lt.overlapAllowed)
               && (labelColumnIndex == lt.labelColumnIndex)
               && (labelFollowingPath == lt.labelFollowingPath)
               && (lineLabelHorizontal == lt.lineLabelHorizontal)
               && ObjectUtils.equals(geometryCalculationMode, lt.geometryCalculationMode)
               && ObjectUtils.equals(horizontalAlignment, lt.horizontalAlignment)
               && ObjectUtils.equals(labelColumn, lt.labelColumn)
               && ObjectUtils.equals(this.labelProperties, lt.labelProperties)
               && ObjectUtils.equals(multiLineTextMode, lt.multiLineTextMode)
               && ObjectUtils.equals(offset, lt.offset)
               && ObjectUtils.equals(priorityInfo, lt.priorityInfo)
               && ObjectUtils.equals(verticalAlignment, lt.verticalAlignment)
               && Arrays.equals(expressionColumnIndices, lt.expressionColumnIndices)
               && ObjectUtils.equals(rendition, lt.rendition);
    }

    /**
     * Returns a hash code for this object.  The algorithm is not specified.
     */
    public int hashCode() {
        int result = super.hashCode();
        final int pr = 37;
        // Starts from the superclass hash and folds in each field with multiplier 37; null fields
        // are skipped rather than adding zero, and overflow wraps as int arithmetic does.
        result = pr * result + ObjectUtils.hashCode(duplicationAllowed);
        result = pr * result + ObjectUtils.hashCode(partialAllowed);
        result = pr * result + ObjectUtils.hashCode(overlapAllowed);
        if (rendition != null) {
            result = pr * result + rendition.hashCode();
        }
        result = pr * result + ObjectUtils.hashCode(labelFollowingPath);
        result = pr * result + ObjectUtils.hashCode(lineLabelHorizontal);
        // expressionColumnIndices and labelColumnIndex are set on the first lookup, so the hash
        // changes at that point too.
        if (expressionColumnIndices != null) {
            result = pr * result + ObjectUtils.hashCode(expressionColumnIndices);
        }
        if (geometryCalculationMode != null) {
            result = pr * result + geometryCalculationMode.intValue();
        }
        if (this.horizontalAlignment != null) {
            result = pr * result + horizontalAlignment.intValue();
        }
        result = pr * result + labelColumnIndex;
        if (labelColumn != null) {
            result = pr * result + labelColumn.hashCode();
        }
        if (labelProperties != null) {
            result = pr * result + labelProperties.hashCode();
        }
        if (multiLineTextMode != null) {
            result = pr * result + multiLineTextMode.intValue();
        }
        if (offset != null) {
            result = pr * result + offset.hashCode();
        }
        if (priorityInfo != null) {
            result = pr * result + priorityInfo.hashCode();
        }
        if (verticalAlignment != null) {
            result = pr * result + verticalAlignment.intValue();
        }
        return result;
    }

}
