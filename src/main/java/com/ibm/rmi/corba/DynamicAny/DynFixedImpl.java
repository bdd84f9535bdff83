package com.ibm.rmi.corba.DynamicAny;

import com.ibm.rmi.corba.TypeCodeImpl;

import java.math.BigDecimal;

import org.omg.CORBA.ORB;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.DynamicAny.DynAnyPackage.InvalidValue;
import org.omg.DynamicAny.DynAnyPackage.TypeMismatch;

/**
 * DynAny of a fixed-point type: its value as a BigDecimal at the type's scale, starting at zero.
 */
public class DynFixedImpl extends DynAnyImpl implements org.omg.DynamicAny.DynFixed {

    private BigDecimal _value;

    public DynFixedImpl(ORB orb, TypeCodeImpl type) {
        super(orb, type);
        _value = BigDecimal.ZERO.setScale(scale());
    }

    public DynFixedImpl(ORB orb, TypeCodeImpl type, DynFixedImpl src) throws TypeMismatch {
        this(orb, type);
        _value = src._value;
    }

    private short scale() {
        try {
            return real().fixed_scale();
        } catch (BadKind e) {
            throw badTypeCode(e);
        }
    }

    private short digits() {
        try {
            return real().fixed_digits();
        } catch (BadKind e) {
            throw badTypeCode(e);
        }
    }

    protected boolean hasComponents() {
        return false;
    }

    protected void readFrom(InputStream in) {
        _value = TypeCodeImpl.readFixed(in, _type);
    }

    protected void writeTo(OutputStream out) {
        TypeCodeImpl.writeFixed(out, _value, _type);
    }

    public String get_value() {
        checkDestroyed();
        return _value.toPlainString();
    }

    /**
     * Sets the value from a fixed-point literal (an optional trailing d or D allowed). Returns
     * false when fraction digits beyond the type's scale were dropped; a string that is no number
     * raises TypeMismatch, and one with too many integer digits InvalidValue.
     */
    public boolean set_value(String val) throws TypeMismatch, InvalidValue {
        checkDestroyed();
        String s = val.trim();
        if (s.endsWith("d") || s.endsWith("D"))
            s = s.substring(0, s.length() - 1);
        BigDecimal value;
        try {
            value = new BigDecimal(s);
        } catch (NumberFormatException e) {
            throw new TypeMismatch(val);
        }
        BigDecimal scaled = value.setScale(scale(), BigDecimal.ROUND_DOWN);
        if (scaled.precision() - scaled.scale() > digits() - scale() && scaled.signum() != 0)
            throw new InvalidValue(val);
        _value = scaled;
        return scaled.compareTo(value) == 0;
    }
}
