package com.zalberio.graphics;

import com.zalberio.jndi.namedres.NamedResource;
import com.zalberio.jndi.namedres.NamedResourceContextFactory;

import java.io.IOException;
import java.io.ObjectInputStream;

import javax.naming.Context;
import javax.naming.NamingException;

public class NamedRendition extends Rendition 
{
    /**
     * Not serialized. readObject rebuilds it from providerUrl, path and name.
     */
    private transient Context context;
    private String providerUrl;
    private String path;
    private String name;

    /**
     * If the value of a property on this rendition is queried the rendition is resolved
     * and the property queried on the resolved rendition.  We hold on to the resolved
     * rendition so that the changes can be detected.
     */
    private Rendition resolvedRendition = null;

    /** Reference to the rendition as it was retrieved from the naming server.*/
    private Rendition originalRendition;

    /**
     * Creates a named rendition for the given provider url and name; the referenced
     * rendition is resolved when it is first needed.
     * @param name
     */
    public NamedRendition( String providerUrl, String name ) throws NamingException 
    {
        this( providerUrl, null, name );
    }

    /**
     * Creates a named rendition for the given provider url, path and name.
     */
    public NamedRendition( String providerUrl, String path, String name ) throws NamingException 
    {
        initialize( providerUrl, path, name );
    }

    /**
     *
     * @param context MUST be a named resource context granting only bindings to
     * instances of Rendition
     * @param name
     */
    public NamedRendition( Context context, String name ) 
    {
        if ( context == null )
        {
            throw new IllegalArgumentException("null context provided but not allowed." );
        }

        if ( name == null )
        {            
            throw new IllegalArgumentException("null name provided but not allowed." );
        }
        bindContext(context, name);
    }
    
    /**
     * The context and original rendition are shared. The resolved rendition is copied, so edits on
     * the copy do not affect this instance, and both are compared for dirtiness against the same
     * original.
     */
    public NamedRendition( NamedRendition nrend ){
      this.context = nrend.context;
      this.path = nrend.path;
      this.providerUrl = nrend.providerUrl;
      this.name = nrend.name;
      if( nrend.resolvedRendition != null ) this.resolvedRendition = nrend.resolvedRendition.getCopy();
      this.originalRendition = nrend.originalRendition; 
    }
    
    private void bindContext( Context context, String name )
    {
        this.context = context;
        try 
        {
            // Any failure here is wrapped in a RuntimeException, so the Context constructor
            // declares no checked exception.
            providerUrl = (String)this.context.getEnvironment().get(Context.PROVIDER_URL);
            // Stores the context's full name, which initialize looks up again from the provider's
            // initial context after deserialization.
            path = this.context.getNameInNamespace();
        }
        catch ( Throwable t )
        {
            throw new RuntimeException("Unable to create named rendition.", t );
        }
        this.name = name;
    }

    /**
     * Returns a string description of this instance.
     *
     * @return A string description of this instance.
     */
    public String toString() 
    {
        return ("[NamedRendition: " +
                "providerUrl=" + providerUrl + ", " +
                "path=" + path + ", " +
                "name=" + name + ", " +
                "resolved=" + isResolved() + ", " +
                "dirty=" + isDirty());
    }


    /**
     * Performs an equality test between this instance and another object.
     *
     * @param obj The object against which equality is to be tested.
     * @return True if and only if the other object is an instance of 
     * NamedRendition and its state is equal to that of this instance.
     */
    public boolean equals(Object obj) 
    {
        if (!(obj instanceof NamedRendition)) 
        {
            return false;
        }
        NamedRendition rendition = (NamedRendition)obj;

        if ( !this.providerUrl.equals( rendition.providerUrl ) )
        {
            return false;
        }
        if ( !this.name.equals( rendition.name ) )
        {
            return false;
        }

        // equals can trigger a naming lookup on either instance, which changes its resolved state
        // and can throw a RuntimeException. When both sides are unresolved, or share one resolved
        // rendition, no lookup happens.
        if ( this.resolvedRendition != rendition.resolvedRendition )
        {
            // not resolved, so go and get it.
            if ( this.resolvedRendition == null )
            {
                resolve();
            }
            else
            {
                rendition.resolve();
            }
        }
        // since we might resolve and become equal we need to test resolved rendition again.
        if ( this.resolvedRendition != null && !this.resolvedRendition.equals(rendition.resolvedRendition) )
        {
            return false;
        }
        return true;
    }

    public String getName(){
      return name;
    }
    
    public String getPath(){
      return path;
    }
    
    public String getProviderUrl(){
      return providerUrl;
    }

    /**
     * Returns whether this NamedRendition is dirty, this is the case if the
     * resolvedRendition is different (by value, not reference) to the referenced Rendition.
     * @return true if this NamedRendition should be dirty, false otherwise.
     */
    public boolean isDirty()
    {
         // An unresolved rendition is never dirty. A resolved one is compared by value with what
         // the lookup returned.
         return (resolvedRendition != null) && !resolvedRendition.equals( originalRendition );
    }

    /**
     * Sets a property to a value.  When calling this method the rendition is automatically
     * locally resolved.
     * @param property
     * @param not_null
     */
    public void setValue( Property property, Object not_null ) 
    {
        if ( property == null )
        {
            throw new IllegalArgumentException("null Property not allowed.");
        }
        // Resolving first makes the change go to the local copy, never to the rendition held by
        // the naming context. isDirty then reports the difference.
        resolve();
        resolvedRendition.setValue(property, not_null);
    }
    
    //-----------------------------------------------
    // Method overrides for the Rendition superclass.
    //-----------------------------------------------

    public boolean isNull() 
    {
        resolve();
        return resolvedRendition.isNull();
    }
    /**
     * Returns a copy of this NamedRendition, including a copy of its
     * resolved rendition if it has been resolved.
     * 
     * @return   A copy of this Rendition.
     */
    public Rendition getCopy(){
      return new NamedRendition(this);
    }

    /**
     * This NamedRendition always returns the value from a locally resolved version of the
     * Rendition that it references.
     */
    public Object getValue( Property property ) 
    {
        if ( property == null )
        {
            throw new IllegalArgumentException("NULL Property not allowed.");
        }

        // get the renditions value after a simple one stage resolve
        // this is a very cheap call if it is already resolved
        resolve();
        return resolvedRendition.getValue(property);
    }
    
    private boolean isResolved()
    {
        return resolvedRendition != null;
    }

    /**
     * Returns the resolved rendition, resolving it first if needed.
     */
    public Rendition getResolvedRendition()
    {
        resolve();
        return resolvedRendition;
    }

    /**
     * Will resolve this names rendition if it has not already been done, once resolved
     * it recreates the resolvedRendition by getting a copy of the referenced rendition.
     */
    private final void resolve()
    {
        // Looks up only once. The error message includes toString, which uses isResolved and
        // isDirty; neither resolves, so building the message cannot recurse.
        if ( resolvedRendition == null )
        {
            try
            {
                // get a new reference to the object from the context.
                originalRendition = (Rendition)(( (NamedResource) context.lookup(name) ).getObject());
                // internally keep a copy of the rendition returned so we can look for changes.

            }
            catch ( Throwable t )
            {
                throw new RuntimeException( "Unable to resolve named rendition: " + this, t );
            }
            // A copy is kept so local edits leave originalRendition unchanged as the baseline for
            // isDirty.
            resolvedRendition = originalRendition.getCopy();
        }
    }

    /**
     * When this named rendition is loaded by the ObjectInputStream it must
     * bind to its naming context once more.
     */
    private void readObject( ObjectInputStream strm )
        throws IOException, ClassNotFoundException 
    {
        // The naming context is rebuilt after the fields are restored. Checked naming failures are
        // wrapped because readObject may only throw IOException or ClassNotFoundException.
        strm.defaultReadObject();

        try 
        {
            initialize( providerUrl, path, name );
        }
        catch ( Throwable e )
        {
            throw new RuntimeException( e );
        }
    }

    private void initialize( String providerUrl, String path, String name )
      throws NamingException {

        if ( providerUrl == null ) {

            throw new IllegalArgumentException("null providerUrl provided but not allowed.");

        }
        if ( name == null ) {

            throw new IllegalArgumentException("null name provided but not allowed.");

        }
        // create the initial context for the provider url
        Context context =
          NamedResourceContextFactory.createInitialContext(providerUrl);

        // A null path binds to the provider's root context. Otherwise the path is looked up
        // relative to it.
        if ( path == null ) {

            bindContext( context, name );

        } else {

            bindContext( (Context)context.lookup( path ), name );

        }
    }
    
    /**
     * The hash includes resolvedRendition, so it changes when the rendition is resolved (even by
     * equals) or edited. It must not happen while the instance is a key in a hash collection.
     */
    public int hashCode(){
    	
    	int hc = 23;
    	
    	hc = hc * 37 + providerUrl.hashCode();
    	
    	hc = hc * 37 + name.hashCode();
    	
		if(path != null){
			hc = hc * 37 + path.hashCode();
		}
		
		if(resolvedRendition != null){
			hc = hc * 37 + resolvedRendition.hashCode();
		}
		
		return hc;
    	
    }
}
