/*
 * Serves drop-target queries and data transfer for the current drop. When the inherited local
 * transferable is non-null, flavor and data calls go straight to it; otherwise flavors are derived
 * from the native formats in currentT through the drop target's flavor map, and getTransferData
 * fetches native data by format and translates it. Shared drop fields are read and cleared under
 * lock. dropComplete ends the drop by clearing the current target state, reporting the final
 * action to native code and zeroing the native context, after which getTransferData refuses to
 * run.
 */
package sun.awt.os2;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.InvalidDnDOperationException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import sun.awt.dnd.SunDropTargetContextPeer;

final class WDropTargetContextPeer extends SunDropTargetContextPeer {

    static WDropTargetContextPeer getWDropTargetContextPeer() {
        return new WDropTargetContextPeer();
    }

    private WDropTargetContextPeer() {
        super();
    }

    private static FileInputStream getFileStream(String pathname, int fileLength) throws IOException {
        return new WDropTargetContextPeerFileStream(pathname, fileLength);
    }

    private static Object getIStream(int lindex) throws IOException {
        return new WDropTargetContextPeerIStream(lindex);
    }

    /* shadow implementation of the DropTargetContextPeer interface */

    public DropTarget getDropTarget() {
        synchronized (lock) {
            return currentDT;
        }
    }

    public DataFlavor[] getTransferDataFlavors() {
        if (local != null) {
            return local.getTransferDataFlavors();
        }

        synchronized (lock) {
            return WDataTransferer.getInstance().getFlavorsForFormatsAsArray(currentT,
                     currentDT.getFlavorMap());
        }
    }

    public boolean isDataFlavorSupported(DataFlavor df) {
        if (local != null) {
            return local.isDataFlavorSupported(df);
        }

        synchronized (lock) {
            return WDataTransferer.getInstance().getFlavorsForFormats(currentT,
                     currentDT.getFlavorMap()).containsKey(df);
        }
    }

    public Object getTransferData(DataFlavor df) throws UnsupportedFlavorException,
        IOException, InvalidDnDOperationException {
        if (local != null) {
            return local.getTransferData(df);
        }

        Map m;
        synchronized (lock) {
            // 2: drop accepted
            if (dropStatus != 2 ||
                dropComplete) {
                throw new InvalidDnDOperationException("No drop current");
            }

            // The format map is built under lock but used after it is released, so the native
            // getData call runs without holding lock.
            m = WDataTransferer.getInstance().getFlavorsForFormats(
                currentT, currentDT.getFlavorMap()
            );
        }

        // The map goes from flavor to an Integer native format; a flavor absent from it is
        // unsupported.
        Integer w_format = (Integer)m.get(df);

        if (w_format == null) {
            throw new UnsupportedFlavorException(df);
        }

        int w_f = w_format.intValue();

        // Flavors whose representation class is remote are refused unless the current drop action
        // is ACTION_LINK.
        if (df.isRepresentationClassRemote() &&
            currentDA != DnDConstants.ACTION_LINK) {
            throw new InvalidDnDOperationException("only ACTION_LINK is permissable for transfer of java.rmi.Remote objects");
        }

        // Native data arrives as a byte array or an InputStream; either is translated to the
        // flavor's representation, with IOException rewrapped as InvalidDnDOperationException. Any
        // other result, null included, ends in IOException.
        Object data = getData(nativeDragContext, w_f);

        if (data instanceof byte[]) {
            try {
                return WDataTransferer.getInstance().translateBytes(
                    (byte[])data, df, w_f
                );
            } catch (IOException ioe) {
                throw new InvalidDnDOperationException(ioe.getMessage());
            }
        } else if (data instanceof InputStream) {
            try {
                return WDataTransferer.getInstance().translateStream(
                    (InputStream)data, df, w_f
                );
            } catch (IOException ioe) {
                throw new InvalidDnDOperationException(ioe.getMessage());
            }
        }

        throw new IOException("no native data was transfered");
    }

    public void dropComplete(boolean success) {
        synchronized (lock) {
            // 0: no drop pending
            if (dropStatus == 0) {
                throw new InvalidDnDOperationException("No Drop pending");
            }

            // Target state, including the shared JVM-local transferable under the global lock, is
            // cleared before dropComplete is set, so later getTransferData calls fail.
            if (currentDTC != null) {
                currentDTC.removeNotify();
            }
            currentC = null;
            currentDT = null;
            currentDTC = null;
            currentT = null;
            currentA = DnDConstants.ACTION_NONE;
            synchronized (SunDropTargetContextPeer._globalLock) {
                currentJVMLocalSourceTransferable = null;
            }

            dropStatus = 0;
            dropComplete = true;
        }
        // The native call runs outside lock and reads currentDA before it is reset; an
        // unsuccessful drop reports ACTION_NONE.
        dropDone(nativeDragContext, (success)
              ? currentDA : DnDConstants.ACTION_NONE);
        currentDA = DnDConstants.ACTION_NONE;
        nativeDragContext = 0L;
    }

    private native Object getData(long nativeDragContext, int w_f);
    private native void dropDone(long nativeDragContext, int dropAction);

    static native void Initialize();

    private native void processPMQueue();

    /**
     * Both hooks route the superclass's secondary dispatch to the toolkit's secondary event loop.
     */
    protected void startSecondaryDispatch() {
        WToolkit.startSecondaryEventLoop();
    }

    protected void quitSecondaryDispatch() {
        WToolkit.quitSecondaryEventLoop();
    }

}
