/*
 * Describes one pixel format of an OS2GraphicsDevice: it keeps the device and format number,
 * builds images from the screen color model, and asks native code for that model and the screen
 * bounds. The opaque color model is made on first request and cached, while transparent images use
 * fixed alpha-capable models. Both transforms come out as identity because both resolutions are
 * fixed at 72.
 */
package sun.awt;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.WritableRaster;

public class OS2GraphicsConfig extends GraphicsConfiguration 
{
    OS2GraphicsDevice screen;
    int visual;
    ColorModel colorModel;

    static {
	// Native field and method IDs are set up when the class loads, before any native method here
	// can run.
	initIDs();
    }
    private static native void initIDs();
    
    public static OS2GraphicsConfig getConfig(OS2GraphicsDevice device,
					    int visualnum)
    {
      return new OS2GraphicsConfig(device, visualnum);
    }

    public OS2GraphicsConfig(GraphicsDevice device, int visual) {
	screen = (OS2GraphicsDevice)device;
	this.visual = visual;
    }

    public GraphicsDevice getDevice() {
	return screen;
    }

    public int getVisual() {
	return visual;
    }

    public BufferedImage createCompatibleImage(int width, int height) {
	ColorModel model = getColorModel();
	WritableRaster raster = model.createCompatibleWritableRaster(width,
								     height);
        return new BufferedImage(model, raster, model.isAlphaPremultiplied(),
                                 null);
    }

    public BufferedImage createCompatibleImage(int width, int height,
					       int transparency) {
	ColorModel model;
	WritableRaster raster;
	switch (transparency) {
	    case Transparency.OPAQUE:
		return createCompatibleImage(width, height);
	    case Transparency.BITMASK:
	    case Transparency.TRANSLUCENT:
		model = getColorModel(transparency);
		raster = model.createCompatibleWritableRaster(width, height);
		return new BufferedImage(model, raster, 
			model.isAlphaPremultiplied(), null);
	    default:
		throw new IllegalArgumentException("Unknown transparency type "+
						   transparency);
	}
    }

    /**
     * Synchronized so that concurrent first callers build only one model; every later call returns
     * the cached instance.
     */
    public synchronized ColorModel getColorModel() {
	if (colorModel == null) {
	    colorModel = makeColorModel(screen.getScreen());
	}
	return colorModel;
    }

    private native ColorModel makeColorModel(int screen);

    public ColorModel getColorModel(int transparency) {
	if (transparency == Transparency.OPAQUE) {
	    return getColorModel();
	} else if (transparency == Transparency.BITMASK) {
	    // 25 bits: 8 each for red, green and blue plus a one-bit alpha at bit 24, so each pixel is
	    // either fully opaque or fully transparent.
	    return new DirectColorModel(25, 0x00ff0000, 0x0000ff00, 0x000000ff, 0x1000000);
	} else if (transparency == Transparency.TRANSLUCENT) {
	  return ColorModel.getRGBdefault();
	} else {
	    // Unknown values give null here, while createCompatibleImage throws for them.
	    return null;
	}
    }

    public AffineTransform getDefaultTransform() {
	return new AffineTransform();
    }

    public AffineTransform getNormalizingTransform() {
        double xres, yres;

	// 72/72 = 1.0, so the result is the identity scale.
	xres = getXResolution()/72.0;
	yres = getYResolution()/72.0;

	return new AffineTransform(xres, 0, 0, yres, 0, 0);
    }

    private double getXResolution() {
      return 72.0;
    }

    private double getYResolution() {
      return 72.0;
    }

    public String toString() {
	return ("OS2GraphicsConfig[dev="+
		screen+",pixfmt="+visual+"]");
    }

    private native Rectangle getBounds(int screen);

    public Rectangle getBounds() {
	return getBounds(screen.getScreen());
    }

}
