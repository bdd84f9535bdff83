/*
 * Starts and tracks a native drag for a Java drag gesture. startDrag maps the transferable's
 * flavors to native formats, creates the native drag context, publishes the transferable for
 * same-JVM drop targets and hands the blocking native loop to a DragThread, which releases the
 * context afterwards. nativeCtxt is the shared state: nonzero means a drag is active, and
 * setCursor forwards cursor changes to native code only then. convertData produces bytes for a
 * requested format by running the conversion on the event handler thread and pumping a secondary
 * event loop until the result arrives; dragDropFinished records the outcome and drop location.
 */
package sun.awt.os2;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.InputEvent;
import java.io.IOException;
import java.util.Map;
import java.util.Stack;

import sun.awt.SunToolkit;
import sun.awt.dnd.SunDragSourceContextPeer;
import sun.awt.dnd.SunDropTargetContextPeer;

final class WDragSourceContextPeer extends SunDragSourceContextPeer {

    private int   dropScreenXHint;
    private int   dropScreenYHint;
    private boolean droppedInWindowCR;

    WDragSourceContextPeer(DragGestureEvent dge) {
        super(dge);
    }

    public void startDrag(DragSourceContext dsc, Cursor c, Image di, Point p)
            throws InvalidDnDOperationException {

        dragSourceContext = dsc;
        cursor = c;
        actions = trigger.getSourceAsDragGestureRecognizer().getSourceActions();
        synchronized (this) {
            Transferable trans = dragSourceContext.getTransferable();
            Map formatMap = WDataTransferer.getInstance().getFormatsForTransferable(
                trans, dragSource.getFlavorMap()
            );
            long[] formats = null;
            formats = WDataTransferer.getInstance().keysToLongArray(formatMap);

            // A nonzero context means an earlier DragThread has not yet released and zeroed it, so
            // overlapping drags are refused.
            if (nativeCtxt != 0) {
                throw new InvalidDnDOperationException("drag in progress");
            }

            try {
                nativeCtxt = createDragSource(trigger.getTriggerEvent(),
                                          actions,
                                          formats,
                                          formatMap);
            } catch (Exception e) {
                e.printStackTrace();
                throw new InvalidDnDOperationException("failed to create native peer");
            }

            // A zero handle is treated as failure, the same as an exception from createDragSource.
            if (nativeCtxt == 0) {
                throw new InvalidDnDOperationException("failed to create native peer");
            }

            // save source transferable in static field accessible from the DropTargetContextPeer
            SunDropTargetContextPeer.setCurrentJVMLocalSourceTransferable(trans);

            // If the thread cannot start, nothing else would release the native context, so it is
            // released and zeroed here before failing.
            try {
                new DragThread(this).start();
            } catch (Exception e) {
                e.printStackTrace();
                release(nativeCtxt);
                nativeCtxt = 0;
                throw new InvalidDnDOperationException("failed to start Thread");
            }
        }
    }

    public java.awt.Component getComponent() {
        return dragSourceContext.getComponent();
    }

    public void setCursor(java.awt.Cursor c) throws InvalidDnDOperationException {
        // A null current cursor always triggers an update and an equal cursor is skipped; with no
        // native context the new cursor is only stored.
        if (cursor == null || !cursor.equals(c)) {
            cursor = c;
            if (nativeCtxt != 0) {
                setNativeCursor( nativeCtxt, cursor);
            }
        }
    }

    /**
     * Returns the native bytes for one format, or null when formatMap has no flavor for it or
     * translation throws IOException. The calling thread waits here while a secondary event loop
     * runs, because the translation is posted to the event handler thread of component.
     */
    private byte[] convertData(final int format, final Map formatMap) {

        // The stack acts as a one-slot mailbox: the Runnable pushes exactly one value, possibly
        // null, and a non-empty stack is the wake-up condition.
        final Stack stack = new Stack();

        Runnable r = new Runnable() {
            public void run() {
                byte[] bytes = null;
                try {
                    DataFlavor flavor = (DataFlavor)formatMap.get(new Integer(format));
                    if (flavor != null) {
                        bytes = WDataTransferer.getInstance().translateTransferable(
                            dragSourceContext.getTransferable(), flavor, format
                        );
                    }
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    return;
                } finally { // not done in catch to ensure correct behaviour on return
                    try {
                        syncLock.lock();
                        stack.push(bytes);
                    } finally {
                        // Ending the secondary loop after the push lets the waiting thread find a
                        // non-empty stack and leave its loop.
                        quitSecondaryDispatch();
                        syncLock.unlock();
                    }
                }
            }
        };

        // The lock is held before posting so the push cannot slip between the emptiness check and
        // the wait; it is dropped around startSecondaryDispatch so the Runnable can take it, and
        // the loop repeats if the secondary loop ends before the push.
        syncLock.lock();
        SunToolkit.executeOnEventHandlerThread(component, r);
        while (stack.empty()) {
            syncLock.unlock();
            startSecondaryDispatch();
            syncLock.lock();
        }
        syncLock.unlock();

        return (byte[])stack.pop();
    }

    /**
     * Hands the result to the shared finish logic, then records the drop's screen coordinates and
     * flag, which the private getters return.
     */
    void dragDropFinished(final boolean success, int action, int x, int y, boolean droppedInWindowCR) {
        super.dodragDropFinished(success, action);
        dropScreenXHint = x;
        dropScreenYHint = y;
        this.droppedInWindowCR = droppedInWindowCR;
    }

    protected void startSecondaryDispatch() {
        WToolkit.startSecondaryEventLoop();
    }

    protected void quitSecondaryDispatch() {
        WToolkit.quitSecondaryEventLoop();
    }

    private int getDropXHint() {
        return dropScreenXHint;
    }

    private int getDropYHint() {
        return dropScreenYHint;
    }

    private boolean getDroppedInWindowCR() {
        return droppedInWindowCR;
    }

    /**
     * Returns the native context as an int that is widened into nativeCtxt; 0 means failure.
     */
    native int createDragSource(InputEvent
                                trigger,
                                int actions,
                                long[] formats,
                                Map formatMap);
    native void doDragDrop(long nativeCtxt, Cursor defaultCursor);
    private static native void setNativeCursor(long nativeCtxt, Cursor c);
    final native void release(long nativeCtxt);
    static native void Initialize();
}
