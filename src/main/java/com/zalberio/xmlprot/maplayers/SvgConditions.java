package com.zalberio.xmlprot.maplayers;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Element;

/**
 * SVG options of an image request: the event handlers to set on the SVG root, written as
 * SvgConditions &gt; Event[@Name, @Handler]*.
 */
public class SvgConditions
{
  private Map events;

  /** Reads the events of a SvgConditions element. */
  public SvgConditions(Element svgConditions)
  {
    for (Iterator it = svgConditions.getChildren("Event").iterator(); it.hasNext();) {
      Element e = (Element) it.next();
      if (events == null)
        events = new HashMap();
      events.put(e.getAttributeValue("Name"), e.getAttributeValue("Handler"));
    }
  }

  /** Event attribute name (e.g. onload) to handler script; null when there are none. */
  public Map getEvents()
  {
    return events;
  }

  Element toElement()
  {
    Element e = new Element("SvgConditions");
    if (events != null)
      for (Iterator it = events.entrySet().iterator(); it.hasNext();) {
        Map.Entry en = (Map.Entry) it.next();
        Element ev = new Element("Event");
        ev.setAttribute("Name", (String) en.getKey());
        ev.setAttribute("Handler", (String) en.getValue());
        e.addContent(ev);
      }
    return e;
  }
}
