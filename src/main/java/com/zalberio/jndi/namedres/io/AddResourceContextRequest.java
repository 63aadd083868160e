package com.zalberio.jndi.namedres.io;

import com.zalberio.jndi.namedres.NamedResourceRepository;

import javax.naming.NamingException;

/**
 * A NamedResourceRequest for adding a NamedResourceContext.
 */
public class AddResourceContextRequest extends ContextEditRequest {
    /**
     * The root element name that ContextEditRequest.toXML writes for this request.
     */
    private static final String ROOT_TAG = "AddResourceContext";
    /**
     * Reported as the action in the edit response built by ContextEditRequest.process.
     */
    private static final String ACTION = "add";

    /**
     * Default constructor for persistence purposes
     */
    public AddResourceContextRequest() {
        // empty
    }

    /**
     * Constructs a new AddResourceContextRequest.
     *
     * @param context The context to add
     */
    public AddResourceContextRequest(String context) {
        super(context);
    }

    protected String getRootTagName() {
        return ROOT_TAG;
    }

    protected void editContext(NamedResourceRepository server) throws NamingException {
        // finally, do the addition!
        server.addResourceContext(getContext());
    }

    protected String getAction() {
        return ACTION;
    }
}
