package com.zalberio.jndi.namedres.io;

import com.zalberio.jndi.namedres.NamedResourceRepository;
import com.zalberio.xml.XMLSerializable;
import com.zalberio.xmlprot.FaultResponse;

import javax.naming.NamingException;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * A NamedResourceRequest for editing a NamedResourceContext.
 */
public abstract class ContextEditRequest implements NamedResourceRequest {
	/**
	 * The context path; null until set or the one-argument constructor assigns it.
	 */
	private String m_context;

	/**
	 * Default constructor to support persistence facility
	 */
	protected ContextEditRequest() {
	}

	/**
	 * Creates a ContextEditRequest for the named context
	 *
	 * @param context The context to edit.
	 */
	protected ContextEditRequest(String context) {
		m_context = context;
	}

	/*
	 * Initializes this ContextEditRequest object from the supplied XML element.
	 *
	 * @param 	elem The XML element that contains the persistent state for this object.
	 * @throws 	JDOMException
	 */
	public void set(Element elem) throws JDOMException {

		// extract the context name
		m_context = elem.getChildText("ContextName");
	}


	/*
	 * Transforms this ContextEditRequest object to an equivalent
	 * cargo (i.e. a JDOM XML Element in the proper format)
	 *
	 * @return   A JDOM XML Element representing this ContextEditRequest.
	 */
	public Element toXML() {
		// The layout set reads back: a root named by getRootTagName with one ContextName child
		// holding the context.
		Element e = new Element(getRootTagName());
		Element ecec = new Element("ContextName");
		ecec.setText(m_context);
		e.addContent(ecec);
		return e;
	}


	/**
	 * Edits the context in the NamedResourceRepository.
	 *
	 * @param	server The NamedResourceRepository on which to execute the operation
	 * @return  XMLSerializable
	 * @throws  Exception
	 */
	public XMLSerializable process(NamedResourceRepository server) throws Exception {

		XMLSerializable result;
		// Any failure, runtime ones included, becomes a ResourceContextFaultResponse carrying only
		// the exception message, so a failed edit does not throw from process.
		try {
			editContext(server);
			result = new ResourceContextEditResponse(m_context, getAction());
		}
		catch (Exception e) {
			result = new FaultResponse("ResourceContextFaultResponse", e.getMessage());
		}
		return result;

	}

	protected String getContext() {
		return m_context;
	}

	protected abstract String getRootTagName();
	/**
	 * Subclasses make the repository call. Their exceptions reach process, which turns them into a
	 * fault response.
	 */
	protected abstract void editContext(NamedResourceRepository server) throws NamingException;
	protected abstract String getAction();


}
