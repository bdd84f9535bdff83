/*
 * Loads localized ORB messages from a resource bundle and opens the text outputs used for trace
 * and message logging. newPrintWriter picks a default name from a prefix and a timestamp, then
 * newWriter maps "stderr" or "stdout" to the console or opens a file for appending. A failed open
 * is retried under the temp directory, then falls back to standard error. The bundle, temp
 * directory and date format are static state set when the class loads.
 */
package com.ibm.rmi.ras;

import com.ibm.CORBA.ras.ORBRas;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

public final class Utility {

    private static final String thisClassName = "com.ibm.rmi.ras.Utility";

    private static ResourceBundle bundle = null;

    public static final String TRC_FILE = "orbtrc";
    public static final String MSG_FILE = "orbmsg";

    private static String tmpDir;

    private static DateFormat customTimestamp;

    static {

        // Uses the default locale until setLocaleSpecificResourceBundle replaces it.
        bundle = ResourceBundle.getBundle("com.ibm.rmi.ras.ORBMessages");
        tmpDir = (String) AccessController
                .doPrivileged(new PrivilegedAction() {
                    public Object run() {
                        return System.getProperty("java.io.tmpdir");
                    }
                });
        // One shared instance, used only inside the synchronized newPrintWriter.
        customTimestamp = new SimpleDateFormat("ddMMyyyy.HHmm.ss");
    }

    public static String getMessage(String key) {
        return bundle.getString(key);
    }

    /**
     * The single item fills the {0} placeholder of the bundle pattern.
     */
    public static String getMessage(String key, String item) {
        Object[] inputs = { item };
        return MessageFormat.format(bundle.getString(key), inputs);
    }

    public static String getMessage(String key, String[] item) {
        return MessageFormat.format(bundle.getString(key), item);
    }

    public static void setLocaleSpecificResourceBundle(Locale locale) {

        // A null locale keeps the current bundle.
        if (locale != null) {
            bundle = ResourceBundle.getBundle("com.ibm.rmi.ras."
                    + "ORBMessages", locale);
        }
    }

    private static FileWriter newFileWriter(File filename, String defaultname)
            throws IOException {

        File thepath = filename.getAbsoluteFile();

        final File finalpath = thepath;
        boolean is_directory = ((Boolean) AccessController
                .doPrivileged(new PrivilegedAction() {
                    public Object run() {
                        return finalpath.isDirectory() ? Boolean.TRUE
                                : Boolean.FALSE;
                    }
                })).booleanValue();

        // An existing directory gets the default file name placed inside it.
        if (is_directory) {
            thepath = new File(thepath, defaultname);
        }

        File dir = thepath.getParentFile();
        // The mkdirs result is ignored; a real failure shows up when the FileWriter constructor
        // throws.
        dir.mkdirs();

        // Opens in append mode, so existing log content is kept.
        return new FileWriter(thepath.getPath(), true);
    }

    private static Writer newWriter(String filename, String defaultname) {

        // Matched case-insensitively, so "STDERR" also selects the console.
        if (filename.equalsIgnoreCase("stderr")) {
            return new OutputStreamWriter(System.err);
        } else if (filename.equalsIgnoreCase("stdout")) {
            return new OutputStreamWriter(System.out);
        }

        File filepath = new File(filename);

        try {
            return newFileWriter(filepath, defaultname);
        } catch (Exception ex) {
            System.err.println(thisClassName + ".newWriter: "
                    + "could not write to " + filepath.getPath() + " : "
                    + ex.toString());

            try {
                // The same name is retried relative to java.io.tmpdir.
                filepath = new File(tmpDir, filename);
                return newFileWriter(filepath, defaultname);
            } catch (Exception ex2) {
                System.err.println(thisClassName + ".newWriter: "
                        + "could not write to " + filepath.getPath() + " : "
                        + ex2.toString());
                // Last resort, so callers never get a null writer.
                return new OutputStreamWriter(System.err);
            }
        }
    }

    static synchronized PrintWriter newPrintWriter(String filename,
            String prefix) {

        String defaultname;

        if (ORBRas.isRunningInApplet) {
            // In applet mode an empty name resolves to "stderr" in newWriter.
            defaultname = "stderr";
        } else {
            defaultname = prefix + "." + customTimestamp.format(new Date())
                    + ".txt";
        }

        // With prefix "orbtrc" and no name given, the file is "orbtrc.<timestamp>.txt", resolved
        // against the working directory.
        if (filename == null || filename.length() == 0) {
            filename = defaultname;
        }

        return new PrintWriter(newWriter(filename, defaultname));
    }

}
