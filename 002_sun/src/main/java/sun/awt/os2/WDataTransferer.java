/*
 * Translates between Java data-transfer flavors and native clipboard formats, which are identified
 * by long numbers. getFormatsForFlavors and getFlavorsForFormats pair flavors with format numbers
 * through a FlavorMap, a fixed table of predefined format names, and native calls that register or
 * look up the other names. translateTransferable turns a Transferable's data into bytes for one
 * format, and translateBytesOrStream turns such bytes or a stream back into an object. Text goes
 * through newline conversion and gets a zero terminator whose width depends on the encoding. File
 * lists travel as zero-terminated paths, and other data is serialized. One shared instance comes
 * from getInstance, and the static name map is read by every call.
 */
package sun.awt.os2;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.FlavorMap;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.rmi.MarshalledObject;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sun.awt.DataTransferer;

/**
 * OS/2 specific data transfer data conversion
 *
 */
public class WDataTransferer extends DataTransferer {
    /**
     * The array index of each name is its native format number. Index 0 is empty and is skipped
     * when the map is built, so the map holds the 16 names numbered 1 to 16.
     */
    private static final String[] predefinedClipboardNames =
    {
        "", //0
        "TEXT", //1
        "BITMAP", //2
        "METAFILEPICT", //3
        "SYLK", //4
        "DIF", //5
        "TIFF", //6
        "OEM TEXT", //7
        "DIB", //8
        "PALETTE", //9
        "PENDATA", //10
        "RIFF", //11
        "WAVE", //12
        "UNICODE TEXT", //13
        "ENHMETAFILE", //14
        "HDROP", //15
        "LOCALE", //16
    };

    /**
     * Collection of predefined native OS/2 formats indexed by name. This map is used
     * to associate Java flavors with well known native formats.
     */
    private static final Map predefinedClipboardNameMap;

    /**
     * These values are the positions of "TEXT", "UNICODE TEXT" and "HDROP" in
     * predefinedClipboardNames, so reordering that array would break them.
     */
    public static final int CF_TEXT = 1;
    public static final int CF_UNICODETEXT = 13;
    public static final int CF_HDROP = 15;

    /**
     * Boxed copies of the two text format numbers, used as keys in the format maps. They are
     * filled in the static block after the name map exists.
     */
    public static final Long L_CF_TEXT;
    public static final Long L_CF_UNICODETEXT;

    static {
        // The capacity of 23 is above the 16 entries stored, so the map never needs to grow.
        Map map = new HashMap(23);//typically number of OS/2 standard
        //formats isn't going to be greater
        for (int i = 1; i < predefinedClipboardNames.length; i++)
        {
            // For example, "DIB" at index 8 is stored as 8.
            map.put(predefinedClipboardNames[i], new Long(i));
        }
        // The synchronized wrapper lets the single shared instance read the map from any thread.
        predefinedClipboardNameMap = Collections.synchronizedMap(map);

        // Fetches the Long stored under index 1's name, and on the next line under index 13's
        // name, so these equal 1 and 13.
        L_CF_TEXT = (Long)predefinedClipboardNameMap.get(predefinedClipboardNames[CF_TEXT]);
        L_CF_UNICODETEXT = (Long)predefinedClipboardNameMap.get(predefinedClipboardNames[CF_UNICODETEXT]);
    }

    /**
     * The constructor is private, so instances come only from getInstance.
     */
    private WDataTransferer() {
    }

    /**
     * Declared volatile so that a thread which sees a non-null value in the unlocked check also
     * sees the finished object.
     */
    private static volatile WDataTransferer transferer;

    /**
     * Returns the singleton WDataTransferer.
     */
    public static WDataTransferer getInstance() {
        // The outer check skips locking once the instance exists. The inner check stops two
        // threads that both passed the outer check from creating two instances.
        if (transferer == null) {
            synchronized (WDataTransferer.class)
                {
                    if (transferer == null) {
                        transferer = new WDataTransferer();
                    }
                }
        }
        return transferer;
    }

    /**
     * Give a list of java DataFlavors this method returns a map with all corresponding native
     * format IDs and currently enabled DataFlavor corresponding to that ID with declared priorities
     *
     * @param flavors an array of java DataFlavors to translate
     * @param flavorMap a FlavorMap which provides a DataFlavor->native format mapping
     */
    public Map getFormatsForFlavors(DataFlavor[] flavors, FlavorMap flavorMap) {
        // One FlavorMap call gives a native name for each flavor, and a flavor may have no name at
        // all.
        Map nativesForFlavors = flavorMap.getNativesForFlavors(flavors);
        Map formats = new HashMap(flavors.length);
        // Runs from last to first, so when two flavors share a format key the earlier flavor's put
        // comes last and wins. For example, with text/plain flavors at indices 0 and 2, CF_TEXT
        // ends up mapped to flavors[0].
        for (int i = flavors.length - 1; i >= 0; i--) {
            DataFlavor flavor = flavors[i];
            // Only stream, serializable, remote and file-list flavors are offered; every other
            // flavor is skipped.
            if (flavor.isRepresentationClassInputStream() ||
                flavor.isRepresentationClassSerializable() ||
                flavor.isRepresentationClassRemote() ||
                DataFlavor.javaFileListFlavor.equals(flavor)) {
                // For text/plain flavors try standard CF_TEXT and/or
                // CF_UNICODETEXT. Otherwise register new clipboard format.
                if ("text".equals(flavor.getPrimaryType()) &&
                    "plain".equals(flavor.getSubType())) {
                    // Any text/plain flavor claims both standard text formats, whatever its native
                    // name is.
                    formats.put(L_CF_UNICODETEXT, flavor);
                    formats.put(L_CF_TEXT, flavor);
                }
                String nat = (String)nativesForFlavors.get(flavor);
                // With no native name, only the two text formats above, if any, are added for this
                // flavor.
                if (nat!=null) {
                    Long format = (Long)predefinedClipboardNameMap.get(nat);
                    if (format==null) {
                        // A name that is not predefined gets its number from native registration.
                        int f = registerClipboardFormat(nat);
                        format = new Long(f);
                    }
                    formats.put(format, flavor);
                }
            }
        }
        return formats;
    }

    /**
     * Returns java DataFlavors for the specified array of OS/2 format IDs.
     *
     * @param formats an array of OS/2 format IDs
     * @param flavorMap a FlavorMap which provides a native->DataFlavor mapping
     */
    public Map getFlavorsForFormats(long[] formats, FlavorMap flavorMap) {
        String[] nats = new String[formats.length];
        for (int i = 0; i < formats.length; i++) {
            // Numbers below the table length take their name from the table, so 13 gives "UNICODE
            // TEXT". Larger numbers are named by a native call.
            nats[i] = (formats[i]<predefinedClipboardNames.length) ?
                predefinedClipboardNames[(int)formats[i]] :
                getClipboardFormatName(formats[i]);
        }
        Map natives = flavorMap.getFlavorsForNatives(nats);
        Map flavors = new HashMap(natives.size());
        for (int i=0;i<nats.length;i++)
        {
            // A format whose name has no flavor gives null and is skipped. The filter below
            // matches the one in getFormatsForFlavors.
            DataFlavor flavor = (DataFlavor)natives.get(nats[i]);
            if (flavor != null &&
                (flavor.isRepresentationClassInputStream() ||
                 flavor.isRepresentationClassSerializable() ||
                 flavor.isRepresentationClassRemote() ||
                 DataFlavor.javaFileListFlavor.equals(flavor))) {
                // The flavor is the key, so if two formats map to the same flavor, the later
                // format in the array wins.
                flavors.put(flavor, new Long(formats[i]));
            }
        }
        return flavors;
    }

    /**
     * Returns the encoding to use for the given clipboard format. CF_TEXT
     * and CF_UNICODETEXT have fixed encodings; otherwise the given default
     * encoding is used if present, else the flavor's charset.
     *
     * @param flavor A DataFlavor.
     * @param format Clipboard format.
     * @param defaultEncoding Encoding to use if the format has none of its own.
     */
    protected String getEncoding(DataFlavor flavor, long format,
                                 String defaultEncoding) {
        String encoding = null;

        // The two standard text formats ignore defaultEncoding. Other formats use defaultEncoding
        // if it is given and the flavor's charset if not.
        if (format == CF_TEXT) {
            encoding = DataTransferer.getDefaultTextCharset();
        } else if (format == CF_UNICODETEXT) {
            encoding =
                DataTransferer.getTextCharset(DataFlavor.getTextPlainUnicodeFlavor());
        } else if (defaultEncoding != null) {
            encoding = defaultEncoding;
        } else {
            encoding = DataTransferer.getTextCharset(flavor);
        }

        return encoding;
    }

    /**
     * Converts the given Transferable object into an array of bytes in the
     * specified format, for the specified data flavor which belongs to
     * the specified wire format.
     *
     * @param contents A Transferable object passed to Clipboard.setContents().
     * @param flavor A DataFlavor for which translation should be performed.
     * @param format A clipboard format wire number.
     * @param encoding An encoding to use for text if the format has none of its own.
     */
    protected byte[] translateTransferable(Transferable contents,
                                           DataFlavor flavor, long format, String encoding)
        throws IOException
    {
        byte[] bytes = null;
        Object obj = null;

        try {
            // Set when the data was fetched again as a String, so the text branch runs even though
            // plainTextFlavor's representation class is not String.
            boolean stringConversionPerformed = false;
            obj = contents.getTransferData(flavor);
            // plainTextFlavor data that is not an InputStream is fetched again through
            // stringFlavor to get a String.
            if (flavor.equals(DataFlavor.plainTextFlavor) &&
                !(obj instanceof InputStream)) {
                obj = contents.getTransferData(DataFlavor.stringFlavor);
                stringConversionPerformed = true;
            }
            if (stringConversionPerformed ||
                (String.class.equals(flavor.getRepresentationClass()) &&
                 "text".equals(flavor.getPrimaryType())))
            {
                String unixText = (String)obj;

                // Twice the length covers the worst case, where every character is a newline.
                StringBuffer primaryString = new StringBuffer(unixText.length() * 2);

                for (int i = 0; i < unixText.length(); i++) {
                    char ch = unixText.charAt(i);
                    // For example, "a\nb" becomes "a\r\nb".
                    if (ch == '\n') {
                        primaryString.append("\r\n");
                    } else {
                        primaryString.append(ch);
                    }
                }

                String wideString = primaryString.toString();
                // The caller's encoding is replaced by the one chosen for this format, with the
                // caller's value used only as the default.
                encoding = getEncoding(flavor, format, encoding);
                String lowerCaseEncoding = encoding.toLowerCase();
                bytes = wideString.getBytes(encoding);

                // Picks the terminator width. It is 1 byte for CF_TEXT or a UTF-8 name, 2 bytes
                // for CF_UNICODETEXT or names starting with unicode, utf, iso-10646 or x-utf, and
                // 1 byte otherwise. The UTF-8 test must come first, because "utf-8" also starts
                // with "utf". For example, "UTF-16LE" lowercases to "utf-16le" and gives 2.
                int nullSize = (
                                // require all natives for ANSI text
                                format == CF_TEXT ||
                                // UTF-8 doesn't contain zero bytes for characters
                                lowerCaseEncoding.equals("utf-8") ||
                                lowerCaseEncoding.equals("unicode-1-1-utf-8")
                                ) ? 1 : (
                                         // if format is CF_UNICODETEXT or any
                                         // straightforward UTF-16 or UCS-2
                                         format == CF_UNICODETEXT ||
                                         lowerCaseEncoding.startsWith("unicode") ||
                                         lowerCaseEncoding.startsWith("utf") ||
                                         lowerCaseEncoding.startsWith("iso-10646") ||
                                         lowerCaseEncoding.startsWith("x-utf")
                                         ) ? 2 : 1;

                // The encoded bytes are copied to the front, and the last nullSize bytes are set
                // to zero.
                byte[] out = new byte[bytes.length + nullSize];
                System.arraycopy(bytes, 0, out, 0, bytes.length);
                for (int i = bytes.length; i < out.length; i++) {
                    out[i] = 0;
                }
                bytes = out;
            } else {
                ByteArrayOutputStream b = new ByteArrayOutputStream();

                // CF_HDROP accepts only javaFileListFlavor; anything else fails with IOException.
                if (format == CF_HDROP) {
                    if (DataFlavor.javaFileListFlavor.equals(flavor)) {
                        final List list = (List)obj;
                        // The array is sized by counting only File and String elements, and any
                        // other elements are dropped.
                        int size = 0;
                        for (int i = 0; i < list.size(); i++) {
                            Object o = list.get(i);
                            if (o instanceof File ||
                                o instanceof String) {
                                size++;
                            }
                        }
                        final String[] files = new String[size];
                        try {
                            // getCanonicalPath may touch the file system, so it runs privileged.
                            // An IOException from it comes back wrapped and is rethrown below with
                            // its message.
                            AccessController.doPrivileged(
                                                          new PrivilegedExceptionAction(){
                                                              public Object run() throws java.io.IOException
                                                              {
                                                                  int j = 0;
                                                                  for (int i = 0; i < list.size(); i++) {
                                                                      Object o = list.get(i);
                                                                      if (o instanceof File) {
                                                                          files[j++] = ((File)o).getCanonicalPath();
                                                                      } else if (o instanceof String) {
                                                                          files[j++] = (String)o;
                                                                      }
                                                                  }
                                                                  return null;
                                                              }
                                                          }
                                                          );
                        } catch (PrivilegedActionException e) {
                            throw new IOException (e.getMessage());
                        }
                        // Each path is written in the default charset followed by a zero byte, and
                        // one more zero ends the list. For example, ["a", "b"] gives a\0b\0\0.
                        for (int i = 0; i < files.length; i++) {
                            byte fileBytes[] = files[i].getBytes();
                            b.write(fileBytes, 0, fileBytes.length);
                            b.write(0); // string trailing '\0'
                        }
                        b.write(0); // file list trailing '\0'
                    } else {
                        throw new IOException("data translation failed");
                    }
                } else if (flavor.isRepresentationClassInputStream()) {
                    InputStream inputStream = (InputStream)obj;
                    int c = 0;
                    int available = inputStream.available();
                    // The buffer is 8192 bytes, or the available count if that is larger.
                    byte[] buf = new byte[available > 8192 ?
                                          available :
                                          8192];
                    // Copies the whole stream until read returns -1, then closes the stream.
                    do {
                        c = inputStream.read(buf, 0, buf.length);
                        if (c == -1) {
                            break;
                        }
                        b.write(buf, 0, c);
                    } while (true);
                    inputStream.close();
                    // Text streams are decoded with the flavor's charset and passed again as
                    // plainTextFlavor through a StringSelection. StringSelection gives a Reader
                    // rather than an InputStream for that flavor, so the recursive call takes the
                    // String path and applies newline conversion and the terminator.
                    if ("text".equals(flavor.getPrimaryType())) {
                        byte[] bytes1 = b.toByteArray();
                        b.close();
                        encoding = DataTransferer.getTextCharset(flavor);
                        return translateTransferable(new StringSelection(new String(bytes1,
                                                                                    encoding)),
                                                     DataFlavor.plainTextFlavor, format,
                                                     encoding);
                    }
                } else if (flavor.isRepresentationClassRemote()) {
                    // Remote objects are wrapped in a MarshalledObject before serialization, and
                    // the reading side unwraps them with get().
                    MarshalledObject mo = new MarshalledObject(obj);
                    ObjectOutputStream oos = new ObjectOutputStream(b);
                    oos.writeObject(mo);
                    oos.close();
                } else if (flavor.isRepresentationClassSerializable()) {
                    ObjectOutputStream oos = new ObjectOutputStream(b);
                    oos.writeObject(obj);
                    oos.close();
                } else {
                    throw new IOException("data translation failed");
                }
                bytes = b.toByteArray();
                b.close();
            }
        } catch (UnsupportedFlavorException e) {
            // An unsupported flavor from getTransferData is reported as an IOException that
            // carries only its message.
            throw new IOException(e.getMessage());
        }


        return bytes;
    }

    /**
     * Converts the given array of bytes to an object of the specified
     * java.awt.datatransfer.DataFlavor.
     *
     * @param str Stream to read from; if null, one is made from bytes.
     * @param bytes Array of bytes that should be translated.
     * @param flavor A DataFlavor for which translation should be performed.
     * @param format A clipboard format wire number.
     */
    protected Object translateBytesOrStream(InputStream str, byte[] bytes,
                                            DataFlavor flavor, long format)
        throws IOException {

        // Callers pass either a stream or bytes; a stream is made from the bytes when none is
        // given.
        if (str == null) {
            str = new ByteArrayInputStream(bytes);
        }

        Object obj = null;
        // CF_HDROP is read only as javaFileListFlavor, and all of the bytes are needed for the
        // native parse.
        if (format == CF_HDROP) {
            if (DataFlavor.javaFileListFlavor.equals(flavor)) {
                if (bytes == null) {
                    bytes = inputStreamToByteArray(str);
                }
                // The native call splits the embedded list into path strings. When it returns
                // null, the stream is closed and null is returned.
                String[] strings = dragQueryFile(bytes);
                if (strings == null) {
                    str.close();
                    return null;
                }
                File[] files = new File[strings.length];
                for (int i = 0; i < strings.length; i++) {
                    files[i] = new File(strings[i]);
                }
                str.close();
                // Returns a fixed-size List backed by the File array.
                return Arrays.asList(files);
            }
            throw new IOException("data translation failed");
        } else if (String.class.equals(flavor.getRepresentationClass()) &&
                   "text".equals(flavor.getPrimaryType()))
        {
            if (bytes == null) {
                bytes = inputStreamToByteArray(str);
            }
            str.close();
            int i = 0;
            // Passing null here means formats other than the two standard text ones use the
            // flavor's charset. The width rule below matches the one in translateTransferable.
            String encoding = getEncoding(flavor, format, null);
            String lowerCaseEncoding = encoding.toLowerCase();
            int charSize = (
                            // require all natives for ANSI text
                            format == CF_TEXT ||
                            // UTF-8 doesn't contain zero bytes for characters
                            lowerCaseEncoding.equals("utf-8") ||
                            lowerCaseEncoding.equals("unicode-1-1-utf-8")
                            ) ? 1 : (
                                     // if format is CF_UNICODETEXT or any
                                     // straightforward UTF-16 or UCS-2
                                     format == CF_UNICODETEXT ||
                                     lowerCaseEncoding.startsWith("unicode") ||
                                     lowerCaseEncoding.startsWith("utf") ||
                                     lowerCaseEncoding.startsWith("iso-10646") ||
                                     lowerCaseEncoding.startsWith("x-utf")
                                     ) ? 2 : 1;

            // Finds the end of the text: the first zero byte for width 1, or the first aligned
            // pair of zero bytes for width 2. For example, UTF-16LE bytes 68 00 69 00 00 00 stop
            // at i=4, so 4 bytes decode to "hi". With no terminator, i runs to the end, and an odd
            // trailing byte is left out for width 2.
            if (charSize == 1) {
                for (; i < bytes.length; i++) {
                    if (bytes[i] == 0) {
                        break;
                    }
                }
            } else {
                for (; i < bytes.length - 1; i += 2) {
                    if (bytes[i] == 0 && bytes[i+1] == 0) {
                        break;
                    }
                }
            }

            String out = new String(bytes, 0, i, encoding);

            int len = out.length();
            StringBuffer s = new StringBuffer(len);
            // Drops every '\r', undoing the \n to \r\n step on the write side; a lone '\r' is
            // removed too.
            for (i = 0; i < len; i++) {
                char c = out.charAt(i);
                if (c == '\r') {
                    continue;
                }
                s.append(c);
            }
            return s.toString();
        } else if (flavor.isRepresentationClassInputStream()) {
            if ("text".equals(flavor.getPrimaryType())) {
                // Text streams are wrapped with the format's encoding and the flavor's charset
                // before being handed out.
                str = new ReencodingInputStream(str,
                                                getEncoding(flavor, format, null),
                                                DataTransferer.getTextCharset(flavor));
            }
            final Class representationClass = flavor.getRepresentationClass();
            // A plain InputStream representation returns the stream as it is, so the caller has to
            // close it.
            if (InputStream.class.equals(representationClass)) {
                return str;
            }
            Constructor[] constructors;
            int i = 0;
            try {
                // getConstructors lists only public constructors and runs privileged. A
                // SecurityException is rethrown as an IOException.
                constructors = (Constructor[])AccessController.doPrivileged(
                                                                            new PrivilegedAction() {
                                                                                    public Object run() {
                                                                                        return representationClass.getConstructors();
                                                                                    }
                                                                                }
                                                                            );
            } catch (SecurityException e) {
                throw new IOException (e.getMessage());
            }

            Constructor ctor = null;
            // The first public constructor that takes a single InputStream is used, in the order
            // getConstructors returns them.
            while (i < constructors.length) {
                if (Modifier.isPublic(constructors[i].getModifiers())) {
                    Class[] paramTypes = constructors[i].getParameterTypes();
                    if (paramTypes != null &&
                        paramTypes.length == 1 &&
                        InputStream.class.equals(paramTypes[0])) {
                        ctor = constructors[i];
                        break;
                    }
                }
                i++;
            }
            if (ctor == null) {
                throw new IOException("can't find <init>(Ljava/io/InputStream;)V " +
                                      "for class: " +
                                      representationClass.getName());
            }
            try {
                // Any failure while constructing the object is rethrown as an IOException with
                // only its message.
                obj = ctor.newInstance(new Object[] {str});
            } catch (Exception e) {
                throw new IOException (e.getMessage());
            }
        } else if (flavor.isRepresentationClassRemote()) {
            try {
                // Reads a MarshalledObject written by the remote branch of translateTransferable
                // and returns the object it holds.
                ObjectInputStream ois = new ObjectInputStream(str);
                MarshalledObject mo = (MarshalledObject)ois.readObject();
                obj = mo.get();
                ois.close();
                str.close();
            } catch (Exception e) {
                throw new IOException (e.getMessage());
            }
        } else if (flavor.isRepresentationClassSerializable()) {
            try {
                ObjectInputStream ois = new ObjectInputStream(str);
                obj = ois.readObject();
                ois.close();
                str.close();
            } catch (Exception e) {
                throw new IOException (e.getMessage());
            }
        } else {
            // Any other representation class cannot be read back.
            throw new IOException("data translation failed");
        }
        return obj;
    }

    /**
     * Returns the number given to a newly registered format name, which becomes that name's key in
     * the format map.
     */
    private native int registerClipboardFormat(String format);
    /**
     * Gives the name for a format number at or above the predefined table length.
     */
    private native String getClipboardFormatName(long format);
    /**
     * Parses the bytes of a native file list into path strings, or returns null.
     */
    private native String[] dragQueryFile(byte[] embeddedFileList);
}
