package com.zalberio.xmlprot;

import org.jdom.DocType;

/**
 * The request types of the XML protocol, with their headers, versions and DTDs.
 */
public final class ProtocolRequestType
{
  public static final ProtocolRequestType mapImage =
    new ProtocolRequestType("MapImage", 400);
  public static final ProtocolRequestType serverCapabilities =
    new ProtocolRequestType("ServerCapabilities", 400);
  public static final ProtocolRequestType clearCache =
    new ProtocolRequestType("ClearCache", 400);
  public static final ProtocolRequestType mapPersistence =
    new ProtocolRequestType("MapDefinition", 400);
  /** The named-resource requests of com.zalberio.jndi.namedres.io sent to a repository. */
  public static final ProtocolRequestType namedResource =
    new ProtocolRequestType("NamedResource", 400);

  private final String name;
  private final int version;

  private ProtocolRequestType(String name, int version)
  {
    this.name = name;
    this.version = version;
  }

  public String getTypeHeader()
  {
    return name + "Request";
  }

  public String getResponseTypeHeader()
  {
    return name + "Response";
  }

  public String getFaultResponseTypeHeader()
  {
    return name + "FaultResponse";
  }

  public int getCurrentVersion()
  {
    return version;
  }

  public String getCurrentVersionHeader()
  {
    return RequestVersionHandler.appendVersion(getTypeHeader(), version);
  }

  /** System id of the DTD of the current version, e.g. MapImage_4_0.dtd. */
  public String getCurrentDTD()
  {
    return RequestVersionHandler.appendVersion(name, version) + ".dtd";
  }

  public DocType getRequestDocType()
  {
    return new DocType("RequestEnvelope", getCurrentDTD());
  }

  public DocType getResponseDocType()
  {
    return new DocType("ResponseEnvelope", getCurrentDTD());
  }
}
