/*
 * Builds a set of TypeCodes once on a shared ORB and uses them across the tests. The set is a
 * long, a string, a two-member struct S, an alias of S, a three-value enum, a union on long with a
 * default member, and a sequence of long bounded at 2. Tests check TypeCode queries and their
 * BadKind and Bounds errors, and Any insert and extract for every basic kind. They also cover
 * object references in Anys and DynAnys, CDR output and input streams, and DynAny building of
 * structs, sequences, bounded strings, enums and unions. Values built in an Any or a DynAny are
 * checked by reading the Any's input stream in member order.
 */
package com.ibm.orbtest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;
import org.omg.CORBA.UnionMember;
import org.omg.CORBA.VM_NONE;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.DynamicAny.DynAny;
import org.omg.DynamicAny.DynAnyFactory;
import org.omg.DynamicAny.DynAnyFactoryHelper;
import org.omg.DynamicAny.DynAnyPackage.InvalidValue;
import org.omg.DynamicAny.DynAnyPackage.TypeMismatch;
import org.omg.DynamicAny.DynEnum;
import org.omg.DynamicAny.DynEnumHelper;
import org.omg.DynamicAny.DynSequence;
import org.omg.DynamicAny.DynSequenceHelper;
import org.omg.DynamicAny.DynStruct;
import org.omg.DynamicAny.DynStructHelper;
import org.omg.DynamicAny.DynUnion;
import org.omg.DynamicAny.DynUnionHelper;

/** Jobs 1 and 7: TypeCodes, Anys, CDR streams of the ORB and the DynAnyFactory. */
public class TypeTest {
    static ORB orb;
    /**
     * Made once in start and read by several tests, so a test that changed one would affect the
     * others.
     */
    static TypeCode tLong, tString, struct, alias, enumTc, union, seq;

    @BeforeClass
    public static void start() {
        orb = Orbs.orb();
        tLong = orb.get_primitive_tc(TCKind.tk_long);
        tString = orb.get_primitive_tc(TCKind.tk_string);
        struct = structTc();
        alias = orb.create_alias_tc("IDL:orbtest/A:1.0", "A", struct);
        enumTc = orb.create_enum_tc("IDL:orbtest/E:1.0", "E", new String[] {"RED", "GREEN", "BLUE"});
        // The long labels 0 and 1 select n and s; the octet 0 label marks d as the default member,
        // which is why default_index is 2.
        Any l0 = orb.create_any(), l1 = orb.create_any(), dflt = orb.create_any();
        l0.insert_long(0);
        l1.insert_long(1);
        dflt.insert_octet((byte) 0);
        union = orb.create_union_tc("IDL:orbtest/U:1.0", "U", tLong, new UnionMember[] {
            new UnionMember("n", l0, tLong, null), new UnionMember("s", l1, tString, null),
            new UnionMember("d", dflt, tLong, null)});
        // Bound 2: the sequence holds at most two longs, which the DynSequence test relies on.
        seq = orb.create_sequence_tc(2, tLong);
    }

    @AfterClass
    public static void stop() {
        Orbs.destroy(orb);
    }

    /**
     * Builds a fresh TypeCode on each call, so equal can be tested against a separate instance
     * with the same contents.
     */
    static TypeCode structTc() {
        return orb.create_struct_tc("IDL:orbtest/S:1.0", "S", new StructMember[] {
            new StructMember("n", orb.get_primitive_tc(TCKind.tk_long), null),
            new StructMember("s", orb.get_primitive_tc(TCKind.tk_string), null)});
    }

    @Test
    public void typeCodesCompareAndDescribeThemselves() throws Exception {
        // equal compares contents, so a separately built S matches the stored one.
        assertTrue(struct.equal(structTc()));
        // equal treats the alias as a distinct type, while equivalent, checked last, looks through
        // it to the struct.
        assertFalse(alias.equal(struct));
        assertEquals(TCKind.tk_struct, alias.content_type().kind());
        assertEquals("s", struct.member_name(1));
        assertEquals(3, enumTc.member_count());
        assertEquals("GREEN", enumTc.member_name(1));
        // d is the third union member, so its index is 2.
        assertEquals(2, union.default_index());
        // Member 1 is s, and its label Any holds the long 1.
        assertEquals(1, union.member_label(1).extract_long());
        assertEquals(2, seq.length());
        assertTrue(seq.content_type().equal(tLong));
        // A value type with no modifier and one member x of type long; the access flag 1 marks x
        // as public.
        TypeCode value = orb.create_value_tc("IDL:orbtest/V:1.0", "V", VM_NONE.value, null,
            new ValueMember[] {new ValueMember("x", "IDL:x:1.0", "V", "1.0", tLong, null, (short) 1)});
        assertEquals(TCKind.tk_value, value.kind());
        assertEquals(VM_NONE.value, value.type_modifier());
        assertEquals("x", value.member_name(0));
        try {
            tLong.member_count();
            fail();
        } catch (BadKind e) {
            // a long has no members
        }
        try {
            struct.member_name(2);
            fail();
        } catch (Bounds e) {
            // two members only
        }
        // equivalent ignores the alias, unlike equal above.
        assertTrue(alias.equivalent(struct));
    }

    @Test
    public void anyHoldsEachBasicKind() {
        Any a = orb.create_any();
        a.insert_boolean(true);
        assertTrue(a.extract_boolean());
        a.insert_char('c');
        assertEquals('c', a.extract_char());
        a.insert_wchar('\u20ac');
        assertEquals('\u20ac', a.extract_wchar());
        a.insert_octet((byte) -1);
        assertEquals(-1, a.extract_octet());
        a.insert_short((short) -2);
        assertEquals(-2, a.extract_short());
        // 65535 does not fit a Java short and becomes -1 when cast, so only the ushort kind is
        // checked here.
        a.insert_ushort((short) 65535);
        assertEquals(TCKind.tk_ushort, a.type().kind());
        a.insert_long(Integer.MIN_VALUE);
        assertEquals(Integer.MIN_VALUE, a.extract_long());
        // Unsigned kinds carry the same bits, so ulong -1 (the largest 32-bit unsigned value)
        // comes back as -1.
        a.insert_ulong(-1);
        assertEquals(-1, a.extract_ulong());
        a.insert_longlong(Long.MAX_VALUE);
        assertEquals(Long.MAX_VALUE, a.extract_longlong());
        a.insert_ulonglong(-1L);
        assertEquals(-1L, a.extract_ulonglong());
        a.insert_float(1.5f);
        assertEquals(1.5f, a.extract_float(), 0);
        a.insert_double(-0.25);
        assertEquals(-0.25, a.extract_double(), 0);
        a.insert_string("s\u00e9");
        assertEquals("s\u00e9", a.extract_string());
        a.insert_wstring("\u65e5\u672c");
        assertEquals("\u65e5\u672c", a.extract_wstring());
        a.insert_TypeCode(struct);
        assertTrue(a.extract_TypeCode().equal(struct));
        Any inner = orb.create_any();
        inner.insert_long(7);
        a.insert_any(inner);
        assertTrue(a.extract_any().equal(inner));
        try {
            a.extract_long();
            fail();
        } catch (BAD_OPERATION e) {
            // it holds an any
        }
        // Equality of Anys covers type and value: long 7 matches inner, long 8 does not.
        Any other = orb.create_any();
        other.insert_long(7);
        assertTrue(other.equal(inner));
        other.insert_long(8);
        assertFalse(other.equal(inner));
    }

    @Test
    public void anyThatHeldAStructHoldsTheNewValue() {
        // A long then a string, the member order of S, so read_value fills the Any with n=42 and
        // s="x".
        OutputStream out = orb.create_output_stream();
        out.write_long(42);
        out.write_string("x");
        Any a = orb.create_any();
        a.read_value(out.create_input_stream(), struct);
        // Inserting a long must replace both the struct type and its contents; the stream then
        // reads 5, not 42.
        a.insert_long(5);
        assertEquals(5, a.create_input_stream().read_long());
    }

    @Test
    public void fixedWithMoreDigitsThanItsTypeIsRefused() {
        Any a = orb.create_any();
        try {
            // 123 has three digits, but fixed<2,0> allows only two.
            a.insert_fixed(new java.math.BigDecimal("123"), orb.create_fixed_tc((short) 2, (short) 0));
            fail();
        } catch (DATA_CONVERSION e) {
            // two digits only
        }
    }

    @Test
    public void anyHoldsObjectReferences() throws Exception {
        Calc.Servant ref = new Calc.Servant(new Calc.Impl(0));
        orb.connect(ref);
        // Runs once with the connected servant and once with nil.
        for (org.omg.CORBA.Object o : new org.omg.CORBA.Object[] {ref, null}) {
            Any a = orb.create_any();
            a.insert_Object(o);
            // Extraction returns the very object inserted.
            assertSame(o, a.extract_Object());
            OutputStream out = orb.create_output_stream();
            out.write_any(a); // the TypeCode read back is a copy, not the ORB's own
            // After a trip through a CDR stream, only equivalence can be expected, or null for
            // nil.
            org.omg.CORBA.Object back = out.create_input_stream().read_any().extract_Object();
            assertTrue(o == null ? back == null : back._is_equivalent(ref));
        }
        DynAnyFactory f = DynAnyFactoryHelper.narrow(orb.resolve_initial_references("DynAnyFactory"));
        // A DynAny built from the objref TypeCode starts holding nil.
        DynAny d = f.create_dyn_any_from_type_code(orb.get_primitive_tc(TCKind.tk_objref));
        assertNull(d.get_reference());
        d.insert_reference(ref);
        assertSame(ref, d.get_reference());
        // Disconnecting leaves the shared ORB without this servant for the other tests.
        orb.disconnect(ref);
    }

    @Test
    public void cdrStreamsRoundTrip() {
        // CDR carries no field tags, so the reads below must follow these writes in the same order
        // and with the same types.
        OutputStream out = orb.create_output_stream();
        out.write_octet((byte) 1);
        out.write_double(2.5); // aligned to 8 after one octet
        out.write_short((short) -3);
        out.write_longlong(-4L);
        out.write_string("caf\u00e9");
        out.write_wstring("\u65e5\u672c");
        out.write_long_array(new int[] {5, 6}, 0, 2);
        out.write_boolean(false);
        // A union TypeCode carries its members, labels and default, and the copy read back is
        // compared with equal.
        out.write_TypeCode(union);
        Any a = orb.create_any();
        a.insert_string("in any");
        out.write_any(a);
        // A nil reference is written, and reading it back gives null.
        out.write_Object(null);

        InputStream in = out.create_input_stream();
        assertEquals(1, in.read_octet());
        assertEquals(2.5, in.read_double(), 0);
        assertEquals(-3, in.read_short());
        assertEquals(-4L, in.read_longlong());
        assertEquals("caf\u00e9", in.read_string());
        assertEquals("\u65e5\u672c", in.read_wstring());
        int[] longs = new int[2];
        in.read_long_array(longs, 0, 2);
        assertArrayEquals(new int[] {5, 6}, longs);
        assertFalse(in.read_boolean());
        assertTrue(in.read_TypeCode().equal(union));
        assertEquals("in any", in.read_any().extract_string());
        assertEquals(null, in.read_Object());
    }

    /** A value written with the repository id a stub knows (two-argument fastWriteVal) reads back. */
    @Test
    public void valueWrittenWithKnownIdReadsBack() {
        // The cast relies on this ORB's create_output_stream returning an EncoderOutputStream.
        com.ibm.rmi.iiop.EncoderOutputStream out = (com.ibm.rmi.iiop.EncoderOutputStream) orb.create_output_stream();
        // The second argument is the repository id of the wide-string value box; reading must give
        // back a plain Java String.
        out.fastWriteVal("abc", "IDL:omg.org/CORBA/WStringValue:1.0");
        assertEquals("abc", ((org.omg.CORBA_2_3.portable.InputStream) out.create_input_stream()).read_value());
    }

    @Test
    public void dynAnysBuildAndReadValues() throws Exception {
        DynAnyFactory f = DynAnyFactoryHelper.narrow(orb.resolve_initial_references("DynAnyFactory"));

        // A new DynStruct is positioned at its first member; next moves to the second and returns
        // false past the last.
        DynStruct ds = DynStructHelper.narrow(f.create_dyn_any_from_type_code(struct));
        ds.current_component().insert_long(42);
        assertTrue(ds.next());
        ds.current_component().insert_string("x");
        assertFalse(ds.next());
        // to_any writes the members in order, so its stream reads 42 and then x.
        Any sa = ds.to_any();
        InputStream in = sa.create_input_stream();
        assertEquals(42, in.read_long());
        assertEquals("x", in.read_string());
        // A DynStruct rebuilt from the Any gives back the member names and values, and it is equal
        // to the original.
        DynStruct back = DynStructHelper.narrow(f.create_dyn_any(sa));
        assertEquals("s", back.get_members()[1].id);
        assertEquals("x", back.get_members()[1].value.extract_string());
        assertTrue(back.equal(ds));

        DynSequence dq = DynSequenceHelper.narrow(f.create_dyn_any_from_type_code(seq));
        Any e0 = orb.create_any(), e1 = orb.create_any();
        e0.insert_long(1);
        e1.insert_long(2);
        // Setting two elements sets the length to 2, the bound.
        dq.set_elements(new Any[] {e0, e1});
        assertEquals(2, dq.get_length());
        in = dq.to_any().create_input_stream();
        // The encoded sequence starts with its length as an unsigned long, followed by the
        // elements.
        assertEquals(2, in.read_ulong());
        assertEquals(1, in.read_long());
        try {
            // Growing the sequence past its bound of 2 is refused.
            dq.set_length(3);
            fail();
        } catch (InvalidValue e) {
            // bounded by 2
        }

        // A string and a wide string, each bounded to at most three characters.
        DynAny bs = f.create_dyn_any_from_type_code(orb.create_string_tc(3));
        DynAny bw = f.create_dyn_any_from_type_code(orb.create_wstring_tc(3));
        // Exactly three characters fits within the bound.
        bs.insert_string("abc");
        try {
            bs.insert_string("toolong");
            fail();
        } catch (InvalidValue e) {
            // bounded by 3
        }
        try {
            bw.insert_wstring("toolong");
            fail();
        } catch (InvalidValue e) {
            // bounded by 3
        }

        DynEnum de = DynEnumHelper.narrow(f.create_dyn_any_from_type_code(enumTc));
        // BLUE is the third enumerator, so its ordinal is 2.
        de.set_as_string("BLUE");
        assertEquals(2, de.get_as_ulong());
        try {
            de.set_as_string("PINK");
            fail();
        } catch (InvalidValue e) {
            // no such member
        }

        DynUnion du = DynUnionHelper.narrow(f.create_dyn_any_from_type_code(union));
        DynAny disc = f.create_dyn_any_from_type_code(tLong);
        disc.insert_long(1);
        // Discriminator 1 matches the label of s, so s becomes the active member.
        du.set_discriminator(disc);
        assertEquals("s", du.member_name());
        du.member().insert_string("chosen");
        in = du.to_any().create_input_stream();
        // The union is encoded as the discriminator, then the active member: 1, then the string.
        assertEquals(1, in.read_long());
        assertEquals("chosen", in.read_string());
        // The same discriminator DynAny is reused; it has no effect on the union until it is
        // passed to set_discriminator again.
        disc.insert_long(9);
        du.set_discriminator(disc);
        assertEquals("d", du.member_name()); // no label 9: the default member

        try {
            // from_any checks the type first, and a sequence Any does not match the struct's
            // TypeCode.
            ds.from_any(dq.to_any());
            fail();
        } catch (TypeMismatch e) {
            // a sequence is no struct
        }
    }
}
