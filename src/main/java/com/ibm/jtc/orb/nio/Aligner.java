package com.ibm.jtc.orb.nio;

/**
 * Aligns a stream on a boundary of 2, 4 or 8 bytes: <code>skip</code> moves a buffer handler's
 * stream position up to the next multiple of the boundary.
 */
public final class Aligner {
    public static final Aligner ONE = new Aligner(1);
    public static final Aligner TWO = new Aligner(2);
    public static final Aligner FOUR = new Aligner(4);
    public static final Aligner EIGHT = new Aligner(8);

    private final int boundary;

    private Aligner(int boundary) {
        this.boundary = boundary;
    }

    /** The aligner for a value of the given size (1, 2, 4 or 8 bytes). */
    public static Aligner getAligner(int size) {
        switch (size) {
            case 2: return TWO;
            case 4: return FOUR;
            case 8: return EIGHT;
            default: return ONE;
        }
    }

    /** The bytes to skip from the position to the next boundary. */
    public int padding(int position) {
        return (boundary - (position & (boundary - 1))) & (boundary - 1);
    }

    public void skip(BufferHandler handler) {
        int n = padding(handler.getStreamPosition());
        if (n > 0)
            BufferHandlerHelper.skip(handler, n);
    }
}
