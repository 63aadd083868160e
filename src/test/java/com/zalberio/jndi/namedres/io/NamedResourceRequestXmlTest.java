/*
 * Builds each kind of named-resource request, writes it with toXML, recreates it from that element
 * through NamedResourceUtil.createPersistable and checks that the copy has the same class and
 * writes identical XML. For the add and fetch requests the fields of the copy are compared as
 * well.
 */
package com.zalberio.jndi.namedres.io;

import static org.junit.Assert.*;

import com.zalberio.jndi.namedres.NamedResource;
import com.zalberio.jndi.namedres.NamedResourceUtil;
import com.zalberio.xml.XMLSerializable;
import com.zalberio.xmlprot.XMLUtils;

import org.jdom.Element;
import org.junit.Test;

/** The named-resource requests written to XML and read back into equal requests. */
public class NamedResourceRequestXmlTest {

    /** Writes the request, rebuilds it from its element as a repository does, and writes it again. */
    private static XMLSerializable roundTrip(XMLSerializable request) throws Exception {
        Element xml = request.toXML();
        XMLSerializable back = (XMLSerializable) NamedResourceUtil.createPersistable(xml, "Request");
        // The element alone must select the right request class.
        assertSame(request.getClass(), back.getClass());
        // Comparing the printed XML of both writes catches any field the reader drops or alters.
        assertEquals(XMLUtils.outputString(xml), XMLUtils.outputString(back.toXML()));
        return back;
    }

    @Test
    public void requestsReadBackFromTheirXml() throws Exception {
        Element map = new Element("MapDefinition").addContent(new Element("MapUnits"));
        NamedResource nr = new NamedResource(map, "MapDefinition_4_0.dtd", null);
        nr.setPath("maps/europe");
        nr.setName("rivers");
        NamedResource added = ((AddResourceRequest) roundTrip(new AddResourceRequest(nr))).getNamedResource();
        // The full name is the path and the name joined by a slash.
        assertEquals("maps/europe/rivers", added.getFullName());
        assertEquals("MapDefinition_4_0.dtd", added.getVersion());
        assertEquals(XMLUtils.outputString(map), XMLUtils.outputString(added.getElement()));

        // With false as the third argument, the fetch is not name-only and includes the XML.
        NamedResourceFetchRequest fetch = (NamedResourceFetchRequest) roundTrip(new NamedResourceFetchRequest("maps", "rivers", false));
        assertEquals("rivers", fetch.getName());
        assertFalse(fetch.nameOnly());
        assertTrue(fetch.includeXML());
        assertTrue(((NamedResourceFetchRequest) roundTrip(new NamedResourceFetchRequest("maps", "rivers", true))).nameOnly());

        // The remaining requests only have to survive the round trip.
        roundTrip(new RemoveResourceRequest("maps", "rivers"));
        roundTrip(new RenameResourceRequest("maps", "rivers", "lakes"));
        roundTrip(new AddResourceContextRequest("maps/asia"));
        roundTrip(new RemoveResourceContextRequest("maps/asia"));
        roundTrip(new ResourceContextFetchRequest("maps", "europe", false));
    }
}
