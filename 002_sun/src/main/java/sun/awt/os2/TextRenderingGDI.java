/*
 * Supplies the four GDI text loops; each call builds new instances, and all of them share the
 * single-entry surface-type and lock-flag arrays defined here.
 */
package sun.awt.os2;

import sun.java2d.loops.GraphicsPrimitive;
import sun.java2d.loops.GraphicsPrimitives;

public class TextRenderingGDI implements GraphicsPrimitives {

    static final int[] ST_GDI = new int[] {
	0,
    };

    static final int[] lockFlags = new int[] {
	5,
    };

    public final GraphicsPrimitive[] getPrimitives() {
	return new GraphicsPrimitive[] {
	    new DrawCharsGDI(),
	    new DrawStringGDI(), 
	    new DrawBytesGDI(), 
	    new DrawGlyphVectorGDI(),
	};
    }
}
