package com.zalberio.mapj;

import com.zalberio.dp.Feature;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.analysis.AnalysisInfo;
import com.zalberio.graphics.analysis.StackedBarInfo;
import com.zalberio.graphics.Renderer2;
import com.zalberio.util.Position;

import java.util.List;

/**
 * Stores properties for creating stacked bar charts layers
 */
public class StackedBarChartProperties extends BarChartProperties
{
    /**
     * Creates a new instance of this class with defaults.
     */
    public StackedBarChartProperties()
    {
        super();
    }

    /**
     * Creates a new instance of this class setting the columns that will be
     * aggregated.
     *
     * @param fieldNames list containing displayable names of the
     *        columns that will have their data retrieved and aggregated.
     */
    public StackedBarChartProperties(List fieldNames)
    {
        super(fieldNames);
    }

    /**
     * @param source the source to make this instance a copy of 
     */
    protected StackedBarChartProperties(StackedBarChartProperties source)
    {
        super(source);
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
        return new StackedBarChartProperties(this);
    }

    /**
     * Gets the analysis type. Used to get appropriate analysis information
     * instances for each analysis type.
     *
     * @return the analysis type.
     */
    public AnalysisLayerType getType()
    {
        return AnalysisLayerType.STACKED_BAR_CHART;
    }

    /**
     * Gets the analysis information for this type of layer.
     *
     * @param f feature to compute aggregate statistics from.
     * @return analysis information for drawing  this type of layer.
     */
    public AnalysisInfo computeInfo(Feature f) throws Exception
    {
        return new StackedBarInfo(f,this);
    }

    /**
     * Draws a stacked bar chart. This is
     * the implementation of method from {@link AnalysisLayerProperties}
     * which handles stacked bar charts.
     *
     * @param analysisInfo info about aggregate stats of a feature to draw
     * @param renderer renderer that does the primitive drawing
     * @throws Exception if error in drawing aggregate stats
     */
    public void draw(AnalysisInfo analysisInfo, Renderer2 renderer) throws Exception
    {
        StackedBarInfo info = (StackedBarInfo)analysisInfo;

        // If there is no information there is no drawing to do
        if (info.isEmpty())
            return;

        float totalLength = getSize( info );
        float halfLength = m_width/2f;
        float anchorX = (float)analysisInfo.getAnchorPoint().x;
        float anchorY = (float)analysisInfo.getAnchorPoint().y;
        float currentLength = 0;
        float eachBarWidth = m_width;
        // Only position case 4 uses this offset, and it is non-zero only for CENTER, so the whole
        // stack is centred on the anchor.
        float middleOfStacked = m_pos == Position.CENTER ? totalLength / 2 : 0;

        for (int i = 0; i < info.getSectionPercentages().length; i++)
        {
            // Each section is its share of the total length, e.g. 60 * 0.25 = 15.
            float barHeight = totalLength * info.getSectionPercentages()[i];

            // Stacks growing toward smaller x or y add the section before placing the rectangle,
            // so its origin is the far end. Stacks growing toward larger x or y place it first and
            // add afterwards. Cases 1, 4 and 7 stack vertically; the others stack horizontally.
            switch (m_pos.intValue())
            {
                case 0:
                    currentLength += barHeight;
                    m_rect.setRect(anchorX - currentLength, anchorY-m_width, barHeight, eachBarWidth);
                    break;
                case 1:
                    currentLength += barHeight;
                    m_rect.setRect(anchorX-halfLength, anchorY-currentLength, eachBarWidth, barHeight);
                    break;
                case 2:
                    m_rect.setRect(anchorX + currentLength, anchorY-m_width, barHeight, eachBarWidth);
                    currentLength += barHeight;
                    break;
                case 3:
                    currentLength += barHeight;
                    m_rect.setRect(anchorX - currentLength, anchorY-halfLength, barHeight, eachBarWidth);
                    break;
                case 4:
                    currentLength += barHeight;
                    m_rect.setRect(anchorX-halfLength, anchorY + middleOfStacked-currentLength, eachBarWidth, barHeight);
                    break;
                case 5:
                    m_rect.setRect(anchorX + currentLength, anchorY-halfLength, barHeight, eachBarWidth);
                    currentLength += barHeight;
                    break;
                case 6:
                    currentLength += barHeight;
                    m_rect.setRect(anchorX - currentLength, anchorY, barHeight, eachBarWidth);
                    break;
                case 7:
                    m_rect.setRect(anchorX - halfLength, anchorY + currentLength, eachBarWidth, barHeight);
                    currentLength += barHeight;
                    break;
                case 8:
                    m_rect.setRect(anchorX + currentLength, anchorY, barHeight, eachBarWidth);
                    currentLength += barHeight;
                    break;
            }

            // Sections are matched to fill styles by index, so there must be at least as many
            // styles as percentages.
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
