package com.zalberio.xmlprot.maplayers;

import com.zalberio.xmlprot.XMLUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jdom.DataConversionException;
import org.jdom.Element;

/** This class is used to ensure that map layers are handled in the correct order.
 * When determining the correct order of layers, we check the "Level" property if it has
 * been set correctly. If it has not been set correctly, then we sort
 * all of the MapImageRequestLayer elements in the order that we believe to be correct.
 */

public class MapLayerList
{
  /** keeps the layers. */
  private List layers = null;

  /** creates a new map layer list.
   * @param mapImageRequestLayerList the MapImageRequestLayerList element.
   */
  public MapLayerList(Element mapImageRequestLayerList)
  {
    layers = XMLUtils.copyChildren (mapImageRequestLayerList.getChildren("MapImageRequestLayer"));

    // now we need to check whether "Level" is correctly set,
    // in which case we just reverse the order,
    // or not correctly set, in which case we need to do our own sort.
    Element thisLayer = null;
    int thisLevel = 0;
    // Levels count as correct only when they run 1, 2, 3… in document order. For example, 1, 2, 4
    // fails at the third layer and stops the scan.
    boolean correct = true;
    for (Iterator itr = iterator(); itr.hasNext();)
    {
      Element element = (Element)itr.next();
      try
      {
        // Every layer needs an integer Level attribute; a non-integer value is rethrown as
        // ClassCastException.
        int level = element.getAttribute("Level").getIntValue();
        correct = level == thisLevel + 1;
        thisLevel = level;
      }
      catch (DataConversionException ex)
      {
        throw new ClassCastException(ex.getMessage());
      }
      if (!correct)
        break;
    }

    // Correct levels are reversed so the highest comes first, e.g. 1, 2, 3 becomes 3, 2, 1.
    // Otherwise the comparator decides the order.
    if (correct)
      Collections.reverse(layers);
    else
      Collections.sort(layers, new LayerLevelComparator(false));
  }

  /** copies the map layers. */
  private void copyLayers(Element mapImageRequestLayerList)
  {
    List mapLayers = mapImageRequestLayerList.getChildren("MapImageRequestLayer");
    layers = new ArrayList();
    for (Iterator itr = mapLayers.iterator(); itr.hasNext();)
    {
      Element layer = (Element)itr.next();
      layers.add((Element)layer.clone());
    }
  }

  /** returns the iterator over the map layer listr. */
  public Iterator iterator()
  {
    return layers.iterator();
  }
}
