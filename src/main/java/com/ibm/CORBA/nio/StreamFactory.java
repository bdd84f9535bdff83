/*
 * Static factories that build CDR input and output streams and client requests over a Source or
 * Sink. Each input variant wraps a new CDRReadHandler for the ORB and Source in an
 * EncoderInputHandler. Byte order, when given, is set on the buffer handler before wrapping, and
 * code sets, when given, are set on the resulting stream. Output streams and client requests are
 * built inside AccessController.doPrivileged. The class keeps no state, so the methods can be
 * called in any order.
 */
package com.ibm.CORBA.nio;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.CDROutputStream;
import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ORB;
import com.ibm.jtc.orb.iiop.ClientRequestHandler;
import com.ibm.jtc.orb.nio.BufferHandler;
import com.ibm.jtc.orb.nio.CDRReadHandler;
import com.ibm.jtc.orb.nio.EncoderInputHandler;
import com.ibm.jtc.orb.nio.EncoderOutputHandler;

import java.nio.ByteOrder;
import java.security.AccessController;
import java.security.PrivilegedAction;

public class StreamFactory {
    public static CDRInputStream createCDRInputHandler(
        Source client,
        ORB orb)
    {
        // No byte order or code sets are set here, so the stream uses whatever defaults
        // CDRReadHandler and EncoderInputHandler start with.
        CDRReadHandler bufferHandler = new CDRReadHandler(
            orb,
            client);

        return new EncoderInputHandler(bufferHandler);
    }

    public static CDRInputStream createCDRInputHandler(
        Source client,
        ORB orb,
        boolean useLittleEndian)
    {
        BufferHandler bufferHandler = new CDRReadHandler(
            orb,
            client);

        // Byte order goes on the buffer handler before it is wrapped, so the encoder reads every
        // value with that order; false selects big-endian.
        bufferHandler.setByteOrder( useLittleEndian ?
                                    ByteOrder.LITTLE_ENDIAN :
                                    ByteOrder.BIG_ENDIAN );

        return new EncoderInputHandler(bufferHandler);
    }

    public static CDRInputStream createCDRInputHandler(
        Source client,
        ORB orb,
        boolean useLittleEndian,
        int charCodeSet,
        int wcharCodeSet)
    {
        BufferHandler bufferHandler = new CDRReadHandler(
            orb,
            client);

        bufferHandler.setByteOrder( useLittleEndian ?
                                    ByteOrder.LITTLE_ENDIAN :
                                    ByteOrder.BIG_ENDIAN );

        CDRInputStream inputStream = new EncoderInputHandler(bufferHandler);
        // Code sets belong to the stream rather than the buffer handler, so they can only be
        // applied after the EncoderInputHandler exists.
        inputStream.setCodeSets(charCodeSet, wcharCodeSet);

        return inputStream;
    }

    public static CDRInputStream createCDRInputHandler(
        Source client,
        ORB orb,
        int charCodeSet,
        int wcharCodeSet)
    {
        // Same as the byte-order-free variant, but with code sets applied to the stream
        // afterwards.
        CDRReadHandler bufferHandler = new CDRReadHandler(
            orb,
            client);

        CDRInputStream inputStream = new EncoderInputHandler(bufferHandler);
        inputStream.setCodeSets(charCodeSet, wcharCodeSet);

        return inputStream;
    }

    public static CDROutputStream createCDROutputHandler(final Sink client)
    {
        // The constructor runs with this class's permissions rather than the caller's; the cast is
        // needed because the raw PrivilegedAction returns Object.
        return (CDROutputStream) AccessController.doPrivileged(new PrivilegedAction(){
            public Object run() {
                return new EncoderOutputHandler(client);
            }});
    }

    public static CDROutputStream createCDROutputHandler(
        final ORB orb,
        final Sink client,
        final boolean useLittleEndian)
    {
        return (CDROutputStream) AccessController.doPrivileged(new PrivilegedAction(){
            public Object run() {
                // Output byte order is handed to the encoder's constructor, unlike the input side,
                // which sets it on a buffer handler.
                return new EncoderOutputHandler(orb, client, useLittleEndian);
            }});
    }

    public static CDROutputStream createCDROutputHandler(
        final ORB orb,
        final Sink client,
        final boolean useLittleEndian,
        final int bufferSize)
    {
        return (CDROutputStream) AccessController.doPrivileged(new PrivilegedAction(){
            public Object run() {
                return new EncoderOutputHandler(orb, client, useLittleEndian, bufferSize);
            }});
    }

    public static ClientRequest createClientRequest(final ORB orb,
                                                    final Sink client,
                                                    final String operation,
                                                    final boolean oneWay,
                                                    final boolean useLittleEndian)
    {
        return (ClientRequest) AccessController.doPrivileged(new PrivilegedAction(){
            public Object run() {
                // The request handler is also constructed under doPrivileged, receiving operation
                // and oneWay unchanged.
                return new ClientRequestHandler(orb, client, operation, oneWay, useLittleEndian);
            }});
    }
}
