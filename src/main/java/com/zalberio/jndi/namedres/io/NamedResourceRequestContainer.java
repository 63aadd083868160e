package com.zalberio.jndi.namedres.io;

import com.zalberio.jndi.namedres.NamedResourceRepository;
import com.zalberio.jndi.namedres.NamedResourceUtil;
import com.zalberio.xml.XMLSerializable;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * A helper class that provides a general wrapper for performing
 * XML standard operations on a single NamedResourceRequest.
 */
public abstract class NamedResourceRequestContainer implements NamedResourceRequest {

	/**
	 * The wrapped request; null until set or the one-argument constructor assigns it. Both toXML
	 * and process need it.
	 */
	private NamedResourceRequest m_childRequest;

	/**
	 * Default constructor to support persistence facility
	 */
	protected NamedResourceRequestContainer() {
	}

	/**
	 * Constructor.
	 *
	 * @param child The NamedResourceRequest instance to wrap.
	 */
	protected NamedResourceRequestContainer(final NamedResourceRequest child) {
		m_childRequest = child;
	}

	/*
	 * Initializes this NamedResourceRequestContainer from the supplied XML element.
	 *
	 * @param   elem The element which contains this object's tag and state
	 * @throws  JDOMException if this object's XML representation is invalid
	 */
	public void set(Element elem) throws JDOMException {

		// we extract the first child as the state holder
		Element echild = (Element) (elem.getChildren().iterator().next());
		// Only the first child element is used and any others are ignored. With no children, the
		// iterator throws NoSuchElementException before this point. Rebuild failures surface as a
		// JDOMException carrying only the original message.
		try {
			m_childRequest = (NamedResourceRequest)NamedResourceUtil.createPersistable(echild, "Request");
		} catch (Exception e) {
			throw new JDOMException(e.getMessage());
		}
	}

	/*
	 * Transform this container's child to an equivalent XML Element of the
	 * proper serialization.
	 *
	 * @return a JDOM XML Element
	 */
	public Element toXML() {
		// Mirrors set: the child's own XML nested inside a root named by getRootTagName.
		Element eThis = new Element(getRootTagName());
		eThis.addContent(m_childRequest.toXML());
		return eThis;
	}

	/*
	 * Processes this NamedResourceRequestContainer by delegating to the
	 * wrapped NamedResourceRequest.
	 *
	 * @param server the server on which to process this request
	 * @return the processed XMLSerializable
	 * @throws Exception
	 */
	public XMLSerializable process(NamedResourceRepository server) throws Exception {
		// exceptions from the wrapped request are passed on to the caller
		return m_childRequest.process(server);
	}

	/**
	 * Getter method for the tag-name that will be used to represent
	 * this <code>NamedResourceRequestContainer</code> when serialized.
	 * @return the tag-name that will be used to represent
	 * this <code>NamedResourceRequestContainer</code> when serialized.
	 */
	protected abstract String getRootTagName();
}
