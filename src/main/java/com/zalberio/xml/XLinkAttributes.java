/*
 * Writes href attributes in the xlink namespace; SvgElements.createUse relies on this for its
 * references.
 */
package com.zalberio.xml;

import org.jdom.Element;
import org.jdom.Namespace;

public class XLinkAttributes {
	
	public static Namespace NAMESPACE = Namespace.getNamespace("xlink", "http://www.w3.org/1999/xlink");

	public static final void setHref(Element e, String href) {
        e.setAttribute("href", href, NAMESPACE);
	}
}
