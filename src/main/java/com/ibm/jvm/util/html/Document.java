package com.ibm.jvm.util.html;

/**
 * A report that the dump tools write either as plain text or as HTML.
 */
public class Document {
    boolean plainText;

    public void setPlainText(boolean plainText) {
        this.plainText = plainText;
    }
}
