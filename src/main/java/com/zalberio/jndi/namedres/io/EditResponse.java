package com.zalberio.jndi.namedres.io;

import com.zalberio.xml.XMLSerializable;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Returned in case of successful add/remove/rename of a NamedResource or NamedResourceContext. 
 */
public abstract class EditResponse implements XMLSerializable {
	private String m_name;
	/**
	 * Assigned only by the four-argument constructor. set reads the child of this name, so it must
	 * already hold a value before set is called.
	 */
	private String m_nameTag;
	private String m_nameOfEdited;
	private String m_action;

	public EditResponse() {
		super();
	}

	/**
	 * Creates an EditResponse.
	 *
	 * @param resourceElementName The XML element name to use to denote the 
	 * NamedResource or NamedResourceContext.
	 * @param nameElementName The XML element name to use to denote the name of the 
	 * NamedResource or NamedResourceContext.
	 * @param resourceName The resource name of the resource that was edited
	 * @param action The action that was performed
	 */
	public EditResponse(String resourceElementName, String nameElementName, String resourceName, String action) {
		m_name = resourceElementName;
		m_nameTag = nameElementName;
		m_nameOfEdited = resourceName;
		m_action = action;
	}
	
	
	/*
	 * Initializes this EditResponse object from the supplied XML element.
	 *
	 * @param 	elem The XML element that contains the persistent state for this object.
	 * @throws 	JDOMException
	 */
	public void set(Element elem) throws JDOMException {
		// Restores only the edited name and the action; the element names are not read from XML.
		m_nameOfEdited = elem.getChildText(m_nameTag);
		m_action = elem.getAttributeValue("Action");
	}
	
	
	/*
	 * Transforms this EditResponse object to an equivalent
	 * cargo (i.e. a JDOM XML Element in the proper format)
	 *
	 * @return   A JDOM XML Element representing this EditResponse.
	 */
	public Element toXML() {
		// The action goes on the root as an attribute, and the edited name is the text of a child
		// named m_nameTag.
		Element e = new Element(m_name);
		Element er = new Element(m_nameTag);
		er.setText(m_nameOfEdited);
		e.addContent(er);
		e.setAttribute("Action", m_action);
		return e;
	}


}
