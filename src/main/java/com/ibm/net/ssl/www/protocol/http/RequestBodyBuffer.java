package com.ibm.net.ssl.www.protocol.http;

import java.io.ByteArrayOutputStream;

/**
 * The request body, held until the headers (with its length) are sent.
 */
public class RequestBodyBuffer extends ByteArrayOutputStream {
}
