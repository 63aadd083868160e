/*
 * Blocks the caller until the toolkit finishes preparing an image, polling every 100 ms flags that
 * imageUpdate sets from toolkit callbacks, and reports whether loading succeeded.
 */
package com.zalberio.graphics;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;

public final class ImageLoadWaiter implements ImageObserver
{


	public ImageLoadWaiter()
	{
		toolkit = Toolkit.getDefaultToolkit();
	}


	public ImageLoadWaiter(Toolkit toolkit)
	{
		this.toolkit = toolkit;
	}

	public boolean waitForImage(Image image)
	{
		done = false;
		failed = false;
		// A true result means the image is already prepared, so no waiting happens.
		if (!toolkit.prepareImage(image, -1, -1, this))
			try
			{
				while (!done)
					Thread.sleep(100L);
			}
			catch (InterruptedException e)
			{
				failed = true;
			}
		return !failed;
	}

	public boolean imageUpdate(Image image, int infoflags, int i, int j, int k, int l)
	{
		if ((infoflags & 0xc0) != 0)
			failed = true;
		if ((infoflags & 0xb0) != 0)
			done = true;
		// Returning false once done stops further updates.
		return !done;
	}

	private volatile boolean done;
	private volatile boolean failed;
	private final Toolkit toolkit;
	private static final long pollIntervalMillis = 100L;
}
