/*
 * Supplies a single-screen graphics environment: it loads the awt native library with privileges
 * when the class loads and makes an OS2GraphicsDevice for each requested screen number.
 */
package sun.awt;

import java.awt.GraphicsDevice;
import java.awt.print.PrinterJob;
import java.security.AccessController;

import sun.awt.os2.WPrinterJob;
import sun.java2d.SunGraphicsEnvironment;
import sun.security.action.LoadLibraryAction;

public class OS2GraphicsEnvironment extends SunGraphicsEnvironment {

    static {
	AccessController.doPrivileged(new LoadLibraryAction("awt"));
    }

    protected int getNumScreens() {
	return 1;
    }

    protected GraphicsDevice makeScreenDevice(int screennum) {
	return new OS2GraphicsDevice(screennum);
    }

    protected String getOsVersion() {
        String os = System.getProperty("os.name");
        String version = System.getProperty("os.version");
        if (os.equals("OS/2")) {
          // For example version 20.45 becomes 4.5 and then OS24.5; this step needs at least five
          // characters. Other systems get os.version unchanged.
          if (version.startsWith("20.")) {
            version = version.substring(3, 4) + "." + version.substring(4, 5);
          }
          os = "OS2";
          version = os + version;
        }
        return version;
    }

    public PrinterJob getPrinterJob() {

	SecurityManager security = System.getSecurityManager();
	if (security != null) {
	    // Throws SecurityException when printing is not allowed, before any job is made.
	    security.checkPrintJobAccess();
	}
  
  return new WPrinterJob();
}

}
