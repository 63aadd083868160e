/*
 * Runs a loopback HTTP server whose /render handler answers each request with XML: a capabilities
 * reply when the body names a ServerCapabilitiesRequest, otherwise a map-image fault envelope. An
 * EncodedImageRenderer pointed at that URL sends an image request for an empty 100 x 100 map.
 * render returns normally, and the fault only surfaces from getResponse as a
 * FaultResponseException carrying the parsed fault.
 */
package com.zalberio.mapxtreme.client;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoubleRect;
import com.zalberio.xmlprot.ProtocolRequestType;
import com.zalberio.xmlprot.maplayers.EnvelopeComposer;
import com.zalberio.xmlprot.maplayers.FaultResponseException;
import com.zalberio.xmlprot.maplayers.ImageRequestComposer;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;

/** A render server's fault reply to an encoded-image request is raised as a FaultResponseException. */
public class FaultReplyTest {

    @Test
    public void faultReplyIsReadAsFault() throws Exception {
        // Port 0 lets the system pick a free port, which is read back later through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/render", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                InputStream in = ex.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                // The whole body is buffered first so its text can be searched for the request
                // type before any reply is chosen.
                for (int b = in.read(); b >= 0; b = in.read()) body.write(b);
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                try {
                    if (body.toString("UTF-8").indexOf("ServerCapabilitiesRequest") >= 0)
                        reply.write("<ResponseEnvelope><ServerCapabilitiesResponse><XMLEncoding>UTF-8</XMLEncoding></ServerCapabilitiesResponse></ResponseEnvelope>".getBytes("UTF-8"));
                    else
                        EnvelopeComposer.createFaultResponse(ProtocolRequestType.mapImage, "NoSuchMap", "Map not found").toStream(reply, "UTF-8");
                } catch (Exception e) {
                    // handle may only throw IOException, so failures while composing the reply are
                    // wrapped in one.
                    throw new java.io.IOException(e);
                }
                ex.getResponseHeaders().set("Content-Type", "text/xml");
                // The reply is fully buffered, so its exact length can be sent as the content
                // length before the body is written.
                ex.sendResponseHeaders(200, reply.size());
                OutputStream out = ex.getResponseBody();
                reply.writeTo(out);
                out.close();
            }
        });
        server.start();
        try {
            MapJ map = new MapJ();
            map.setDeviceBounds(new DoubleRect(0, 0, 100, 100));
            EncodedImageRenderer renderer = new EncodedImageRenderer("http://127.0.0.1:" + server.getAddress().getPort() + "/render");
            renderer.render(ImageRequestComposer.create(map, 256, Color.white, EncodedImageRenderer.getMimeType()).build());
            try {
                renderer.getResponse();
                fail("a fault reply must raise FaultResponseException");
            } catch (FaultResponseException e) {
                // The fault's name follows from the request type given to createFaultResponse,
                // mapImage here.
                assertEquals("MapImageFaultResponse", e.getFaultResponse().getName());
                assertEquals("Map not found", e.getFaultResponse().getMessage());
            }
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
