/*
 * Pairs set, which takes a JDOM element, with toXML, which produces one.
 */
package com.zalberio.xml;

import org.jdom.Element;
import org.jdom.JDOMException;

public interface XMLSerializable {
	
	public void set(Element e) throws JDOMException;

	public Element toXML();
}
