package sun.awt.os2;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;

import sun.awt.CustomCursor;
import sun.awt.image.IntegerComponentRaster;

/**
 * This class is the os2-specific implementation of the generic CustomCursor
 * class. CustomCursor has an implementation dependent initialization, which
 * we fill in here.
 */

public class WCustomCursor extends CustomCursor {
    public WCustomCursor(Image cursor, Point hotSpot, String name)
        throws IndexOutOfBoundsException {
        super(cursor, hotSpot, name);
    }

    protected void createNativeCursor(Image cursor, int[] pixels,
                                      int width, int height,
                                      int xHotSpot, int yHotSpot) {
        // create an off-screen image with known characteristics
        BufferedImage image =
            new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        try {
            // if we know the cursor is an WImage, we can immediately request
            // its data in integer form.
            if (cursor instanceof WImage) {
                ((WImage)cursor).getImageRep().reconstruct(32);
            }
            // draw the original image content onto the new image.
            g.drawImage(cursor, 0, 0, width, height, null);
        } finally {
            g.dispose();
        }

        // make sure we get a one-pixel-per-element raster
        Raster raster = image.getRaster();

        // The image data is now held as TYPE_INT_RGB. The native side also
        // needs an AND mask, which is built here from the alpha channel of
        // the source pixels: one bit per pixel, set where it is transparent.

        // bytesPerScanLine is padded to the next byte boundary for AND bits.
        int bytesPerScanLine = (width +7)/8;
        byte[] andShape = new byte[bytesPerScanLine * height];

        int pixelIdx, andShapeIdx;

        int pixelsLength = pixels.length;
        for (int h=0; h<height; h++) {
            pixelIdx = h*width;
            andShapeIdx = h*bytesPerScanLine;
            int bit=0;
            byte andByte=0;
            for (int w=0;
                 pixelIdx<pixels.length && andShapeIdx<andShape.length && w<width;
                 w++) {
                // transfer the alpha channel as monochrome bits
                if ((pixels[pixelIdx++] & 0xff000000) == 0) {
                    andByte |= 0x1;
                }
                if (bit < 7) {
                    andByte = (byte)(andByte<<1);
                    bit++;
                } else {
                    // store a byte
                    andShape[andShapeIdx++] = andByte;
                    andByte = 0;
                    bit = 0;
                }
            }
            // store partially-filled byte (with trailing zeroes)
            if (bit != 0 && andShapeIdx < andShape.length) {
                andShape[andShapeIdx] = (byte)(andByte << (7 - bit));
            }
        }
        // stride is different between ImageRep and plain Image
        int stride = raster.getWidth();
        if (raster instanceof IntegerComponentRaster) {
            stride = ((IntegerComponentRaster)raster).getScanlineStride();
        }

        // now we've got our inputs - the pixel data and an AND mask
        createCursorIndirect(((DataBufferInt)image.getRaster().getDataBuffer()).getData(),
                             andShape,
                             stride,
                             raster.getWidth(), raster.getHeight(),
                             xHotSpot, yHotSpot);
    }

    private native void createCursorIndirect(int[] rgba,
                                             byte[] andShape,
                                             int stride,
                                             int width,
                                             int height,
                                             int xHotSpot,
                                             int yHotSpot);

    static native int getCursorWidth();

    static native int getCursorHeight();
}
