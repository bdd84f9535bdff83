/*
 * Provides the platform half of the global cursor manager. Setting a component's cursor, reading
 * the pointer position, finding the component under a point or under the cursor, and getting a
 * component's screen location all go to native code.
 */
package sun.awt.os2;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Point;

import sun.awt.GlobalCursorManager;

public final class WGlobalCursorManager extends GlobalCursorManager {

    // Toolkit & peer internals
    protected native void setCursor(Component comp, Cursor cursor, boolean flag);
    protected native void getCursorPos (Point p);
    protected native Component findComponentAt(Container parent, int x, int y);
    protected native Component findHeavyweightUnderCursor(boolean global);
    protected native Point getLocationOnScreen(Component comp);
}
