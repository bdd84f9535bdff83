/*
 * Takes a snapshot of the clipboard when constructed: it opens the clipboard, reads the bytes of
 * the formats it can map to flavors, stores for each flavor read either a DataFactory or the
 * IOException met while reading, then closes the clipboard. Text is read first and serves both
 * stringFlavor and plainTextFlavor. Conversion into Java objects happens later, on each
 * getTransferData call, through WDataTransferer.
 */
package sun.awt.os2;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

final class FullyRenderedTransferable implements Transferable {
    // Maps each DataFlavor to either a DataFactory holding the raw
    // clipboard bytes, or the IOException raised while retrieving them.

    private final HashMap flavorsToData = new HashMap();
    private final DataFlavor[] flavors;
    /**
     * Asks for String content of text/plain; both text flavors are decoded through it.
     */
    private static DataFlavor plainTextStringFlavor;
    static {
	try {
	    plainTextStringFlavor = 
		new DataFlavor("text/plain;class=java.lang.String");
        }
        catch (ClassNotFoundException cl) {
            // cannot happen
	}
    }

    /**
     * Holds one native format and its raw bytes, so that conversion can be done for each request.
     */
    static class DataFactory {
	final long format;
	final byte[] data;

	DataFactory(long format, byte[] data) {
	    this.format = format;
	    this.data = data;
	}
	public Object getTransferData(DataFlavor df) throws IOException {
	    return WDataTransferer.getInstance().translateBytes(data, df, 
								format);
	}
    }

    public FullyRenderedTransferable() {
	// The reads below happen with the clipboard open; the finally block closes it even when a read
	// fails.
	WClipboard.openClipboard(null);
	try {
	    long[] allFormats = getClipboardFormats();
	    boolean haveUnicode = false;
	  
	    // Text formats: once format 13 has been taken, format 1 is skipped.
	    for (int i = 0; i < allFormats.length; i++) {
		if (allFormats[i] == 13L ||
		    (allFormats[i] == 1L && !haveUnicode)) 
		{
		  try {
		    byte [] bytes = getClipboardBytes(allFormats[i]);
		    if (bytes != null) {
			// The result is discarded: this trial conversion makes a failure show up here as an
			// IOException, which is then stored for both text flavors.
			WDataTransferer.getInstance().translateBytes(bytes,
					  plainTextStringFlavor, allFormats[i]);
			DataFactory factory = new DataFactory(allFormats[i], bytes);
			flavorsToData.put(DataFlavor.stringFlavor, factory);
			flavorsToData.put(DataFlavor.plainTextFlavor, factory);
			if (allFormats[i] == 13L) {
			    haveUnicode = true;
			}
		    }
		  } catch (IOException e) {
		    flavorsToData.put(DataFlavor.stringFlavor, e);
		    flavorsToData.put(DataFlavor.plainTextFlavor, e);
		  } catch (Throwable e) {
		    // Other errors are printed and that format is left out, so its flavors stay
		    // unsupported.
		    e.printStackTrace();
		  }
		}
	    }

	    Map nativesToFlavors =
		WDataTransferer.getInstance().getFlavorsForFormats(allFormats,
							   WClipboard.flavorMap);
	    for (Iterator itr = nativesToFlavors.keySet().iterator();
		 itr.hasNext();)
	    {
		DataFlavor df = (DataFlavor)itr.next();
		// Skips flavors already filled by the text pass, so they keep the text data or its error.
		if (!flavorsToData.containsKey(df)) {
		    long fmt = ((Long)nativesToFlavors.get(df)).longValue();
		    try {
			byte[] bytes = getClipboardBytes(fmt);
			if (bytes != null) {
			    DataFactory factory = new DataFactory(fmt, bytes);
			    flavorsToData.put(df, factory);
			}
		    } catch (IOException e) {
			flavorsToData.put(df, e);
		    } catch (Throwable e) {
			e.printStackTrace();
		    }
		}
	    }

	    // Orders the collected flavors using the map from flavors to native formats.
	    flavors =
		WDataTransferer.getInstance().setToSortedDataFlavorArray(flavorsToData.keySet(), nativesToFlavors);

	} finally {
	    // Always release the clipboard.
	    WClipboard.closeClipboard();
	}
    }

    // Transferable methods

    public DataFlavor[] getTransferDataFlavors() {
	return flavors;
    }

    public boolean isDataFlavorSupported(DataFlavor df) {
	return flavorsToData.containsKey(df);
    }

    public Object getTransferData(DataFlavor df) throws
	UnsupportedFlavorException, IOException
    {
	if (!isDataFlavorSupported(df)) {
	    throw new UnsupportedFlavorException(df);
	}

	Object rawData = flavorsToData.get(df);

	if (rawData instanceof IOException) {
	    // The stored exception is thrown again on every request for that flavor.
	    throw (IOException)rawData;
	}

	if (rawData instanceof DataFactory) {
	    DataFactory factory = (DataFactory) rawData;
	    if (DataFlavor.stringFlavor.equals(df) ||
		DataFlavor.plainTextFlavor.equals(df)) 
	    {
		// Both text flavors are decoded as a String first, whichever of the two was asked for.
		Object copy =
		    factory.getTransferData(plainTextStringFlavor);
		if (DataFlavor.plainTextFlavor.equals(df) && copy instanceof String) {
		    // Must produce a Reader for plainTextFlavor
		    rawData = new StringReader((String)copy);
		} else {
		    rawData = copy;
		}
	    } 
	    else {
		rawData = factory.getTransferData(df);
	    }
	}

	return rawData;
    }

    // Native methods

    private native long[] getClipboardFormats();
    /*
     * Get the data on the clipboard with the given format.
     *
     * NB: A null return value indicates that the data was not available.
     */
    private native byte[] getClipboardBytes(long format) throws IOException;
}
