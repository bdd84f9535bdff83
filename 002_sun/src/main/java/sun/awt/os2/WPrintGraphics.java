/*
 * Printing graphics built on WGraphics, with its text-rendering primitive registered under its own
 * device ID when the class loads. A copy made with create(int) remembers its page number, so
 * disposing it asks the job to flush that page. lock adjusts the returned ImageData using the
 * wrapper's resolution ratios and scale factors. The wrapper sets drawingText or
 * drawingScaledImage only around the calls that need them, and lock reads those flags. For either
 * flag, wrapper must already be set.
 */
package sun.awt.os2;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.PrintGraphics;
import java.awt.PrintJob;
import java.awt.geom.AffineTransform;

import sun.java2d.loops.GraphicsPrimitiveMgr;
import sun.java2d.loops.ImageData;
import sun.java2d.loops.RasterOutputManager;

class WPrintGraphics extends WGraphics implements PrintGraphics {

    static final String newDevID = "WPrintGraphics";

    static {
        RasterOutputManager.getManager();
        GraphicsPrimitiveMgr.register(new TextRenderingGDI(),
                                      newDevID);
    }

    private WPrintJob job;
    private int pageNum;
    private boolean hasPageNum;

    boolean drawingScaledImage = false;

    WPrintGraphicsWrapper wrapper;

    WPrintGraphics(WPrintControl wc, WPrintJob job) {
        super(wc, job);
        this.job = job;
        setColor(Color.black);
        setBackground(Color.white);
    }

    WPrintGraphics(int pData) {
        super(pData);
        setForPrinting(true);
        setColor(Color.black);
        setBackground(Color.white);
    }

    public PrintJob getPrintJob() {
        return job;
    }

    public Object clone() {
        WPrintGraphics g = (WPrintGraphics)super.clone();
        // A plain clone carries no page number, so disposing it flushes nothing; only create(int)
        // marks a copy with a page.
        g.hasPageNum = false;
        g.pageNum = 0;
        return g;
    }

    Graphics create(int pageNum) {
        WPrintGraphics newg = (WPrintGraphics)create();
        newg.hasPageNum = true;
        newg.pageNum = pageNum;
        return newg;
    }

    public final String getDevID() {
        return newDevID;
    }

    protected void disposeImpl() {
        // flushPage ignores any page number that is not the job's most recent page.
        if (hasPageNum && job != null) {
            job.flushPage(pageNum);
        }
        super.disposeImpl();
    }

    public ImageData lock(int x, int y, int width, int height, int lockFlag) {
        ImageData id = super.lock(x, y, width, height, lockFlag);
        if (id != null) {
            // These 1.0 defaults stay in place unless text mode or scaled-image mode overrides
            // them below.
            id.setResRatio(1.0d);
            id.setScaleFactorX(1.0d);
            id.setScaleFactorY(1.0d);
            if (drawingText) {
                // The origin is the transform's translation, truncated toward zero, and the glyph
                // ratios come from the wrapper.
                id.setOriginX((int)transform.getTranslateX());
                id.setOriginY((int)transform.getTranslateY());
                id.setResRatio(wrapper.getRatioX());
                id.setResRatioY(wrapper.getRatioY());
                /* This mean that a draw glyph list will be passed
                 * to the rendering engine.
                 */
                id.setType(0);
            }
            else if (drawingScaledImage) {
                id.setScaleFactorX(wrapper.getScaleFactorX());
                id.setScaleFactorY(wrapper.getScaleFactorY());
            }
        }
        return id;
    }

    void preScale(double sx, double sy) {
        // preConcatenate applies the scale after the existing transform, so it acts in device
        // space; the transform is changed in place, so invalidateTransform follows.
        transform.preConcatenate(AffineTransform.getScaleInstance(sx, sy));
        invalidateTransform();
    }
}
