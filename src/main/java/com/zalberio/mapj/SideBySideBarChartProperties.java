package com.zalberio.mapj;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.analysis.AnalysisInfo;
import com.zalberio.graphics.analysis.SideBySideBarAnalysisInfo;
import com.zalberio.graphics.Renderer2;
import com.zalberio.util.RoundOff;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Stores properties for creating side by side bar charts layers
 */
public class SideBySideBarChartProperties extends BarChartProperties
{

    /**
     * Default setting for the scale of the individual bars within a side by side
     * bar chart.  The default scale option is graduated scale.
     */
    public static final boolean DEFAULT_INDEPENDENT_SCALE = false;
    private boolean m_bIndependentScale;
    /**
     * Range trackers filled by setupForComputing and computeInfo; transient, so they are only
     * valid during one compute pass.
     */
    private transient double m_minValue, m_maxValue;
    private transient double[] m_minValues, m_maxValues;

    /**
     * Constructs a new instance of this class, default settings are used.
     */
    public SideBySideBarChartProperties()
    {
        super();
        m_bIndependentScale = DEFAULT_INDEPENDENT_SCALE;
    }

    /**
     * @param fieldNames displayable name of the column that will be used to get values
     */
    public SideBySideBarChartProperties(List fieldNames)
    {
        super(fieldNames);
        m_bIndependentScale = DEFAULT_INDEPENDENT_SCALE;
    }

    /**
     * Constructs a new instance of this class, from the source
     *
     * @param source the source to make this instance a copy of
     */
    protected SideBySideBarChartProperties(SideBySideBarChartProperties source)
    {
        super(source);
        m_bIndependentScale = source.m_bIndependentScale;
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
        return new SideBySideBarChartProperties(this);
    }

    /**
     * @return whether to scale each bar individually
     */
    public boolean isEachBarIndependentlyScaled()
    {
        return m_bIndependentScale;
    }

    /**
     * If each bar is independently scaled, it means length of 1 unit of data
     * is not the same size on a bar for bar height. When independently scaled,
     * each bar is graduated according to the largest data value in it that may
     * not be the same as that in others bars.
     *
     * @param independentlyScaled true if scaled independently
     */
    public void setEachBarIndependentlyScaled(boolean independentlyScaled)
    {
        m_bIndependentScale = independentlyScaled;
    }

    /**
     * The bars are graduated if they are not drawn on independent scales.
     * @return true if the bars are graduated
     */
    public boolean isGraduated()
    {
        return !m_bIndependentScale;
    }

    /**
     * The bars are graduated if they are not drawn on independent scales.
     * This method is provided only to maintain symmetry with
     * {@link com.zalberio.mapj.BarChartProperties#isGraduated}. It does not do anything.
     * @param graduated if true the bars should be graduated.
     */
    public void setGraduated(boolean graduated) { }
    
    /**
     * Gets the analysis type. Used to get appropriate analysis information
     * instances for each analysis type.
     * 
     * @return the analysis type. 
     */    
    public AnalysisLayerType getType()
    {
        return AnalysisLayerType.SIDE_BY_SIDE_BAR_CHART;
    }

    /**
     * Sets up instance variables that are used during computing.
     */
    public void setupForComputing(TableInfo ti)
    {
        super.setupForComputing(ti);
        // Minimums start at Double.MAX_VALUE and maximums at -Double.MAX_VALUE, so the first value
        // replaces both. Double.MIN_VALUE is the smallest positive double and would not work as a
        // maximum seed.
        m_minValue = Double.MAX_VALUE;
        m_maxValue = - Double.MAX_VALUE;
        // One slot per column; computeInfo indexes these by value position, so this must run
        // before computeInfo.
        m_minValues = new double[m_colNames.size()];
        Arrays.fill(m_minValues, Double.MAX_VALUE);
        m_maxValues = new double[m_colNames.size()];
        Arrays.fill(m_maxValues, - Double.MAX_VALUE);
    }             

    /**
     * Gets the analysis information for this type of layer. 
     * 
     * @param f feature to compute aggregate statistics from.
     * @return analysis information for drawing  this type of layer.
     * @throws Exception if an error occurs while computing the side-by-side 
     * bar info
     */    
    public AnalysisInfo computeInfo(Feature f) throws Exception
    {
        SideBySideBarAnalysisInfo sideBySideBarInfo = new SideBySideBarAnalysisInfo(f,this);
        
        final double[] values = sideBySideBarInfo.getValues();
        for (int i = 0; i < values.length; i++)
        {
            // Tracks the range over all columns for graduated scaling and the range per column for
            // independent scaling.
            if (values[i] < m_minValue)
                m_minValue = values[i];
            if (values[i] > m_maxValue)
                m_maxValue = values[i];
            if (values[i] < m_minValues[i])
                m_minValues[i] = values[i];
            if (values[i] > m_maxValues[i])
                m_maxValues[i] = values[i];
        }
        
        return sideBySideBarInfo;
    }
    
    /**
     * This method gets called to finalize the side by side bar info being
     * computed. Each side by side bar info by itself doesn't have enough
     * information to determine the height of an individual bar. This method
     * is called to update all the side by side bar infos after looping
     * through all features being analyzed.
     * 
     * @param allAnalysisInfo an array of info aggregate stats of all features
     */    
    public void updateAllInfos(List allAnalysisInfo)
    {
        if (!m_bIndependentScale) // take range of all columns into account
        {
            Attribute maxAllData;
            // A graduation value that has been set overrides the value computed from the data
            // maximum.
            if (m_gradProps.getValue() == null)
            {
                // calculate the max data value of all columns proportionated
                RoundOff ro = RoundOff.compute(m_maxValue - m_minValue);
                maxAllData = ro.roundDown(new Attribute(m_maxValue));
            }
            else
            {
                maxAllData = m_gradProps.getValue();
            }
            // use the maximum value being charted to guarantee that it is
            // graduated correctly to the graduation size
            double maxGraduation = m_gradProps.getMethod().graduateValue(maxAllData.getDouble());
            for (Iterator it = allAnalysisInfo.iterator(); it.hasNext(); )
            {
                SideBySideBarAnalysisInfo sideBySideBarInfo = (SideBySideBarAnalysisInfo)it.next();
                // Both start at 0, so they hold min(0, lowest height) and max(0, highest height).
                float positiveValSum = 0, negativeValSum = 0;

                for (int i = 0; i < sideBySideBarInfo.getValues().length; i++)
                {
                    // graduate and apply scalar non-linearly
                    double valueGraduation = m_gradProps.getMethod().graduateValue(sideBySideBarInfo.getValues()[i]);
                    // normalize and apply scalar linearly
                    float heightOfTotal = (float)(valueGraduation * m_gradProps.getSize() / maxGraduation);

                    // track the lowest and highest bar heights
                    if (heightOfTotal < negativeValSum)
                        negativeValSum = heightOfTotal;
                    if (heightOfTotal > positiveValSum)
                        positiveValSum = heightOfTotal;
                    sideBySideBarInfo.getBarHeights()[i] = heightOfTotal;
                }
                // Midpoint of the span, e.g. heights 20 and -10 give 5; drawing with position case
                // 4 shifts bars by this amount.
                sideBySideBarInfo.setMiddleOfHeightRange((positiveValSum + negativeValSum) / 2);
            }
        }
        else // individual graduation
        {
            // compute a rounded scale for each bar from its own data range
            double[] scales = new double[m_maxValues.length];
            for (int i = 0; i < scales.length; i++)
            {
                // Each column is scaled against its own rounded maximum, so equal values in
                // different columns can give different heights.
                RoundOff ro = RoundOff.compute(m_maxValues[i] - m_minValues[i]);
                Attribute proportionedRange = ro.roundDown(new Attribute(m_maxValues[i]));
                scales[i] = proportionedRange.getDouble();
            }
            // iterate through each side by side bar info and update the
            // bar heights
            for (Iterator j = allAnalysisInfo.iterator(); j.hasNext(); )
            {
                SideBySideBarAnalysisInfo sideBySideBarInfo = (SideBySideBarAnalysisInfo)j.next();

                float positiveValSum = 0;
                float negativeValSum = 0;
                for (int i = 0; i < sideBySideBarInfo.getValues().length; i++)
                {
                    // normalize and apply scalar where scale is the scale of this column
                    float heightOfTotal = (float)(sideBySideBarInfo.getValues()[i] * m_maxSize / scales[i]);

                    // track the lowest and highest bar heights
                    if (heightOfTotal < negativeValSum)
                        negativeValSum = heightOfTotal;
                    if (heightOfTotal > positiveValSum)
                        positiveValSum = heightOfTotal;
                    sideBySideBarInfo.getBarHeights()[i] = heightOfTotal;
                }
                sideBySideBarInfo.setMiddleOfHeightRange((positiveValSum + negativeValSum) / 2);
            }
        }
    }


    /**
     * Draws a side by side bar chart. This is
     * the implementation of method from {@link AnalysisLayerProperties}
     * which handles side by side bar charts.
     *
     * @param analysisInfo info about aggregate stats of a feature to draw
     * @param renderer renderer that does the primitive drawing
     * @throws Exception if error in drawing aggregate stats
     */
    public void draw(AnalysisInfo analysisInfo, Renderer2 renderer) throws Exception
    {
        SideBySideBarAnalysisInfo info = (SideBySideBarAnalysisInfo)analysisInfo;
        float halfLength = m_width/2f;
        float anchorX = (float)analysisInfo.getAnchorPoint().x;
        float anchorY = (float)analysisInfo.getAnchorPoint().y;
        // The total width is shared equally among the bars, e.g. width 30 with 3 bars gives 10
        // each.
        float eachBarWidth = m_width / info.getBarHeights().length;
        for (int i = 0; i < info.getBarHeights().length; i++)
        {
            float barH = info.getBarHeights()[i];
            float barHAbsVal = Math.abs(barH);
            // Cases 1, 4 and 7 draw vertical bars laid out along x; the rest draw horizontal bars
            // laid out along y. Positive heights extend from the anchor toward smaller x or y and
            // negative ones the other way; Math.abs keeps the rectangle size non-negative.
            switch (m_pos.intValue())
            {
                case 0:
                    m_rect.setRect(anchorX - (barH>0?barH:0), anchorY-m_width + i * eachBarWidth, barHAbsVal, eachBarWidth);
                    break;
                case 1:
                    m_rect.setRect(anchorX - halfLength + i * eachBarWidth, anchorY-(barH>0?barH:0), eachBarWidth, barHAbsVal);
                    break;
                case 2:
                    m_rect.setRect(anchorX + (barH>0?0:barH), anchorY-m_width+ i * eachBarWidth, barHAbsVal, eachBarWidth);
                    break;
                case 3:
                    m_rect.setRect(anchorX - (barH>0?barH:0), anchorY-halfLength + i * eachBarWidth, barHAbsVal, eachBarWidth);
                    break;
                case 4:
                    // Shifted by the middle of the height range so that the group of bars sits
                    // around the anchor.
                    m_rect.setRect(anchorX-halfLength + i * eachBarWidth, anchorY+info.getMiddleOfHeightRange()-(barH>0?barH:0), eachBarWidth, barHAbsVal);
                    break;
                case 5:
                    m_rect.setRect(anchorX + (barH>0?0:barH), anchorY-halfLength + i * eachBarWidth, barHAbsVal, eachBarWidth);
                    break;
                case 6:
                    m_rect.setRect(anchorX - (barH>0?barH:0), anchorY + i * eachBarWidth, barHAbsVal, eachBarWidth);
                    break;
                case 7:
                    m_rect.setRect(anchorX - halfLength + i * eachBarWidth, anchorY+(barH>0?0:barH), eachBarWidth, barHAbsVal);
                    break;
                case 8:
                    m_rect.setRect(anchorX + (barH>0?0:barH), anchorY + i * eachBarWidth, barHAbsVal, eachBarWidth);
                    break;
            }

            // Pushed before the try, so the pop in finally only runs after a successful push.
            renderer.pushRendition((Rendition)m_sectionFillStyles.get(i));
            try
            {
                renderer.fillAndDrawShape(m_rect);
            }
            finally
            {
                renderer.popRendition();
            }
        }
    }

}
