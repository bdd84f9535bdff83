package sun.awt.os2;

import java.awt.Graphics;

import sun.awt.EmbeddedFrame;

public class WEmbeddedFramePeer extends WFramePeer {

    public WEmbeddedFramePeer(EmbeddedFrame target) {
        super(target);
    }

    native void pushModality();
    native void popModality();
    native void create(WComponentPeer parent);

    /**
     * Printing goes through WEmbeddedFrame.print(int) instead.
     */
    public void print(Graphics g) {
        // WEmbeddedFrame does its own printing, so nothing is done here
    }
}
