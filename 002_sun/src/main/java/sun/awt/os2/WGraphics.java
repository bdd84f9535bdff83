/*
 * Implements a graphics context that draws through native calls onto a component peer, a print job
 * or a raw device-context handle, with the create* native chosen by the constructor and bound into
 * pData. The object is its own pixel, fill, text and span pipe: validatePipe lets
 * RasterOutputManager decide whether those pipes point back at this object. When they do,
 * clearRect, copyArea and getFontMetrics use the native paths; otherwise they defer to
 * SunGraphics2D. The font is pushed to native lazily before text drawing. Native state is freed
 * once through dispose, and lock and unlock hand out ImageData views for raster access.
 */
package sun.awt.os2;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ImageObserver;
import java.security.AccessController;

import sun.awt.DebugHelper;
import sun.java2d.DeviceClipping;
import sun.java2d.OutputManager;
import sun.java2d.SunGraphics2D;
import sun.java2d.loops.ImageData;
import sun.java2d.loops.RasterOutputManager;
import sun.java2d.pipe.PixelDrawPipe;
import sun.java2d.pipe.PixelFillPipe;
import sun.java2d.pipe.SimpleRenderPipe;
import sun.java2d.pipe.SpanIterator;
import sun.java2d.pipe.TextPipe;
import sun.java2d.pipe.TranslateablePipe;
import sun.security.action.GetPropertyAction;

public class WGraphics extends SunGraphics2D implements PixelDrawPipe,
        PixelFillPipe, TranslateablePipe,
        SimpleRenderPipe, TextPipe, DeviceClipping
{
    private static final DebugHelper dbg = DebugHelper.create(WGraphics.class);
    /**
     * Device identifier returned by getDevID for every instance.
     */
    static String myDevID = "WGraphics";
    /**
     * Native context reference; clone sets it to 0 in the copy before createFromGraphics binds a
     * context of its own.
     */
    int pData;
    /**
     * Set only by the component constructor, so it is null for print and device-context graphics,
     * which getDeviceColorModel, getCompBounds and clone check before use.
     */
    WComponentPeer peer;
    /**
     * ImageData that lock reuses while it is not locked, which saves allocating one per lock.
     */
    private ImageData cachedID;
    /**
     * True once the current font has been pushed to native; drawString, drawChars and drawBytes push it
     * lazily while this is false.
     */
    boolean fontSet;
    boolean drawingText = false;
    private Throwable constructionStackTrace;
    /**
     * Copy of the peer's serial number taken at construction; getCompBounds compares it with the
     * peer's current value to see when the device clip must be reset. It stays -1 when there is no
     * peer.
     */
    private int serialNum = -1;
    /**
     * Guards dispose so disposeImpl runs at most once, even when dispose and finalize race.
     */
    private boolean disposed = false;

    static
    {
        // Native field and method IDs must be set up before any instance makes a native call;
        // getManager here also brings the shared raster output manager into being before the first
        // validatePipe.
        initIDs();
        RasterOutputManager.getManager();
    }

    private synchronized native void createFromComponent(WComponentPeer peer);

    private synchronized native void createFromGraphics(WGraphics graphics);

    private synchronized native void createFromPrintJob(WPrintControl control, WPrintJob job);

    private synchronized native void createFromHDC(int hdc);

    private native void pSetFont(Font font);

    private native void pSetForeground(int rgb);

    native void setForPrinting(boolean printing);

    /**
     * Print graphics clip to the job's page size, so drawing outside the page area is discarded.
     */
    WGraphics(WPrintControl control, WPrintJob job)
    {
        this.createFromPrintJob(control, job);
        Dimension pageDimension = job.getPageDimension();
        this.setDevClip(0, 0, pageDimension.width, pageDimension.height);
    }

    /**
     * Component graphics start clipped to the target's current size, with the background taken
     * from the target for clearing.
     */
    WGraphics(WComponentPeer peer)
    {
        this.createFromComponent(peer);
        this.peer = peer;
        Component target = (Component) peer.target;
        this.backgroundColor = target.getBackground();
        Dimension size = target.getSize();
        this.setDevClip(0, 0, size.width, size.height);
        // need to translate according to insets if drawn from the peer
        if(this.peer instanceof sun.awt.os2.WPanelPeer)
        {
            Insets insets = ((WPanelPeer)this.peer).getInsets();
            this.translate(-insets.left, -insets.top);
            // constrainX and constrainY keep the inset shift, matching the translate just done.
            this.constrainX = -insets.left;
            this.constrainY = -insets.top;
        }
        // Lets getCompBounds detect a later change in the peer and refresh the clip.
        serialNum = peer.serialNum;
    }

    /**
     * Device-context graphics set no device clip and no peer here.
     */
    WGraphics(int hdc)
    {
        this.createFromHDC(hdc);
    }

    /**
     * Returns null instead of a copy once the peer is disposed. Otherwise the SunGraphics2D state
     * is copied and a fresh native context is built from this one.
     */
    public Object clone()
    {
        if(this.peer != null && this.peer.isDisposed())
        {
            return null;
        }
        WGraphics wg = (WGraphics)super.clone();
        wg.pData = 0;
        wg.createFromGraphics(this);
        return wg;

    }


    /**
     * Peer graphics use the peer's color model; print and device-context graphics fall back to the
     * toolkit's shared configuration.
     */
    public ColorModel getDeviceColorModel()
    {
        if(this.peer != null)
        {
            return this.peer.getColorModel();
        }
        return WToolkit.config.getColorModel();
    }

    public void validatePipe()
    {
        RasterOutputManager.getManager().validatePipe(this);
    }

    /**
     * Resets the device clip when the peer's serial number has moved on. For example, if it was 3
     * at construction and is now 4, the clip becomes 0,0 to the target's current size and 4 is
     * stored, so the next call skips the reset.
     */
    public Rectangle getCompBounds()
    {
        if(this.peer != null && serialNum != peer.serialNum)
        {
            Dimension size = ((Component) this.peer.target).getSize();
            this.setDevClip(0, 0, size.width, size.height);
            serialNum = peer.serialNum;
        }
        return super.getCompBounds();
    }

    public native void setOrigin(int x, int y);

    public GraphicsConfiguration getDeviceConfiguration()
    {
        return WToolkit.config;
    }

    public OutputManager getOutputManager()
    {
        return RasterOutputManager.getManager();
    }

    protected native void disposeImpl();

    public final void dispose()
    {
        // Double-checked: the unsynchronized test skips the lock once disposed, and the test
        // inside the lock makes only one thread set doDispose.
        boolean doDispose = false;
        if(!this.disposed)
        {
            synchronized (this)
            {
                if(!this.disposed)
                {
                    doDispose = true;
                    this.disposed = true;
                }
            }

            if(doDispose)
            {
                // Called outside the lock so native cleanup does not hold this object's monitor.
                this.disposeImpl();
            }
        }

    }

    /**
     * Frees native resources if the caller never called dispose.
     */
    public void finalize()
    {
        this.dispose();
    }

    public void setFont(Font font)
    {
        // Null and the identical Font instance are ignored. Print graphics push the font to native
        // at once; others mark it unset so drawString, drawChars and drawBytes push it on first use.
        if(font != null && this.font != font)
        {
            super.setFont(font);
            if(this instanceof WPrintGraphics)
            {
                this.pSetFont(font);
                this.fontSet = true;
            } else
            {
                this.fontSet = false;
            }

        }
    }

    public Font getFont()
    {
        if(this.font == null)
        {
            // A missing font defaults to Dialog, style 0, size 12, set through setFont so the
            // native side is told the same way as for any other font.
            this.setFont(new Font("Dialog", 0, 12));
        }

        return this.font;
    }

    /**
     * The pipe is validated first so the test below sees a real pipe; only when this object is the
     * text pipe do the metrics come from the native font metrics.
     */
    public FontMetrics getFontMetrics(Font font)
    {
        if(this.textpipe == SunGraphics2D.invalidpipe)
        {
            this.validatePipe();
        }

        return this.textpipe == this ? WFontMetrics.getFontMetrics(font, this) :
               super.getFontMetrics(font);
    }

    public void setColor(Color color)
    {
        // A null color is ignored and the current color is kept.
        if(color != null)
        {
            super.setColor(color);
        }

    }

    public void setPaint(Paint paint)
    {
        super.setPaint(paint);
        if(paint instanceof Color)
        {
            // Only a Color is pushed to the native foreground; other Paint kinds update only the
            // Java-side state.
            this.pSetForeground(((Color) paint).getRGB());
        }
    }

    public native void pSetPaintMode();

    public void setPaintMode()
    {
        // Java-side state changes first, then the native mode is set to match, the same order as
        // setXORMode.
        super.setPaintMode();
        this.pSetPaintMode();
    }

    public native void pSetXORMode(Color color);

    public void setXORMode(Color color)
    {
        super.setXORMode(color);
        this.pSetXORMode(color);
    }

    public native void changeClip(int x, int y, int width, int height, boolean flag);

    public native void removeClip();

    public native void devClearRect(int x, int y, int width, int height);

    /**
     * Clears natively only when validation made this object the fill pipe; otherwise SunGraphics2D
     * clears through its own pipe.
     */
    public void clearRect(int x, int y, int width, int height)
    {
        if(this.fillpipe == SunGraphics2D.invalidpipe)
        {
            this.validatePipe();
        }

        if(this.fillpipe == this)
        {
            this.devClearRect(x, y, width, height);
        } else
        {
            super.clearRect(x, y, width, height);
        }

    }

    protected native void drawText(String text, int x, int y, Font font);

    public native void devFillRect(int x, int y, int width, int height);

    public void fillRect(SunGraphics2D sg2d, int x, int y, int width, int height)
    {
        // Like the other pipe entry points, this ignores sg2d and draws into this object's own
        // native context.
        this.devFillRect(x, y, width, height);
    }

    public native void devDrawRect(int x, int y, int width, int height);

    public void drawRect(SunGraphics2D sg2d, int x, int y, int width, int height)
    {
        this.devDrawRect(x, y, width, height);
    }

    public Object drawString(SunGraphics2D sg2d, String s, float x, float y, Object context)
    {
        // Sends the font to native on the first text call after a font change, and not again until
        // the font changes.
        if(!this.fontSet && this.font != null)
        {
            this.pSetFont(this.font);
            this.fontSet = true;
        }

        // The float position is truncated toward zero, so x 10.9 draws at 10. No context object is
        // returned.
        this.drawStringWidth(s, (int) x, (int) y);
        return null;
    }

    public Object drawGlyphVector(SunGraphics2D sg2d, GlyphVector glyphs, float x, float y, Object context)
    {
        // Glyph vectors take the SunGraphics2D path, not a native one.
        return super.drawGlyphVector(sg2d, glyphs, x, y, context);
    }

    public Object drawChars(SunGraphics2D sg2d, char[] data, int offset, int length, int x, int y, Object context)
    {
        if(!this.fontSet && this.font != null)
        {
            this.pSetFont(this.font);
            this.fontSet = true;
        }

        this.drawCharsWidth(data, offset, length, x, y);
        return null;
    }

    public Object drawBytes(SunGraphics2D sg2d, byte[] data, int offset, int length, int x, int y, Object context)
    {
        if(!this.fontSet && this.font != null)
        {
            this.pSetFont(this.font);
            this.fontSet = true;
        }

        this.drawBytesWidth(data, offset, length, x, y);
        return null;
    }

    public native void drawStringWidth(String s, int x, int y);

    public native int drawCharsWidth(char[] data, int offset, int length, int x, int y);

    public native int drawBytesWidth(byte[] data, int offset, int length, int x, int y);

    public native void devDrawLine(int x1, int y1, int x2, int y2);

    public void drawLine(SunGraphics2D sg2d, int x1, int y1, int x2, int y2)
    {
        this.devDrawLine(x1, y1, x2, y2);
    }

    /**
     * A BufferedImage goes through SunGraphics2D; any other image is cast to WImage. An image with
     * an error notifies the observer and returns false; otherwise its image representation draws
     * it into this graphics.
     */
    public boolean drawImage(Image img, int x, int y, ImageObserver observer)
    {
        if(img instanceof BufferedImage)
        {
            return super.drawImage((BufferedImage) img, x, y, (Color) null, observer);
        } else
        {
            WImage wimg = (WImage) img;
            if(wimg.hasError())
            {
                if(observer != null)
                {
                    observer.imageUpdate(img, 192, -1, -1, -1, -1);
                }

                return false;
            } else
            {
                return wimg.getImageRep()
                           .drawToBufImage(this, (sun.awt.image.Image) img, x, y, (Color) null, observer);
            }
        }
    }

    public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer)
    {
        // A zero width or height draws nothing and reports success; other sizes go on to the
        // normal path.
        if(width != 0 && height != 0)
        {
            if(img instanceof BufferedImage)
            {
                return super.drawImage((BufferedImage) img, x, y, width, height, (Color) null, observer);
            } else
            {
                WImage wimg = (WImage) img;
                if(wimg.hasError())
                {
                    if(observer != null)
                    {
                        observer.imageUpdate(img, 192, -1, -1, -1, -1);
                    }

                    return false;
                } else
                {
                    return wimg.getImageRep()
                               .drawToBufImage(this, (sun.awt.image.Image) img, x, y, width, height, (Color) null,
                                               observer);
                }
            }
        } else
        {
            return true;
        }
    }

    public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer)
    {
        // For a BufferedImage this returns true whatever the superclass call reports.
        if(img instanceof BufferedImage)
        {
            super.drawImage((BufferedImage) img, x, y, bgcolor, observer);
            return true;
        } else
        {
            WImage wimg = (WImage) img;
            if(wimg.hasError())
            {
                if(observer != null)
                {
                    observer.imageUpdate(img, 192, -1, -1, -1, -1);
                }

                return false;
            } else
            {
                return wimg.getImageRep().drawToBufImage(this, (sun.awt.image.Image) img, x, y, bgcolor, observer);
            }
        }
    }

    public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer)
    {
        if(width != 0 && height != 0)
        {
            if(img instanceof BufferedImage)
            {
                return super.drawImage((BufferedImage) img, x, y, width, height, bgcolor, observer);
            } else
            {
                WImage wimg = (WImage) img;
                if(wimg.hasError())
                {
                    if(observer != null)
                    {
                        observer.imageUpdate(img, 192, -1, -1, -1, -1);
                    }

                    return false;
                } else
                {
                    return wimg.getImageRep()
                               .drawToBufImage(this, (sun.awt.image.Image) img, x, y, width, height, bgcolor, observer);
                }
            }
        } else
        {
            return true;
        }
    }

    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer)
    {
        // Same as the overload below with no background color.
        return this.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, (Color) null, observer);
    }

    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer)
    {
        // The BufferedImage test comes first, so degenerate rectangles only short-circuit for
        // other images. A destination or source with equal corners on either axis draws nothing
        // and returns true.
        if(img instanceof BufferedImage)
        {
            return super.drawImage((BufferedImage) img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bgcolor, observer);
        } else if(dx1 != dx2 && dy1 != dy2)
        {
            if(sx1 != sx2 && sy1 != sy2)
            {
                WImage wimg = (WImage) img;
                if(wimg.hasError())
                {
                    if(observer != null)
                    {
                        observer.imageUpdate(img, 192, -1, -1, -1, -1);
                    }

                    return false;
                } else
                {
                    return wimg.getImageRep()
                               .drawToBufImage(this, (sun.awt.image.Image) img, dx1, dy1, dx2, dy2, sx1, sy1,
                                               sx2, sy2, bgcolor, observer);
                }
            } else
            {
                return true;
            }
        } else
        {
            return true;
        }
    }

    public boolean drawImage(Image img, AffineTransform xform, ImageObserver observer)
    {
        if(img instanceof BufferedImage)
        {
            // The transform is passed with a zero offset, and true is returned whatever the
            // superclass call reports.
            super.drawImage((BufferedImage) img, xform, 0, 0, (Color) null, observer);
            return true;
        } else
        {
            WImage wimg = (WImage) img;
            if(wimg.hasError())
            {
                if(observer != null)
                {
                    observer.imageUpdate(img, 192, -1, -1, -1, -1);
                }

                return false;
            } else
            {
                return wimg.getImageRep().drawToBufImage(this, (sun.awt.image.Image) img, xform, observer);
            }
        }
    }

    public native void devCopyArea(int x, int y, int width, int height, int dx, int dy);

    /**
     * Copies natively only when this object is the fill pipe after validation; otherwise the
     * SunGraphics2D copy runs.
     */
    public void copyArea(int x, int y, int width, int height, int dx, int dy)
    {
        if(this.fillpipe == SunGraphics2D.invalidpipe)
        {
            this.validatePipe();
        }

        if(this.fillpipe == this)
        {
            this.devCopyArea(x, y, width, height, dx, dy);
        } else
        {
            super.copyArea(x, y, width, height, dx, dy);
        }

    }

    public native void devDrawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight);

    public void drawRoundRect(SunGraphics2D sg2d, int x, int y, int width, int height, int arcWidth, int arcHeight)
    {
        this.devDrawRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    public native void devFillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight);

    public void fillRoundRect(SunGraphics2D sg2d, int x, int y, int width, int height, int arcWidth, int arcHeight)
    {
        this.devFillRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    private native void devDrawPolyline(int[] xPoints, int[] yPoints, int nPoints);

    private native void devDrawPolygon(int[] xPoints, int[] yPoints, int nPoints);

    public void drawPolys(SunGraphics2D sg2d, int[] xPoints, int[] yPoints, int[] nPoints, int nPolys, boolean close)
    {
        // Draws each polygon from the front of the arrays and then shifts the rest down, so the
        // caller's arrays are changed. For nPoints {3, 4}, the first 3 points are drawn, then the
        // next 4 move to index 0 for the second pass.
        for(int edge = 0; edge < nPolys; ++edge)
        {
            int np = nPoints[edge];
            if(close)
            {
                this.devDrawPolygon(xPoints, yPoints, np);
            } else
            {
                this.devDrawPolyline(xPoints, yPoints, np);
            }

            // shift the remaining polygons to the front of the arrays
            System.arraycopy(xPoints, np, xPoints, 0, xPoints.length - np);
            System.arraycopy(yPoints, np, yPoints, 0, yPoints.length - np);
        }

    }

    public void drawPolyline(SunGraphics2D sg2d, int[] xPoints, int[] yPoints, int nPoints)
    {
        this.devDrawPolyline(xPoints, yPoints, nPoints);
    }

    public void drawPolygon(SunGraphics2D sg2d, int[] xPoints, int[] yPoints, int nPoints)
    {
        this.devDrawPolygon(xPoints, yPoints, nPoints);
    }

    public native void devFillPolygon(int[] xPoints, int[] yPoints, int nPoints, boolean flag);

    public void fillPolys(SunGraphics2D sg2d, int[] xPoints, int[] yPoints, int[] nPoints, int nPolys, boolean flag)
    {
        // No polygons means nothing to fill.
        if(nPolys < 1)
        {
            return;
        }

        int np;
        if(nPolys > 1)
        {
            // merge all polygons into one, each closed and joined through the origin
            Polygon polygon = new Polygon();
            int i = 0;
            int x1 = 0;
            int y1 = 0;

            for(int edge = 0; edge < nPolys; ++edge)
            {
                int count = nPoints[edge];
                // Subpaths with fewer than 2 points add nothing, but i still skips past their
                // points so later subpaths line up.
                if(count < 2)
                {
                    i += count;
                } else
                {
                    polygon.addPoint(0, 0);
                    int x0 = xPoints[i];
                    int y0 = yPoints[i];

                    for(int point = 0; point < count; ++point)
                    {
                        x1 = xPoints[i];
                        y1 = yPoints[i];
                        polygon.addPoint(x1, y1);
                        ++i;
                    }

                    // An open subpath is closed by repeating its first point; one already ending
                    // at its start gets no duplicate.
                    if(x1 != x0 || y1 != y0)
                    {
                        polygon.addPoint(x0, y0);
                    }

                    polygon.addPoint(0, 0);
                }
            }

            // The Polygon's arrays can be longer than its point count, so np, not the array
            // length, bounds the native fill.
            xPoints = polygon.xpoints;
            yPoints = polygon.ypoints;
            np = polygon.npoints;
        } else
        {
            // A single polygon uses the caller's arrays and count unchanged.
            np = nPoints[0];
        }

        this.devFillPolygon(xPoints, yPoints, np, flag);
    }

    public native void devFillSpans(SpanIterator iterator, long nativeIterator);

    public void fillSpans(SunGraphics2D sg2d, SpanIterator iterator)
    {
        // The span iterator's native handle is passed along with the iterator so native code can
        // walk the spans directly.
        long it = iterator.getNativeIterator();
        this.devFillSpans(iterator, it);
    }

    public void fillPolygon(SunGraphics2D sg2d, int[] xPoints, int[] yPoints, int nPoints)
    {
        // Single-polygon fills always pass true as the flag.
        this.devFillPolygon(xPoints, yPoints, nPoints, true);
    }

    public native void devDrawOval(int x, int y, int width, int height);

    public void drawOval(SunGraphics2D sg2d, int x, int y, int width, int height)
    {
        this.devDrawOval(x, y, width, height);
    }

    public native void devFillOval(int x, int y, int width, int height);

    public void fillOval(SunGraphics2D sg2d, int x, int y, int width, int height)
    {
        this.devFillOval(x, y, width, height);
    }

    public native void devDrawArc(int x, int y, int width, int height, int startAngle, int arcAngle);

    public void drawArc(SunGraphics2D sg2d, int x, int y, int width, int height, int startAngle, int arcAngle)
    {
        this.devDrawArc(x, y, width, height, startAngle, arcAngle);
    }

    public native void devFillArc(int x, int y, int width, int height, int startAngle, int arcAngle);

    public void fillArc(SunGraphics2D sg2d, int x, int y, int width, int height, int startAngle, int arcAngle)
    {
        this.devFillArc(x, y, width, height, startAngle, arcAngle);
    }

    native void devPrint(WComponentPeer peer);

    public void print(WComponentPeer peer)
    {
        // The pipe is validated before the native print, so current state is applied before the
        // peer is rendered.
        this.validatePipe();
        this.devPrint(peer);
    }

    public String toString()
    {
        return this.getClass().getName();
    }

    public String getDevID()
    {
        return myDevID;
    }

    private native int W32LockViewResources(ImageData data, int x, int y, int width, int height, int lockMethod);

    private native int W32UnLockViewResources(ImageData data);

    /**
     * Reuses the cached ImageData unless there is none or it is still locked, in which case a new
     * one with the device color model is made. Only a native result of 1 counts as success; the
     * data is then cached, its lock count raised and returned. Any other result returns null and
     * leaves the cache as it was.
     */
    public ImageData lock(int x, int y, int width, int height, int lockMethod)
    {
        ImageData idata = this.cachedID;
        if(null == idata || idata.amILocked())
        {
            idata = new ImageData();
            idata.setColorModel(this.getDeviceColorModel());
        }

        idata.setViewArea(x, y, width, height);
        idata.setLockMethod(lockMethod);
        if(1 == this.W32LockViewResources(idata, x, y, width, height, lockMethod))
        {
            this.cachedID = idata;
            idata.incLockCount();
            return idata;
        } else
        {
            return null;
        }
    }

    public int unlock(ImageData data)
    {
        int result = 5;
        int result1 = 6;
        // Data that is null or not locked skips native work and returns 6. Otherwise the native
        // result is returned, and the lock count drops only when that result is 2.
        if(null != data && true == data.amILocked())
        {
            result1 = this.W32UnLockViewResources(data);
            if(2 == result1)
            {
                data.decLockCount();
            }
        }

        return result1;
    }

    private static native void initIDs();

    /**
     * True when the noddraw property is set to any value, or else when the screen-magnifier
     * property equals "true". Both reads run privileged so they work under a security manager.
     */
    private static boolean checkNoDDraw()
    {
        if(((String)AccessController.doPrivileged(new GetPropertyAction("sun.java2d.noddraw"))) != null)
        {
            return true;
        } else
        {
            String ret = (String)AccessController.doPrivileged(new GetPropertyAction("javax.accessibility.screen_magnifier_present"));
            return ret != null && ret.equals("true");
        }
    }
}
