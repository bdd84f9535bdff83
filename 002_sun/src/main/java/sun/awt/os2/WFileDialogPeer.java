/*
 * Connects an AWT FileDialog to a native file dialog. show starts the native dialog on a new
 * thread and then reports a modality change, while hide reports the change before closing it.
 * handleSelected and handleCancel apply a result to the FileDialog and hide it on the event
 * handler thread, and checkFilenameFilter tests a name against the Java filter. Most component and
 * window peer operations do nothing here.
 */
package sun.awt.os2;

import java.awt.Color;
import java.awt.Event;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.peer.FileDialogPeer;
import java.io.File;
import java.io.FilenameFilter;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import sun.awt.ScreenUpdater;
import sun.awt.SunToolkit;

public class WFileDialogPeer extends WWindowPeer implements FileDialogPeer {

    private long	hwnd = 0;
    private WComponentPeer parent;
    private FilenameFilter 	fileFilter;

    static {
        // The native filter label comes from the localized bundle, falling back to "All Files"
        // when the bundle or its key is missing.
        initIDs();
	try {
	    ResourceBundle rb = ResourceBundle.getBundle("sun.awt.os2.awtLocalization");
	    setFilterString(rb.getString("allFiles"));
	} catch (MissingResourceException e) {
	    setFilterString("All Files");
	    System.out.println(e.getMessage());
	    System.out.println("Using non-localized message in FileDialog\n");
	}
    }

    public void setDirectory(String dir) {
    }

    public void setFile(String file) {
    }

    public void setTitle(String title) {
    }

    private static native void setFilterString(String filterString);

    public void setFilenameFilter(FilenameFilter filter) {
        fileFilter = filter;
    }

    boolean checkFilenameFilter(String filename) {
        FileDialog fd = (FileDialog)target;
	// Without a filter every name passes; otherwise the path is split into parent directory and
	// file name for accept.
	if (fileFilter == null) {
	    return true;
	}
	File f = new File(filename);
	return fileFilter.accept(new File(f.getParent()), f.getName());
    }

    WFileDialogPeer(FileDialog target) {
	super(target);
    }

    /**
     * create only records the parent peer.
     */
    void create(WComponentPeer parent) {
        this.parent = parent;
    }

    void initialize() {
    }

    private native void _dispose();
    /**
     * Leaves the screen updater, tells the toolkit the target's peer is gone, then frees the
     * native resources.
     */
    protected void disposeImpl() {
        sun.awt.ScreenUpdater.updater.removeClient(this);
	WToolkit.targetDisposedPeer(target, this);
	_dispose();
    }

    private native void _show();
    private native void _hide();
    public void show() {
	// The modality notice is sent on the new thread once _show returns.
	new Thread(new Runnable() {
	    public void run() {
	        _show();
	        WToolkit.getWToolkit().notifyModalityChange(1300);
	    }
	}).start();
    }

    public void hide() {
        WToolkit.getWToolkit().notifyModalityChange(1301);
	_hide();
    }

    void handleSelected(final String file) {
	final FileDialog fileDialog = (FileDialog)target;
	SunToolkit.executeOnEventHandlerThread(fileDialog,
		       new Runnable() {
			   public void run() {
			       String dir;
			       // The path splits at the last separator, which stays with the directory: with
			       // '/' as separator, "/tmp/a.txt" gives directory "/tmp/" and file "a.txt"; a
			       // bare "a.txt" gives directory "./" and the whole name as the file.
			       int i = file.lastIndexOf(File.separatorChar);
			       if (i == -1) {
				   dir = "." + File.separator;
				   fileDialog.setFile(file);
			       }
			       else {
				   dir = file.substring(0, i + 1);
				   fileDialog.setFile(file.substring(i + 1));
			       }
			       fileDialog.setDirectory(dir);
			       fileDialog.hide();
			   }
		       });
    }

    void handleCancel() {
	final FileDialog fileDialog = (FileDialog)target;
	SunToolkit.executeOnEventHandlerThread(fileDialog,
		       new Runnable() {
			   public void run() {
			       // A null file marks the dialog as cancelled.
			       fileDialog.setFile(null);
			       fileDialog.hide();
			   }
		       });
    }

    // Unused methods from ComponentPeer, WindowPeer, FileDialogPeer
    public void toFront() {}
    public void toBack() {}
    public void setResizable(boolean resize) {}
    public void enable() {}
    public void disable() {}
    public void reshape(int x, int y, int width, int height) {}
    public boolean handleEvent(Event e) {return false;}
    public void setForeground(Color c) {}
    public void setBackground(Color c) {}
    public void setFont(Font f) {}
    public void requestFocus() {}
    public void nextFocus() {}
    void start() {}
    void invalidate(int x, int y, int width, int height) {}

    private static native void initIDs();

}
