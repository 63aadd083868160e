package com.zalberio.jndi.namedres.io;

import com.zalberio.jndi.namedres.NamedResourceRepository;
import com.zalberio.xml.XMLSerializable;
import com.zalberio.xmlprot.FaultResponse;
import com.zalberio.xmlprot.maplayers.MapCommonElements;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * A NamedResourceRequest for renaming a NamedResource.
 */
public class RenameResourceRequest implements NamedResourceRequest {
	private String m_path;
	private String m_oldName;
	private String m_newName;

	/**
	 * Default constructor for persistence support
	 */
	public RenameResourceRequest() {
		// empty
	}

	/**
	 * Creates a RenameResourceRequest.
	 *
	 * @param path the NamedResource's path.
	 * @param oldName the old NamedResource's name.
	 * @param newName the new NamedResource's name.
	 */
	public RenameResourceRequest(String path, String oldName, String newName) {
		m_path = path;
		m_oldName = oldName;
		m_newName = newName;
	}

	/*
	 * Initializes this RenameResourceRequest object from the supplied XML element.
	 *
	 * @param 	elem The XML element that contains the persistent state for this object.
	 * @throws 	JDOMException
	 */
	public void set(Element elem) throws JDOMException {

		// first, extract the fully qualified resource path 
		Element erid = elem.getChild("ResourceID");
		// ResourceID is required; without it erid is null and this call throws. An absent path
		// becomes empty.
		m_path = erid.getChildText("ResourcePath");
		if (m_path == null) {
			m_path = "";
		}
		// and the names
		m_oldName = erid.getChildText("ResourceName");
		// The same tag at two levels: the old name is the ResourceName inside ResourceID, and the
		// new name is a ResourceName directly under the root.
		m_newName = elem.getChildText("ResourceName");

	}

	/*
	 * Transforms this RenameResourceRequest object to an equivalent
	 * cargo (i.e. a JDOM XML Element in the proper format)
	 *
	 * @return   A JDOM XML Element representing this RenameResourceRequest.
	 */
	public Element toXML() {
		Element result = new Element("RenameResource");

		// and add the fully qualified resource name representation
		result.addContent(MapCommonElements.createNamedResource("", m_path, m_oldName));
		// Must stay a direct child of the root, outside ResourceID. set reads the new name from
		// there, and getChildText looks only at direct children.
		Element ern = new Element("ResourceName");
		ern.setText(m_newName);
		result.addContent(ern);
		return result;
	}

	/**
	 * Renames the NamedResource in the NamedResourceRepository.
	 *
	 * @param	server the NamedResourceRepository on which to execute the operation.
	 * @return  A NamedResourceEditResponse instance if successful, else a
	 * FaultResponse instance.
	 * @throws  Exception
	 */
	public XMLSerializable process(NamedResourceRepository server) throws Exception {

		XMLSerializable result;
		try {
			server.renameResource(m_path, m_oldName, m_newName);
			// The response reports the new name; the path is not included.
			result = new NamedResourceEditResponse(m_newName, "rename");
		}
		catch (Exception e) {
			result = new FaultResponse("NamedResourceFaultResponse", e.getMessage());
		}
		return result;

	}
}
