package sun.awt.os2;

import sun.awt.PlatformFont;
import sun.io.CharToByteConverter;

public class WFontPeer extends  PlatformFont {

    /* Native info */
    private String wfsname;			// font set name
    private transient int pData;		// native font data
    private transient int pCreateCS;

    /*
     * Create a font peer for the given font name and style.
     */
    public WFontPeer(String name, int style) {
	super(name, style);
	if (props != null) {
    	  // Font set name looked up by alias and style in the font properties; stays null when no
    	  // properties are loaded.
    	  wfsname = props.getProperty("fontset." + aliasName + "." + styleString);
	}

	this.fontInit();
    }

    native void fontInit();

    /**
     * Returns a converter for the named font charset, caching it
     * in the charset registry.
     */
    public CharToByteConverter getFontCharset(String charsetName, String defaultCharset) {
	CharToByteConverter converter;

	// The name "default" is cached under defaultCharset, so this lookup and the store at the end
	// use the same key.
	if (!charsetName.equals("default"))
	    converter = (CharToByteConverter) charsetRegistry.get(charsetName);
	else  // "default" is registered under the default charset name
	    converter = (CharToByteConverter) charsetRegistry.get(defaultCharset);

	if (converter instanceof CharToByteConverter) {
	    return converter;
	}
	// load the converter class
	Class c = null;
	// Tries the name as given, then in sun.io, then in sun.awt.os2; if none loads, the default
	// converter is used and c stays null.
	try {
	    c = Class.forName(charsetName);
	} catch (ClassNotFoundException e) {
	    try {
		c = Class.forName("sun.io." + charsetName);
	    } catch (ClassNotFoundException cnfe) {
		try {
		    c = Class.forName("sun.awt.os2." + charsetName);
		} catch (ClassNotFoundException cnfe2) {
		    // fall back on the default awt font charset
		    converter = getDefaultFontCharset(defaultCharset);
		}
	    }
	}
	// Converter is still null here only when a class was found, so c is set.
	if (converter == null) {
	    try {
		converter = (CharToByteConverter) c.newInstance();
	    } catch (InstantiationException e) {
		// A converter that cannot be instantiated is not cached, so each call tries loading it
		// again.
		return getDefaultFontCharset(defaultCharset);
	    } catch (IllegalAccessException e) {
		return getDefaultFontCharset(defaultCharset);
	    }
	}

	// Caches the result, including a class-not-found fallback, so the next call is served from the
	// registry.
	if (!charsetName.equals("default"))
	    charsetRegistry.put(charsetName, converter);
	else  // "default" is registered under the default charset name
	    charsetRegistry.put(defaultCharset, converter);
	return converter;
    }



    private CharToByteConverter getDefaultFontCharset(String defaultCharset) {

	return new WDefaultFontCharset(defaultCharset);
    }

    native void fontDispose();

    /**
     * Frees the native font data when the peer is collected.
     */
    protected void finalize() throws Throwable {
    	fontDispose();
    	super.finalize();
    }

    private static native void initIDs();
    static { initIDs(); }
}
