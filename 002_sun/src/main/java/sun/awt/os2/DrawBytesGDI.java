/*
 * Text loop that hands a slice of a byte array to a native GDI routine, passing the font, the
 * device transform, the foreground color as a packed ARGB int and the output area read from the
 * ImageData.
 */
package sun.awt.os2;

import java.awt.Color;
import java.awt.Font;

import sun.java2d.loops.DrawBytes;
import sun.java2d.loops.ImageData;

class DrawBytesGDI extends DrawBytes {
    private synchronized native void drawBytesGDI(byte[] bytes, int off,
						  int len, float x, float y,
						  Font f,
						  double[] matrix,
						  int color,
						  int xOut, int yOut,
						  int dxOut, int dyOut,
						  ImageData srcData);
    DrawBytesGDI() {
	// Registers under the shared GDI surface type and lock flags defined by TextRenderingGDI.
	super(TextRenderingGDI.ST_GDI, TextRenderingGDI.lockFlags);
    }

    public void DrawBytes(ImageData srcData,
			  byte[] bytes, int offset, int length,
			  float x, float y, Color fgcolor,
			  Font font, double[] devTransform,
			  boolean direct, boolean fracm)
    {
	drawBytesGDI(bytes, offset, length, x, y, font, devTransform, 
		     fgcolor.getRGB(), srcData.getXOutputArea(),
		     srcData.getYOutputArea(), srcData.getDXOutputArea(),
		     srcData.getDYOutputArea(), srcData);
    }
}
