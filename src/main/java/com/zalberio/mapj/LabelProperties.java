package com.zalberio.mapj;

import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.DoublePoint;
import com.zalberio.xmlprot.maplayers.ExpressionTokens;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

/**
 * This class defines labeling properties such as those found in the MapBasic 
 * LABEL commands.
 * 
 */
public class LabelProperties implements Serializable 
{
    // units for double precision values
    protected static final LinearUnit storageUnit = LinearUnit.meter;
    
    // The containing MapJ for this label properties.
    protected MapJ mapJ; 

    //Constructor parameters
    
    //CLAUSE: LABEL column
    protected String labelGeometryColumn = null;
    //CLAUSE: FOLLOW
    protected boolean labelFollowingPath = false;
    //CLAUSE: ZOOM
    protected boolean zoomLabel = false;
    //CLAUSE: ZOOM min_#
    protected double zoomMin = 0;
    //CLAUSE: ZOOM max_#
    protected double zoomMax = 0;
    //CLAUSE: DUPLICATE AUTO/MULTIPLE 1
    protected boolean duplicationAllowed = true;
    //CLAUSE: OVERLAP ON/OFF 2
    //CLAUSE: OVERLAP -1
    protected boolean overlapAllowed = false;
    //CLAUSE: & PARTIAL ON/OFF 4
    protected boolean partialAllowed = true;
    //CLAUSE: [style]
    protected Rendition rendition = null;
    //CLAUSE: & PRIORITY 4
    protected boolean overridePriority = false;
    //CLAUSE: HORIZONTAL
    protected boolean lineLabelHorizontal = false;
    //CLAUSE: PRIORITY #
    protected int priority = 0;
    //CLAUSE: IGNORE PRIORITY #
    protected int intraGroupPriority = 0;
    //CLAUSE: ALIGN LEFT/CENTER/RIGHT
    protected transient Integer horizontalAlignment = null;
    //CLAUSE: VERTICAL TOP/CENTER/BASELINE/BOTTOM
    protected transient Integer verticalAlignment = null;
    //CLAUSE: MULTILINE ON/OFF
    protected transient Integer multiLineTextMode = null;
    //Clause: MODE GEOMETRY/LOCATION/AUTO
    protected transient Integer geometryCalculationMode = null;
    //Clause: COLUMN # or Expression 
    protected Object labelColumn = null;
    
    /**
     * labelExpression may be derived from and cached from labelExpressionToks.
     */
    protected String labelExpression = null;
    protected List labelExpressionToks = null;

    //CLAUSE: OFFSET #
    protected DoublePoint offset = null;
    // ACTUAL: Apply Intragroup Priority always 
    protected boolean intraGroupPriorityCumulative = false;
    // ACTUAL: Apply Priority always 
    protected boolean priorityCumulative = false;

    // Horizontal text alignment enumerations.
    
    /**
     * Specify left align for text using a Label statement.
     */
    public static final Integer HORIZ_ALIGN_LEFT    = new Integer(1);
    /**
     * Specify center align for text using a Label statement.
     */
    public static final Integer HORIZ_ALIGN_CENTER  = new Integer(2);
    /**
     * Specify right align for text using a Label statement.
     */
    public static final Integer HORIZ_ALIGN_RIGHT   = new Integer(3);

    /**
     * Uses the default horizontal alignment.
     */
    public static final Integer HORIZ_ALIGN_DEFAULT   = new Integer(9);
        
    // Vertical text alignment enumerations.
    
    /**
     * Specify vertical text alignment using a Label statement. The text is 
     * positioned with respect to its baseline.
     */
    public static final Integer VERT_ALIGN_BASELINE = new Integer(10);
    /**
     * Specify vertical text alignment using a Label statement. The text is 
     * positioned such that the top of the text is aligned with the specified 
     * point.
     */
    public static final Integer VERT_ALIGN_TOP  = new Integer(11);
    /**
     * Specify vertical text alignment using a Label statement. The text is 
     * positioned such that the text is vertically centered with respect to 
     * the specified point.
     */
    public static final Integer VERT_ALIGN_CENTER = new Integer(12);
    /**
     * Specify vertical text alignment using a Label statement. The text is 
     * positioned such that the bottom of the text is aligned with the 
     * specified point.
     */
    public static final Integer VERT_ALIGN_BOTTOM = new Integer(13);
    /**
     * Use the default vertical text alignment.
     */
    public static final Integer VERT_ALIGN_DEFAULT  = new Integer(19);


    /**
     * Specifies no label offset; a value of {Double.MAX, Double.MIN} 
     * (see Double.MAX_VALUE and Double.MIN_VALUE).
     */    
    public static final DoublePoint DEFAULT_OFFSET = new DoublePoint(Double.MAX_VALUE, Double.MIN_VALUE);

    /**
     * Setters and equalsProperties compare these by reference, so callers must pass these
     * instances. The MULTILINE and GEOMETRY values overlap numerically (1 to 3) but live in
     * separate fields, so the overlap is harmless.
     */
    public static final Integer MULTILINE_TEXT_OFF = new Integer(1);
    public static final Integer MULTILINE_TEXT_ON = new Integer(2);
    public static final Integer MULTILINE_TEXT_COMPUTE = new Integer(3);
    public static final Integer GEOMETRY_DEFAULT = new Integer(1);
    public static final Integer GEOMETRY_COMPUTED = new Integer(2);
    public static final Integer GEOMETRY_STATIC = new Integer(3);

    // default Rendition to use when creating new LabelProperties
    private static final Rendition defaultRendition = new RenditionImpl();
    /**
     * Defaults are set once. Instances receive copies through getDefaultLabelRendition, so callers
     * cannot alter the shared default.
     */
    static
    {
        defaultRendition.setValue(Rendition.FONT_SIZE, 12);
        defaultRendition.setValue(Rendition.SYMBOL_FOREGROUND, Color.black);
        defaultRendition.setValue(Rendition.FONT_FAMILY, "SansSerif");
    }


    /**
     * Convenience constructor; creates and initializes a 
     * LabelProperties object.
     */
    public LabelProperties()
    {
        // This constructor leaves labelColumn null, unlike the MapJ constructor, which defaults to
        // column index 0.
        rendition = getDefaultLabelRendition();
    }

    /**
     * Creates a LabelProperties object that belongs to a specified MapJ.
     * 
     * @param mapJ The {@link com.zalberio.mapj.MapJ} that is associated with this template
     */
    public LabelProperties(MapJ mapJ)
    {
        rendition = getDefaultLabelRendition();
        this.mapJ = mapJ;
        // The default label column is the first column, index 0.
        labelColumn = new Integer(0);
    }
    
    /**
     * Copy constructor; creates a new LabelProperties object with the same property 
     * values as the one passed to the constructor.
     * 
     * @param p An instance of a <code>LabelProperties</code> object
     */
    public LabelProperties(LabelProperties p)
    {
        // mapJ must be assigned first, because the zoom conversion below depends on it. Without a
        // mapJ the zoom limits are not copied and stay 0, since getZoomMin and getZoomMax return 0
        // then.
        this.mapJ = p.getMapJ();
        this.zoomLabel = p.isZoomLabel();
        // Units copied from parent mapJ units. Cannot set separately.
        if(mapJ!=null)
        {
            LinearUnit mapunit = mapJ.getDistanceUnits();
            // getZoomMin returns map units, which are converted back to meters for storage. Both
            // objects share the mapJ, so the units match.
            this.zoomMin = storageUnit.convert(p.getZoomMin(), mapunit);
            this.zoomMax = storageUnit.convert(p.getZoomMax(), mapunit);
        }
        this.labelFollowingPath = p.isLabelFollowingPath();
        this.labelGeometryColumn = p.getLabelGeometryColumn();
        this.duplicationAllowed = p.isDuplicationAllowed();
        this.overlapAllowed = p.isOverlapAllowed();
        this.partialAllowed = p.isPartialAllowed();
        // The rendition is copied so style edits on one object don't affect the other. A null
        // rendition on the source throws NullPointerException.
        this.rendition = p.getRendition().getCopy();
        this.overridePriority = p.isOverridePriority();
        this.lineLabelHorizontal = p.isLineLabelHorizontal();
        this.priority = p.getPriority();
        this.intraGroupPriority = p.getIntraGroupPriority();
        this.intraGroupPriorityCumulative = p.isIntraGroupPriorityCumulative();
        this.priorityCumulative = p.isPriorityCumulative(); 
        this.horizontalAlignment = p.getHorizontalAlignment();
        this.verticalAlignment = p.getVerticalAlignment();
        this.multiLineTextMode = p.getMultiLineTextMode();
        this.geometryCalculationMode = p.getGeometryCalculationMode();
        this.labelColumn = p.getLabelColumn();
        // getOffset already returns a copy, so the offsets are not shared.
        this.offset = p.getOffset();
        this.labelExpression = p.getLabelExpression();
        this.labelExpressionToks = null;
        List l = p.getLabelExpressionToks();
        if (l!=null)
        {
            // The token list itself is copied, while the token objects in it are shared.
            this.labelExpressionToks = new LinkedList(l);
        }
    }

    /**
     * Retrieves a copy of the default <code>Rendition</code> for label elements.
     * 
     * @return A <code>Rendition</code> object
     */
    public static Rendition getDefaultLabelRendition()
    {
        return defaultRendition.getCopy();
    }

    /**
     * Returns the <code>MapJ</code> associated with this label properties.
     * 
     * @return A <code>MapJ</code> object
     */
    public MapJ getMapJ()
    {
        return mapJ;
    }

    /**
     * Sets the zoom label property to be used when labeling. 
     * If set to true, labels will only be rendered when the view
     * is within the upper and lower limits set.
     * 
     * @param flag Set to true if the label is only to be rendered at certain zoom levels
     */
    public void setZoomLabel(boolean flag)
    {
        zoomLabel = flag;
    }

    /**
     * Retrieves the zoom label property.
     * 
     * @return Returns true if the current label will only be rendered at certain zoom levels,
     *  
     */
    public boolean isZoomLabel ()
    {
        return zoomLabel;
    }

    /**
     * Specifies the lower <code>zoom</code> limit at which this label will be drawn 
     * when you use {@link #setZoomLabel(boolean) setZoomLabel(true)}.
     * The value is in the units of the mapJ; it is ignored if there is no mapJ.
     *  
     * @param aValue - double representing the minimum zoom distance. Default is 
     * 0.
     */
    public void setZoomMin(double aValue)
    {
        // Without a mapJ the value is silently dropped, since there are no map units to convert
        // from.
        if(mapJ!=null)
        {
            LinearUnit mapunit = mapJ.getDistanceUnits();
            zoomMin = storageUnit.convert(aValue, mapunit);
        }
    }
    /**
     * Specifies the lower <code>zoom</code> limit at which this label will be drawn 
     * when you use {@link #setZoomLabel(boolean) setZoomLabel(true)}.
     * 
     * @param aValue - double representing the minimum zoom distance. Default is 
     * 0.
     */
    public void setZoomMin(double aValue, LinearUnit unit)
    {
        // The value is stored in meters whatever the unit given, and read back in mapJ units.
        zoomMin = storageUnit.convert(aValue, unit);
    }

    /**
     * Specifies the upper <code>zoom</code> limit at which this label will be drawn
     * when you use {@link #setZoomLabel(boolean) setZoomLabel(true)}.
     * The value is in the units of the mapJ; it is ignored if there is no mapJ.
     * 
     * @param aValue - double representing the maximum zoom distance. Default is 
     * 0.
     */
    public void setZoomMax(double aValue)
    {
        if(mapJ!=null)
        {
            LinearUnit mapunit = mapJ.getDistanceUnits();
            zoomMax = storageUnit.convert(aValue, mapunit);
        }
    }
    /**
     * Specifies the upper <code>zoom</code> limit at which this label will be drawn 
     * when you use {@link #setZoomLabel(boolean) setZoomLabel(true)}.
     * 
     * @param aValue - double representing the maximum zoom distance. Default is 
     * 0.
     */
    public void setZoomMax (double aValue, LinearUnit unit)
    {
        zoomMax = storageUnit.convert(aValue, unit);
    }

    /**
     * Retrieves the minimum zoom limit that the label will render with
     * when you use {@link #setZoomLabel(boolean) setZoomLabel(true)}.
     * 
     * @return zoomMin A double value in the units of the mapJ, or 0 if there is no mapJ
     */
    public double getZoomMin()
    {
        if(mapJ!=null)
        {
            LinearUnit mapunit = mapJ.getDistanceUnits();
            // The value is converted from meters to the current mapJ units on each call. Without a
            // mapJ this returns 0, even if a limit was set through the unit overload.
            return mapunit.convert(zoomMin, storageUnit);
        }
        else
        {
            return 0.0;
        }
    }

    /**
     * Retrieves the maximum zoom limit for the currently set label
     * when you use {@link #setZoomLabel(boolean) setZoomLabel(true)}.
     * 
     * @return zoomMax A double value in the units of the mapJ, or 0 if there is no mapJ
     */
    public double getZoomMax ()
    {
        if(mapJ!=null)
        {
            LinearUnit mapunit = mapJ.getDistanceUnits();
            return mapunit.convert(zoomMax, storageUnit);
        }
        else
        {
            return 0.0;
        }   
    }

    /**
     * Specifies whether the labels should follow the path of the feature's 
     * geometry.
     * 
     * @param flag Set to true for labels to be rendered along a feature's 
     * geometry path.
     */
    public void setLabelFollowingPath(boolean flag)
    {
        labelFollowingPath = flag;
    }

    /**
     * Retrieves the flag set to indicate whether labels are rendered along
     * feature's geometry path.
     * 
     * @return labelFollowingPath boolean value.
     */
    public boolean isLabelFollowingPath() {
        return labelFollowingPath;
    }

    /**
     * Specifies which geometry column to use for the label; may be important when 
     * multiple geometries are used with the table.
     * 
     * @param geometryColumn Name of the geometry column to use.
     */
    public void setLabelGeometryColumn(String geometryColumn)
    {
        labelGeometryColumn = geometryColumn;
    }

    /**
     * Retrieves the label geometry column name to use for this label.
     * 
     * @return A <code>String</code> containing the name of the label geometry column to use.
     */
    public String getLabelGeometryColumn ()
    {
        return labelGeometryColumn;
    }

    /**
     * Sets duplicate rendering for labels.
     * 
     * Specifies whether to draw multiple labels for each object in the
     * table, or one per feature only.
     * 
     * @param flag <code>true</code> if the label is to be rendered for each object 
     *             <code>false</code> if a label is only to be rendered once.
     */
    public void setDuplicationAllowed(boolean flag)
    {
        duplicationAllowed = flag;
    }
    /**
     * <br>see {@link  #setDuplicationAllowed(boolean)}
     */
    public boolean isDuplicationAllowed()
    {
        return duplicationAllowed;
    }


    /**
     * Sets whether label overlapping is allowed.
     * 
     * @param flag true if the current feature label may overlap another
     */
    public void setOverlapAllowed(boolean flag)
    {
        overlapAllowed = flag;
    }
    /**
     * <br>see {@link  #setOverlapAllowed(boolean)}
     */
    public boolean isOverlapAllowed()
    {
        return overlapAllowed;
    }
    
    /**
     * Sets partial labeling allowed. When true, labels cut off by the window
     * boundary will be drawn.
     * 
     * @param flag Whether partial labels are allowed; by default this is set to <code>true</code>
     */    
    public void setPartialAllowed(boolean flag)
    {
        partialAllowed = flag;
    }

    /**
     * <br>see {@link  #setPartialAllowed(boolean)}
     */
    public boolean isPartialAllowed()
    {
        return partialAllowed;
    }

    /**
     * Specifies the rendition to use otherwise known as the label style.
     * 
     * @param style - Rendition representing the label style.
     * 
     * @see Rendition
     */
    public void setRendition(Rendition style)
    {
        rendition = style;
    }

    /**
     * Gets the current label rendition.
     * 
     * @return A <code>Rendition</code> object representing the label style defined.
     */
    public Rendition getRendition ()
    {
        return rendition;
    }

    /**
     * Sets whether the label priorities are used to decide which label is 
     * rendered when two or more feature labels overlap. 
     * If this is not set, (the default state) then the style 
     * priorities will not affect which label gets rendered. 
     */
    public void setOverridePriority(boolean flag)
    {
        overridePriority = flag;
    }
    /**
     * <br>see {@link  #setOverridePriority(boolean)}
     */
    public boolean isOverridePriority()
    {
        return overridePriority;
    }

    /**
     * Priority used to determine whether the label is displayed if labels are
     * to be drawn that overlap each other. If the two features are of the same
     * type, then further determination can be made by using 
     * {@link #setIntraGroupPriority(int) setIntraGroupPriority()}.
     * 
     * @see #setOverridePriority(boolean)
     */
    public void setPriority(int aPriority)
    {
        this.priority = aPriority;
    }
    /**
     * <br>see {@link  #setPriority(int)}
     */
    public int getPriority ()
    {
        return priority;
    }

    /**
     * Determines which of two labels remaining assuming they are of the same
     * layer. This works like priority except it only applies to features
     * of the same type.
     * 
     * @see #setPriority(int)
     * @see #setOverridePriority(boolean)
     */
    public int getIntraGroupPriority()
    {
        return intraGroupPriority;
    }
    /**
     * <br>see {@link  #getIntraGroupPriority()}
     */
    public void setIntraGroupPriority (int aIgr)
    {
        this.intraGroupPriority = aIgr;
    }

    /**
     * Indicates whether the priority should always be used, even when 
     * the {@link #isOverridePriority() isOverridePriority()} or override priority
     * is turned false.
     * 
     * @param flag <code>true</code> if priorities are to always be used.
     * <code>false</code> if priorities are only to be used when override priority
     * is set.
     */
    public void setPriorityCumulative (boolean flag)
    {
        this.priorityCumulative = flag;
    }
    /**
     * <br>see {@link  #setPriorityCumulative(boolean)}
     */
    public boolean isPriorityCumulative ()
    {
        return priorityCumulative;
    }

    /**
     * This property indicates whether the intra-group priority should be 
     * used always, even when the IGP property is turned false, or not in use.
     * 
     * @param flag <code>true</code> for this type intra group priority to be always used in
     * 			            rendering.
     *			   <code>false</code> if intra group priority is only to be used when
     *			   	        specified.
     */
    public void setIntraGroupPriorityCumulative(boolean flag)
    {
        this.intraGroupPriorityCumulative = flag;
    }
    /**
     * <br>see {@link  #setIntraGroupPriorityCumulative(boolean)}
     */
    public boolean isIntraGroupPriorityCumulative()
    {
        return intraGroupPriorityCumulative;
    }
    
    /**
     * Sets the label column of the infoTable that this expression applys to.
     * Will clear the label expression.
     * 
     * @param aColumn the name of the label column
     */
    public void setLabelColumn(String aColumn)
    {
        // A label column and a label expression exclude each other, so both expression forms are
        // cleared.
        this.labelColumn = aColumn;
        this.labelExpression = null;
        this.labelExpressionToks = null;
    }
    
    /**
     * Used to set the label column by index. Will clear the label expression.
     */
    public void setLabelColumn(int index)
    {
        this.labelColumn = new Integer(index);
        this.labelExpression = null;
        this.labelExpressionToks = null;
    }
    
    /**
     * Sets the value of the labelExpression. This will remove any label column.
     * 
     * @param expression the label expression
     */
    public void setLabelExpression(String expression)
    {
        // The tokens are cleared too, so stale parsed tokens never outlive a new expression
        // string.
        this.labelColumn = null;
        this.labelExpression = expression;
        this.labelExpressionToks = null;
    }
    
    /**
     * Used to set the label expression as it comes in after being parsed
     * 
     * @param toks the parsed expression tokens
     */
    public void setLabelExpressionToks(List toks)
    {
        // The expression text is regenerated from the tokens so both forms stay in sync.
        this.labelColumn = null;
        this.labelExpressionToks = toks;
        this.labelExpression = ExpressionTokens.getExpression(toks);
    }
    
    /**
     * Used to retrieve the parsed label expression 
     * 
     * @return the list of expression tokens, or null
     */
    public List getLabelExpressionToks()
    {
        return this.labelExpressionToks;
    }
    
    /**
     * Returns the label expression string; if only the parsed tokens are set,
     * the expression is built from them.
     * If the label expression is not set, then null will be returned.
     * 
     * @return the label expression, or null
     */
    public String getLabelExpression()
    {
        // When only tokens are present, the expression text is built once and cached in
        // labelExpression.
        if(this.labelExpression!=null)
        {
            return this.labelExpression;
        }
        else if(this.labelExpressionToks!=null)
        {
            this.labelExpression = ExpressionTokens.getExpression(labelExpressionToks);
            return this.labelExpression;
        }
        else
        {
            return null;
        }
    }
    /**
     * Gets the label column of interest, either a column name or an index.
     * Returns null if a label expression is set instead.
     */
    public Object getLabelColumn()
    {
        return this.labelColumn;
    }
    
    /**
     * Returns a list of unique labels used by either this label column expression, or this 
     * label column.
     */
    public List getLabelColumns()
    {
        // The TreeSet removes duplicates and sorts the names. The result is an empty list when
        // neither a column nor an expression is set.
        TreeSet temp = new TreeSet();
        if(this.labelColumn!=null)
        {
            temp.add(this.labelColumn);
        }
        else if(this.labelExpressionToks!=null)
        {
            // tokens are stored as pairs of token text and token type
            Iterator i = this.labelExpressionToks.iterator();
            // Each iteration consumes one pair. A list of odd length makes the second next() throw
            // NoSuchElementException.
            while(i.hasNext())
            {
                String nToken = (String)i.next();
                Integer nType = (Integer)i.next();
                if(nType.equals(ExpressionTokens.TOKEN_TYPE_COLUMN))
                {
                    temp.add(nToken);
                }
            }
        }
        else if(this.labelExpression!=null)
        {
            
            // Without parsed tokens, the expression text is tokenized here on each call.
            ExpressionTokens exp = new ExpressionTokens(this.labelExpression);
            while (exp.hasNext())
            {
                String nToken = exp.next();
                if(exp.getTokenType().equals(ExpressionTokens.TOKEN_TYPE_COLUMN))
                {
                    temp.add(nToken);
                }
            }
        }
        return new ArrayList(temp);
    }
    
    /**
     * Specifies the x and y pixel offset that is used to shift the label from its normal position. 
     *  
     * @param aPoint A <code>DoublePoint</code> specifying the label offset, or null for no offset
     */
    public void setOffset(DoublePoint aPoint)
    {
        // The caller's point is never kept. The first time it is copied, and after that the stored
        // point is updated in place.
        if(aPoint!=null)
        {
            if (this.offset==null)
            {
                this.offset = new DoublePoint(aPoint);
            }
            else
            {
                this.offset.set(aPoint.x, aPoint.y);
            }
        }
        else
        {
            this.offset = null;
        }
    }
    
    /**
     * Retrieves the offset for the label.
     *  
     * @return A copy of the <code>DoublePoint</code> containing the label pixel offset X, Y
     *         or null if no pixel offset is set
     */
    public DoublePoint getOffset()
    {
        // A copy is returned so callers cannot change the stored offset.
        DoublePoint offsetObject = null;
        if (this.offset!=null)
        {
            offsetObject= new DoublePoint(this.offset);
        }
        return offsetObject;
    }

    /**
     * Returns the horizontal alignment for the label.
     * 
     * @return an Integer, one of HORIZ_ALIGN_*, indicating 
     *  the desired alignment.
     */
    public Integer getHorizontalAlignment() 
    {
        return horizontalAlignment;
    }

    /**
     * Specifies the horizontal alignment for the label
     *
     * @param alignment an Integer, one of HORIZ_ALIGN_*, indicating the
     *  desired alignment.
     */
    public void setHorizontalAlignment(Integer alignment) 
    {
        // The check uses reference comparison, so only the shared HORIZ_ALIGN_* instances pass. A
        // new Integer with an equal value is rejected. Null is accepted and clears the alignment.
        if(alignment!=null && 
               alignment != HORIZ_ALIGN_CENTER
            && alignment != HORIZ_ALIGN_DEFAULT
            && alignment != HORIZ_ALIGN_LEFT
            && alignment != HORIZ_ALIGN_RIGHT)
        {
            throw new IllegalArgumentException("Invalid alignment specified: " +
                                               alignment);
        }
        horizontalAlignment = alignment;
    }
    
    /**
     * Returns the current vertical alignment for the label.
     * 
     * @return an Integer, one of VERT_ALIGN_*, indicating 
     *         the desired alignment.
     *         
     */
    public Integer getVerticalAlignment() 
    {
        return verticalAlignment;
    }
    
    /**
     * Specifies the vertical alignment for the label.
     *
     * @param alignment an Integer, one of VERT_ALIGN_*, indicating the
     *                  desired alignment.
     *                  
     */
    public void setVerticalAlignment(Integer alignment) 
    {
        // Reference comparison here too: only the VERT_ALIGN_* instances or null are accepted.
        if(alignment!=null &&
                alignment != VERT_ALIGN_BASELINE
             && alignment != VERT_ALIGN_BOTTOM
             && alignment != VERT_ALIGN_CENTER
             && alignment != VERT_ALIGN_DEFAULT
             && alignment != VERT_ALIGN_TOP)
        {
            throw new IllegalArgumentException("Invalid alignment specified: " +
                                               alignment);
        }
        verticalAlignment = alignment;
    }
    
    /**
     * Sets the multiline text mode for the label.
     * 
     * One of MULTILINE_TEXT_OFF, MULTILINE_TEXT_ON, or MULTILINE_TEXT_COMPUTE.
     *
     * 
     * @param newVal Value for the new multiline text mode.
     */
    public void setMultiLineTextMode(Integer newVal)
    {
        if(newVal!=null)
        {
            // Only the MULTILINE_TEXT_* instances themselves are accepted, because the test
            // compares references.
            if(newVal != MULTILINE_TEXT_COMPUTE
                && newVal != MULTILINE_TEXT_OFF
                && newVal != MULTILINE_TEXT_ON)
            {
                throw new IllegalArgumentException("Invalid mode specified: " +
                                                   newVal);
            }
        }
        this.multiLineTextMode = newVal;
    }
    /**
     * <br>see {@link  #setMultiLineTextMode(Integer)}
     */
    public Integer getMultiLineTextMode()
    {
        return multiLineTextMode;
    }
    
    /**
     * Determines how the multiline text containers will be calculated.
     * 
     * @param newVal One of GEOMETRY_COMPUTED or GEOMETRY_STATIC or
     * GEOMETRY_DEFAULT
     */
    public void setGeometryCalculationMode(Integer newVal)
    {
        if(newVal!=null)
        {
            // Only the GEOMETRY_* instances themselves are accepted, because the test compares
            // references.
            if(newVal != GEOMETRY_COMPUTED
                && newVal != GEOMETRY_STATIC
                && newVal != GEOMETRY_DEFAULT)
            {
                    throw new IllegalArgumentException("Invalid calculation mode specified: " +
                                       newVal);
            }
        }
        this.geometryCalculationMode = newVal;
    }
    /**
     * <br>see {@link  #setGeometryCalculationMode(Integer)}
     */
    public Integer getGeometryCalculationMode()
    {
        return this.geometryCalculationMode;
    }
    
    /**
     * Applies to Line objects and indicates whether the the label should be
     * rendered horizontally. By default this is set to <code>false</code>.
     * 
     * @param flag If the value is set <code>true</code>, then the labels for line features will
     * be placed horizontal regardless of the angle of the midpoint.
     */
    public void setLineLabelHorizontal(boolean flag)
    {
        lineLabelHorizontal = flag;
    }
    
    /**
     * Returns a boolean value that indicates whether label style should be rendered in an horizontal style.
     * 
     * @return <code>true</code> see {@link  #setLineLabelHorizontal(boolean)}
     */
    public boolean isLineLabelHorizontal()
    {
        return lineLabelHorizontal;
    }
    
    /**
     * Checks to see if the label is visible for the label entry with the 
     * <code>zoom</code> distance or area. Always returns <code>true</code>.
     * 
     * @param aDistance The current view or zoom distance
     * @return <code>true</code>
     */
    public boolean isLabelVisible(double aDistance)
    {
        // The distance is ignored; this always returns true.
        return true;
    }
    
    //if new element added to LabelProperties then add to hashCode here:
    public boolean equals(Object obj)
    {
        return (obj instanceof LabelProperties 
                && equalsProperties((LabelProperties) obj));
    }
    
    /**
     * Every field mixed in here is also compared in equalsProperties, so equal objects hash
     * equally.
     */
    public int hashCode()
    {
        int hashCode = 0;
        
        // Each false flag adds its own power of two. The four numbers are summed as a double and
        // its bit pattern truncated to the low 32 bits. For example, all zero adds 0, and with all
        // flags true the flag part is 0.
        hashCode += (zoomLabel ? 0 : 1) +
                (duplicationAllowed ? 0 : 2) +
                (overlapAllowed ? 0 : 4) +
                (overridePriority ? 0 : 8) +
                (lineLabelHorizontal ? 0 : 16) +
                (priorityCumulative ? 0 : 32) +
                (intraGroupPriorityCumulative ? 0 : 64) +
                (labelFollowingPath ? 0 : 128) +
                (partialAllowed ? 0 : 256) +
                (int)Double.doubleToLongBits(zoomMin +
                        zoomMax +
                        priority +
                        intraGroupPriority);
        if (rendition!=null)
        {
            hashCode += rendition.hashCode();
        }
        if (horizontalAlignment!=null)
        {
            hashCode += horizontalAlignment.hashCode();
        }
        if (verticalAlignment!=null)
        {
            hashCode += verticalAlignment.hashCode();
        }
        if (multiLineTextMode!=null)
        {
            hashCode += multiLineTextMode.hashCode();
        }
        if (geometryCalculationMode!=null)
        {
            hashCode += geometryCalculationMode.hashCode();
        }
        if (labelColumn!=null)
        {
            hashCode += labelColumn.hashCode();
        }
        if (labelExpression!=null)
        {
            hashCode += labelExpression.hashCode();
        }
        if (offset!=null)
        {
            hashCode += offset.hashCode();
        }      
        return hashCode;
    }

    protected boolean equalsProperties(LabelProperties p)
    {
        // The Integer mode fields are compared with ==. This holds only because setters and
        // readObject store the shared constant instances.
        boolean equals = 
            zoomLabel == p.zoomLabel && 
                zoomMin == p.zoomMin &&
                zoomMax == p.zoomMax &&
                duplicationAllowed == p.duplicationAllowed && 
                overlapAllowed == p.overlapAllowed && 
                partialAllowed == p.partialAllowed && 
                overridePriority == p.overridePriority && 
                lineLabelHorizontal == p.lineLabelHorizontal && 
                labelFollowingPath == p.labelFollowingPath && 
                priority == p.priority && 
                intraGroupPriority == p.intraGroupPriority &&
            priorityCumulative == p.priorityCumulative && 
            intraGroupPriorityCumulative== p.intraGroupPriorityCumulative &&
            multiLineTextMode == p.multiLineTextMode && 
            horizontalAlignment == p.horizontalAlignment && 
            verticalAlignment == p.verticalAlignment && 
            geometryCalculationMode == p.geometryCalculationMode;
       
        if (equals)
        {
            // The non-short-circuit & evaluates all four tests. Each test is true when both sides
            // are null or when equals holds.
            equals = 
                (labelColumn!=null && labelColumn.equals(p.labelColumn) || labelColumn == p.labelColumn) &
                (labelExpression!=null && labelExpression.equals(p.labelExpression) || labelExpression == p.labelExpression) &
                (offset!=null && offset.equals(p.offset) || offset == p.offset) &
                (rendition!=null && rendition.equals(p.rendition) || rendition == p.rendition);
        }
        
        return equals;
    }
    
    /**
     * The four Integer mode fields are transient, so they are written here after the default
     * fields. readObject must read them back in exactly this order: multiline, horizontal,
     * vertical, geometry.
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.defaultWriteObject();
        
        LabelProperties.writeNullableInt(out, multiLineTextMode);
        LabelProperties.writeNullableInt(out, horizontalAlignment);
        LabelProperties.writeNullableInt(out, verticalAlignment);
        LabelProperties.writeNullableInt(out, geometryCalculationMode);
    }

    // writes -1 for a null value
    private final static void writeNullableInt(ObjectOutputStream out, Integer anInt) throws IOException
    {
        // -1 marks null, so no mode or alignment constant may ever use -1.
        if (anInt==null)
            out.writeInt(-1);
        else
            out.writeInt(anInt.intValue());
    }

    /**
     * Each stored int is mapped back to the shared constant instance, not a new Integer. The
     * setters and equalsProperties compare these fields with ==, so this keeps them working. -1
     * restores null, and any other value throws RuntimeException.
     */
    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        
        int val = in.readInt();
        if (val==MULTILINE_TEXT_COMPUTE.intValue())
            multiLineTextMode= MULTILINE_TEXT_COMPUTE;
        else if(val==MULTILINE_TEXT_OFF.intValue())
            multiLineTextMode = MULTILINE_TEXT_OFF;
        else if (val==MULTILINE_TEXT_ON.intValue())
            multiLineTextMode = MULTILINE_TEXT_ON;            
        else if (val==-1)
            ; // ok null
        else
            throw new RuntimeException("Unknown MUTLILINE value: " + val);
        
        int valh = in.readInt();
        if (valh==HORIZ_ALIGN_CENTER.intValue())
            horizontalAlignment = HORIZ_ALIGN_CENTER;            
        else if (valh==HORIZ_ALIGN_DEFAULT.intValue())
            horizontalAlignment = HORIZ_ALIGN_DEFAULT;
        else if(valh==HORIZ_ALIGN_LEFT.intValue())
            horizontalAlignment = HORIZ_ALIGN_LEFT;            
        else if (valh==HORIZ_ALIGN_RIGHT.intValue())
            horizontalAlignment = HORIZ_ALIGN_RIGHT;            
        else if (valh==-1)
            ; // ok null
        else
            throw new RuntimeException("Unknown horizontal alignment: " + valh);
        
        int valv = in.readInt();
        if (valv==VERT_ALIGN_BASELINE.intValue())
            verticalAlignment = VERT_ALIGN_BASELINE;            
        else if (valv==VERT_ALIGN_BOTTOM.intValue())
            verticalAlignment = VERT_ALIGN_BOTTOM;
        else if(valv==VERT_ALIGN_CENTER.intValue())
            verticalAlignment = VERT_ALIGN_CENTER;            
        else if (valv==VERT_ALIGN_DEFAULT.intValue())
            verticalAlignment = VERT_ALIGN_DEFAULT;            
        else if (valv==VERT_ALIGN_TOP.intValue())
            verticalAlignment = VERT_ALIGN_TOP;            
        else if (valv==-1)
            ; // ok null
        else
            throw new RuntimeException("Unknown vertical alignment: " + valv);
    
        int valg = in.readInt();
        if (valg==GEOMETRY_COMPUTED.intValue())
            geometryCalculationMode = GEOMETRY_COMPUTED;            
        else if(valg==GEOMETRY_DEFAULT.intValue())
            geometryCalculationMode = GEOMETRY_DEFAULT;            
        else if (valg==GEOMETRY_STATIC.intValue())
            geometryCalculationMode = GEOMETRY_STATIC;            
        else if (valg==-1)
            ; // ok null
        else
            throw new RuntimeException("Unknown geometry calculation mode: " + valg);
    }
        
}
