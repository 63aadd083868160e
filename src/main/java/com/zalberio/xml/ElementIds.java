/*
 * Sets a JDOM element's id attribute with no namespace, replacing any earlier id.
 */
package com.zalberio.xml;

import org.jdom.Element;
import org.jdom.Namespace;

public class ElementIds {

	private ElementIds() {}

	public static final String ID_ATTRIBUTE = "id";
	
	public static final void setId(Element element, String id) {
		element.setAttribute(ID_ATTRIBUTE, id, Namespace.NO_NAMESPACE);
	}
	
}
