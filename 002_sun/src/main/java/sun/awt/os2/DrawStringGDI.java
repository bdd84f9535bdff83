/*
 * Text loop that passes a whole String, its start point, the font, the device transform and the
 * packed ARGB color, plus the ImageData output area, to a native GDI routine.
 */
package sun.awt.os2;

import java.awt.Color;
import java.awt.Font;

import sun.java2d.loops.DrawString;
import sun.java2d.loops.ImageData;

class DrawStringGDI extends DrawString {
    private synchronized native void drawStringGDI(String s, float x, float y, Font f,
			  double[] matrix, int color, int xOut, int yOut,
			  int dxOut, int dyOut,
			  ImageData srcData);
    DrawStringGDI() {
	super(TextRenderingGDI.ST_GDI, TextRenderingGDI.lockFlags);
    }

    public void DrawString(ImageData srcData,
			  String s, float x, float y, Color fgcolor,
			  Font font, double[] devTransform,
			  boolean direct, boolean fracm)
    {
	// getRGB packs the color as alpha, red, green and blue, 8 bits each.
	drawStringGDI(s, x, y, font, devTransform,
		     fgcolor.getRGB(), srcData.getXOutputArea(),
		     srcData.getYOutputArea(), srcData.getDXOutputArea(),
		     srcData.getDYOutputArea(), srcData);
    }
}
