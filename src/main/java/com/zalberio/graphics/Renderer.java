package com.zalberio.graphics;

import com.zalberio.xmlprot.maplayers.ImageRequestComposer;

/**
 * Draws a map request given as a composer.
 */
public interface Renderer
{
    public void render(ImageRequestComposer composer) throws Exception;

    public String getImageType();
}
