/*
 * Turns Any values into byte arrays and back through the ORB's encoder streams, with the GIOP
 * version fixed at construction. encode writes the whole Any, type code included, while
 * encode_value writes only the value, so decode_value needs the type code passed in again. Each
 * encoding starts with an endianness marker that decoding consumes first.
 */
package com.ibm.rmi.pi;

import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.iiop.EncoderOutputStream;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TypeCode;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecPackage.FormatMismatch;
import org.omg.IOP.CodecPackage.InvalidTypeForEncoding;
import org.omg.IOP.CodecPackage.TypeMismatch;

/**
 * Codec tied to the GIOP version given at construction. Encoding and decoding both use it, so data
 * must be decoded by a codec built with the same version. The ORB may be the singleton ORB, whose
 * CodecFactory also makes codecs.
 */
public class CodecImpl extends org.omg.CORBA.LocalObject
        implements Codec
{
    private ORB orb;
    private byte GIOPmajor;
    private byte GIOPminor;


    public CodecImpl(ORB orb, byte GIOPmajor, byte GIOPminor)
    {
        this.orb = orb;
        this.GIOPmajor = GIOPmajor;
        this.GIOPminor = GIOPminor;

    }

    public byte[] encode(Any data)
            throws InvalidTypeForEncoding
    {
        EncoderOutputStream out = new EncoderOutputStream(orb, GIOPmajor, GIOPminor);
        // The byte-order marker goes first so that consumeEndian on the decoding side can read it
        // before any data.
        out.putEndian();
        out.write_any(data);
        byte[] ret = out.toByteArray();
        // The buffer is released only after the bytes have been taken out.
        out.releaseBuffer();
        return ret;
    }

    public byte[] encode_value(Any data)
            throws InvalidTypeForEncoding
    {
        EncoderOutputStream out = new EncoderOutputStream(orb, GIOPmajor, GIOPminor);
        out.putEndian();
        data.write_value(out);
        byte[] ret = out.toByteArray();
        out.releaseBuffer();
        return ret;
    }

    public Any decode(byte[] data)
            throws FormatMismatch
    {
        EncoderInputStream in = new EncoderInputStream(orb, data, data.length);
        // The version is set before reading so the stream parses the data with the same GIOP
        // version that encoded it.
        in.setGIOPVersion(GIOPmajor, GIOPminor);
        in.consumeEndian();
        try {
            return in.read_any();
        } catch (org.omg.CORBA.MARSHAL e) {
            // Only MARSHAL is turned into FormatMismatch; other runtime exceptions pass through
            // unchanged.
            throw new FormatMismatch(e.getMessage());
        }
    }

    public Any decode_value(byte[] data, TypeCode tc)
            throws FormatMismatch,
            TypeMismatch
    {
        EncoderInputStream in = new EncoderInputStream(orb, data, data.length);
        in.setGIOPVersion(GIOPmajor, GIOPminor);
        Any a = orb.create_any();
        in.consumeEndian();
        try {
            // tc has to match the type whose value was encoded; a MARSHAL error during reading
            // becomes FormatMismatch.
            a.read_value(in, tc);
        } catch (org.omg.CORBA.MARSHAL e) {
            throw new FormatMismatch(e.getMessage());
        }
        return a;

    }

}
