/*
 * Print job. The constructor creates a WPrintGraphics on the print control and, when that graphics
 * has nonzero pData, a wrapper for it; otherwise the job counts as cancelled and createPrintJob
 * returns null. Each getGraphics call starts a native page, increments pageCount and returns a
 * wrapper for that page. Disposing a page graphics calls flushPage, which acts only on the latest
 * page. end finishes natively and drops the base graphics, after which getGraphics returns null.
 */
package sun.awt.os2;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.PrintJob;

public
class WPrintJob extends PrintJob
{
    private Dimension pageDimension = new Dimension(612, 792);
    /**
     * Package-private so the wrapper can compute its ratios, for example 300 / 72.
     */
    int pageResolution = 72;

    int truePageXResolution = 300;
    int truePageYResolution = 300;

    private boolean lastFirst = false;
    private int pageCount = 0;

    private WPrintGraphics graphics = null;
    private WPrintGraphicsWrapper gw = null;

    // our init
    static {
        initIDs();
    }

    static WPrintJob createPrintJob(WPrintControl pControl)
    {
        WPrintJob pj = new WPrintJob(pControl);

        if (pj.cancelled()) {
           return null;
        }
        return pj;
    }


    /**
     * Construct a PrintJob on the given print control.
     */
    private WPrintJob(WPrintControl pControl)
    {
        graphics = new WPrintGraphics(pControl, this);

        if (graphics.pData != 0) {
            gw = new WPrintGraphicsWrapper(graphics, this);
            graphics.wrapper = gw;
        }
        else { // Cancelled
            graphics.dispose();
            graphics = null;
        }
    }

    private boolean cancelled() {
        return graphics == null;
    }

    private native void newPage();

    protected native boolean setLogicalFont(Font font);

    public synchronized Graphics getGraphics() {
        if (this.graphics == null) return null;

        // The native page starts before the page number is incremented and the wrapper is created.
        this.newPage();
        Graphics g = gw.create(++pageCount);
        g.setFont(new Font("Dialog", Font.PLAIN, 12));
        g.setColor(Color.black);
        return g;
    }

    public Dimension getPageDimension() {
      return pageDimension;
    }

    public int getPageResolution() {
      return pageResolution;
    }

    public boolean lastPageFirst() {
      return lastFirst;
    }

    private native void flushPageImpl();

    synchronized void flushPage(int pageNum) {
        // Disposing an older page's graphics, or any page after end, flushes nothing.
        if (pageNum == pageCount && graphics != null) {
            flushPageImpl();
        }
    }

    private native void endImpl();

    public synchronized void end()
    {
        if (graphics != null) {
            endImpl();
            graphics.dispose();
            graphics = null;
        }
    }

    private static native void initIDs();
}
