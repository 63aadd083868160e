package com.zalberio.jndi.namedres.io;

import com.zalberio.jndi.namedres.NamedResourceRepository;
import com.zalberio.xml.XMLSerializable;

/**
 * An interface implemented by all other NamedResource
 * request classes
 */
public interface NamedResourceRequest extends XMLSerializable {
	/**
	 * Runs the request on the repository and returns the response to send back. A failure may come
	 * back as a fault response instead of an exception.
	 */
	public XMLSerializable process(NamedResourceRepository server) throws Exception;
}
