package com.ibm.rmi.pi;

import org.omg.CORBA.ORB;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecFactory;
import org.omg.IOP.CodecFactoryPackage.UnknownEncoding;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;

/**
 * The "CodecFactory" initial reference of an ORB and of the singleton ORB. It makes CDR
 * encapsulation codecs for GIOP 1.0, 1.1 and 1.2; a codec is made once per version and shared.
 */
public class CodecFactoryImpl extends org.omg.CORBA.LocalObject implements CodecFactory {
    private static final long serialVersionUID = 0L;
    private static final int MAX_MINOR = 2;

    private final ORB orb;
    private final Codec[] codecs = new Codec[MAX_MINOR + 1];

    public CodecFactoryImpl(ORB orb) {
        this.orb = orb;
    }

    public Codec create_codec(Encoding enc) throws UnknownEncoding {
        if (enc.format != ENCODING_CDR_ENCAPS.value || enc.major_version != 1
                || enc.minor_version < 0 || enc.minor_version > MAX_MINOR)
            throw new UnknownEncoding();
        synchronized (codecs) {
            if (codecs[enc.minor_version] == null)
                codecs[enc.minor_version] = new CodecImpl(orb, enc.major_version, enc.minor_version);
            return codecs[enc.minor_version];
        }
    }

    private static final String[] _type_ids = { "IDL:omg.org/IOP/CodecFactory:1.0" };

    public String[] _ids() {
        return _type_ids.clone();
    }
}
