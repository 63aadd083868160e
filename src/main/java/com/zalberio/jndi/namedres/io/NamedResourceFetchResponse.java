package com.zalberio.jndi.namedres.io;

import com.zalberio.jndi.namedres.NamedResource;
import com.zalberio.xml.XMLSerializable;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * The response to a NamedResourceFetchRequest.
 */
public class NamedResourceFetchResponse implements XMLSerializable{

	private NamedResource m_namedRes;
	private boolean m_bIncludeMetadata;
	private boolean m_bIncludeDTD;
	private boolean m_bIncludeXML;
	/**
	 * These flags are not part of the XML form that set reads, so they stay false on a
	 * deserialized response.
	 */
	private boolean m_bIncludeInfo;

	/**
	 * This constructor is used for unserialize purpose.
	 */
	public NamedResourceFetchResponse() {
		super();
	}

	/**
	 * @param namedRes
	 * @param bIncludeMetadata
	 * @param bIncludeDTD
	 * @param bIncludeXML
	 * @param bIncludeInfo
	 */
	public NamedResourceFetchResponse(
		NamedResource namedRes,
		boolean bIncludeMetadata,
		boolean bIncludeDTD,
		boolean bIncludeXML,
		boolean bIncludeInfo) {
		super();

		m_namedRes = namedRes;
		m_bIncludeMetadata = bIncludeMetadata;
		m_bIncludeDTD = bIncludeDTD;
		m_bIncludeXML = bIncludeXML;
		m_bIncludeInfo = bIncludeInfo;
	}

	/**
	 * Rebuilds the resource from the ResourceData child only. The include flags keep their
	 * defaults.
	 */
	public void set(Element elem) throws JDOMException {

		// create a new NamedResource instance
		m_namedRes = new NamedResource();

		// and initialize it with the information passed along
		m_namedRes.set(elem.getChild("ResourceData"));

	}

	/**
	 * Transforms this NamedResourceFetchResponse object to an equivalent
	 * cargo (i.e. a JDOM XML Element in the proper format)
	 *
	 * @see com.zalberio.xml.XMLSerializable#toXML()
	 */
	public Element toXML() {
		Element e = new Element("NamedResourceFetchResponse");
		Element eRD = new Element("ResourceData");

		// The four flags choose which parts of the resource go into ResourceData. m_namedRes must
		// be non-null here.
		int iConstraint = NamedResource.computeConstraints(m_bIncludeMetadata, m_bIncludeDTD, m_bIncludeXML, m_bIncludeInfo, true);
		m_namedRes.toXML(eRD, iConstraint);
		e.addContent(eRD);

		return e;
	}

	/**
	 * Gets the namedRes.
	 * @return Returns a NamedResource
	 */
	public NamedResource getNamedResource() {
		return m_namedRes;
	}

}
