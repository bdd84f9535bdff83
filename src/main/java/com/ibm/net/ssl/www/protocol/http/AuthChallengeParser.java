/*
 * Splits a header value once, in the constructor, into bare tokens in their order and a map of
 * lowercased parameter names to values; the getters only read that result. For Digest realm="r",
 * nonce="n", token 0 is Digest and the params are realm=r and nonce=n.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses a header value made of tokens and name=value parameters (values
 * plain or quoted), such as an authentication challenge
 * ("Digest realm="r", nonce="n"") or a keep-alive header ("timeout=5, max=100").
 */
public class AuthChallengeParser {
    private final List<String> tokens = new ArrayList<String>();
    private final Map<String, String> params = new HashMap<String, String>();

    public AuthChallengeParser(String value) {
        int i = 0;
        int n = value == null ? 0 : value.length();
        while (i < n) {
            char c = value.charAt(i);
            if (c == ' ' || c == '\t' || c == ',') {
                i++;
                continue;
            }
            int start = i;
            // A name runs to the next '=', blank or comma.
            while (i < n && "= \t,".indexOf(value.charAt(i)) < 0) {
                i++;
            }
            String name = value.substring(start, i);
            int eq = i;
            while (eq < n && (value.charAt(eq) == ' ' || value.charAt(eq) == '\t')) {
                eq++;
            }
            // Blanks may sit between a name and '='; with no '=' next, the word becomes a bare
            // token and scanning resumes right after it.
            if (eq >= n || value.charAt(eq) != '=') {
                tokens.add(name);
                continue;
            }
            i = eq + 1;
            while (i < n && (value.charAt(i) == ' ' || value.charAt(i) == '\t')) {
                i++;
            }
            StringBuffer v = new StringBuffer();
            if (i < n && value.charAt(i) == '"') {
                // Inside quotes a backslash keeps the next character literally; an unclosed quote
                // takes the rest of the value.
                for (i++; i < n && value.charAt(i) != '"'; i++) {
                    if (value.charAt(i) == '\\' && i + 1 < n) {
                        i++;
                    }
                    v.append(value.charAt(i));
                }
                i++;
            } else {
                // An unquoted value ends at a comma or blank, so timeout=5, max=100 gives
                // timeout=5 and max=100.
                while (i < n && value.charAt(i) != ',' && value.charAt(i) != ' ' && value.charAt(i) != '\t') {
                    v.append(value.charAt(i++));
                }
            }
            // A repeated name keeps its last value; the value keeps its case.
            params.put(name.toLowerCase(), v.toString());
        }
    }

    /** The index-th token that is no parameter (the first is the scheme), or null. */
    public String getToken(int index) {
        return index < tokens.size() ? tokens.get(index) : null;
    }

    public String getParam(String name) {
        return params.get(name.toLowerCase());
    }

    public int getInt(String name, int defaultValue) {
        try {
            // A missing parameter hands parseInt a null, which also throws NumberFormatException,
            // so it too yields the default.
            return Integer.parseInt(getParam(name));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
