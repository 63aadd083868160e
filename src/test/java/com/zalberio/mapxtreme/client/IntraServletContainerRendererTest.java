package com.zalberio.mapxtreme.client;

import static org.junit.Assert.*;

import com.zalberio.graphics.image.ImageUtil;
import com.zalberio.mapj.MapJ;
import com.zalberio.stubs.RenderServletStandIn;
import com.zalberio.stubs.ServletContainerStandIn;
import com.zalberio.stubs.ServletResponseStandIn;
import com.zalberio.xmlprot.maplayers.ImageRequestComposer;

import java.awt.Color;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

/** A render request forwarded to the render servlet of the same container (stand-ins in stubs/). */
public class IntraServletContainerRendererTest {

    @Test
    public void forwardedRequestWritesTheImageToTheResponse() throws Exception {
        ServletContainerStandIn container = new ServletContainerStandIn();
        container.addServlet("render", new RenderServletStandIn());
        HttpServletRequest incoming = container.createRequest();
        ServletResponseStandIn response = new ServletResponseStandIn();
        IntraServletContainerRenderer renderer =
            new IntraServletContainerRenderer(container.getServletContext(), "render", incoming, response);

        MapJ map = RenderServerTest.map();
        renderer.render(ImageRequestComposer.create(map, 16777216, Color.white, "image/png"));
        assertEquals(Boolean.TRUE, incoming.getAttribute("com.zalberio.mapxtreme.forward"));
        assertEquals("image/png", response.getContentType());
        ImageUtil.assertEquals(RenderServerTest.drawnLocally(map), ImageIO.read(new ByteArrayInputStream(response.getBody())));
    }
}
