package com.zalberio.xmlprot;

import com.zalberio.xml.XMLSerializable;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * A Fault Response object encapsulates the contents of a response
 * to a request that resulted in a fault.
 */
public class FaultResponse implements XMLSerializable
{
    /**
     * Fault Code tag
     */
	private String faultCode;
	
	/**
	   * Fault Message tag
	   */
	  private String faultMessage;
	
	/**
	 * Fault Name tag
	 */
	private String faultName;

	/**
	 * Constructs an empty fault response.
	 */
	public FaultResponse()  {}
	
	/**
     * Instantiates a new FaultReponse from an XML document.
     *
     * @param root Root <tt>Element</tt> of the document
     */
    public FaultResponse(Element root) throws Exception
    {
    	set(root);
    }
	
	/**
	 * Constructs an new fault response from the given parameters.
	 */
	public FaultResponse(String name, String message, String code)
	{
		faultName = name;
		faultMessage = message;
		faultCode = code;
	}
	
	  /**
	   * Constructs an new fault response from the given parameters.
	   */
	  public FaultResponse(String name, String message)
	  {
		  // The code is left null, so toXML writes no FaultCode child.
		  this(name, message, null);
	  }

	/**
	 * Populates the response data from the given element.
	 *
	 * @param root Root element.
	 */
	public void set(Element root) throws JDOMException
	{
		// The element's own name becomes the fault name. JDOM's getChildText gives null for an
		// absent FaultMessage or FaultCode child, so either field may be null afterwards.
		faultName = root.getName();
		faultMessage = root.getChildText("FaultMessage");
		faultCode = root.getChildText("FaultCode");
	}
	
	// -------------------------------------------------------- PUBLIC METHODS
    /**
     * Serializes this object to an XML element.
     * @return Root <tt>Element</tt> for this <tt>XMLSerializable</tt>.
     */
    public Element toXML()
    {
    	// faultName becomes the element name, so it must be a legal XML name or JDOM rejects it.
    	Element root = new Element(faultName);
    	Element e = null;
    	
    	// FaultMessage is always written. FaultCode is written only when set, so a round trip
    	// through set() keeps a missing code as null.
    	e = new Element("FaultMessage");
    	e.setText(faultMessage);
    	root.addContent(e);
    	
    	if (faultCode != null) {
    		e = new Element("FaultCode");
    		e.setText(faultCode);
    		root.addContent(e);
    	}
    	
    	return root;
    }
	
    /**
     * Returns the fault name.
     */
    public String getName()
    {
    	return faultName;
    }
    
	/**
	 * Returns the fault message.
	 */
	public String getMessage()
	{
		return faultMessage;
	}

	/**
	 * Returns the fault code.
	 */
	public String getCode()
	{
		return faultCode;
	}
	
	
}
