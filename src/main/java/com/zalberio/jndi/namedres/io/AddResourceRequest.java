package com.zalberio.jndi.namedres.io;

import com.zalberio.jndi.namedres.NamedResource;
import com.zalberio.jndi.namedres.NamedResourceRepository;

import javax.naming.NamingException;

/**
 * A NamedResourceRequest for adding a NamedResource.
 */
public class AddResourceRequest extends ResourceEditRequest {
    /**
     * The root element name returned by getRootTagName for this request.
     */
    private static final String ROOT_TAG = "AddResource";
    private static final String ACTION = "add";

    /** Default constructor for persistence purposes **/
    public AddResourceRequest() {
        super();
    }

    /**
     * Creates a new AddResourceRequest for
     * the specified NamedResource.
     *
     * @param nr The NamedResource to add.
     */
    public AddResourceRequest(NamedResource nr) {
        super(nr);
    }

    protected String getRootTagName() {
        return ROOT_TAG;
    }

    /**
     * Always passes false for namespaceOnly, so the repository gets a full add, never a
     * namespace-only one.
     */
    protected void editResource(NamedResourceRepository server) throws NamingException {
        // finally, do the addition!
        server.addResource(getNamedResource(), false);
    }

    protected String getAction() {
        return ACTION;
    }
}
