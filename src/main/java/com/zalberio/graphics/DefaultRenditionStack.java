package com.zalberio.graphics;

import com.zalberio.util.Verify;

import java.util.ArrayList;

/**
 * Default implementation of RenditionStack.
 */
public class DefaultRenditionStack implements RenditionStack {
    private ArrayList r;
    private Rendition defaultRendition;

    /**
     * Construct the RenditionStack using a rendition r at the bottom of the stack.
     * @param r the default rendition.
     */
    public DefaultRenditionStack(Rendition r) {
        Verify.notNull(r, "defaultRendition");

        // Only pushed renditions live in the list. The default is held apart, so pop can never
        // remove it.
        this.r = new ArrayList(11);
        this.defaultRendition = r;
    }

    /** Push a rendition on the stack. */
    public void push(Rendition r) {
        this.r.add(r);
    }

    /**
     * Pop the top rendition.
     */
    public void pop() {
        // Throws IndexOutOfBoundsException when nothing has been pushed, and NullPointerException
        // after dispose().
        r.remove(r.size() - 1);
    }

    /**
     * get the value of the Rendition property described by <code>prop</code>
     * from the given rendition, or from the stack if it is <code>null</code>,
     * falling back to the default rendition.
     * @return rendition value or <code>null</code>.
     */
    public Object getRenditionValue(Rendition.Property prop, Rendition rend) {
        Object ret = null;
        int i;

        // A supplied rendition bypasses the stack completely; only the default is consulted after
        // it.
        if (rend == null) {
            //Search up the stack
            for (i = r.size() - 1; i >= 0; i--) {
                ret = ((Rendition) r.get(i)).getValue(prop);
                if (ret != null) {
                    break;
                }
            }
        } else {
            ret = rend.getValue(prop);
        }

        if (ret == null) {
            ret = defaultRendition.getValue(prop);
        }

        return ret;
    }

    /**
     * get the merged stack if <code>rend</code> is <code>null</code>,
     * else the default rendition merged with the one supplied
     */
    public Rendition getMergedRenditions(Rendition rend) {
        Rendition r2 = new RenditionImpl();
        int i;

        // The null case merges only the pushed renditions, top first, and does not include the
        // default rendition. The non-null case starts from a copy of the default.
        if (rend == null) {
            //Search the stack
            for (i = r.size() - 1; i >= 0; i--) {
                r2.merge((Rendition) r.get(i), false);
            }

            return r2;
        }

        r2 = defaultRendition.getCopy();
        r2.merge(rend, true);

        return r2;
    }

    public void dispose() {
        // Safe to call twice because the second call sees null. Any push, pop or lookup afterwards
        // fails on the null list.
        if (r != null) {
            r.clear();
            r = null;
        }
    }

}
