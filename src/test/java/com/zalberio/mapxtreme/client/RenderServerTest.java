package com.zalberio.mapxtreme.client;

import static org.junit.Assert.*;

import com.zalberio.graphics.LocalRenderer;
import com.zalberio.graphics.image.ImageUtil;
import com.zalberio.mapj.MapJ;
import com.zalberio.mapj.MapJRenderTest;
import com.zalberio.stubs.RenderServerStandIn;
import com.zalberio.util.DoubleRect;
import com.zalberio.xmlprot.MapImageResponse;
import com.zalberio.xmlprot.maplayers.ImageRequestComposer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Maps drawn by the render server (the stand-in in stubs/) for the remote renderers' requests. */
public class RenderServerTest {

    /**
     * Created once before the class's tests and stopped after all of them, so every test talks to
     * the same server URL.
     */
    private static RenderServerStandIn server;

    @BeforeClass
    public static void start() throws Exception {
        server = new RenderServerStandIn();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /** 200 x 100 pixels, 5 per map unit: a blue square (layer 0) over a red one (layer 1). */
    static MapJ map() throws Exception {
        MapJ map = new MapJ();
        map.setDeviceBounds(new DoubleRect(0, 0, 200, 100));
        // 40 x 20 map units over 200 x 100 pixels gives 5 pixels per unit on both axes.
        map.setBounds(new DoubleRect(-20, -10, 20, 10));
        MapJRenderTest.rectangle(map, "top", map.getNumericCoordSys(), Color.blue, -5, 0, 5, 9);
        MapJRenderTest.rectangle(map, "bottom", map.getNumericCoordSys(), Color.red, -10, 0, 10, 9);
        return map;
    }

    /** The map drawn in this process. */
    static BufferedImage drawnLocally(MapJ map) throws Exception {
        BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_ARGB);
        map.render(new LocalRenderer(image));
        return image;
    }

    @Test
    public void serverDrawsTheRequestedMap() throws Exception {
        MapJ map = map();
        BufferedImage expected = drawnLocally(map);
        assertEquals("UTF-8", ServerCapability.getXMLEncoding(server.getURL()));

        MapXtremeImageRenderer single = new MapXtremeImageRenderer(server.getURL(), "image/png");
        map.render(single);
        ImageUtil.assertEquals(expected, ImageUtil.toBufferedImage(single.toImage(), BufferedImage.TYPE_INT_ARGB));

        MapXtremeImageRenderer multi = new MapXtremeImageRenderer(server.getURL(), "image/png", true, 100);
        map.render(multi);
        // Right after render the multi-request renderer is not yet done; toImage waits for the
        // image, and isDone is true after it returns.
        assertFalse(multi.isDone());
        ImageUtil.assertEquals(expected, ImageUtil.toBufferedImage(multi.toImage(), BufferedImage.TYPE_INT_ARGB));
        assertTrue(multi.isDone());

        EncodedImageRenderer encoded = new EncodedImageRenderer(server.getURL());
        encoded.render(ImageRequestComposer.create(map, 16777216, Color.white, EncodedImageRenderer.getMimeType()).build());
        MapImageResponse response = encoded.getResponse();
        assertEquals("image/png", response.getMimeType());
        ImageUtil.assertEquals(expected, ImageIO.read(new ByteArrayInputStream(response.getImageData())));

        // layer 0 (Level 1) goes to the top image, layer 1 to the bottom one; together they make the map
        CompositeRenderer composite = new CompositeRenderer(server.getURL(), 0);
        map.render(composite);
        File file = File.createTempFile("composite", ".png");
        file.deleteOnExit();
        composite.toFile(file.getPath());
        BufferedImage both = ImageIO.read(file);
        // Pixel (100, 20) is map point (0, 6), inside both squares, so the blue top one shows.
        // Pixel (140, 20) is (8, 6), inside only the red one. Pixel (180, 20) is (16, 6), outside
        // both, so the background is white.
        assertEquals(Color.blue.getRGB(), both.getRGB(100, 20));
        assertEquals(Color.red.getRGB(), both.getRGB(140, 20));
        assertEquals(Color.white.getRGB(), both.getRGB(180, 20));
        assertEquals(expected.getRGB(140, 20), both.getRGB(140, 20));
    }

    @Test
    public void faultReplyIsRaised() throws Exception {
        // The server has no writer for this MIME type, so it answers with a fault, which toImage
        // raises as a RuntimeException.
        MapXtremeImageRenderer renderer = new MapXtremeImageRenderer(server.getURL(), "image/x-unknown");
        map().render(renderer);
        try {
            renderer.toImage();
            fail("the server's fault reply must be raised");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Error rendering: Message=Could not find a writer for MIME type image/x-unknown"));
        }
    }

    @Test
    public void faultReplyIsRaisedByIsDone() throws Exception {
        MapXtremeImageRenderer multi = new MapXtremeImageRenderer(server.getURL(), "image/x-unknown", true, 100);
        map().render(multi);
        try {
            multi.isDone();
            fail("the server's fault reply must be raised");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Error rendering: Message=Could not find a writer for MIME type image/x-unknown"));
        }
        // Once the fault has been raised, isDone reports the request as finished instead of
        // raising it again.
        assertTrue(multi.isDone());
    }
}
