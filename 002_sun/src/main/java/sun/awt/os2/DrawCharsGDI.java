/*
 * Text loop that passes a slice of a char array, the font, the device transform and the packed
 * ARGB foreground color to a native GDI routine, along with the output rectangle taken from the
 * ImageData.
 */
package sun.awt.os2;

import java.awt.Color;
import java.awt.Font;

import sun.java2d.loops.DrawChars;
import sun.java2d.loops.ImageData;

class DrawCharsGDI extends DrawChars {
    private synchronized native void drawCharsGDI(char[] chars, int off,
						  int len, float x, float y,
						  Font f,
						  double[] matrix,
						  int color,
						  int xOut, int yOut,
						  int dxOut, int dyOut,
						  ImageData srcData);
    DrawCharsGDI() {
	// Uses the same surface type and lock flags as the other GDI text loops.
	super(TextRenderingGDI.ST_GDI, TextRenderingGDI.lockFlags);
    }

    public void DrawChars(ImageData srcData,
			  char[] chars, int offset, int length,
			  float x, float y, Color fgcolor,
			  Font font, double[] devTransform,
			  boolean direct, boolean fracm)
    {
	drawCharsGDI(chars, offset, length, x, y, font, devTransform,
		     fgcolor.getRGB(), srcData.getXOutputArea(),
		     srcData.getYOutputArea(), srcData.getDXOutputArea(),
		     srcData.getDYOutputArea(), srcData);
    }
}
