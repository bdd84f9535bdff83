/*
 * Keeps a sequence's elements as an array of DynAny components, which readFrom rebuilds from a
 * stream and writeTo emits as a ulong count followed by each component. The length checks in
 * readFrom, set_length and set_elements compare against length() only when it is non-zero.
 * set_length resizes the component array itself and adjusts the current position _index, while the
 * element setters hand the content type and values to setElements. Copying another sequence goes
 * through a to_any and from_any round trip.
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
 * DynAny of a sequence: one component per element; it starts empty, and its length may change up
 * to the sequence's bound (0 for unbounded).
 */
public class DynSequenceImpl extends DynAnyImpl implements org.omg.DynamicAny.DynSequence {

    public DynSequenceImpl(ORB orb, TypeCodeImpl type) {
        super(orb, type);
    }

    /**
     * Copies by turning src into an Any and reading it back; an InvalidValue from that read is
     * reported as TypeMismatch, the only checked exception this constructor declares.
     */
    public DynSequenceImpl(ORB orb, TypeCodeImpl type, DynSequenceImpl src) throws TypeMismatch {
        this(orb, type);
        try {
            from_any(src.to_any());
        } catch (InvalidValue e) {
            throw new TypeMismatch(e.getMessage());
        }
    }

    protected void readFrom(InputStream in) {
        int n = in.read_ulong();
        // A length() of 0 skips the check, so any count is accepted; with a bound of 5 and n = 6,
        // MARSHAL is raised before any element is read.
        if (length() != 0 && n > length())
            throw new org.omg.CORBA.MARSHAL("Sequence longer than its bound");
        DynAny[] components = new DynAny[n];
        for (int i = 0; i < n; i++)
            components[i] = readComponent(contentType(), in);
        // The new array replaces _components only after every element has been read.
        _components = components;
    }

    protected void writeTo(OutputStream out) {
        out.write_ulong(_components.length);
        for (int i = 0; i < _components.length; i++)
            writeComponent(_components[i], out);
    }

    public int get_length() {
        checkDestroyed();
        return _components.length;
    }

    /**
     * Added elements get their default value, and the current position moves to the first of them
     * when there was none; removing the current element leaves no current position.
     */
    public void set_length(int len) throws InvalidValue {
        checkDestroyed();
        // Negative lengths are always rejected, and a non-zero bound also rejects larger lengths,
        // e.g. bound 3 with len 4.
        if (len < 0 || (length() != 0 && len > length()))
            throw new InvalidValue();
        int old = _components.length;
        DynAny[] components = new DynAny[len];
        // Keeps the first min(old, len) elements: shrinking from 5 to 2 drops elements 2 to 4, and
        // growing from 2 to 5 keeps both and fills 2 to 4 below.
        System.arraycopy(_components, 0, components, 0, Math.min(old, len));
        for (int i = old; i < len; i++)
            components[i] = create(contentType());
        _components = components;
        // With old 0, len 3 and _index -1, _index becomes 0; with old 4, len 2 and _index 3, it
        // becomes -1; every other case keeps _index.
        if (len > old && _index < 0)
            _index = old;
        else if (_index >= len)
            _index = -1;
    }

    public Any[] get_elements() {
        checkDestroyed();
        return getElements();
    }

    public void set_elements(Any[] value) throws TypeMismatch, InvalidValue {
        checkDestroyed();
        // Only the bound is checked here; an array that is too long raises InvalidValue before
        // setElements sees it.
        if (length() != 0 && value.length > length())
            throw new InvalidValue();
        setElements(contentType(), value);
    }

    public DynAny[] get_elements_as_dyn_any() {
        checkDestroyed();
        // Returns a copy of the array, so callers can't replace the components, though the DynAny
        // objects in it are shared.
        return _components.clone();
    }

    public void set_elements_as_dyn_any(DynAny[] value) throws TypeMismatch, InvalidValue {
        // Converts each DynAny to an Any and reuses set_elements, so its destroyed check and bound
        // check apply.
        set_elements(toAnys(value));
    }
}
