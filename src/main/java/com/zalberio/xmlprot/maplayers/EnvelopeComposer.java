package com.zalberio.xmlprot.maplayers;

import com.zalberio.xmlprot.ProtocolRequestType;

import org.jdom.DocType;
import org.jdom.Element;

/**
 * A composer used to create request and response envelopes, for
 * both Map Layers XML and protocol messages.
 */
public final class EnvelopeComposer extends JDOMComposer 
{
	private Element content;
	
	private DocType docType;
	
	/**
	 * Both constructors are private, so instances come only from the static factories.
	 */
	private EnvelopeComposer()
	{
		// not used
	}
	
	private EnvelopeComposer(Element content, DocType doctype)
	{
		this.content = content;
		this.docType = doctype;
	}

	public DocType getDocType()
	{
		return docType;
	}
	
	/**
	 * Returns the same envelope element on every call, not a copy.
	 */
	public Element build()
	throws Exception
	{
		return content;
	}
	
	// ------------------------------------------------------- PUBLIC STATIC METHODS
	
	/**
	 * Creates a JDOMComposer for the request type and the given element.
	 * 
	 * @param requestType Request type for which to create JDOMComposer.
	 * @param content Document content element.
	 */
	public final static JDOMComposer createRequest(ProtocolRequestType requestType, Element content)
	{
		// Content is attached under the new envelope, so it must not already have a parent or JDOM
		// refuses to add it.
		return new EnvelopeComposer(new Element("RequestEnvelope").addContent(content),
									requestType.getRequestDocType());
	}
	
	/**
	 * Creates a JDOMComposer for the response type and the given element.
	 * 
	 * @param requestType Response type for which to create JDOMComposer.
	 * @param content Document content element.
	 */
	public final static JDOMComposer createResponse(ProtocolRequestType requestType, Element content)
	{
		return new EnvelopeComposer(new Element("ResponseEnvelope").addContent(content),
									requestType.getResponseDocType());
	}
	
	/**
	 * Creates a Fault composer.
	 * @param reqType Request type
	 * @return JDOMComposer for the Fault Response
	 */
	public final static JDOMComposer createFaultResponse(ProtocolRequestType  reqType,
                                   							     String               faultName,
                                    							 String               faultMessage)
	{
		// The fault element is named from the request type's fault header and sent in a normal
		// response envelope with the response doc type.
		Element faultResp = MapCommonElements.createFaultResponse(reqType.getFaultResponseTypeHeader(),
																  faultName, faultMessage);
		return EnvelopeComposer.createResponse(reqType, faultResp);
	}
	

	
}
