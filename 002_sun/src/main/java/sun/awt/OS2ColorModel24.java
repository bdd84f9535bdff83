/*
 * Describes opaque sRGB pixels of three 8-bit components packed into three bytes, and makes
 * rasters and sample models whose layout matches it.
 */
package sun.awt;

import java.awt.color.ColorSpace;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;

public class OS2ColorModel24 extends ComponentColorModel {

    public OS2ColorModel24() {
	super(ColorSpace.getInstance(ColorSpace.CS_sRGB), 
	      new int [] {8, 8, 8}, false, false, OPAQUE,
	      DataBuffer.TYPE_BYTE);
    }

    public WritableRaster createCompatibleWritableRaster(int w, int h) {
	// Offsets {2,1,0} put red at byte 2 and blue at byte 0 of each pixel, with no row padding:
	// width 10 gives 30 bytes per row.
	return Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE,
					      w, h, w*3,
					      3, new int[] {2, 1, 0}, null);
    }

    public SampleModel createCompatibleSampleModel(int w, int h) {
	int[] bOffs = new int[] {2, 1, 0};
	return new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, 
					       w, h, 3, w*3, bOffs);
    }
}
