package sun.awt.os2;

/**
 * Graphics over a device context that stays owned by the caller.
 */
public class WEmbeddedPrintGraphics extends WPrintGraphics {

    WEmbeddedPrintGraphics(int hDC) {
    	super(hDC);
    }

    protected void disposeImpl() {
	// the device context is not released here
    }
}
