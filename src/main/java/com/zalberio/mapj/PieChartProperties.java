package com.zalberio.mapj;

import com.zalberio.dp.Feature;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.analysis.AnalysisInfo;
import com.zalberio.graphics.analysis.PieChartAnalysisInfo;
import com.zalberio.graphics.Renderer2;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.Position;
import com.zalberio.util.Verify;

import java.awt.geom.Arc2D;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Stores properties and methods for creating pie charts layers
 */
public class PieChartProperties extends com.zalberio.mapj.ChartProperties
{
    /**
     * Loaded when the class initializes; a missing bundle or key makes class loading fail with
     * MissingResourceException.
     */
    private static final ResourceBundle m_rb = ResourceBundle.getBundle("com.zalberio.mapj.MapJStrings");
    private static final String INVALID_START_ANGLE_MSG = "startAngle must be between 0 and 360.";

    /**
     * The default type of pie chart there is full pie
     */
    public static final PieChartType DEFAULT_PIE_CHART_TYPE = PieChartType.FULL_PIES;

    /**
     * The default start angle for a full pie chart layer is 180 degrees
     */
    public static final float DEFAULT_START_ANGLE = 180;

    /**
     * The start angle for a half pie chart is 0 degrees.
     */
    public static final float HALF_PIES_START_ANGLE = 0;

    /**
     * The default direction in which sections are drawn is clockwise, or
     * appear decreasing.
     */
    public static final boolean DEFAULT_DRAW_DIRECTION = true;

    /**
     * Read once per class load, so every name built by computeName starts with the same prefix.
     */
    private static final String PIES_PREFIX = m_rb.getString("pie_chart_layer_prefix");
    private PieChartType m_pieChartType;
    private float m_startAngle;
    private boolean m_bClockwise;
    
    /**
     * The arc shape of the pie chart we're currently drawing. 
     */
    private transient Arc2D m_arc;

    /**
     * Constructors a new instance of this class with intitial conditions
     * set to defaults.
     */
    public PieChartProperties()
    {
        super();
        m_arc = new Arc2D.Float();
        m_pieChartType = DEFAULT_PIE_CHART_TYPE;
        m_startAngle = DEFAULT_START_ANGLE;
        m_bClockwise = DEFAULT_DRAW_DIRECTION;
    }

    /**
     * @param fieldNames displayable name of the column that will be used to get values
     */
    public PieChartProperties(List fieldNames)
    {
        super(fieldNames);
        // Only this constructor sets the position to CENTER; the no-argument one keeps whatever
        // the superclass sets.
        m_pos = Position.CENTER;
        m_arc = new Arc2D.Float();
        m_pieChartType = DEFAULT_PIE_CHART_TYPE;
        m_startAngle = DEFAULT_START_ANGLE;
        m_bClockwise = DEFAULT_DRAW_DIRECTION;
    }

    /**
     * Constructors a new instance of this class from the source
     *
     * @param source the source to make this instance a copy of
     */
    protected PieChartProperties(PieChartProperties source)
    {
        super(source);
        // A fresh arc rather than the source's, so a copy never shares drawing state with its
        // source.
        m_arc = new Arc2D.Float();
        m_pieChartType = source.m_pieChartType;
        m_startAngle = source.m_startAngle;
        m_bClockwise = source.m_bClockwise;
    }

    /**
     * Gets a copy of this analysis layer properties instance. This gives the
     * user a way to get full polymorphic behavior from this class when
     * "unpacking" an AnalysisLayerProperties instance.
     * 
     * @return an analysis layer properties instance of the same type as this
     * instance.
     */    
    public AnalysisLayerProperties getCopy()
    {
        return new PieChartProperties(this);
    }

    /**
     * @return the type of pie chart, full or half
     */
    public PieChartType getPieChartType()
    {
        return m_pieChartType;
    }

    /**
     * @param pieChartType full or half pie charts
     *
     */
    public void setPieChartType(PieChartType pieChartType)
    {
        Verify.notNull(pieChartType, "pieChartType");
        m_pieChartType = pieChartType;
    }

    /**
     * @return degree at which the drawing of the first section of pie starts
     * from the X axis with increasing angle going counter-clockwise
     */
    public float getStartAngle()
    {
        return m_startAngle;
    }

    /**
     * @param startAngle between 0 and 360, degree at which the drawing of the
     * first section of pie starts from the X axis with increasing angle going
     * counter-clockwise
     *
     */
    public void setStartAngle(float startAngle)
    {
        // Both ends are accepted; 360 and 0 name the same direction.
        if (startAngle < 0 || startAngle > 360)
            throw new IllegalArgumentException(INVALID_START_ANGLE_MSG);
        m_startAngle = startAngle;
    }

    /**
     * @return true if sections are drawn, or appear, clockwise which is the
     * default behavior.
     */
    public boolean isDrawnClockwise()
    {
        return m_bClockwise;
    }

    /**
     * Sets the direction in which pie charts sections are drawn, or appear.
     * @param directionClockwise if true pie chart sections are drawn
     * clockwise, which is the default behavior. Otherwise they are
     * drawn counter-clockwise, or as the compass is usually displayed.
     */
    public void setDrawnClockwise(boolean directionClockwise)
    {
        m_bClockwise = directionClockwise;
    }
    
    /**
     * Gets the analysis type. Used to get appropriate analysis information
     * instances for each analysis type.
     * 
     * @return the analysis type. 
     */    
    public AnalysisLayerType getType()
    {
        return AnalysisLayerType.PIE_CHART;
    }

    /**
     * Gets the analysis information for this type of layer. 
     * 
     * @param f feature to compute aggregate statistics from.
     * @return analysis information for drawing  this type of layer.
     */    
    public AnalysisInfo computeInfo(Feature f) throws Exception 
    {
        return new PieChartAnalysisInfo(f,this);
    }

    /**
     * Draws a pie chart. This is
     * the implementation of method from {@link AnalysisLayerProperties}
     * which handles pie charts.
     *
     * @param analysisInfo info about aggregate stats of a feature to draw
     * @param renderer renderer that does the primitive drawing
     * @throws Exception if error in drawing aggregate stats
     */
    public void draw(AnalysisInfo analysisInfo, Renderer2 renderer) throws Exception
    {
        // Callers must pass the info produced by computeInfo; any other AnalysisInfo fails this
        // cast.
        PieChartAnalysisInfo info = (PieChartAnalysisInfo)analysisInfo;
        if (info.isEmpty())
            return;
        DoubleRect bounds = getBounds(analysisInfo);

        // offset bounds for half pie charts
        if (m_pieChartType == PieChartType.HALF_PIES)
        {
            // Shifts a half pie along y by a quarter of the chart size, e.g. a size of 40 moves
            // the bounds by 10.
            double d = getSize(analysisInfo) / 4.0F;
            bounds.offset(0, d);
        }

        // Determine the order in which to draw the pie slices
        int colCount = m_colNames.size();
        // Arc2D angles grow counter-clockwise. Walking the columns from last to first while the
        // angle still grows makes the columns appear in clockwise order. Example: 3 columns, start
        // 180, sweeps 90, 60, 30 gives column 2 at 180-270, column 1 at 270-330 and column 0 at
        // 330-360.
        int begIdx = m_bClockwise ? colCount - 1 : 0;
        int endIdx = m_bClockwise ? 0 : colCount - 1;
        // Half pies always start at 0, whatever start angle has been set; only full pies use
        // m_startAngle.
        float currentAngle = m_pieChartType == PieChartType.FULL_PIES ? m_startAngle : 0;

        for (int i = begIdx; m_bClockwise ? i >= endIdx : i <= endIdx; i += m_bClockwise ? -1 : 1)
        {
            // Sweeps are indexed by column, so getSweeps() must have at least as many entries as
            // m_colNames.
            float sectionArc = info.getSweeps()[i];

            // Only sections with a positive arc angle are drawn
            if (!(sectionArc > 0)) continue;

            m_arc.setArc(bounds.xmin, bounds.ymin, bounds.width(), bounds.height(), currentAngle,
                         sectionArc, Arc2D.PIE);

            try
            {
                renderer.pushRendition((Rendition)m_sectionFillStyles.get(i));
                renderer.fillAndDrawShape(m_arc);
            }
            finally
            {
                // Popped in finally so the renderer's rendition stack stays balanced even when
                // filling throws.
                renderer.popRendition();
            }
            // Skipped sections do not advance the angle, so the next drawn slice starts where the
            // last drawn one ended.
            currentAngle += sectionArc;
        }
    }

    /**
     * Computes the layer name by prefixing the given name, and stores it.
     *
     * @param mapJName name to append to the pie chart layer prefix
     * @return computed name
     */
    public String computeName(String mapJName)
    {
        // Always starts from the prefix, so repeated calls replace the name rather than adding to
        // it.
        StringBuffer sb = new StringBuffer(PIES_PREFIX);
        sb.append(mapJName);
        m_name = sb.toString();
        return m_name;
    }

}
