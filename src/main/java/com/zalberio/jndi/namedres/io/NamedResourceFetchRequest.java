package com.zalberio.jndi.namedres.io;

import com.zalberio.jndi.namedres.NamedResource;
import com.zalberio.jndi.namedres.NamedResourceRepository;
import com.zalberio.xml.XMLSerializable;
import com.zalberio.xmlprot.FaultResponse;
import com.zalberio.xmlprot.maplayers.MapCommonElements;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * A NamedResourceRequest for fetching a NamedResource.
 */
public class NamedResourceFetchRequest implements NamedResourceRequest {
	private String m_path;
	private String m_name;

	private boolean m_bIncludeMetadata;
	private boolean m_bIncludeDTD;
	private boolean m_bIncludeXML;
	private boolean m_bIncludeInfo;

	/**
	 * Bits 2, 4, 8 and 0x20 are the metadata, DTD, resource XML and info flags that toXML writes.
	 * A value of exactly 1 means a name-only fetch.
	 */
	private int m_constraints;

	/**
	 * Default constructor for persistence support
	 */
	public NamedResourceFetchRequest() {
		// empty
	}

	/**
	 * Creates a new NamedResourceFetchRequest for
	 * the specified NamedResource.
	 */
	public NamedResourceFetchRequest(String path, String name, boolean nameOnly) {
		m_path = path;
		m_name = name;
		// 47 is 1 + 2 + 4 + 8 + 0x20, with every include bit on. 1 has none of them, which
		// nameOnly() reads as name-only. The boolean include flags stay false here; only the
		// setters keep them in step with the bits.
		m_constraints = (nameOnly) ? 1 : 47;
		m_bIncludeMetadata = m_bIncludeDTD = m_bIncludeXML = m_bIncludeInfo = !nameOnly; // process sends these flags
	}

	/*
	 * Initializes this NamedResourceFetchRequest object from the supplied XML element.
	 *
	 * @param 	elem The XML element that contains the persistent state for this object.
	 * @throws 	JDOMException
	 */
	public void set(Element elem) throws JDOMException {

		// first, extract the fully qualified resource path and name
		Element erid = elem.getChild("ResourceID");
		// ResourceID must be present: getChild returns null without it and this call throws. A
		// missing path becomes empty, and a missing name stays null.
		m_path = erid.getChildText("ResourcePath");
		if (m_path == null) {
			m_path = "";
		}

		m_name = erid.getChildText("ResourceName");


		// second, get any constraints specified
		Element erc = elem.getChild("ResourceResponseConstraints");
		// With no constraints element every part is included, and a missing attribute also counts
		// as true.
		m_bIncludeMetadata = true;
		m_bIncludeDTD = true;
		m_bIncludeXML = true;
		m_bIncludeInfo = true;

		if (erc != null) {
			m_bIncludeMetadata = getConstraintValue(erc, "IncludeMetadata");
			m_bIncludeDTD = getConstraintValue(erc, "IncludeResourceDTD");
			m_bIncludeXML = getConstraintValue(erc, "IncludeResourceXML");
			m_bIncludeInfo = getConstraintValue(erc, "IncludeInfo");
		}


		// and now assign the explicit value
		m_constraints = NamedResource.computeConstraints(m_bIncludeMetadata, m_bIncludeDTD, m_bIncludeXML, m_bIncludeInfo, false);
	}

	/*
	 * Transforms this NamedResourceFetchRequest object to an equivalent
	 * cargo (i.e. a JDOM XML Element in the proper format)
	 *
	 * @return   A JDOM XML Element representing this NamedResourceFetchRequest.
	 */
	public Element toXML() {
		// first, assemble the main representation
		Element e = new Element("NamedResourceFetchRequest");

		// and add the fully qualified resource name representation
		e.addContent(MapCommonElements.createNamedResource("", m_path, m_name));

		// and add any constraint data
		// common-case optimization: we don't add the constraints if
		// everything is allowed through
		if (m_constraints != 47) {
			// Written only when the bits differ from 47, so an all-inclusive request has no
			// constraints element and set's all-true default restores it. Example: 47 with the XML
			// bit cleared is 39, which writes IncludeResourceXML="false" and the other three
			// "true".
			Element erc = new Element("ResourceResponseConstraints");
			erc.setAttribute("IncludeMetadata", (m_constraints & 2) == 2 ? "true" : "false");
			erc.setAttribute("IncludeResourceDTD", (m_constraints & 4) == 4 ? "true" : "false");
			erc.setAttribute("IncludeResourceXML", (m_constraints & 8) == 8 ? "true" : "false");
			erc.setAttribute("IncludeInfo", (m_constraints & 0x20) == 0x20 ? "true" : "false");
			e.addContent(erc);
		}
		return e;
	}

	/**
	 * Fetches the NamedResource from the NamedResourceRepository.
	 *
	 * @param	server The NamedResourceRepository on which to execute the query.
	 * @return  A NamedResourceFetchResponse instance if successful, else a
	 * FaultResponse instance.
	 * @throws  Exception
	 */
	public XMLSerializable process(NamedResourceRepository server) throws Exception {

		XMLSerializable result;
		try {
			// The fetch is name-only when the constraints equal exactly 1. The response receives
			// the four boolean flags, not the bits.
			NamedResource nr = server.fetchResource(m_path, m_name, nameOnly());
			result = new NamedResourceFetchResponse(nr, m_bIncludeMetadata, m_bIncludeDTD, m_bIncludeXML, m_bIncludeInfo);
		} catch (Exception e) {
			result = new FaultResponse("NamedResourceFaultResponse", e.getMessage());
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
		boolean bVal = true;
		if (constraintAttr != null) {
			// An attribute that is present but not a boolean makes getBooleanValue throw a
			// JDOMException.
			bVal = constraintAttr.getBooleanValue();
		}
		return bVal;
	}

	public String getPath() {
		return m_path;
	}

	public String getName() {
		return m_name;
	}

	/**
	 * Returns true if this is a name-only fetch request.
	 *
	 * @return  true, if successful
	 */
	public boolean nameOnly() {
		// Exactly 1. Clearing all four include bits from 47 also gives 1, which turns a full
		// request into a name-only one.
		return m_constraints == 1;
	}

	/**
	 * Keeps the boolean and its bit in step: toXML reads the bit, and process reads the boolean.
	 */
	public void setIncludeMetadata(boolean m_bIncludeMetadata) {
		this.m_bIncludeMetadata = m_bIncludeMetadata;
		if (m_bIncludeMetadata) {
			m_constraints |= 2;
		} else {
			m_constraints &= ~2;
		}
	}

	public void setIncludeDTD(boolean m_bIncludeDTD) {
		this.m_bIncludeDTD = m_bIncludeDTD;
		if (m_bIncludeDTD) {
			m_constraints |= 4;
		} else {
			m_constraints &= ~4;
		}
	}

	public void setIncludeXML(boolean m_bIncludeXML) {
		this.m_bIncludeXML = m_bIncludeXML;
		if (m_bIncludeXML) {
			m_constraints |= 8;
		} else {
			m_constraints &= ~8;
		}
	}

	public void setIncludeInfo(boolean m_bIncludeInfo) {
		this.m_bIncludeInfo = m_bIncludeInfo;
		if (m_bIncludeInfo) {
			m_constraints |= 0x20;
		} else {
			m_constraints &= ~0x20;
		}
	}

	public boolean includeMetadata() {
		return m_bIncludeMetadata;
	}

	public boolean includeDTD() {
		return m_bIncludeDTD;
	}

	public boolean includeXML() {
		return m_bIncludeXML;
	}
}
