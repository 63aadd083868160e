package com.zalberio.jndi.namedres.io;

import com.zalberio.jndi.namedres.NamedResourceRepository;
import com.zalberio.xml.XMLSerializable;
import com.zalberio.xmlprot.FaultResponse;
import com.zalberio.xmlprot.maplayers.MapCommonElements;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * A NamedResourceRequest for removing a NamedResource.
 */
public class RemoveResourceRequest implements NamedResourceRequest {
	private String m_path;
	private String m_name;

	/**
	 * Default constructor for persistence support
	 */
	public RemoveResourceRequest() {
		// empty
	}

	/**
	 * Creates a new RemoveResourceRequest.
	 *
	 * @param path The path of the named resource to remove.
	 * @param name The name of the named resource to remove.
	 */
	public RemoveResourceRequest(String path, String name) {
		m_path = path;
		m_name = name;
	}

	/*
	 * Initializes this RemoveResourceRequest object from the supplied XML element.
	 *
	 * @param 	elem The XML element that contains the persistent state for this object.
	 * @throws 	JDOMException
	 */
	public void set(Element elem) throws JDOMException {

		// first, extract the fully qualified resource path and name
		Element erid = elem.getChild("ResourceID");
		// ResourceID is required; without it erid is null and this call throws. An absent path
		// becomes empty, and an absent name stays null.
		m_path = erid.getChildText("ResourcePath");
		if (m_path == null) {
			m_path = "";
		}
		
		m_name = erid.getChildText("ResourceName");

	}

	/*
	 * Transforms this RemoveResourceRequest object to an equivalent
	 * cargo (i.e. a JDOM XML Element in the proper format)
	 *
	 * @return   A JDOM XML Element representing this RemoveResourceRequest.
	 */
	public Element toXML() {
		// Uses the same ResourceID layout that set reads.
		Element result = new Element("RemoveResource");
		// and add the fully qualified resource name representation
		result.addContent(MapCommonElements.createNamedResource("", m_path, m_name));
		return result;
	}

	/**
	 * Removes the NamedResource from the NamedResourceRepository.
	 *
	 * @param	server the NamedResourceRepository from which to remove the resource.
	 * @return  A NamedResourceEditResponse instance if successful, else a
	 * FaultResponse instance.
	 * @throws  Exception
	 */
	public XMLSerializable process(NamedResourceRepository server) throws Exception {

		XMLSerializable result;
		// Any failure becomes a NamedResourceFaultResponse with the exception message. On success
		// the response reports the name, not the path, with action "remove".
		try {
			server.removeResource(m_path, m_name);
			result = new NamedResourceEditResponse(m_name, "remove");
		}
		catch (Exception e) {
			result = new FaultResponse("NamedResourceFaultResponse", e.getMessage());
		}
		return result;

	}

}
