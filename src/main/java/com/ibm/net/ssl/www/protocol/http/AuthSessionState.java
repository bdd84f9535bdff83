package com.ibm.net.ssl.www.protocol.http;

/**
 * What a server's Digest challenges set and the requests answering them
 * share: the nonce and its use count, the opaque value, quality of protection
 * and algorithm.
 */
public class AuthSessionState {
    String nonce;
    String opaque;
    String qop;
    String algorithm = "MD5";
    private int nonceCount;

    synchronized void setNonce(String nonce) {
        if (nonce != null && !nonce.equals(this.nonce)) {
            this.nonce = nonce;
            nonceCount = 0;
        }
    }

    synchronized int nextCount() {
        return ++nonceCount;
    }
}
