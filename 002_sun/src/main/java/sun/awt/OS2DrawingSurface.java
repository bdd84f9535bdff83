/*
 * Gives access to a drawing surface's native handles as int values, together with its pixel depth
 * and color model.
 */
package sun.awt;

import java.awt.image.ColorModel;

public interface OS2DrawingSurface extends PhysicalDrawingSurface {
    public int getHWnd();
    public int getHBitmap();
    public int getPBits();
    public int getHDC();
    public int getDepth();
    public int getHPalette();
    public ColorModel getColorModel();
}
