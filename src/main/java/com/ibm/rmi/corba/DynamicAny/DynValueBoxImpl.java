/*
 * Represents a value box as a component array that is empty when the box is null and holds one
 * DynAny of the content type otherwise. readFrom reads the value header and then either nulls the
 * box or reads the one component. writeTo writes a long 0 for null, and otherwise writes the
 * header and then the component. set_to_value creates a default component only for a null box, and
 * the boxed-value setters replace the component and move the position to it.
 */
package com.ibm.rmi.corba.DynamicAny;

import com.ibm.rmi.corba.TypeCodeImpl;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.DynamicAny.DynAny;
import org.omg.DynamicAny.DynAnyPackage.InvalidValue;
import org.omg.DynamicAny.DynAnyPackage.TypeMismatch;

/**
 * DynAny of a value box: null, or the boxed value as its one component. A new one is null.
 */
public class DynValueBoxImpl extends DynAnyImpl implements org.omg.DynamicAny.DynValueBox {

    public DynValueBoxImpl(ORB orb, TypeCodeImpl type) {
        super(orb, type);
    }

    public DynValueBoxImpl(ORB orb, TypeCodeImpl type, DynValueBoxImpl src) throws TypeMismatch {
        this(orb, type);
        try {
            from_any(src.to_any());
        } catch (InvalidValue e) {
            throw new TypeMismatch(e.getMessage());
        }
    }

    protected void readFrom(InputStream in) {
        // A false result from readValueHeader is treated as a null value in the stream, and
        // set_to_null then empties the components and clears the position.
        if (!readValueHeader(in)) {
            set_to_null();
            return;
        }
        _components = new DynAny[] { readComponent(contentType(), in) };
    }

    protected void writeTo(OutputStream out) {
        if (_components.length == 0) {
            // A long 0, the GIOP null value tag, stands for a null box in place of any header.
            out.write_long(0);
            return;
        }
        writeValueHeader(out);
        writeComponent(_components[0], out);
    }

    public boolean is_null() {
        checkDestroyed();
        return _components.length == 0;
    }

    public void set_to_null() {
        checkDestroyed();
        _components = new DynAny[0];
        _index = -1;
    }

    public void set_to_value() {
        checkDestroyed();
        // A box that already holds a value is left alone, so calling this twice keeps the first
        // component's contents.
        if (_components.length == 0) {
            _components = new DynAny[] { create(contentType()) };
            _index = 0;
        }
    }

    public Any get_boxed_value() throws InvalidValue {
        checkDestroyed();
        if (_components.length == 0)
            throw new InvalidValue();
        return _components[0].to_any();
    }

    public void set_boxed_value(Any boxed) throws TypeMismatch {
        checkDestroyed();
        try {
            // componentFrom's InvalidValue is reported as TypeMismatch, the only exception this
            // method declares; when it fails, _components and _index are not changed.
            _components = new DynAny[] { componentFrom(contentType(), boxed) };
        } catch (InvalidValue e) {
            throw new TypeMismatch(e.getMessage());
        }
        _index = 0;
    }

    public DynAny get_boxed_value_as_dyn_any() throws InvalidValue {
        checkDestroyed();
        if (_components.length == 0)
            throw new InvalidValue();
        return _components[0];
    }

    public void set_boxed_value_as_dyn_any(DynAny boxed) throws TypeMismatch {
        // Converts boxed to an Any and reuses set_boxed_value, including its destroyed check.
        set_boxed_value(boxed.to_any());
    }
}
