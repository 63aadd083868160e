package com.zalberio.xmlprot.maplayers;

import com.zalberio.xmlprot.XMLUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;

/**
 * JDOMComposer is the base class of classes that create JDOM Elements.
 * Subclasses implement build(), which composes the JDOM element tree, and
 * getDocType(), which returns the doctype of that tree. This class provides
 * methods to write the built tree to a file or stream.
 */

public abstract class JDOMComposer {
  
	/**
	 * By default, output is unindented and has no doctype.
	 */
	private static final boolean DEFAULT_INDENT = false;
	private static final boolean DEFAULT_DOCTYPE = false;
	/**
	 * The encoding is read once, when the class loads.
	 */
	private static final String defaultEncoding = XMLUtils.getXmlEncoding();
		
  protected JDOMComposer(){
    
  }
  

  public abstract DocType getDocType();

  public abstract Element build() throws Exception;
 
  /**
   * Writes the data returned by {@link #build()} to the named file using the default encoding.
   * This will not include a doctype.
   */
  public void toFile(String fileName) throws Exception{
	  this.toFile(fileName, defaultEncoding);
  }

  /**
   * Writes the data returned by {@link #build()} to the named file using the given encoding.
   * This will not include a doctype.
   */
  public void toFile(String fileName, String xmlEncoding) throws Exception{
	  toFile(fileName, xmlEncoding, DEFAULT_INDENT, DEFAULT_DOCTYPE);
  }

  /**
   * Writes the data returned by {@link #build()} to the specified File using the default encoding.
   * This will not include a doctype.
   */
  public void toFile(File file) throws Exception{
	  this.toFile(file, defaultEncoding);
  }
  
  /**
   * Writes the data returned by {@link #build()} to the specified File using the given encoding.
   * This will not include a doctype.
   */
  public void toFile(File file, String xmlEncoding) throws Exception{
	  toFile(file, xmlEncoding, DEFAULT_INDENT, DEFAULT_DOCTYPE);
  }
  
  /**
   * Writes the data returned by {@link #build()} to the named file using the given encoding,
   * optionally indented and with the doctype.
   */
  public void toFile(String fileName, String xmlEncoding, boolean indent, boolean includeDocType) throws Exception{
	  // FileOutputStream creates the file, or truncates it if it exists.
	  FileOutputStream fos = new FileOutputStream(fileName);
	  try {
		  this.toStream(fos, xmlEncoding, indent, includeDocType);
	  } finally {
		  fos.close();
	  }
  }
  
  /**
   * Writes the data returned by {@link #build()} to the specified File using the given encoding,
   * optionally indented and with the doctype.
   */
  public void toFile(File file, String xmlEncoding, boolean indent, boolean includeDocType) throws Exception{
	  FileOutputStream fos = new FileOutputStream(file);
	  try {
		  this.toStream(fos, xmlEncoding, indent, includeDocType);
	  } finally {
		  fos.close();
	  }
  }
  
  
    

  /**
   * Writes the data returned by {@link #build()} to the specified stream using the default encoding.
   * This will not include a doctype.
   */
  public void toStream(OutputStream os) throws Exception{
		this.toStream(os, defaultEncoding);
  }
  
  /**
   * Writes the data returned by {@link #build()} to the specified stream using the given encoding.
   * This will not include a doctype.
   */
  public void toStream(OutputStream os, String xmlEncoding) throws Exception{
    this.toStream(os, xmlEncoding, DEFAULT_INDENT, DEFAULT_DOCTYPE);
  }
  
  /**
   * Writes the data returned by {@link #build()} to the specified stream using the given encoding,
   * optionally indented. This will not include a doctype.
   */
  public void toStream(OutputStream os, String xmlEncoding, boolean indent) throws Exception{
	    this.toStream(os, xmlEncoding, indent, DEFAULT_DOCTYPE);
	  }

    /**
     * Writes the data returned by {@link #build()} to the specified stream using the given encoding,
     * optionally indented and with the doctype.
     */
  public void toStream(OutputStream os, String xmlEncoding, boolean indent, boolean doctype) throws Exception{
    // Both arguments are checked before build, so bad arguments never trigger composition.
    if(os == null){
      throw new IllegalArgumentException("writer specified was null.");
    }
    
    if(xmlEncoding == null){
		throw new IllegalArgumentException("xmlEncoding specified was null.");
	}
    
    // build runs on every write, so each call serializes a freshly composed tree.
    Document doc = new Document(this.build());
    
    if(doctype){
      // The doctype is added only on request. Subclasses may return a clone per call.
      doc.setDocType(this.getDocType());
    }
    
    // Both the indent and encoding settings are passed through to XMLUtils.
    XMLUtils.output(doc, os, xmlEncoding, indent);
  }


  
}
