package com.zalberio.jndi.namedres.io;

import com.zalberio.jndi.namedres.NamedResourceRepository;

import javax.naming.NamingException;

/**
 * A NamedResourceRequest for removing a NamedResourceContext.
 */
public class RemoveResourceContextRequest extends ContextEditRequest {
    private static final String ROOT_TAG = "RemoveResourceContext";
    /**
     * Reported as the action in the edit response built by ContextEditRequest.process.
     */
    private static final String ACTION = "remove";

    /**
     * Default constructor for persistence purposes
     */
    public RemoveResourceContextRequest() {
        // empty
    }

    /**
     * Constructs a new RemoveResourceContextRequest.
     *
     * @param resourceContext The context to remove.
     */
    public RemoveResourceContextRequest(String resourceContext) {
        super(resourceContext);
    }

    protected String getRootTagName() {
        return ROOT_TAG;
    }

    /**
     * The repository decides what happens to resources under the context.
     * CachedNamedResourceRepository passes this call through without touching its cache.
     */
    protected void editContext(NamedResourceRepository server) throws NamingException {
        // finally, do the removal!
        server.removeResourceContext(getContext());
    }

    protected String getAction() {
        return ACTION;
    }
}
