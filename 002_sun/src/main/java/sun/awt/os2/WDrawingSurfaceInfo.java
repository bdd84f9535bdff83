package sun.awt.os2;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.ColorModel;

import sun.awt.DrawingSurfaceInfo;
import sun.awt.OS2DrawingSurface;
import sun.awt.PhysicalDrawingSurface;

/**
 * The DrawingSurfaceInfo implementation for the OS/2 platform.
 *
 * @see Component
 */
public class WDrawingSurfaceInfo implements DrawingSurfaceInfo, OS2DrawingSurface {
    /**
     * Set and read only by native code.
     */
    private int pData; // native surface data

    int state;         // last known state code
    int w, h;          // the size of offscreen bitmap
    WComponentPeer peer;      // current component peer

    WDrawingSurfaceInfo(WComponentPeer peer) {
        this.peer = peer;
    }

    /**
     * Locks the surface.
     */
    public native int lock();

    /**
     * Unlocks surface.
     */
    public native void unlock();

    /**
     * Returns bounds of the component, relocated to the origin.
     */
    public Rectangle getBounds() {
        // Null once there is no peer. The origin is moved to 0,0, so a component at (40, 25) sized
        // 100x50 gives (0, 0, 100, 50).
        Rectangle r = null;
        if (peer != null) {
            r = ((Component)peer.target).getBounds();
            r.setLocation(0, 0);
        }
        return r;
    }

    /**
     * Returns <code>this</code> because this class is a <em>concrete</em>
     * instance of PhysicalDrawingSurface.
     */
    public PhysicalDrawingSurface getSurface() {
        return this;
    }

    /**
     * The clip is always the whole component area from getBounds, or null when there is no peer.
     */
    public Shape getClip() {
        return getBounds();
    }

    /**
     * Returns the native window handle.
     */
    public native int getHWnd();

    /**
     * Returns the native bitmap handle.
     */
    public native int getHBitmap();

    /**
     * Returns the native pixel data pointer.
     */
    public native int getPBits();

    /**
     * Returns the native dc handle.
     */
    public native int getHDC();

    /**
     * Returns the depth of the pixmap.
     */
    public native int getDepth();

    /**
     * Returns the native handle of the palette.
     */
    public native int getHPalette();

    public ColorModel getColorModel() {
        return WToolkit.getStaticColorModel();
    }

    private static native void initIDs();
    static {
        // Runs once when the class loads, before any instance can call the native methods.
        initIDs();
    }
}
