package com.zalberio.graphics;

/**
 * Interface used by AbstractTextRenderer to manage the Rendition stack.
 * Implementations of RenditionStack expose a default rendition for the bottom of the stack.
 * @see Renderer2
 * @see Rendition
 */
public interface RenditionStack {
	/** Push a rendition on the stack. */
	public void push(Rendition r);

	/**
	 * Pop the top rendition.
	 */
	public void pop();

	/**
	 * Get the value of the Rendition property described by <code>prop</code>.
	 * @return rendition value or <code>null</code>.
	 */
	public Object getRenditionValue(Rendition.Property prop, Rendition r);

	/**
	 * Get a merged rendition.
	 * @param r the rendition to merge. If <code>null</code> the full stack will be merged.
	 * @return return a merged rendition.
	 */
	public Rendition getMergedRenditions(Rendition r);

	/** clean up memory */
	public void dispose();

}
