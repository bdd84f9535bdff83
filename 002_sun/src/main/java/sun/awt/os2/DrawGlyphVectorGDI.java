/*
 * Text loop for laid-out glyphs: it copies the glyph codes and positions out of the GlyphVector,
 * then passes them to native GDI code with the font, both the device and the application
 * transforms, the packed ARGB color and the ImageData output area.
 */
package sun.awt.os2;

import java.awt.Color;
import java.awt.Font;
import java.awt.font.GlyphVector;

import sun.java2d.loops.DrawGlyphVector;
import sun.java2d.loops.ImageData;

class DrawGlyphVectorGDI extends DrawGlyphVector {
    private synchronized native void drawGlyphVectorGDI(int[] glyphCodes, float[] positions,
                                                  float x, float y,
                                                  Font f,
                                                  double[] matrix,
                                                  double[] appmatrix,
                                                  int color,
                                                  int xOut, int yOut,
                                                  int dxOut, int dyOut,
                                                  ImageData srcData);
    DrawGlyphVectorGDI() {
	// Shares the GDI surface type and lock flags.
	super(TextRenderingGDI.ST_GDI, TextRenderingGDI.lockFlags);
    }

    public void DrawGlyphVector(ImageData srcData,
			  GlyphVector g, float x, float y, Color fgcolor,
			  Font font, double[] devTransform, double[] appTransform,
			  boolean direct, boolean fracm)
    {
	int numGlyphs = g.getNumGlyphs();
        // Null destination arrays make GlyphVector allocate new ones; positions come back as x,y
        // pairs, so 3 glyphs give 3 codes and 6 floats.
        int[] glyphCodes = g.getGlyphCodes(0, numGlyphs, null);
        float[] glyphPositions = g.getGlyphPositions(0, numGlyphs, null);

	drawGlyphVectorGDI(glyphCodes, glyphPositions, x, y, font, devTransform, appTransform,
		     fgcolor.getRGB(), srcData.getXOutputArea(),
		     srcData.getYOutputArea(), srcData.getDXOutputArea(),
		     srcData.getDYOutputArea(), srcData);
    }
}
