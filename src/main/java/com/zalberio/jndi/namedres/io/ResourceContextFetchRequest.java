package com.zalberio.jndi.namedres.io;

import com.zalberio.jndi.namedres.NamedResourceRepository;
import com.zalberio.jndi.namedres.NamedResourceUtil;
import com.zalberio.xml.XMLSerializable;
import com.zalberio.xmlprot.FaultResponse;
import com.zalberio.xmlprot.maplayers.MapCommonElements;

import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * A NamedResourceRequest for fetching a NamedResourceContext.
 */
public class ResourceContextFetchRequest implements NamedResourceRequest {
	private String m_path;
	private String m_name;
	private boolean m_bNameOnly;
	private boolean m_bIncludeMetadata;
	private boolean m_bIncludeDTD;
	private boolean m_bIncludeXML;
		
	/**
	 * Default constructor for persistence facility support
	 */
	public ResourceContextFetchRequest() {
		// empty
	}

	/**
	 * Creates a new ResourceContextFetchRequest for
	 * the specified NamedResourceContext.
	 */
	public ResourceContextFetchRequest(String path, String name, boolean nameOnly) {
		m_path = path;
		m_name = name;
		m_bNameOnly = nameOnly;
	}

	/*
	 * Initializes this ResourceContextFetchRequest object from the supplied XML element.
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


		// second, get any constraints specified
		Element erc = elem.getChild("ContextResponseConstraints");
		// Unlike NamedResourceFetchRequest, an absent constraints element or attribute means
		// false, so a bare request is name-only.
		m_bIncludeMetadata = false;
		m_bIncludeDTD = false;
		m_bIncludeXML = false;
		if (erc != null) {
			m_bIncludeMetadata = getConstraintValue(erc, "IncludeMetadata");
			m_bIncludeDTD = getConstraintValue(erc, "IncludeResourceDTD");
			m_bIncludeXML = getConstraintValue(erc, "IncludeResourceXML");
		}
		// finally, modify the nameOnly semantics accordingly
		// if we have no constraint data then this is a name only
		m_bNameOnly = !(m_bIncludeMetadata || m_bIncludeDTD || m_bIncludeXML);
	}
	
	/*
	 * Transforms this ResourceContextFetchRequest object to an equivalent
	 * cargo (i.e. a JDOM XML Element in the proper format)
	 *
	 * @return   A JDOM XML Element representing this ResourceContextFetchRequest.
	 */
	public Element toXML() {
		// first, assemble the main representation
	   Element e = new Element("ResourceContextFetchRequest");
	   
	   // and add the fully qualified resource name representation
	   e.addContent(MapCommonElements.createNamedResource("", m_path, m_name));
	   
	   // and add any constraint data
	   // common-case optimization: we don't add the constraints if
	   // we are only getting names
	   if (!m_bNameOnly) {
			// Written only for non-name-only requests, always with all three flags true whatever
			// the individual values. A name-only request omits it, which set reads back as
			// name-only.
			Element erc = new Element("ContextResponseConstraints");
			erc.setAttribute("IncludeMetadata", "true");
			erc.setAttribute("IncludeResourceDTD", "true");
			erc.setAttribute("IncludeResourceXML", "true");
			e.addContent(erc);
	   }
	   return e;
	}
	
	/**
	 * Fetches the NamedResourceContext from the NamedResourceRepository.
	 *
	 * @param 	server The NamedResourceRepository on which to execute the operation.
	 * @return  A ResourceContextFetchResponse instance if successful, else a
	 * FaultResponse instance.
	 * @throws  Exception
	 */
	public XMLSerializable process(NamedResourceRepository server) throws Exception {

		XMLSerializable result;
		try {
			// Only the name-only flag reaches the repository; the three include flags shape just
			// the response. The response is labelled with the composed full context name.
			java.util.List nrs = server.fetchResources(m_path, m_name, m_bNameOnly);
			String path = NamedResourceUtil.composeName(m_path, m_name);
			result = new ResourceContextFetchResponse(path, nrs, m_bIncludeMetadata, m_bIncludeDTD, m_bIncludeXML);
		}
		catch (Exception e) {
			result = new FaultResponse("ResourceContextFaultResponse", e.getMessage());
		}
		return result;

	}
	
	/**
	 * Gets the value of the constraint.
	 * 
	 * @param elem
	 * @param constraintAttrName
	 * @return boolean
	 * @throws JDOMException
	 */
	private boolean getConstraintValue(Element elem, String constraintAttrName) throws JDOMException {
		Attribute constraintAttr;
		constraintAttr = elem.getAttribute(constraintAttrName);
		// Defaults to false, so an absent attribute excludes that part.
		boolean bVal = false;
		if (constraintAttr != null) {
			bVal = constraintAttr.getBooleanValue();
		}
		return bVal;
	}
}
