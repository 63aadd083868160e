/*
 * Feeds four labels, some overlapping and one apart, to a LabelProcessor over a 400 by 200 image
 * and checks which survive placement, by the text of each PlacedLabel it returns.
 */
package com.zalberio.graphics.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.graphics.TextureRenderer;
import com.zalberio.labeltheme.LabelInfo;
import com.zalberio.mapj.LabelProperties;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.LabelInfoPool;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LabelProcessorTest {

  /**
   * A 12 point SansSerif label anchored at the origin, left and baseline aligned, single line and
   * static, whose placement priority is the given number.
   */
  private static LabelInfo label(String text, double priority) {
    Rendition r = new RenditionImpl();
    r.setValue(Rendition.FONT_FAMILY, "SansSerif");
    r.setValue(Rendition.FONT_SIZE, new Integer(12));
    LabelInfo info = new LabelInfo();
    info.init(r, new LabelPriority(0, priority), new DoublePoint(0, 0), LabelProperties.HORIZ_ALIGN_LEFT,
        LabelProperties.VERT_ALIGN_BASELINE, LabelProperties.MULTILINE_TEXT_OFF, LabelProperties.GEOMETRY_STATIC,
        null, false, false, false, false, false, text);
    return info;
  }

  @Test
  public void higherPriorityDisplacesOverlappingLabel() {
    BufferedImage img = new BufferedImage(400, 200, BufferedImage.TYPE_INT_ARGB);
    LabelProcessor processor = new LabelProcessor(400, 200, new TextureRenderer(img), new LabelInfoPool());

    // Springfield, Shelbyville and Ogdenville sit within a few pixels of one another; Far away at
    // (300, 50) clashes with none of them.
    processor.processLabel(new LabelAnchor(new DoublePoint(100, 100)), label("Springfield", 1));
    processor.processLabel(new LabelAnchor(new DoublePoint(300, 50)), label("Far away", 1));
    processor.processLabel(new LabelAnchor(new DoublePoint(106, 103)), label("Shelbyville", 5));
    processor.processLabel(new LabelAnchor(new DoublePoint(104, 98)), label("Ogdenville", 2));

    List names = new ArrayList();
    for (int i = 0; i < processor.getProcessedLabels().size(); i++) {
      names.add(((PlacedLabel) processor.getProcessedLabels().get(i)).getLabelString());
    }
    // Priority 5 wins the cluster over 1 and 2, leaving Shelbyville and Far away.
    assertEquals(2, names.size());
    assertTrue(names.contains("Shelbyville"));
    assertTrue(names.contains("Far away"));
  }
}
