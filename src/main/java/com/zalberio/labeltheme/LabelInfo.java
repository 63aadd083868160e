/*
 * Holds the label settings of one feature and combines them in layers: init fills every setting,
 * merge lays another object's settings over these, and reset clears them so a pooled object can be
 * reused. A nullable setting counts as unset while null, while the five boolean flags are copied
 * as a group, and only when the other object's flagsSet is true. Priorities can add up across
 * merges, the rendition is merged into rather than replaced, and layerName is set only by
 * setLayerName or merge, never by init.
 */
package com.zalberio.labeltheme;

import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.graphics.text.LabelPriority;
import com.zalberio.mapj.LabelProperties;
import com.zalberio.util.DoublePoint;

import java.io.Serializable;

/**
 * The label settings of one feature: text, rendition, priority, placement and the allowed
 * overlap, duplication and clipping. Objects are pooled (LabelInfoPool) and reset before reuse.
 */
public class LabelInfo implements Serializable
{
    /**
     * Starts as an empty RenditionImpl so that merge can call rendition.merge without a null
     * check.
     */
    private Rendition rendition = new RenditionImpl();
    private LabelPriority priority;
    private DoublePoint offset;
    private Integer horizontalAlignment, verticalAlignment, multiLineTextMode, geometryCalculationMode;
    private String labelGeomCol;
    private boolean lineLabelHorizontal, labelFollowingPath, overlapAllowed, duplicationAllowed, partialAllowed;
    /** True once init or a merge of an initialised object has set the flags above. */
    private boolean flagsSet;
    private String text;
    private String layerName;

    /** Clears every setting, for reuse from a pool. */
    public void reset()
    {
        rendition = new RenditionImpl();
        priority = null;
        offset = null;
        horizontalAlignment = verticalAlignment = multiLineTextMode = geometryCalculationMode = null;
        labelGeomCol = text = layerName = null;
        lineLabelHorizontal = labelFollowingPath = overlapAllowed = duplicationAllowed = partialAllowed = false;
        // Cleared so that a reused object does not pass its old flags on to a later merge as if
        // they had been set.
        flagsSet = false;
    }

    /** Sets every setting; the values of rend are copied into this object's own rendition. */
    public void init(Rendition rend, LabelPriority priority, DoublePoint offset, Integer hAlign, Integer vAlign,
        Integer multiLineTextMode, Integer geometryCalculationMode, String labelGeomCol,
        boolean lineLabelHorizontal, boolean labelFollowingPath, boolean overlapAllowed,
        boolean duplicationAllowed, boolean partialAllowed, String text)
    {
        rendition = new RenditionImpl();
        rendition.merge(rend);
        this.priority = priority;
        this.offset = offset;
        this.horizontalAlignment = hAlign;
        this.verticalAlignment = vAlign;
        this.multiLineTextMode = multiLineTextMode;
        this.geometryCalculationMode = geometryCalculationMode;
        this.labelGeomCol = labelGeomCol;
        this.lineLabelHorizontal = lineLabelHorizontal;
        this.labelFollowingPath = labelFollowingPath;
        this.overlapAllowed = overlapAllowed;
        this.duplicationAllowed = duplicationAllowed;
        this.partialAllowed = partialAllowed;
        // Marks the booleans as set, so that merging this object into another carries all five
        // over, false ones included.
        this.flagsSet = true;
        this.text = text;
    }

    /**
     * Merges o over this object: its set values win, and its rendition values override.
     * A cumulative priority of o is added to this object's priority.
     */
    public void merge(LabelInfo o)
    {
        // A null source leaves this object unchanged.
        if (o == null) return;
        rendition.merge(o.rendition);
        if (o.priority != null) {
            LabelPriority p = o.priority;
            // Example: this priority is group 3, intra 2; o's is group 5 with cumulative group
            // priority and intra 1 without, so the result is group 8, intra 1. When this object
            // has no priority yet, o's is taken as it stands, even if cumulative.
            if (priority != null && (p.isPriorityCumulative() || p.isIntraLayerPriorityCumulative()))
                p = new LabelPriority(
                    p.getGroupPriority() + (p.isPriorityCumulative() ? priority.getGroupPriority() : 0),
                    p.getIntraLayerPriority() + (p.isIntraLayerPriorityCumulative() ? priority.getIntraLayerPriority() : 0));
            // When nothing is added, this object holds the same LabelPriority instance as o.
            priority = p;
        }
        if (o.offset != null) offset = o.offset;
        if (o.horizontalAlignment != null) horizontalAlignment = o.horizontalAlignment;
        if (o.verticalAlignment != null) verticalAlignment = o.verticalAlignment;
        if (o.multiLineTextMode != null) multiLineTextMode = o.multiLineTextMode;
        if (o.geometryCalculationMode != null) geometryCalculationMode = o.geometryCalculationMode;
        if (o.labelGeomCol != null) labelGeomCol = o.labelGeomCol;
        if (o.text != null) text = o.text;
        if (o.layerName != null) layerName = o.layerName;
        // Without this guard an object that only sets, say, text would turn overlap and
        // duplication off; with it, the booleans of an object never given init or an initialised
        // merge are ignored.
        if (o.flagsSet) {
            lineLabelHorizontal = o.lineLabelHorizontal;
            labelFollowingPath = o.labelFollowingPath;
            overlapAllowed = o.overlapAllowed;
            duplicationAllowed = o.duplicationAllowed;
            partialAllowed = o.partialAllowed;
            flagsSet = true;
        }
    }

    /**
     * Returns this label's own rendition, so changes made through it change this label's settings
     * directly.
     */
    public Rendition getRendition() { return rendition; }

    public String getLabelString() { return text; }

    public LabelPriority getPriority() { return priority; }

    /**
     * Replaces the priority outright; unlike merge, a cumulative priority set here is not added to
     * the old one.
     */
    public void setPriority(LabelPriority priority) { this.priority = priority; }

    public DoublePoint getOffset() { return offset; }

    public void setOffset(DoublePoint offset) { this.offset = offset; }

    public Integer getHorizontalAlignment() { return horizontalAlignment; }

    public void setHorizontalAlignment(Integer a) { horizontalAlignment = a; }

    public Integer getVerticalAlignment() { return verticalAlignment; }

    public Integer getMultiLineTextMode() { return multiLineTextMode; }

    public Integer getGeometryCalculationMode() { return geometryCalculationMode; }

    public void setGeometryCalculationMode(Integer mode) { geometryCalculationMode = mode; }

    public boolean isLabelFollowingPath() { return labelFollowingPath; }

    /** True when the label point is computed from the geometry as drawn. */
    public boolean isLabelGeomComputed() { return LabelProperties.GEOMETRY_COMPUTED.equals(geometryCalculationMode); }

    public boolean isLineLabelHorizontal() { return lineLabelHorizontal; }

    public boolean isOverlapAllowed() { return overlapAllowed; }

    public boolean isDuplicationAllowed() { return duplicationAllowed; }

    public boolean isPartialAllowed() { return partialAllowed; }

    /** The column holding a stored label geometry, or null. */
    public String getLabelGeomCol() { return labelGeomCol; }

    /**
     * init does not touch layerName, so a name set here survives a later init and is cleared only
     * by reset or replaced by a merge.
     */
    public void setLayerName(String layerName) { this.layerName = layerName; }

    public String getLayerName() { return layerName; }
}
