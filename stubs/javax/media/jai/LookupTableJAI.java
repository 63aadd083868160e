// Stand-in for JAI (javax.media.jai), which is not served: only what the library's image code calls.
package javax.media.jai;

/**
 * A byte lookup table, one table per band (a single table serves every band).
 */
public class LookupTableJAI {
    final byte[][] data;

    public LookupTableJAI(byte[] data) {
        this.data = new byte[][] {data};
    }

    public LookupTableJAI(byte[][] data) {
        this.data = data;
    }

    /** Entry i of the band's table (the last table for higher bands), index clamped. */
    int lookup(int band, int i) {
        byte[] t = data[Math.min(band, data.length - 1)];
        return t[Math.max(0, Math.min(i, t.length - 1))] & 0xff;
    }
}
