/*
 * Presents an existing native window, given by its handle, as an AWT frame: construction stores
 * the handle, asks the toolkit for an embedded frame peer, registers that peer natively and shows
 * the frame; print draws the components onto a supplied device context.
 */
package sun.awt.os2;

import java.awt.Toolkit;

import sun.awt.EmbeddedFrame;

/**
 * WEmbeddedFrame - a top level window parented to another window.
 */

public class WEmbeddedFrame extends EmbeddedFrame
{
    private int handle = 0;
    native void setThisPeer(Object o);

    static {
        initIDs();
    }

    public WEmbeddedFrame() {
        this(0);
    }

    public WEmbeddedFrame(int winid) {
        super();
        this.handle = winid;
        WToolkit tk = (WToolkit)Toolkit.getDefaultToolkit();
        setThisPeer(tk.createEmbeddedFrame(this));
        this.show();

    }

    void print(int hDC) {
        WEmbeddedPrintGraphics g = new WEmbeddedPrintGraphics(hDC);
        WPrintGraphicsWrapper wg = new WPrintGraphicsWrapper(g, null);
        printComponents(wg);
        wg.dispose();
    }


    private static native void initIDs();
}
