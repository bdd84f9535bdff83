package com.ibm.net.ssl.www.protocol.https;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The header lines of an HTTP message in their order, as key and value. A
 * response's status line is the value of an entry without key; a request
 * line is the key of an entry without value. Keys compare without case.
 */
public class HeaderList {
    protected final List<String> keys = new ArrayList<String>();
    protected final List<String> values = new ArrayList<String>();

    public synchronized void add(String key, String value) {
        keys.add(key);
        values.add(value);
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /** The value of the last line with the key (null: the status line), or null. */
    public synchronized String get(String key) {
        for (int i = keys.size() - 1; i >= 0; i--) {
            if (same(key, keys.get(i))) {
                return values.get(i);
            }
        }
        return null;
    }

    /** The value of the index-th line, which for a response's first line is its status line. */
    public synchronized String statusLine(int index) {
        return index < values.size() ? values.get(index) : null;
    }

    public synchronized void reset() {
        keys.clear();
        values.clear();
    }

    /** Writes the lines as a message head: "key: value", a key alone, an empty line at the end. */
    public synchronized void writeTo(PrintStream out) {
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            if (key != null) {
                out.print(values.get(i) == null ? key + "\r\n" : key + ": " + values.get(i) + "\r\n");
            }
        }
        out.print("\r\n");
    }

    /** Reads lines up to an empty one: "key: value" lines, folded lines, and a status line without key. */
    public synchronized void parse(InputStream in) throws IOException {
        StringBuffer line = new StringBuffer();
        for (int c = in.read();; c = in.read()) {
            if (c >= 0 && c != '\n') {
                if (c != '\r') {
                    line.append((char) c);
                }
                continue;
            }
            if (line.length() == 0) {
                return;
            }
            String text = line.toString();
            line.setLength(0);
            int colon = text.indexOf(':');
            if ((text.charAt(0) == ' ' || text.charAt(0) == '\t') && !values.isEmpty()) {
                int last = values.size() - 1;
                values.set(last, values.get(last) + " " + text.trim());
            } else if (colon > 0 && !text.startsWith("HTTP/")) {
                add(text.substring(0, colon).trim(), text.substring(colon + 1).trim());
            } else {
                add(null, text);
            }
            if (c < 0) {
                return;
            }
        }
    }
}
