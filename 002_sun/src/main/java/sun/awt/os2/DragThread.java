/*
 * Runs the blocking native drag loop for a WDragSourceContextPeer on its own thread, then always
 * releases and zeroes the native context so another drag can start, and clears the JVM-local
 * transferable.
 */
package sun.awt.os2;

import sun.awt.dnd.SunDropTargetContextPeer;

class DragThread extends Thread {

    private final WDragSourceContextPeer peer;

    DragThread(WDragSourceContextPeer peer) {
        this.peer = peer;
    }

    public void run() {
        try {
            peer.doDragDrop(peer.nativeCtxt, peer.cursor);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            peer.release(peer.nativeCtxt);
            peer.nativeCtxt = 0L;

            // reset global state, static field is defined in SunDropTargetContextPeer
            SunDropTargetContextPeer.setCurrentJVMLocalSourceTransferable(null);
        }
    }
}
