package sun.awt;

import java.awt.Component;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.peer.ComponentPeer;
import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.Vector;

/**
 * One screen. Its configurations are built lazily and dropped when the display mode changes.
 */
public class OS2GraphicsDevice extends GraphicsDevice {

    int screen;
    GraphicsConfiguration configs[];
    GraphicsConfiguration defaultConfig;
    /**
     * -1 until the native default pixel format has been queried.
     */
    int defaultPixID = -1;
    private Vector nonDefaultGCs;

    static {
	initIDs();
    }

    public OS2GraphicsDevice(int screennum) {
	this.screen = screennum;
    }

    public int getType() {
	return GraphicsDevice.TYPE_RASTER_SCREEN;
    }

    public int getScreen() {
	return screen;
    }

    public String getIDstring() {
	return "\\Display" + screen;
    }

    /**
     * Built once and cached until displayModeChanged clears it. Pixel format numbers run from 1 to
     * maxconfigs inclusive, and only those the native check accepts are kept.
     */
    public GraphicsConfiguration[] getConfigurations() {

	if (configs == null) {
	  int maxconfigs = 0;

	    maxconfigs = getMaxConfigs(screen);
	    defaultPixID = getDefaultPixID(screen);

	    Vector configList = new Vector(maxconfigs);

	    // A default of 0 skips enumeration, and the single config uses pixel format 0.
	    if (defaultPixID != 0) {
		// There may be additional formats available.  Find
		// out which ones will work with SunGraphics2D
		// First, enumerate them all.
		int j;

		for (j=1;j<=maxconfigs;j++) {
		    if (isPixFmtSupported(j, screen)) {
			if (j == defaultPixID) {
			    defaultConfig = OS2GraphicsConfig.getConfig(this, j);
			    configList.addElement(defaultConfig);
			} 
			else {
			    configList.addElement(OS2GraphicsConfig.getConfig(this, j));
			}
		    }
		}
	    } 
	    else {
		defaultConfig = OS2GraphicsConfig.getConfig(this, defaultPixID);
		configList.addElement(defaultConfig);
	    }

	    configs = new GraphicsConfiguration[configList.size()];
	    configList.copyInto(configs);
	}

	return configs;
    }

    private static native void initIDs();

    protected native int getMaxConfigs(int screennum);

    protected native boolean isPixFmtSupported(int pixfmt, int screennum);

    protected native int getDefaultPixID(int screennum);

    /**
     * Reuses the config set by getConfigurations if there is one; otherwise a new one is made from
     * the native default.
     */
    public GraphicsConfiguration getDefaultConfiguration() {

	if (defaultConfig == null) {
	    defaultPixID = getDefaultPixID(screen);
	    defaultConfig = OS2GraphicsConfig.getConfig(this, defaultPixID);
	}
        return defaultConfig;
    }

    public String toString() {
	return ("OS2GraphicsDevice" +
		"[screen="+screen + "]");
    }

    /**
     * Invalidates the cached data for the default screen mode
     * Clears the cache of non-default-modes GraphicsConfigs
     */
    public void displayModeChanged() {
	// Clearing both caches makes the next getConfigurations and getDefaultConfiguration calls
	// rebuild for the new mode.
	defaultConfig = null;
	defaultPixID = getDefaultPixID(screen);
	configs = null;

	invalidateGCs();
    }

    /**
     * Records a component that uses a non-default GC, so that its GC
     * can be reset when the display mode changes.  Only references to
     * components are kept.
     */
    public synchronized void addNonDefaultGC(WeakReference gc) {
	// Cleared references and referents that are not Components are not recorded.
	if (gc.get() instanceof Component) {
	    if (nonDefaultGCs == null) {
		nonDefaultGCs = new Vector(1);
	    }
	    nonDefaultGCs.addElement(gc);
	}
    }

    /**
     * Resets the GC on all recorded components and their peers
     * on the event handler thread.
     */
    private void invalidateGCs() {
	if (nonDefaultGCs != null) {
	    for (Enumeration gcRefs = nonDefaultGCs.elements();
	    gcRefs.hasMoreElements();) {
		final WeakReference gcWeakRef =
		(WeakReference) gcRefs.nextElement();
		Object weakObj = gcWeakRef.get();

		// References whose component has been collected are skipped.
		if (weakObj != null && weakObj instanceof Component) {
		    final Component comp = (Component)weakObj;
		    // REMINDME: must queue this event or there will probably
		    // be a deadlock
		    SunToolkit.executeOnEventHandlerThread(comp, new Runnable() {
			public void run() {
			    resetComponentGC(comp);
			}
		    });
		    final ComponentPeer peer = (ComponentPeer)comp.getPeer();
		    if (peer != null) {
			SunToolkit.executeOnEventHandlerThread(comp, new Runnable() {
			    public void run() {
				resetPeerGC(peer);
			    }
			});
		    }
		}
	    }
	}
    }
    private native void resetComponentGC(Component c);
    private native void resetPeerGC(ComponentPeer wp);

}
