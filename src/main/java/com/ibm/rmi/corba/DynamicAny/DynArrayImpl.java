/*
 * Represents an array value as a fixed number of element DynAnys, equal to the array type's
 * length, each built from the content type. The elements are marshalled one after another with no
 * count, and set_elements replaces them as a whole after a length check.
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
 * DynAny of an array: one component per element, as many as the array's length.
 */
public class DynArrayImpl extends DynAnyImpl implements org.omg.DynamicAny.DynArray {

    public DynArrayImpl(ORB orb, TypeCodeImpl type) {
        super(orb, type);
        // Every element exists from construction with its default value, so component_count always
        // equals the array length.
        _components = new DynAny[length()];
        for (int i = 0; i < _components.length; i++)
            _components[i] = create(contentType());
        _index = _components.length > 0 ? 0 : -1;
    }

    /**
     * The copy passes through the source's marshalled value, and a refused value is reported as
     * TypeMismatch, the only checked exception declared.
     */
    public DynArrayImpl(ORB orb, TypeCodeImpl type, DynArrayImpl src) throws TypeMismatch {
        this(orb, type);
        try {
            from_any(src.to_any());
        } catch (InvalidValue e) {
            throw new TypeMismatch(e.getMessage());
        }
    }

    protected void readFrom(InputStream in) {
        // Reads exactly length() elements, since an array's encoding carries no count. For an
        // array of 3 longs, three longs are consumed.
        DynAny[] components = new DynAny[length()];
        for (int i = 0; i < components.length; i++)
            components[i] = readComponent(contentType(), in);
        // Assigned only after every element is read, so a failure midway keeps the old elements.
        _components = components;
    }

    protected void writeTo(OutputStream out) {
        for (int i = 0; i < _components.length; i++)
            writeComponent(_components[i], out);
    }

    public Any[] get_elements() {
        checkDestroyed();
        return getElements();
    }

    /** The elements must number the array's length (else InvalidValue) and be of its element type. */
    public void set_elements(Any[] value) throws TypeMismatch, InvalidValue {
        checkDestroyed();
        // For an array of length 3, two or four Anys are refused before any element is touched.
        if (value.length != length())
            throw new InvalidValue();
        setElements(contentType(), value);
    }

    public DynAny[] get_elements_as_dyn_any() {
        checkDestroyed();
        // A new array, but holding the same component objects, so changing a returned element
        // changes this array.
        return _components.clone();
    }

    public void set_elements_as_dyn_any(DynAny[] value) throws TypeMismatch, InvalidValue {
        // The given DynAnys are converted to Anys and fresh components are built from them. The
        // given objects are not kept.
        set_elements(toAnys(value));
    }
}
