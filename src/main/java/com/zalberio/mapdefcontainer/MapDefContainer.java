package com.zalberio.mapdefcontainer;

/**
 * A store of map definitions, looked up by name. MapJ writes a definition into it as text in
 * the container's encoding and reads it back the same way.
 */
public interface MapDefContainer {

    /** Returns the map definition stored under the given name. */
    String load(String name) throws Exception;

    /** Stores the map definition under the given name. */
    void save(String name, String mapDef) throws Exception;

    /** The character encoding (an IANA name such as "UTF-8") of the stored definitions. */
    String getEncoding();

    /** True when the definitions are written indented, one element a line. */
    boolean isHumanReadable();

    /** True when the definitions are written with their DOCTYPE. */
    boolean isDoctypeIncluded();
}
