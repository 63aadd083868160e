package com.zalberio.graphics;

import com.zalberio.xmlprot.maplayers.ImageRequestComposer;

import java.util.TooManyListenersException;

import org.jdom.Element;

/**
 * Draws a map request, given as a composer or as its request element.
 */
public interface Renderer
{
    public void render(ImageRequestComposer composer) throws Exception;

    public void render(Element request) throws Exception;

    public void addRenderListener(RenderListener listener) throws TooManyListenersException;

    public void removeRenderListener(RenderListener listener);

    public void interrupt() throws Exception;

    public String getImageType();
}
