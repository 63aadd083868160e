package com.zalberio.jndi.namedres;

import java.util.List;

import javax.naming.NamingException;

/**
 * A store of named resources (XML documents) in a tree of contexts. Paths and names are joined
 * with NamedResourceUtil.composeName.
 */
public interface NamedResourceRepository
{
  /** Stores the resource under its path and name, replacing one of the same full name. */
  void addResource(NamedResource namedResource, boolean namespaceOnly) throws NamingException;

  /** The resource or context at path/name; NameNotFoundException when there is none. */
  NamedResource fetchResource(String path, String name, boolean namespaceOnly) throws NamingException;

  /** The resources and contexts directly inside the context path/name. */
  List fetchResources(String path, String name, boolean namespaceOnly) throws NamingException;

  void renameResource(String path, String oldName, String newName) throws NamingException;

  /** Replaces the stored resource of the same full name by this one. */
  void transformResource(NamedResource namedResource) throws NamingException;

  void removeResource(String path, String name) throws NamingException;

  void addResourceContext(String path) throws NamingException;

  void removeResourceContext(String path) throws NamingException;

  NamedResourceInfo getResourceInfo(String path, String name) throws NamingException;
}
