package com.zalberio.xmlprot;

import com.zalberio.mapj.LogProvider;
import com.zalberio.util.servlet.ServletConnection;
import com.zalberio.xmlprot.maplayers.JDOMComposer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Document;

/**
 * Utilities for use in communicating using the XML Protocol.
 */
public final class ProtocolUtils
{
	// -------------------------------------------------------- PROTECTED DATA

	protected static final String xmlContentType = "text/xml";
	
	// -------------------------------------------------------- PRIVATE CONSTRUCTOR
	
	private ProtocolUtils() {}
	
	// -------------------------------------------------------- PUBLIC STATIC METHODS
	
	/**
	 * Outputs a given response document to the client.
	 * 
	 * @param response Response to write to.
	 * @param composer Composer for the response document.
	 * @param requestType Request type.
	 * @param transactionId Transaction id sent as a response header,
	 *    if not null.
	 * @param isFaulted Flag specifying whether the response is faulted or
	 *    not. This variable determines what the MI_XMLProtocolResponse output
	 *    header will be.
	 * @param characterEncoding Character encoding for the response.
	 *    If null, default encoding is used.
	 *
	 * @exception ServletException on error
	 */
	
	public final static void outputResponseDoc(HttpServletResponse  response, 
												JDOMComposer         composer,
												ProtocolRequestType  requestType,
												String               transactionId,
												String               characterEncoding,
												boolean              isFaulted)
	throws ServletException
	{
		OutputStream out = null;
		
		// Content type and headers are set before the output stream is obtained, because servlet
		// headers must be in place before the response is committed.
		response.setContentType(ProtocolUtils.xmlContentType);
		// isFaulted picks the response-type header. checkForFaultResponse treats any value of this
		// header containing "Fault" as a fault.
		String responseType = (isFaulted ? requestType.getFaultResponseTypeHeader() : requestType.getResponseTypeHeader());
		String version = requestType.getCurrentVersionHeader();
		response.setHeader("MI_XMLProtocolResponse", responseType);
		response.setHeader("MI_XMLProtocolVersion", version);
		// The transaction id header is left out entirely when no id is given.
		if (transactionId != null) {
			response.setHeader("MI_XMLProtocolTransactionId", transactionId);
		}
		LogProvider.getLog().info("Response type, version, id: " + responseType + ", " + version + ", " + transactionId);
		
		try {
			             
			out = response.getOutputStream();

			composer.toStream(out, characterEncoding);
			out.flush();
		}
		catch (Exception e) {
			// Every failure while writing, including one from the composer, is logged and rethrown
			// as ServletException.
			LogProvider.getLog().fatal("Error sending response.", e);
			throw new ServletException(e);
		} finally {
			// Close errors are swallowed so they cannot replace an exception already thrown from
			// the try block.
			if (out != null) {
				try {
					out.close();
				} catch (IOException ioe) {}
			}
		}
		
	}
	
	/**
	 * Checks the connection to see if the response header
	 * indicates that the response represents a fault, and if
	 * so, returns a populated <tt>FaultResponse</tt> object.
	 * Returns <tt>null</tt> if the response is not faulted. If
	 * the response data is faulted, but the <tt>FaultResponse</tt>
	 * object could not be built from the data, then <tt>RuntimeException</tt>
	 * is thrown.
	 * 
	 * @param connection Connection to server.
	 * @return FaultResponse object representing fault data, or
	 *    null if response not faulted.
	 */
	public final static FaultResponse checkForFaultResponse(ServletConnection connection)
	{
		FaultResponse faultResp = null;
		String responseHeader = connection.getHeaderField("MI_XMLProtocolResponse");
		// A fault is recognised only by the substring "Fault" somewhere in the response-type
		// header.
		if (responseHeader != null && responseHeader.indexOf("Fault") != -1) {
			// response data is indicative of a fault, create a FaultResponse object
			InputStream inStream = null;
			try {
				inStream = connection.getInputStream();
            	Document   jdomDoc = XMLUtils.createSAXBuilder(false).build(inStream);
            	// The root element's name becomes the fault name.
            	faultResp = new FaultResponse(jdomDoc.getRootElement());
			} catch (Exception e) {
				LogProvider.getLog().fatal("Error reading response.", e);
				// Failures become unchecked exceptions. Null is returned only when the header
				// shows no fault.
				throw new RuntimeException(e);
			} finally {
				if (inStream != null) {
					try {
						inStream.close();
					} catch (IOException ioe) {
						// ignore error at this point
					}
				}
			}		
		}
		
		return faultResp;
	}
}
