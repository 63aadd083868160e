package com.zalberio.mapdefcontainer;

import com.zalberio.jndi.namedres.NamedResource;
import com.zalberio.xmlprot.XMLUtils;

import java.io.StringReader;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * References map definitions as <code>NamedResource</code> objects. The map
 * definitions are stored in a Java Naming and Directory Interface (JNDI)
 * context.
 */
public class NamedMapDefContainer extends MapDefContainerImpl
 {

  /**
   * Shared by every instance of this class.
   */
  private static final SAXBuilder XML_IN = XMLUtils.createSAXBuilder(false);

  private static final XMLOutputter XML_OUT = new XMLOutputter();

  /** JNDI context for storing named resources. */
  private Context m_context;


  /**
   * Constructs a new <code>NamedMapDefContainer</code> object from a
   * JNDI <code>Context</code> object.
   */
  public NamedMapDefContainer(Context context)
   {
    m_context = context;
   }


  /**
   * Constructs a new <code>NamedMapDefContainer</code> object from a
   * JNDI context via an initializer URL and optional context path.
   * 
   * @param initUrl
   *          URL of the root of the name server providing the JNDI context.
   * @param contextPath
   *          Path to a sub-context below the root from which the child names
   *          will be resolved. This may be <code>null</code>.
   */
  public NamedMapDefContainer(String initUrl, String contextPath) throws NamingException
   {
    // create a new context
    Hashtable env = new Hashtable(3);
    // The factory resolves names under the given URL; the sub-context below is looked up from that
    // root.
    env.put(Context.INITIAL_CONTEXT_FACTORY,
            "com.zalberio.jndi.namedres.NamedResourceContextFactory");
    env.put(Context.PROVIDER_URL,
            initUrl);
    m_context = new InitialContext(env);

    // find the sub-context
    if (contextPath != null)
     {
      // The sub-context replaces the root, so every later name resolves relative to contextPath.
      Object obj = m_context.lookup(contextPath);
      if (!(obj instanceof Context))
       {
        throw new NamingException("The path \"" + contextPath 
                                    + "\" is not a valid context.");
       }
      m_context = (Context) obj;
     }
   }


  /**
   * Only the parsed root element is kept; rebind replaces any existing binding, so saving the same
   * name twice overwrites it. Malformed XML throws before anything is bound.
   */
  public void save(String mapName, String mapDef) throws Exception
   {
    // create a resource from the XML document
    Element root =
      XML_IN.build(new StringReader(mapDef)).getRootElement();
    NamedResource resource = new NamedResource(root, null, null);
    
    // bind the resource to the context
    m_context.rebind(mapName, resource);
   }


  /**
   * The bound object must be a NamedResource, or the cast throws. The element is cloned because a
   * JDOM element that already has a parent cannot be added to a new document.
   */
  public String load(String mapName) throws Exception
   {
    // lookup the resource in the context
    NamedResource resource = (NamedResource)m_context.lookup(mapName);
    
    // create a document type
    Element element = (Element)resource.getElement().clone();
    // JDOM's DocType(name, systemID) takes the root element's name and uses the resource's version
    // as the system ID.
    DocType dtd = new DocType(element.getName(), resource.getVersion());
    
    // create a new document
    Document doc = new Document(element, dtd);
    
    // and output it
    return XMLUtils.outputString(doc, getEncoding());
   }


  public boolean mapExists(String mapName)
   {
    // Only a NamingException counts as not found; other exceptions propagate.
    boolean gotObject = false;
    try
     {
      m_context.lookup(mapName);
      gotObject = true;
     }
    catch (NamingException e)
     {
     }
    return gotObject;
   }


  public void dispose()
   {
    // Only the reference is dropped; after this, save, load and mapExists fail with a
    // NullPointerException.
    m_context = null;
   }
  

  /**
   * Returns the JNDI context referenced by this object.
   */
  public Context getContext()
   {
    return m_context;
   }
 }
