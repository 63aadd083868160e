/*
 * Drives the JNDI context obtained from a repository server URL through subcontext creation, bind,
 * rebind, lookup, list, rename, unbind and destroy, checking each result by the text of the stored
 * Note element. The server serves a cached repository over an in-memory store, and one step writes
 * to the store directly so the cached and refreshed values can be told apart. The server is
 * stopped in a finally block so a failing assertion does not leave it running.
 */
package com.zalberio.jndi.namedres;

import static org.junit.Assert.*;

import com.zalberio.stubs.InMemoryNamedResourceRepository;
import com.zalberio.stubs.NamedResourceServerStandIn;

import java.util.ArrayList;
import java.util.List;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;

import org.jdom.Element;
import org.junit.Test;

/**
 * The JNDI context of NamedResourceContextFactory over the repository server (stand-in in stubs/),
 * whose store is a CachedNamedResourceRepository in front of an in-memory repository.
 */
public class NamedResourceContextTest {

    /**
     * A Note element carrying the text, with Note.dtd as the version that getVersion later
     * returns.
     */
    private static NamedResource resource(String text) {
        return new NamedResource(new Element("Note").setText(text), "Note.dtd", null);
    }

    private static String text(Object lookedUp) {
        return ((NamedResource) lookedUp).getElement().getText();
    }

    /**
     * Drains the enumeration into strings, name=SimpleClassName for a Binding and name:className
     * for a plain NameClassPair, so whole listings can be compared as one string.
     */
    private static List names(NamingEnumeration e) throws Exception {
        List names = new ArrayList();
        while (e.hasMore()) {
            Object o = e.next();
            names.add(o instanceof Binding ? ((Binding) o).getName() + "=" + ((Binding) o).getObject().getClass().getSimpleName()
                      : ((NameClassPair) o).getName() + ":" + ((NameClassPair) o).getClassName());
        }
        return names;
    }

    private static void assertUnbound(Context ctx, String name) throws Exception {
        try {
            ctx.lookup(name);
            fail(name + " must be unbound");
        } catch (NameNotFoundException expected) {
        }
    }

    @Test
    public void contextKeepsResourcesOnTheRepositoryServer() throws Exception {
        InMemoryNamedResourceRepository store = new InMemoryNamedResourceRepository();
        CachedNamedResourceRepository cached = CachedNamedResourceRepository.createCachedNamedResourceManager(store, 200);
        NamedResourceServerStandIn server = new NamedResourceServerStandIn(cached);
        try {
            Context root = NamedResourceContextFactory.createInitialContext(server.getURL());
            Context maps = root.createSubcontext("maps");
            root.createSubcontext("maps/europe");
            maps.bind("rivers", resource("Danube"));
            try {
                maps.bind("rivers", resource("Rhine"));
                fail("a bound name cannot be bound again");
            } catch (NameAlreadyBoundException expected) {
            }
            assertEquals("Danube", text(root.lookup("maps/rivers")));
            assertEquals("Note.dtd", ((NamedResource) maps.lookup("rivers")).getVersion());
            Context europe = (Context) root.lookup("maps/europe");
            // A subcontext reports its path from the root and keeps the server URL in its
            // environment.
            assertEquals("maps/europe", europe.getNameInNamespace());
            assertEquals(server.getURL(), europe.getEnvironment().get(Context.PROVIDER_URL));
            europe.rebind("alps", resource("Mont Blanc"));
            assertEquals("Mont Blanc", text(maps.lookup("europe/alps")));

            assertEquals("[europe:javax.naming.Context, rivers:" + NamedResource.class.getName() + "]", names(root.list("maps")).toString());
            assertEquals("[alps=NamedResource]", names(maps.listBindings("europe")).toString());

            // changed in the store behind the cache: served from the cache until its janitor notices
            store.transformResource(named("maps/europe", "alps", "Matterhorn"));
            // A direct fetch from the cache still returns the old text right after the change.
            assertEquals("Mont Blanc", cached.fetchResource("maps/europe", "alps", false).getElement().getText());
            // Polls every 20 ms for up to 5 seconds; the assertion after the loop fails if the new
            // text never appears.
            long end = System.currentTimeMillis() + 5000;
            while (text(europe.lookup("alps")).equals("Mont Blanc") && System.currentTimeMillis() < end)
                Thread.sleep(20);
            assertEquals("Matterhorn", text(europe.lookup("alps")));

            maps.rename("rivers", "lakes");
            assertUnbound(maps, "rivers");
            assertEquals("Danube", text(maps.lookup("lakes")));
            // The full name joins the context path and the new name.
            assertEquals("maps/lakes", ((NamedResource) maps.lookup("lakes")).getFullName());
            maps.unbind("lakes");
            assertUnbound(root, "maps/lakes");
            // The europe context is emptied before destroySubcontext, and afterwards maps lists
            // nothing.
            europe.unbind("alps");
            maps.destroySubcontext("europe");
            assertEquals("[]", names(root.list("maps")).toString());
        } finally {
            server.stop();
        }
    }

    /**
     * Gives the resource the path and name under which the store holds it, so transformResource
     * can address that entry.
     */
    private static NamedResource named(String path, String name, String text) {
        NamedResource nr = resource(text);
        nr.setPath(path);
        nr.setName(name);
        return nr;
    }
}
