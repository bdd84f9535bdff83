package sun.awt.os2;

import java.awt.image.ImageProducer;

import sun.awt.image.ToolkitImage;

/**
 * The OS/2 toolkit's image: a toolkit image whose pixels WCustomCursor can ask for in integer
 * form through getImageRep().
 */
public class WImage extends ToolkitImage {

    public WImage(ImageProducer source) {
        super(source);
    }
}
