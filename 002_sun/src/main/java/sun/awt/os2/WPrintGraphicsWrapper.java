/*
 * Graphics handed to print callers; most calls are forwarded unchanged to a WPrintGraphics target.
 * Text first tries the job's logical font. Otherwise it scales the target by xratio and yratio
 * while target.drawingText is set, then restores the transform. Image draws block until the image
 * size is known. Scaled draws that downsample are pre-scaled and drawn tile by tile, each under
 * its own device clip, while target.drawingScaledImage is set, so the target's lock reads sx and
 * sy from this wrapper. Those two fields are shared with the target and reset to 1.0 after each
 * scaled draw.
 */
package sun.awt.os2;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.PrintGraphics;
import java.awt.PrintJob;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.ImageObserver;
import java.text.AttributedCharacterIterator;

import sun.awt.Graphics2Delegate;

public class WPrintGraphicsWrapper extends Graphics
implements PrintGraphics, Graphics2Delegate,
  java.awt.image.ImageObserver
{
    private WPrintGraphics target;
    /**
     * Device dots per page unit on each axis; they stay 1.0 when there is no job.
     */
    private double xratio = 1.0;
    private double yratio = 1.0;
    /**
     * Read by target.lock through getScaleFactorX and getScaleFactorY during a tiled image draw;
     * 1.0 at all other times.
     */
    private double sx = 1.0;
    private double sy = 1.0;
    /**
     * Monitor shared by waitForImageLoad, which waits on it, and imageUpdate, which notifies it.
     */
    private Object waitObjForImageLoad = new Object();
    WPrintJob pjob;

    private static final boolean debug = false;

    /**
     * A deferred drawing call, so drawScaledImageHelper can repeat it once per tile and combine
     * the results.
     */
    interface BooleanFunction {
        boolean invoke();
    }

    public PrintJob getPrintJob() {
        return pjob;
    }

    public WPrintGraphicsWrapper(WPrintGraphics target, WPrintJob pjob) {
        this.target = target;
        // Back-link that lets target.lock read this wrapper's ratios and scale factors.
        this.target.wrapper = this;
        this.pjob = pjob;
        if (pjob != null) {
            // With the job's defaults, 300 / 72 gives about 4.167 for each axis.
            xratio = (double)pjob.truePageXResolution / pjob.pageResolution;
            yratio = (double)pjob.truePageYResolution / pjob.pageResolution;
        }
    }

    public Graphics create() {
        // Each copy wraps a new target and shares the job, so its ratios are recomputed from the
        // same job fields.
        return new WPrintGraphicsWrapper((WPrintGraphics)target.create(), pjob);
    }

    Graphics create(int pageNum) {
        // The target carries a page number, so disposing it flushes that page through the job.
        return new WPrintGraphicsWrapper((WPrintGraphics)target.create(pageNum), pjob);
    }

    public Graphics getTarget() {
        return target;
    }

    public double getRatioX() {
        return xratio;
    }

    public double getRatioY() {
        return yratio;
    }

    public double getScaleFactorX() {
        return sx;
    }

    public double getScaleFactorY() {
        return sy;
    }

    // basic

    public void translate(int x, int y) {
        target.translate(x, y);
    }

    public Color getColor() {
        return target.getColor();
    }

    public void setColor(Color c) {
        target.setColor(c);
    }

    public void setBackground(Color c) {
        target.setBackground(c);
    }

    public void setPaintMode() {
        target.setPaintMode();
    }

    public void setXORMode(Color c) {
        target.setXORMode(c);
    }

    public Font getFont() {
        return target.getFont();
    }

    public void setFont(Font font) {
        target.setFont(font);
    }

    public FontMetrics getFontMetrics(Font font) {
        return target.getFontMetrics(font);
    }

    public Rectangle getClipBounds() {
        return target.getClipBounds();
    }

    public void clipRect(int x, int y, int width, int height) {
        target.clipRect(x, y, width, height);
    }

    public void setClip(int x, int y, int width, int height) {
        target.setClip(x, y, width, height);
    }

    public Shape getClip() {
        return target.getClip();
    }

    public void setClip(Shape clip) {
        target.setClip(clip);
    }

    public void copyArea(int x, int y, int width, int height, int dx, int dy) {
        target.copyArea(x, y, width, height, dx, dy);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        target.drawLine(x1, y1, x2, y2);
    }

    public void fillRect(int x, int y, int width, int height) {
        target.fillRect(x, y, width, height);
    }

    public void drawRect(int x, int y, int width, int height) {
        target.drawRect(x, y, width, height);
    }

    public void clearRect(int x, int y, int width, int height) {
        target.clearRect(x, y, width, height);
    }

    public void drawRoundRect(int x, int y, int w, int h,
                              int arcWidth, int arcHeight) {
        target.drawRoundRect(x, y, w, h, arcWidth, arcHeight);
    }

    public void fillRoundRect(int x, int y, int w, int h,
                              int arcWidth, int arcHeight) {
        target.fillRoundRect(x, y, w, h, arcWidth, arcHeight);
    }

    public void draw3DRect(int x, int y, int width, int height, boolean raised) {
        target.draw3DRect(x, y, width, height, raised);
    }

    public void fill3DRect(int x, int y, int width, int height, boolean raised) {
        target.fill3DRect(x, y, width, height, raised);
    }

    public void drawOval(int x, int y, int width, int height) {
        target.drawOval(x, y, width, height);
    }

    public void fillOval(int x, int y, int width, int height) {
        target.fillOval(x, y, width, height);
    }

    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        target.drawArc(x, y, width, height, startAngle, arcAngle);
    }

    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        target.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
        target.drawPolyline(xPoints, yPoints, nPoints);
    }

    public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        target.drawPolygon(xPoints, yPoints, nPoints);
    }

    public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        target.fillPolygon(xPoints, yPoints, nPoints);
    }

    public void drawString(String str, int x, int y) {
        Font font = getFont();
        // give it one more chance before going into the slow path
        if (pjob.setLogicalFont(font)) {
            target.drawText(str, x, y, font);
        }
        else {
            // The old transform is saved because scale below changes the target's transform in
            // place.
            AffineTransform at = target.getTransform();
            // While scaled by the ratios with drawingText true, target.lock reports the
            // translation as the glyph origin and these ratios as the resolution ratios.
            target.scale(xratio, yratio);
            try {
                // Clearing the flag in finally means later locks fall back to ratios of 1.0, even
                // when drawing throws.
                target.drawingText = true;
                target.drawString(str, x, y);
            }
            finally {
                target.drawingText = false;
            }
            target.setTransform(at);
        }
    }

    public void drawString(AttributedCharacterIterator iterator, int x, int y) {
        // Attributed text has no logical-font attempt and always takes the scaled path.
        AffineTransform at = target.getTransform();
        target.scale(xratio, yratio);
        try {
            target.drawingText = true;
            target.drawString(iterator, x, y);
        }
        finally {
            target.drawingText = false;
        }
        target.setTransform(at);
    }


    public void drawChars(char[] data, int offset, int length, int x, int y) {
        Font font = getFont();
        // give it one more chance before going into the slow path
        if (pjob.setLogicalFont(font)) {
            // Only the requested range of the array is copied into the String.
            target.drawText(new String(data, offset, length), x, y, font);
        }
        else {
            AffineTransform at = target.getTransform();
            target.scale(xratio, yratio);
            try {
                target.drawingText = true;
                target.drawChars(data, offset, length, x, y);
            }
            finally {
                target.drawingText = false;
            }
            target.setTransform(at);
        }
    }

    public void drawBytes(byte[] data, int offset, int length, int x, int y) {
        Font font = getFont();
        // give it one more chance before going into the slow path
        if (pjob.setLogicalFont(font)) {
            // The String(byte[], int, int) constructor decodes the bytes with the platform default
            // charset.
            target.drawText(new String(data, offset, length), x, y, font);
        }
       else {
            AffineTransform at = target.getTransform();
            target.scale(xratio, yratio);
            try {
                target.drawingText = true;
                target.drawBytes(data, offset, length, x, y);
            }
            finally {
                target.drawingText = false;
            }
            target.setTransform(at);
        }
    }


    /**
     * helper method for drawing scaled images.
     * to set the resolution ratio of the ImageData.
     */
    private boolean drawScaledImageHelper(Image img, int tx, int ty,
                                          int w, int h,
                                          int iw, int ih,
                                          BooleanFunction func) {
        boolean succ = true;

        // Source pixels per destination unit, capped at the device ratio. For example, a 600 px
        // image drawn 100 wide gives 6.0, capped to about 4.167; drawn 200 wide it gives 3.0. When
        // w or h is not positive, sx and sy keep 1.0, because every path through this method
        // resets them.
        if (w > 0 && h > 0) {
            sx = Math.min((double)iw / w, xratio);
            sy = Math.min((double)ih / h, yratio);
        }

        // The tiled path is taken when either axis has more than one source pixel per unit. A 50
        // px image drawn 100 wide gives 0.5, and if sy is also at most 1 the image is drawn
        // directly.
        if (!(sx <= 1.0 && sy <= 1.0)) {
            AffineTransform at = target.getTransform();
            target.preScale(sx, sy);

            // Bounds are taken after the pre-scale, so they are in scaled device space and clipped
            // to the page scaled by sx and sy.
            Rectangle r = getBoundsForPrinting(tx, ty, w, h);
            Dimension cell = getCellDimension();
            try {
                target.drawingScaledImage = true;

                // Every cell of the bounds gets its own device clip and one call to func. Because
                // of the && short-circuit, once a tile fails, func is not called for the remaining
                // tiles.
                for (int x = r.x; x < r.x + r.width; x += cell.width) {
                    for (int y = r.y; y < r.y + r.height; y += cell.height) {
                        target.setDevClip(x, y, cell.width, cell.height);
                        succ = succ && func.invoke();
                    }
                }
            } finally {
                target.drawingScaledImage = false;

                // revert back the clip region
                Dimension d = pjob.getPageDimension();
                target.setDevClip(0, 0, d.width, d.height);

                target.setTransform(at);

                // restore the scaling factors
                sy = 1.0;
                sx = 1.0;
            }

        } else {
            sx = sy = 1.0;
            succ = func.invoke();
        }

        return succ;
    }

    // Device-space bounding box of the given rectangle, clipped to the
    // scaled page; edges are rounded outwards.
    private Rectangle getBoundsForPrinting(int x, int y, int w, int h) {
        AffineTransform at = target.getTransform();
        // The rectangle's four corners, stored as x,y pairs and transformed in place.
        double px[] = {x, y, x+w, y, x+w, y+h, x, y+h};
        at.transform(px, 0, px, 0, 4);

        double xmax = px[0];
        double ymax = px[1];
        double xmin = px[0];
        double ymin = px[1];

        // The else-if is sufficient: starting from the first corner, a value greater than the
        // maximum cannot also be less than the minimum.
        for (int i = 2; i < 8; i += 2) {
            if (px[i] > xmax) {
                xmax = px[i];
            }
            else if (px[i] < xmin) {
                xmin = px[i];
            }

            if (px[i+1] > ymax) {
                ymax = px[i+1];
            }
            else if (px[i+1] < ymin) {
                ymin = px[i+1];
            }
        }

        // clip to the page boundary
        Rectangle b = new Rectangle(0,0,0,0);

        Dimension d = pjob.getPageDimension();
        double X = Math.max(xmin, 0.0);
        double Y = Math.max(ymin, 0.0);
        // The page limits are scaled by sx and sy because the transform was pre-scaled before this
        // call.
        double XX= Math.min(xmax, (double)d.width*sx);
        double YY= Math.min(ymax, (double)d.height*sy);

        // If there is no overlap with the page, the rectangle stays empty, the tile loops run zero
        // times and the helper returns true.
        if (XX >= X && YY >= Y) {
        // For example, X=10.3 and XX=50.2 give x=10 and width ceil(39.9)=40.
        b = new Rectangle((int)Math.floor(X), (int)Math.floor(Y),
                          (int)Math.ceil(XX-X), (int)Math.ceil(YY-Y));
        }

        return b;
    }

    private Dimension getCellDimension() {
        Dimension cell;
        Dimension d = pjob.getPageDimension();
        int pres = pjob.getPageResolution();

        // The page size is converted at 72 over the page resolution; with the defaults of 612x792
        // at 72, a cell is the whole page.
        cell = new Dimension((int)Math.floor((72*d.width)/(double)pres),
                             (int)Math.floor((72*d.height)/(double)pres));

        return cell;
    }

    public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
        // need to wait until the loading is finished;
        // otherwise, we don't know the size of the images yet
        // and will either have no image or just a small image, etc
        waitForImageLoad(waitObjForImageLoad, img);
        // An unscaled draw is forwarded directly, without tiling.
        return target.drawImage(img, x, y, observer);
    }

    public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) {
        // Copied into finals so the anonymous BooleanFunction can capture them.
        final Image fimg = img;
        final int fx = x;
        final int fy = y;
        final int fwidth = width;
        final int fheight = height;
        final ImageObserver fobserver = observer;

        // need to wait until the loading is finished;
        // otherwise, we don't know the size of the images yet
        // and will either have no image or just a small image, etc
        waitForImageLoad(waitObjForImageLoad, fimg);

        // Sizes are read after the wait. If loading failed and getWidth returns -1, the ratio is
        // negative and the direct path is taken.
        return drawScaledImageHelper(img, x, y, width ,height,
                                     img.getWidth(observer),
                                     img.getHeight(observer),
                                     new BooleanFunction() {
                    public boolean invoke() {
                        return target.drawImage(fimg, fx, fy, fwidth, fheight, fobserver);
                    }
                    });
    }

    public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer) {
        // need to wait until the loading is finished;
        // otherwise, we don't know the size of the images yet
        // and will either have no image or just a small image, etc
        waitForImageLoad(waitObjForImageLoad, img);
        return target.drawImage(img, x, y, bgcolor, observer);
    }

    public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer) {
        final Image fimg = img;
        final int fx = x;
        final int fy = y;
        final int fwidth = width;
        final int fheight = height;
        final Color fbgcolor = bgcolor;
        final ImageObserver fobserver = observer;

        // need to wait until the loading is finished;
        // otherwise, we don't know the size of the images yet
        // and will either have no image or just a small image, etc
        waitForImageLoad(waitObjForImageLoad, fimg);

        return drawScaledImageHelper(img, x, y, width, height,
                                     img.getWidth(observer),
                                     img.getHeight(observer),
                                     new BooleanFunction() {
                    public boolean invoke() {
                        return target.drawImage(fimg, fx, fy, fwidth, fheight, fbgcolor,
                                fobserver);
                    }
                    });
    }

    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer) {
        final Image fimg = img;
        final int fdx1 = dx1;
        final int fdy1 = dy1;
        final int fdx2 = dx2;
        final int fdy2 = dy2;
        final int fsx1 = sx1;
        final int fsy1 = sy1;
        final int fsx2 = sx2;
        final int fsy2 = sy2;
        final ImageObserver fobserver = observer;

        // need to wait until the loading is finished;
        // otherwise, we don't know the size of the images yet
        // and will either have no image or just a small image, etc
        waitForImageLoad(waitObjForImageLoad, fimg);

        // If the destination is reversed, w or h is not positive and no ratio is computed. If only
        // the source is reversed, the ratio is negative. Either way the image is drawn directly.
        return drawScaledImageHelper(img, dx1, dy1,
                                     dx2 - dx1, dy2 - dy1,
                                     sx2 - sx1,sy2 - sy1,
                                     new BooleanFunction() {
                    public boolean invoke() {
                        return target.drawImage(fimg, fdx1, fdy1, fdx2, fdy2, fsx1, fsy1, fsx2, fsy2, fobserver);
                    }
                    });
    }

    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer) {
        final Image fimg = img;
        final int fdx1 = dx1;
        final int fdy1 = dy1;
        final int fdx2 = dx2;
        final int fdy2 = dy2;
        final int fsx1 = sx1;
        final int fsy1 = sy1;
        final int fsx2 = sx2;
        final int fsy2 = sy2;
        final Color fbgcolor = bgcolor;
        final ImageObserver fobserver = observer;

        // need to wait until the loading is finished;
        // otherwise, we don't know the size of the images yet
        // and will either have no image or just a small image, etc
        waitForImageLoad(waitObjForImageLoad, fimg);

        return drawScaledImageHelper(img, dx1, dy1,
                                     dx2 - dx1, dy2 - dy1,
                                     sx2 - sx1,sy2 - sy1,

                                     new BooleanFunction() {
                    public boolean invoke() {
                        return target.drawImage(fimg, fdx1, fdy1, fdx2, fdy2, fsx1, fsy1, fsx2, fsy2,
                                fbgcolor, fobserver);
                    }
                    });
    }

    /**
     * Only the explicit dispose reaches the target, since finalize below does nothing.
     */
    public void dispose() {
        target.dispose();
    }

    public void finalize() {
        // Intentionally does not call target.dispose().
    }

    public String toString() {
        return getClass().getName() + "[target=" + target.toString() + "]";
    }

    public Rectangle getClipRect() {
        // Older name for the clip bounds; it returns the same result as getClipBounds().
        return target.getClipBounds();
    }

    public boolean hitClip(int x, int y, int width, int height) {
        return target.hitClip(x, y, width, height);
    }

    public Rectangle getClipBounds(Rectangle r) {
        return target.getClipBounds(r);
    }

    /**
     * Wait for Image Load to be complete. Currently an infinite wait.
     */
    public void waitForImageLoad(Object lock, Image img) {
        // getWidth(this) registers this wrapper as the observer, so imageUpdate can wake the wait.
        // There is a single wait with no timeout; an interrupt ends it silently. Every caller in
        // this class passes waitObjForImageLoad as the lock.
        synchronized(lock) {
            if (img.getWidth(this) == -1) {
                try {
                    lock.wait();
                }
                catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * ImageObserver interface to receive info about Image.
     * Currently only used for IMG loading status.
     */
    public boolean imageUpdate(Image img, int infoflags,
                               int x, int y, int width, int height) {
        boolean infoDone = true;
        // Once loading has ended, whether by error, completion or abort, one waiter is woken and
        // false stops further updates; otherwise true keeps updates coming.
        if ((infoflags & (ERROR | ALLBITS | ABORT)) != 0) {
            // Wakeup above thread waiting for image loading to stop.
            synchronized (waitObjForImageLoad) {
                waitObjForImageLoad.notify();
            }
            return false;
        }
        return infoDone;
    }
}
