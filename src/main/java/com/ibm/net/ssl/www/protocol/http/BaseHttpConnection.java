package com.ibm.net.ssl.www.protocol.http;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * A client connection to an HTTP server: the socket, the response input and
 * the request output (in the header encoding).
 */
public class BaseHttpConnection {
    public static final String ENCODING = "ISO-8859-1";

    protected Socket socket;
    protected InputStream input;
    protected PrintStream output;

    public void connect(String host, int port) throws IOException {
        socket = openSocket(host, port);
        output = new PrintStream(new BufferedOutputStream(socket.getOutputStream()), false, ENCODING);
    }

    protected Socket openSocket(String host, int port) throws IOException {
        return createSocket(host, port);
    }

    /** Makes the socket to the given host; a subclass may make another kind. */
    protected Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        return new Socket(host, port);
    }
}
