package com.ibm.net.ssl.www.protocol.https;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The header lines of a request being built, or of a response read, with
 * the lookups and edits of a URL connection.
 */
public class HeaderMap extends HeaderList {
    /** Sets the first line: the request line (the line as key, no value) replaces one that is there. */
    public synchronized void setRequestLine(String key, String value) {
        if (!values.isEmpty() && values.get(0) == null) {
            insert(0, key, value);
        } else {
            keys.add(0, key);
            values.add(0, value);
        }
    }

    public synchronized void setIfAbsent(String key, String value) {
        if (indexOf(key) < 0) {
            add(key, value);
        }
    }

    /** Sets the value of the last line with the key, or adds the line. */
    public synchronized void set(String key, String value) {
        for (int i = keys.size() - 1; i >= 0; i--) {
            if (key.equalsIgnoreCase(keys.get(i))) {
                values.set(i, value);
                return;
            }
        }
        add(key, value);
    }

    public void append(String key, String value) {
        add(key, value);
    }

    public synchronized String getValue(int index) {
        return index >= 0 && index < values.size() ? values.get(index) : null;
    }

    public synchronized String getKey(int index) {
        return index >= 0 && index < keys.size() ? keys.get(index) : null;
    }

    public synchronized int indexOf(String key) {
        for (int i = 0; i < keys.size(); i++) {
            if (key.equalsIgnoreCase(keys.get(i))) {
                return i;
            }
        }
        return -1;
    }

    /** Puts a line in the index-th place, in place of the line there (null key and value blank it out). */
    public synchronized void insert(int index, String key, String value) {
        if (index < keys.size()) {
            keys.set(index, key);
            values.set(index, value);
        } else {
            add(key, value);
        }
    }

    /** The lines by key (the status line under the null key), values in their order. */
    public Map<String, List<String>> getFields() {
        return filter(new String[0]);
    }

    /** The lines by key but for the given keys, request lines and blanked lines. */
    public synchronized Map<String, List<String>> filter(String[] excluded) {
        Map<String, List<String>> fields = new LinkedHashMap<String, List<String>>();
        lines: for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            if (values.get(i) == null) {
                continue;
            }
            for (int j = 0; key != null && j < excluded.length; j++) {
                if (key.equalsIgnoreCase(excluded[j])) {
                    continue lines;
                }
            }
            List<String> list = fields.get(key);
            if (list == null) {
                list = new ArrayList<String>();
                fields.put(key, list);
            }
            list.add(values.get(i));
        }
        for (Map.Entry<String, List<String>> e : fields.entrySet()) {
            e.setValue(Collections.unmodifiableList(e.getValue()));
        }
        return Collections.unmodifiableMap(fields);
    }
}
