/*
 * Converts CORBA values between streams and two plain holders: a long for the primitive kinds and
 * an Object for everything else. getRealTypeCode strips aliases so callers can switch on the
 * underlying kind. marshalIn writes from the holders, and unmarshalIn reads into one-element
 * arrays that act as out-parameters. The two switches mirror each other kind by kind, so a value
 * unmarshalled and then marshalled with the same kind writes the same data again;
 * TypeCodeImpl.copy relies on this to move primitives from one stream to another.
 */
package com.ibm.rmi.corba;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.Principal;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

/**
 * Marshalling of the values an AnyImpl keeps outside a stream: the primitive kinds widened to a
 * long (floats and doubles as their bit patterns, booleans as 1 or 0, enums as the ordinal) and
 * the others as an object.
 */
public final class TCUtility {

    /**
     * Holds only static helpers, so no instance is ever needed.
     */
    private TCUtility() {
    }

    /**
     * Follows aliases to the TypeCode they name.
     */
    public static TypeCode getRealTypeCode(TypeCode tc) {
        try {
            // Nested aliases unwrap one level per pass: an alias of an alias of long takes two
            // passes and stops at the long TypeCode.
            while (tc.kind().value() == TCKind._tk_alias)
                tc = tc.content_type();
        } catch (BadKind e) {
            // an alias always has a content type
        }
        return tc;
    }

    /**
     * Writes a value of the given (alias-resolved) kind. A Streamable writes itself whatever the
     * kind.
     */
    public static void marshalIn(OutputStream out, int kind, long primitive, Object complex) {
        // On this path the primitive argument is ignored.
        if (complex instanceof Streamable) {
            ((Streamable) complex)._write(out);
            return;
        }
        // For primitive kinds only the low bits of primitive are used: the short casts keep 16
        // bits and long and enum keep 32, so enum ordinal 3 is written as the 4-byte CDR long 3.
        switch (kind) {
        case TCKind._tk_null:
        case TCKind._tk_void:
            return;
        // short and ushort share one write because the cast keeps the bit pattern: 65535 becomes
        // (short) -1 and still writes the two octets 0xFFFF.
        case TCKind._tk_short:
        case TCKind._tk_ushort:
            out.write_short((short) primitive);
            return;
        case TCKind._tk_long:
        case TCKind._tk_ulong:
        case TCKind._tk_enum:
            out.write_long((int) primitive);
            return;
        case TCKind._tk_longlong:
        case TCKind._tk_ulonglong:
            out.write_longlong(primitive);
            return;
        // primitive holds the raw IEEE bits, as unmarshalIn stores them; intBitsToFloat turns them
        // back, so 0x3F800000 writes 1.0f.
        case TCKind._tk_float:
            out.write_float(Float.intBitsToFloat((int) primitive));
            return;
        case TCKind._tk_double:
            out.write_double(Double.longBitsToDouble(primitive));
            return;
        // Any non-zero value counts as true.
        case TCKind._tk_boolean:
            out.write_boolean(primitive != 0L);
            return;
        case TCKind._tk_char:
            out.write_char((char) primitive);
            return;
        case TCKind._tk_wchar:
            out.write_wchar((char) primitive);
            return;
        case TCKind._tk_octet:
            out.write_octet((byte) primitive);
            return;
        // From here on primitive is ignored, and complex must be of the cast type, otherwise the
        // cast throws ClassCastException.
        case TCKind._tk_string:
            out.write_string((String) complex);
            return;
        case TCKind._tk_wstring:
            out.write_wstring((String) complex);
            return;
        case TCKind._tk_any:
            out.write_any((Any) complex);
            return;
        case TCKind._tk_TypeCode:
            out.write_TypeCode((TypeCode) complex);
            return;
        case TCKind._tk_Principal:
            out.write_Principal((Principal) complex);
            return;
        case TCKind._tk_objref:
            out.write_Object((org.omg.CORBA.Object) complex);
            return;
        // For value, value box and abstract interface kinds, out must be a CORBA 2.3 OutputStream.
        case TCKind._tk_value:
        case TCKind._tk_value_box:
            ((org.omg.CORBA_2_3.portable.OutputStream) out).write_value((java.io.Serializable) complex);
            return;
        case TCKind._tk_abstract_interface:
            ((org.omg.CORBA_2_3.portable.OutputStream) out).write_abstract_interface(complex);
            return;
        case TCKind._tk_longdouble:
            throw new NO_IMPLEMENT("long double is not supported", 0, CompletionStatus.COMPLETED_NO);
        // Composite kinds such as struct, union, sequence, array, alias and fixed reach this
        // branch unless they arrive as a Streamable; callers must resolve aliases first.
        default:
            throw new BAD_OPERATION("No value of kind " + kind + " to marshal", 0, CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Reads a value of the given (alias-resolved) kind into primitive[0] or complex[0]. When
     * complex[0] holds a Streamable on entry, the Streamable reads itself.
     */
    public static void unmarshalIn(InputStream in, int kind, long[] primitive, Object[] complex) {
        // Only complex[0] is checked. A caller that wants the Streamable path places its holder
        // there before the call, and primitive[0] is then left untouched.
        if (complex[0] instanceof Streamable) {
            ((Streamable) complex[0])._read(in);
            return;
        }
        switch (kind) {
        case TCKind._tk_null:
        case TCKind._tk_void:
            return;
        case TCKind._tk_short:
            primitive[0] = in.read_short();
            return;
        case TCKind._tk_ushort:
            primitive[0] = in.read_ushort();
            return;
        case TCKind._tk_long:
        case TCKind._tk_enum:
            primitive[0] = in.read_long();
            return;
        case TCKind._tk_ulong:
            primitive[0] = in.read_ulong();
            return;
        case TCKind._tk_longlong:
            primitive[0] = in.read_longlong();
            return;
        case TCKind._tk_ulonglong:
            primitive[0] = in.read_ulonglong();
            return;
        // Floats and doubles are stored as their bit patterns so that marshalIn restores the exact
        // value: 1.0f is stored as 0x3F800000.
        case TCKind._tk_float:
            primitive[0] = Float.floatToIntBits(in.read_float());
            return;
        case TCKind._tk_double:
            primitive[0] = Double.doubleToLongBits(in.read_double());
            return;
        case TCKind._tk_boolean:
            // Stored as 1 or 0, which marshalIn turns back into true or false.
            primitive[0] = in.read_boolean() ? 1L : 0L;
            return;
        case TCKind._tk_char:
            primitive[0] = in.read_char();
            return;
        case TCKind._tk_wchar:
            primitive[0] = in.read_wchar();
            return;
        case TCKind._tk_octet:
            primitive[0] = in.read_octet();
            return;
        // Strings, Anys, TypeCodes, principals and objects replace complex[0], whatever
        // non-Streamable object it held before.
        case TCKind._tk_string:
            complex[0] = in.read_string();
            return;
        case TCKind._tk_wstring:
            complex[0] = in.read_wstring();
            return;
        case TCKind._tk_any:
            complex[0] = in.read_any();
            return;
        case TCKind._tk_TypeCode:
            complex[0] = in.read_TypeCode();
            return;
        case TCKind._tk_Principal:
            complex[0] = in.read_Principal();
            return;
        case TCKind._tk_objref:
            complex[0] = in.read_Object();
            return;
        case TCKind._tk_value:
        case TCKind._tk_value_box:
            complex[0] = ((org.omg.CORBA_2_3.portable.InputStream) in).read_value();
            return;
        case TCKind._tk_abstract_interface:
            complex[0] = ((org.omg.CORBA_2_3.portable.InputStream) in).read_abstract_interface();
            return;
        case TCKind._tk_longdouble:
            throw new NO_IMPLEMENT("long double is not supported", 0, CompletionStatus.COMPLETED_NO);
        // TypeCodeImpl.copy handles struct, union, sequence, array, alias, fixed and value kinds
        // itself, so only kinds kept in the two holders reach this method from there.
        default:
            throw new BAD_OPERATION("Kind " + kind + " is not kept outside a stream", 0, CompletionStatus.COMPLETED_NO);
        }
    }
}
