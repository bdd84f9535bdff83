/*
 * Holds the value of a DynAny whose type has no components in a single Any, which the constructor
 * fills with the zero value of the type's real kind. The inherited insert and get operations reach
 * that Any only through slot, which admits just the matching kind. The inherited to_any and
 * from_any marshal the Any through writeTo and readFrom.
 */
package com.ibm.rmi.corba.DynamicAny;

import com.ibm.rmi.corba.TypeCodeImpl;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.DynamicAny.DynAny;
import org.omg.DynamicAny.DynAnyPackage.InvalidValue;
import org.omg.DynamicAny.DynAnyPackage.TypeMismatch;

/**
 * DynAny of a basic type (numbers, chars, strings, any, TypeCode, object reference): the value is
 * held in an Any, starting at the type's zero value.
 */
public class BasicDynAnyImpl extends DynAnyImpl {

    private Any _value;

    public BasicDynAnyImpl(ORB orb, TypeCodeImpl type) {
        super(orb, type);
        _value = orb.create_any();
        // The switch uses the real kind, so the zero value matches the marshalled type even when
        // _type itself is different.
        switch (realKind(type)) {
        case TCKind._tk_short: _value.insert_short((short) 0); break;
        case TCKind._tk_ushort: _value.insert_ushort((short) 0); break;
        case TCKind._tk_long: _value.insert_long(0); break;
        case TCKind._tk_ulong: _value.insert_ulong(0); break;
        case TCKind._tk_longlong: _value.insert_longlong(0L); break;
        case TCKind._tk_ulonglong: _value.insert_ulonglong(0L); break;
        case TCKind._tk_float: _value.insert_float(0f); break;
        case TCKind._tk_double: _value.insert_double(0d); break;
        case TCKind._tk_boolean: _value.insert_boolean(false); break;
        case TCKind._tk_char: _value.insert_char((char) 0); break;
        case TCKind._tk_wchar: _value.insert_wchar((char) 0); break;
        case TCKind._tk_octet: _value.insert_octet((byte) 0); break;
        case TCKind._tk_string: _value.insert_string(""); break;
        case TCKind._tk_wstring: _value.insert_wstring(""); break;
        case TCKind._tk_any: _value.insert_any(orb.create_any()); break;
        case TCKind._tk_TypeCode: _value.insert_TypeCode(orb.get_primitive_tc(TCKind.tk_null)); break;
        case TCKind._tk_objref: _value.insert_Object(null); break;
        // Kinds not listed get only the real type set and no value inserted.
        default: _value.type(realType(type));
        }
    }

    /**
     * The copy is made by running the source's marshalled value through from_any. A value that
     * does not fit is reported as TypeMismatch, the only checked exception this constructor
     * declares.
     */
    public BasicDynAnyImpl(ORB orb, TypeCodeImpl type, DynAny src) throws TypeMismatch {
        this(orb, type);
        try {
            from_any(src.to_any());
        } catch (InvalidValue e) {
            throw new TypeMismatch(e.getMessage());
        }
    }

    /**
     * Makes the inherited slot, current_component and insert_val treat this DynAny as a leaf.
     */
    protected boolean hasComponents() {
        return false;
    }

    protected Any slot(int kind) throws TypeMismatch {
        // On a long DynAny, insert_short asks for the short kind and is refused here, with no
        // conversion.
        if (realKind(_type) != kind)
            throw new TypeMismatch();
        return _value;
    }

    protected void readFrom(InputStream in) {
        // Reading with the real type keeps the Any's type consistent with the zero value set in
        // the constructor.
        _value.read_value(in, realType(_type));
    }

    protected void writeTo(OutputStream out) {
        // Writes only the value, with no TypeCode, matching what readFrom expects.
        _value.write_value(out);
    }
}
