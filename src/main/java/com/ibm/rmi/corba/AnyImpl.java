/*
 * Holds one value of any IDL type together with its TypeCode as a CORBA Any, and lets Java
 * serialization write and rebuild it through Externalizable. Primitive kinds live as bits in a
 * long, objects such as strings, nested Anys and references sit in an Object field, and kinds
 * flagged in isStreamed are kept as an encoded input stream. The insert_ methods set the type code
 * and the value, and each extract_ method checks the type code before reading. read_value and
 * write_value move a value between this holder and CDR streams, while writeExternal and
 * readExternal use a compact per-kind format that falls back to a full Any encoding.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.iiop.EncoderOutputStream;

import org.omg.CORBA.Any;
import org.omg.CORBA.portable.OutputStream;

/**
 * Final and Externalizable: Java serialization calls the public no-argument constructor and then
 * readExternal, which rebuilds orb and all value fields.
 */
public final class AnyImpl
   extends org.omg.CORBA.Any
   implements java.io.Externalizable {

   /**
    * Class name passed to Trc.ffdc when readExternal rejects a header.
    */
   private static final String CLASS = AnyImpl.class.getName();

   ///////////////////////////////////////////////////////////////////////////////////////////////

   private transient org.omg.CORBA.ORB orb;

   // The type of the Any is held in typeCode.
   //    - primitive values are stored in primitiveValue, cast
   //      properly according to the type code.
   //    - other values are stored in complexValue, or, for
   //      streamed kinds, in stream.
   private EncoderInputStream stream;
   /**
    * Bit pattern for every primitive kind: floats as Float.floatToIntBits, doubles as
    * Double.doubleToLongBits, booleans as 1 or 0, and integral kinds sign-extended from their Java
    * type.
    */
   private long primitiveValue;
   private Object complexValue;
   /**
    * Declared as TypeCodeImpl, so foreign TypeCodes are passed through
    * TypeCodeImpl.convertToNative before they are stored.
    */
   private TypeCodeImpl typeCode;

   ///////////////////////////////////////////////////////////////////////////////////////////////

   private static final short pvMajor = com.ibm.rmi.util.PartnerVersionUtil.getORB50();
   private static final short pvMinor = (short) 0;
   private static final short pvExt   = (short) 0;

   /**
    * Version values handed to setGIOPVersions when writeExternal and readExternal encode a whole
    * Any for kinds without a compact form; both sides must use the same values for the bytes to
    * decode.
    */
   private static final byte cmsfv = (byte) 0x2;
   private static final byte giopMajor = (byte) 0x1;
   private static final byte giopMinor = (byte) 0x2;

   /**
    * Most recent stream returned by create_output_stream; read_value adopts an input stream built
    * from it instead of copying it. Transient, so it does not survive serialization.
    */
   private transient EncoderOutputStream lastOutputStream;

   /**
    * Indexed by TCKind value, 0 to 32; true means read_value keeps the value as an encoded stream
    * rather than in primitiveValue or complexValue. A realKind outside this range makes the lookup
    * throw ArrayIndexOutOfBoundsException.
    */
   private static final boolean isStreamed[] =
   {
      false,   // tk_null         =  0,
      false,   // tk_void         =  1,
      false,   // tk_short        =  2,
      false,   // tk_long         =  3,
      false,   // tk_ushort       =  4,
      false,   // tk_ulong        =  5,
      false,   // tk_float        =  6,
      false,   // tk_double       =  7,
      false,   // tk_boolean      =  8,
      false,   // tk_char         =  9,
      false,   // tk_octet        = 10,
      false,   // tk_any          = 11,
      false,   // tk_TypeCode     = 12,
      true,    // tk_Principal    = 13,
      false,   // tk_objref       = 14,
      true,    // tk_struct       = 15,
      true,    // tk_union        = 16,
      true,    // tk_enum         = 17,
      false,   // tk_string       = 18,
      true,    // tk_sequence     = 19,
      true,    // tk_array        = 20,
      true,    // tk_alias        = 21,
      true,    // tk_except       = 22,
      false,   // tk_longlong     = 23,
      false,   // tk_ulonglong    = 24,
      false,   // tk_longdouble   = 25,
      false,   // tk_wchar        = 26,
      false,   // tk_wstring      = 27,
      true,    // tk_fixed        = 28,
      false,   // tk_value        = 29,
      false,   // tk_value_box    = 30,
      false,   // tk_native       = 31,
      false    // tk_abstract_interface = 32,
   };

   ///////////////////////////////////////////////////////////////////////////////////////////

   public AnyImpl(org.omg.CORBA.ORB orb) {

      this.orb = orb;

      // A fresh Any has kind tk_null and empty slots, which equal treats as equal to any other
      // tk_null Any.
      typeCode = TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_null);
      stream = null;
      complexValue = null;
      primitiveValue = 0L;

   }

   /**
    * For an AnyImpl source the type code and complexValue references are shared and only the
    * stream is taken through dup(); any other Any is decoded from its own input stream via
    * read_value.
    */
   public AnyImpl(org.omg.CORBA.ORB orb, org.omg.CORBA.Any from) {

      this(orb);

      if (from instanceof AnyImpl) {

         AnyImpl any = (AnyImpl) from;

         this.typeCode = any.typeCode;
         this.primitiveValue = any.primitiveValue;
         this.complexValue = any.complexValue;

         if (any.stream != null)
            this.stream = (EncoderInputStream) any.stream.dup();

      } else 
           read_value(from.create_input_stream(), from.type());

   }

   /**
    * Needed by Java serialization for Externalizable; every field, orb included, stays null or
    * zero until readExternal runs, so other methods must not be called before then.
    */
   public AnyImpl() {}

   ///////////////////////////////////////////////////////////////////////////////////////////
   ///////////////////////////////////////////////////////////////////////////////////////////

   public void writeExternal(java.io.ObjectOutput out)
      throws java.io.IOException {

      // Layout: two shorts of partner version, one short of TCKind value, then a kind-specific
      // payload. readExternal reads the same fields in the same order, so any change here must be
      // mirrored there.
      out.writeShort(pvMajor);
      out.writeShort(pvMinor);

      out.writeShort(typeCode.kind().value());

      switch (typeCode.kind().value()) {

      case org.omg.CORBA.TCKind._tk_null:
         break;

      // Integral kinds write just the width of their IDL type; the cast drops the upper bits of
      // primitiveValue, which only hold sign extension.
      case org.omg.CORBA.TCKind._tk_short:
      case org.omg.CORBA.TCKind._tk_ushort:
         out.writeShort( (short) primitiveValue);
         break;

      case org.omg.CORBA.TCKind._tk_long:
      case org.omg.CORBA.TCKind._tk_ulong:
      // tk_float lands here because primitiveValue holds the float's int bit pattern; 1.0f, for
      // example, is stored and written as 1065353216.
      case org.omg.CORBA.TCKind._tk_float:
         out.writeInt( (int) primitiveValue);
         break;

      case org.omg.CORBA.TCKind._tk_longlong:
      case org.omg.CORBA.TCKind._tk_ulonglong:
      // The double's long bit pattern is written unchanged.
      case org.omg.CORBA.TCKind._tk_double:
         out.writeLong( primitiveValue);
         break;

      case org.omg.CORBA.TCKind._tk_wchar:
         // wchar is a 16-bit Java char, so a short holds it exactly; readExternal casts it back to
         // char.
         out.writeShort( (short) primitiveValue);
         break;

      case org.omg.CORBA.TCKind._tk_boolean:
      case org.omg.CORBA.TCKind._tk_char:
      case org.omg.CORBA.TCKind._tk_octet:
         // One byte each: boolean as 1 or 0, char as its low eight bits, octet as its value.
         out.writeByte( (int) primitiveValue);
         break;

      case org.omg.CORBA.TCKind._tk_wstring:
         // DataOutput.writeUTF is limited to 65535 encoded bytes and throws UTFDataFormatException
         // beyond that.
         out.writeUTF((String) complexValue);
         break;

      case org.omg.CORBA.TCKind._tk_string: {
            // Written as an int length followed by writeBytes, which emits the low-order byte of
            // each char; "abc" becomes 3 and then three bytes.
            String string = (String) complexValue;
            out.writeInt(string.length());
            out.writeBytes(string);
            break;
         }

      default: {

            // Every other kind, including void, any, TypeCode, objref and all streamed kinds, is
            // encoded as a complete Any (type code and value) in its own CDR buffer from the ORB
            // singleton, then written as an int length and the raw bytes.
            EncoderOutputStream stream =
               (EncoderOutputStream)(((ORBSingleton) ORB.init()).newOutputStream());

            stream.setGIOPVersions(giopMajor, giopMinor,
                                   pvMajor, pvMinor, pvExt, cmsfv);

            // The endian marker goes first in the buffer; readExternal calls consumeEndian before
            // read_any to match.
            stream.putEndian();
            stream.write_any(this);

            byte data[] = stream.toByteArray();
            stream.close();

            out.writeInt(data.length);
            out.write(data);
            break;
         }
      };

   }

   /**
    * Rebuilds the Any from the writeExternal layout. State is reset first, so a header mismatch or
    * a length rejected by Validator.isValidPostiveInteger throws IOException and leaves an empty
    * tk_null Any rather than old values.
    */
   public void readExternal(java.io.ObjectInput in)
      throws java.io.IOException, ClassNotFoundException {

      // orb is transient, so it is restored from ORB.init() before anything uses it; the default
      // case below casts it to ORBSingleton.
      this.orb = ORB.init();

      typeCode = TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind._tk_null);
      primitiveValue = 0L;
      complexValue = null;
      stream = null;

      short major    = in.readShort();
      short minor    = in.readShort();

      // Both parts must match exactly; a stream written with another minor is refused before any
      // value bytes are read.
      if (major != pvMajor || minor != pvMinor) {

         String msg = ("Unexpected PartnerVersion "+
                       major + ":" + minor +
                       " while reading externalized form");
         Trc.ffdc(msg, CLASS, "readExternal:301");
         throw new java.io.IOException(msg);
      }

      short type = in.readShort();

      switch (type) {

      case org.omg.CORBA.TCKind._tk_null:
         break;

      case org.omg.CORBA.TCKind._tk_short:  
         // Each primitive case reads the width writeExternal used and calls the matching insert_
         // method, which sets typeCode and overwrites primitiveValue; the assignment before it
         // only carries the raw value into that call.
         primitiveValue = (long) in.readShort(); 
         insert_short((short) primitiveValue); 
         break;

      case org.omg.CORBA.TCKind._tk_long:   
         primitiveValue = (long) in.readInt(); 
         insert_long((int) primitiveValue);    
         break;

      case org.omg.CORBA.TCKind._tk_ushort: 
         primitiveValue = (long) in.readShort(); 
         insert_ushort((short) primitiveValue);  
         break;

      case org.omg.CORBA.TCKind._tk_ulong:  
         primitiveValue = (long) in.readInt(); 
         insert_ulong((int) primitiveValue);     
         break;

      case org.omg.CORBA.TCKind._tk_float:  
         primitiveValue = (long) in.readInt(); 
         // The int read is a bit pattern, turned back into a float before insert_float re-encodes
         // it.
         insert_float(Float.intBitsToFloat((int) primitiveValue)); 
         break;

      case org.omg.CORBA.TCKind._tk_double: 
         primitiveValue = in.readLong(); 
         insert_double(Double.longBitsToDouble(primitiveValue)); 
         break;

      case org.omg.CORBA.TCKind._tk_boolean:
         primitiveValue = (long) in.readByte(); 
         // Only the byte 1 maps to true; any other byte value, including 2, gives false.
         insert_boolean(primitiveValue == 1L);
         break;

      case org.omg.CORBA.TCKind._tk_octet:  
         primitiveValue = (long) in.readByte(); 
         insert_octet((byte) primitiveValue);    
         break;

      case org.omg.CORBA.TCKind._tk_longlong:  
         primitiveValue = in.readLong(); 
         insert_longlong(primitiveValue);    
         break;

      case org.omg.CORBA.TCKind._tk_ulonglong: 
         primitiveValue = in.readLong(); 
         insert_ulonglong(primitiveValue);    
         break;

      case org.omg.CORBA.TCKind._tk_char:
         // Masking with 0xFF keeps chars 128 to 255 positive; without it a byte such as 0xE9 would
         // sign-extend to a negative long and become a different char.
         primitiveValue = (long) (in.readByte() & 0xFF); 
         insert_char((char) primitiveValue);     
         break;

      case org.omg.CORBA.TCKind._tk_wchar:
         primitiveValue = (long) in.readShort(); 
         insert_wchar((char) primitiveValue);    
         break;

      case org.omg.CORBA.TCKind._tk_wstring:
         insert_wstring(in.readUTF()); 
         break;

      case org.omg.CORBA.TCKind._tk_string: {
            // The length must pass the Validator check before the array is allocated, so a bad
            // length fails with IOException instead of sizing the allocation.
            int length = in.readInt();
            if (!com.ibm.rmi.util.Validator.isValidPostiveInteger(length)) {
               throw new java.io.IOException("Invalid String length " + length);
            }
            byte text[] = new byte[length];
            in.readFully(text);
            insert_string(new String(text));
            break;
         }

      default: {

            // Same length check as for strings, then the bytes are decoded as a whole Any with the
            // same version settings writeExternal used.
            int length = in.readInt();

            if (!com.ibm.rmi.util.Validator.isValidPostiveInteger(length)) {
               throw new java.io.IOException("Invalid data length " + length);
            }


            byte data[] = new byte[length];
            in.readFully(data);
            EncoderInputStream stream =
               (EncoderInputStream) ((ORBSingleton) orb).newInputStream(data, data.length);
            // The endian marker is the first item writeExternal placed in the buffer, so it is
            // consumed before the versions are set and read_any runs.
            stream.consumeEndian();
            stream.setGIOPVersions(giopMajor, giopMinor,
                                   pvMajor, pvMinor, pvExt);
            // read_any builds a new AnyImpl; its fields, stream included, are adopted here because
            // readExternal must fill this object in place.
            AnyImpl any = (AnyImpl) stream.read_any();
            stream.close();

            typeCode = any.typeCode;
            complexValue = any.complexValue;
            primitiveValue = any.primitiveValue;
            this.stream = any.stream;
            break;
         }
      };
   }

   ///////////////////////////////////////////////////////////////////////////////////////////

   public org.omg.CORBA.TypeCode type() {
        return typeCode;
   }

   /**
    * Sets a new type and clears every value slot, so the Any holds no value until read_value or an
    * insert_ call fills it.
    */
   public void type(org.omg.CORBA.TypeCode type) {
      typeCode  = com.ibm.rmi.corba.TypeCodeImpl.convertToNative(orb, type);
      stream = null;
      primitiveValue = 0L;
      complexValue = null;
   }

   ///////////////////////////////////////////////////////////////////////////////////////////

   public boolean equal(org.omg.CORBA.Any rhs) {

      // 1 -- not equal if we don't have the same type code...

      if (!typeCode.equal(rhs.type()))
         return false;

      // 2 -- if we have the same type:

      switch (typeCode.kind().value()) {

      case org.omg.CORBA.TCKind._tk_null:
      case org.omg.CORBA.TCKind._tk_void:
         return true;

      // Primitive kinds compare through their extract_ methods; the type code check above already
      // ensures both sides hold the same kind.
      case org.omg.CORBA.TCKind._tk_short:
         return this.extract_short() == rhs.extract_short() ? true : false;

      case org.omg.CORBA.TCKind._tk_long:
         return this.extract_long() == rhs.extract_long() ? true : false;

      case org.omg.CORBA.TCKind._tk_ushort:
         return this.extract_ushort() == rhs.extract_ushort() ? true : false;

      case org.omg.CORBA.TCKind._tk_ulong:
         return this.extract_ulong() == rhs.extract_ulong() ? true : false;

      case org.omg.CORBA.TCKind._tk_float:
         // float and double compare with ==, so NaN is never equal to itself while 0.0 equals
         // -0.0.
         return this.extract_float() == rhs.extract_float() ? true : false;

      case org.omg.CORBA.TCKind._tk_double:
         return this.extract_double() == rhs.extract_double() ? true : false;

      case org.omg.CORBA.TCKind._tk_boolean:
         return this.extract_boolean() == rhs.extract_boolean() ? true : false;

      case org.omg.CORBA.TCKind._tk_octet:
         return this.extract_octet() == rhs.extract_octet() ? true : false;

      case org.omg.CORBA.TCKind._tk_any:
         // Nested Anys compare recursively through their own equal.
         return this.extract_any().equal(rhs.extract_any());

      case org.omg.CORBA.TCKind._tk_TypeCode:
         return this.extract_TypeCode().equal(rhs.extract_TypeCode());

      case org.omg.CORBA.TCKind._tk_enum:
         // Enums compare by the first long read from each Any's encoded value, which is the
         // enumerator's ordinal in CDR.
         return this.create_input_stream().read_long() == rhs.create_input_stream().read_long();

      case org.omg.CORBA.TCKind._tk_Principal:
      case org.omg.CORBA.TCKind._tk_objref:
      case org.omg.CORBA.TCKind._tk_union:
      case org.omg.CORBA.TCKind._tk_struct:
      case org.omg.CORBA.TCKind._tk_alias:
      case org.omg.CORBA.TCKind._tk_sequence:
      case org.omg.CORBA.TCKind._tk_array:
      case org.omg.CORBA.TCKind._tk_except:
      case org.omg.CORBA.TCKind._tk_value:
      case org.omg.CORBA.TCKind._tk_value_box:
      case org.omg.CORBA.TCKind._tk_fixed:
	// The remaining constructed and reference kinds compare by their marshalled bytes in
	// compareComplexTypes.
	return compareComplexTypes( (Any) this, rhs);


      case org.omg.CORBA.TCKind._tk_char:
         return this.extract_char() == rhs.extract_char() ? true : false;

      case org.omg.CORBA.TCKind._tk_wchar:
         return this.extract_wchar() == rhs.extract_wchar() ? true : false;

      case org.omg.CORBA.TCKind._tk_string:
         return this.extract_string().equals(rhs.extract_string());

      case org.omg.CORBA.TCKind._tk_wstring:
         return this.extract_wstring().equals(rhs.extract_wstring());

      case org.omg.CORBA.TCKind._tk_longlong:
         return this.extract_longlong() == rhs.extract_longlong() ? true : false;

      case org.omg.CORBA.TCKind._tk_ulonglong:
         return this.extract_ulonglong() == rhs.extract_ulonglong() ? true : false;

      case org.omg.CORBA.TCKind._tk_longdouble:
         // long double has no representation here, so comparing it raises NO_IMPLEMENT instead of
         // returning false.
         throw new org.omg.CORBA.NO_IMPLEMENT("LONG_DOUBLE_NOT_IMPLEMENTED (1) - TCKind._tk_longdouble", 1229124490, org.omg.CORBA.CompletionStatus.COMPLETED_NO);

      }

      // Kinds not handled above, such as native and abstract_interface, always compare
      // unequal even when their types match.
      return false;
   }

   /**
    * Two Anys are equal here when their type codes are equivalent and write_value produces
    * identical byte sequences for both; two structs holding the same field values encode to the
    * same bytes and return true, while a differing byte at any index returns false.
    */
   private boolean compareComplexTypes (Any _lhs, Any _rhs) {
     // The same reference is equal at once, which covers equal passing this Any against itself.
     if( _lhs == _rhs ){
       return true;
     }
     
     // if one is null and the other isn't, or if they both are nulls 
     // return false. 
     if( ( _lhs == null && _rhs != null ) || ( _lhs != null && _rhs == null ) || ( _lhs == null && _rhs == null ) ){
       return false;
     }

     boolean isEqual = true;
     OutputStream _lhsOs = null;
     OutputStream _rhsOs = null;
     byte[] _lhsArr = null;
     byte[] _rhsArr = null;

     // equivalent is the CORBA comparison that ignores names and aliases; a failure here leaves
     // isEqual false and skips every encoding step below.
     if( ! _lhs.type().equivalent( _rhs.type() ) ){
       isEqual = false;
     }

     if( isEqual ){
       // Each side gets a fresh ORB output stream so both byte arrays start from the same point
       // and can be compared index by index.
       _lhsOs = orb.create_output_stream();
       _rhsOs = orb.create_output_stream();

       _lhs.write_value(_lhsOs);
       _rhs.write_value(_rhsOs);

       _lhsArr = ((EncoderOutputStream)_lhsOs).toByteArray();
       _rhsArr = ((EncoderOutputStream)_rhsOs).toByteArray();
       
       if( _lhsArr == null || _rhsArr == null ){
         isEqual = false;
       }
     }
  
     // Arrays of different length cannot match, and checking first keeps the loop below within
     // both arrays.
     if( isEqual && _lhsArr.length != _rhsArr.length ){
       isEqual = false;
     }

     if ( isEqual ) {
       // Stops at the first differing byte.
       for( int i=0; i< _lhsArr.length; i++ ){
         if( _lhsArr[i] != _rhsArr[i] ){
           isEqual = false;
           break;
         }
       }
     }
     
     return isEqual;
   } // compareComplexTypes


   ///////////////////////////////////////////////////////////////////////////////////////////
   // Internal:
   ///////////////////////////////////////////////////////////////////////////////////////////

   public org.omg.CORBA.portable.OutputStream create_output_stream() {

      // Recorded so a later read_value, given an input stream made from this output stream, can
      // keep it without copying; each call replaces the previous record.
      lastOutputStream = (EncoderOutputStream) orb.create_output_stream();

      return lastOutputStream;
   }

   public org.omg.CORBA.portable.InputStream create_input_stream() {

      // A streamed value is handed out through dup() rather than as the stored stream itself.
      if (stream != null) {

         return (EncoderInputStream) stream.dup();

      } else {

         // Other values are marshalled into a new buffer by the kind of the real type code, and
         // that buffer's input stream is returned, so each call re-encodes.
         org.omg.CORBA_2_3.portable.OutputStream output =
            (org.omg.CORBA_2_3.portable.OutputStream) orb.create_output_stream();

         TCUtility.marshalIn(output,
            TCUtility.getRealTypeCode(typeCode).kind().value(),
            primitiveValue,
            complexValue);

         return output.create_input_stream();
      }
   }

   /**
    * Reads one value of the given type from input, replacing the old one. Streamed kinds are kept
    * as an encoded stream; all others are unmarshalled into primitiveValue and complexValue
    * through TCUtility.
    */
   public void read_value(org.omg.CORBA.portable.InputStream input,
                          org.omg.CORBA.TypeCode type) {

      typeCode = TypeCodeImpl.convertToNative(orb, type);
      int kind = typeCode.kind().value();
      // kind is the declared kind and realKind the kind after TCUtility.getRealTypeCode; the
      // streamed decision uses realKind, while the bounded-string check below uses kind.
      int realKind = TCUtility.getRealTypeCode(typeCode).kind().value();

      if (isStreamed[realKind]) {

         // The input is adopted only when it was built from lastOutputStream, as in the sequence
         // create_output_stream, write, create_input_stream, read_value; this Any then reads from
         // that object directly.
         if (input instanceof EncoderInputStream
             && ((EncoderInputStream) input).wasCreatedFrom(this.lastOutputStream)) {
            stream = (EncoderInputStream) input;  // optimize

         } else {

            org.omg.CORBA_2_3.portable.OutputStream output =
               (org.omg.CORBA_2_3.portable.OutputStream) orb.create_output_stream();
            // Otherwise exactly one value of this type is copied from input into a private buffer,
            // leaving input positioned after that value.
            typeCode.copy((org.omg.CORBA_2_3.portable.InputStream) input, output);
            stream = (EncoderInputStream) output.create_input_stream();
         }

      } else {

         // One-element arrays act as out-parameters for TCUtility.unmarshalIn; value[0] starts as
         // the current complexValue, which is passed into that call.
         Object value[] = new Object[1];
         value[0] = complexValue;
         long longValue[] = new long[1];
         TCUtility.unmarshalIn(input, realKind, longValue, value);

         primitiveValue = longValue[0];
         complexValue = value[0];

         stream = null;

         // bounded strings -- verify bounds
         try {
           if (kind==org.omg.CORBA.TCKind._tk_string || kind==org.omg.CORBA.TCKind._tk_wstring)
           {
              // A length of 0 means unbounded; with a bound of 5, "abcdef" (6 chars) raises
              // MARSHAL while "abcde" is accepted.
              int length = typeCode.length();
              if ( length != 0 && ((String)complexValue).length() > length)
                 throw new org.omg.CORBA.MARSHAL ("erroneous bounded string - _tk_string | _tk_wstring", 1229125772, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
           }
         } catch (org.omg.CORBA.TypeCodePackage.BadKind bk) {
           // BadKind from length() is traced and rethrown as MARSHAL, so callers see one exception
           // type for a bad string.
           ORBRas.orbTrcLogger.exception(4104L, this, "read_value:685", bk);
           throw new org.omg.CORBA.MARSHAL ("(org.omg.CORBA.TypeCodePackage.BadKind)", 1229125773, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
         }
      }
   }

   /**
    * Writes only the value, without its type code. A stored stream is copied from a dup() into
    * output by typeCode.copy; otherwise the held value is marshalled by real kind.
    */
   public void write_value(org.omg.CORBA.portable.OutputStream output) {

      if (stream != null)

         typeCode.copy((EncoderInputStream) stream.dup(),
                       (org.omg.CORBA_2_3.portable.OutputStream) output);

      else {

         TCUtility.marshalIn(output,
            TCUtility.getRealTypeCode(typeCode).kind().value(),
            primitiveValue,
            complexValue);
      }
   }

   ///////////////////////////////////////////////////////////////////////////////////////////
   // Streamable:
   ///////////////////////////////////////////////////////////////////////////////////////////

   public void insert_Streamable(org.omg.CORBA.portable.Streamable s) {

      // The Streamable object itself becomes complexValue and its _type() the type code;
      // primitiveValue is left as it was.
      typeCode  = com.ibm.rmi.corba.TypeCodeImpl.convertToNative(orb, s._type());
      complexValue = s;
      stream = null;
   }

   ///////////////////////////////////////////////////////////////////////////////////////////
   // insert's and extract's 
   ///////////////////////////////////////////////////////////////////////////////////////////

   // short
   public void insert_short(short value) {
      // Each primitive insert_ sets the matching primitive type code, drops any stored stream and
      // stores the value in primitiveValue; complexValue is left untouched.
      typeCode = TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_short);
      stream = null;
      primitiveValue = value;
   }
   /**
    * Each primitive extract_ accepts only a type code equal to the plain primitive one, otherwise
    * throws BAD_OPERATION, then narrows primitiveValue back to the Java type.
    */
   public short extract_short() {
      if (typeCode.equal(TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_short)))
         return (short) primitiveValue;
      else
         throw new org.omg.CORBA.BAD_OPERATION("extracting short", 1229123969, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
   }

   // long
   public void insert_long(int value) {
      typeCode = TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_long);
      stream = null;
      primitiveValue = value;
   }
   public int extract_long() {
      if (typeCode.equal(TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_long)))
         return (int) primitiveValue;
      else
         throw new org.omg.CORBA.BAD_OPERATION("extracting long", 1229123970, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
   }

   // ushort
   public void insert_ushort(short value) {
      typeCode = TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_ushort);
      stream = null;
      // An IDL unsigned short arrives as a Java short, so 65535 is passed as -1 and stored as -1L;
      // extract_ushort returns the same 16 bits.
      primitiveValue = value;
   }
   public short extract_ushort() {
      if (typeCode.equal(TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_ushort)))
         return (short) primitiveValue;
      else
         throw new org.omg.CORBA.BAD_OPERATION("extracting ushort", 1229123971, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
   }

   // ulong
   public void insert_ulong(int value) {
      typeCode = TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_ulong);
      stream = null;
      // Likewise 4294967295 arrives as -1, is stored as -1L and is written back by writeExternal
      // as the same 32 bits.
      primitiveValue = value;
   }
   public int extract_ulong() {
      if (typeCode.equal(TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_ulong)))
         return (int) primitiveValue;
      else
         throw new org.omg.CORBA.BAD_OPERATION("extracting ulong", 1229123972, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
   }

   // float
   public void insert_float(float value) {
      typeCode = TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_float);
      stream = null;
      // The float is held as its IEEE bit pattern, 1.5f as 1069547520 for instance, and rebuilt
      // with Float.intBitsToFloat on extract.
      primitiveValue = (long)Float.floatToIntBits(value);
   }
   public float extract_float() {
      if (typeCode.equal(TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_float)))
         return Float.intBitsToFloat((int)primitiveValue);
      else
         throw new org.omg.CORBA.BAD_OPERATION("extracting float", 1229123973, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
   }

   // double
   public void insert_double(double value) {
      typeCode = TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_double);
      stream = null;
      // doubleToLongBits maps every NaN to one canonical pattern, so a NaN payload is not kept.
      primitiveValue = Double.doubleToLongBits(value);
   }
   public double extract_double() {
      if (typeCode.equal(TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_double)))
         return Double.longBitsToDouble(primitiveValue);
      else
         throw new org.omg.CORBA.BAD_OPERATION("extracting double", 1229123974, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
   }

   // longlong
   public void insert_longlong(long value) {
      typeCode = TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_longlong);
      stream = null;
      primitiveValue = value;
   }
   public long extract_longlong() {
      if (typeCode.equal(TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_longlong)))
         return primitiveValue;
      else
         throw new org.omg.CORBA.BAD_OPERATION("extracting longlong", 1229123975, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
   }

   // ulonglong
   public void insert_ulonglong(long value) {
      typeCode = TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_ulonglong);
      stream = null;
      primitiveValue = value;
   }
   public long extract_ulonglong() {
      if (typeCode.equal(TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_ulonglong)))
         return primitiveValue;
      else
         throw new org.omg.CORBA.BAD_OPERATION("extracting ulonglong", 1229123976, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
   }

   // boolean
   public void insert_boolean(boolean value) {
      typeCode = TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_boolean);
      stream = null;
      // Stored as 1 or 0; extract_boolean treats any nonzero value as true.
      primitiveValue = value ? 1L : 0L;
   }
   public boolean extract_boolean() {
      if (typeCode.equal(TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_boolean)))
         return primitiveValue != 0L ? true : false;
      else
         throw new org.omg.CORBA.BAD_OPERATION("extracting boolean", 1229123977, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
   }

   // char
   public void insert_char(char value) {
      typeCode = TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_char);
      stream = null;
      primitiveValue = (long) value;
   }
   public char extract_char() {
      if (typeCode.equal(TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_char)))
         return (char) primitiveValue;
      else
         throw new org.omg.CORBA.BAD_OPERATION("extracting char", 1229123978, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
   }

   // wchar
   public void insert_wchar(char value) {
      typeCode = TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_wchar);
      stream = null;
      primitiveValue = (long) value;
   }
   public char extract_wchar() {
      if (typeCode.equal(TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_wchar)))
         return (char) primitiveValue;
      else
         throw new org.omg.CORBA.BAD_OPERATION("extracting wchar", 1229123980, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
   }

   // octet
   public void insert_octet(byte value) {
      typeCode = TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_octet);
      stream = null;
      primitiveValue = (long) value;
   }
   public byte extract_octet() {
      if (typeCode.equal(TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_octet)))
         return (byte) primitiveValue;
      else
         throw new org.omg.CORBA.BAD_OPERATION("extracting octet", 1229123979, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
   }

   // string
   public void insert_string(String value) {
      typeCode = TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_string);
      stream = null;
      complexValue = value;
   }
   public String extract_string() {
      // Checks only the kind, so any tk_string type code, bounded or not, is accepted.
      if (typeCode.kind() == org.omg.CORBA.TCKind.tk_string)
         return (String) complexValue;
      else
         throw new org.omg.CORBA.BAD_OPERATION("extracting string", 1229123981, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
   }

   // wstring
   public void insert_wstring(String value) {
      typeCode = TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_wstring);
      stream = null;
      complexValue = value;
   }
   public String extract_wstring() {
      // Same kind-only check as extract_string, for tk_wstring.
      if (typeCode.kind() == org.omg.CORBA.TCKind.tk_wstring)
         return (String) complexValue;
      else
         throw new org.omg.CORBA.BAD_OPERATION("extracting wstring", 1229123982, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
   }

   // any
   public void insert_any(org.omg.CORBA.Any value) {
      typeCode = TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_any);
      // The nested Any is kept by reference.
      complexValue = value;
      stream = null;
   }
   public org.omg.CORBA.Any extract_any() {
      if (typeCode.equal(TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_any)))
         return (org.omg.CORBA.Any) complexValue;
      else
         throw new org.omg.CORBA.BAD_OPERATION("extracting any", 1229123983, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
   }

   // object
   public void insert_Object (org.omg.CORBA.Object value) {

      // CORBA.Object can never be an LocalObject
      if (( value != null ) && ( value instanceof org.omg.CORBA.LocalObject )) {
	// A LocalObject cannot be marshalled as an object reference, so it is refused before any state
	// changes.
	throw new org.omg.CORBA.BAD_PARAM("LocalObjects cannot be passed to insert_Object", 1229124138, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
      }

      // A null reference gets the generic objref type code; otherwise ValueUtility derives one
      // from the object.
      if ( value == null )
	typeCode = TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_objref);
      else {
	org.omg.CORBA.TypeCode _typeCode = com.ibm.rmi.io.ValueUtility.getTypeCode(this.orb, value);
	typeCode  = com.ibm.rmi.corba.TypeCodeImpl.convertToNative(this.orb, _typeCode);
      }

      complexValue = value;
      stream = null;
   }
   public void insert_Object (org.omg.CORBA.Object value, org.omg.CORBA.TypeCode type) {

      // CORBA.Object can never be an LocalObject
      if (( value != null ) && ( value instanceof org.omg.CORBA.LocalObject )) {
	throw new org.omg.CORBA.BAD_PARAM("LocalObjects cannot be passed to insert_Object", 1229124138, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
      }

      try {

         // Unless the type is the generic CORBA Object id, the value must claim that repository id
         // through _is_a. The BAD_OPERATION thrown here, or a NullPointerException from a null
         // value, is caught below, so callers see the "(2)" exception.
         if ( !type.id().equals("IDL:omg.org/CORBA/Object:1.0") && !value._is_a(type.id()) )
            throw new org.omg.CORBA.BAD_OPERATION("inserting Object (1)", 1229123984, org.omg.CORBA.CompletionStatus.COMPLETED_NO);

         // State changes only after the check passes, so a rejected insert leaves the previous
         // value in place.
         typeCode  = com.ibm.rmi.corba.TypeCodeImpl.convertToNative(orb, type);
         complexValue = value;
         stream = null;

      } catch (Exception e) {
         ORBRas.orbTrcLogger.exception(4104L, this, "insert_Object:1106", e);
         throw new org.omg.CORBA.BAD_OPERATION("inserting Object (2)", 1229123985, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
      }
   }
   public org.omg.CORBA.Object extract_Object() {
      Object value = null;
      try {
         // A complexValue that is not an object reference fails this cast; like the _is_a failure
         // below, it is caught and reported as "extracting Object (2)".
         value = (org.omg.CORBA.Object) complexValue;

         // With the generic Object id a null reference is returned as is; with any other id a null
         // value throws NullPointerException and ends in BAD_OPERATION.
         if (!typeCode.id().equals("IDL:omg.org/CORBA/Object:1.0") && !((org.omg.CORBA.Object)value)._is_a(typeCode.id()))
            throw new org.omg.CORBA.BAD_OPERATION("extracting Object (1)", 1229123986, org.omg.CORBA.CompletionStatus.COMPLETED_NO);

         return (org.omg.CORBA.Object) value;

      } catch (Exception e) {
         ORBRas.orbTrcLogger.exception(4104L, this, "extract_Object:1134", e);
         throw new org.omg.CORBA.BAD_OPERATION("extracting Object (2)", 1229123987, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
      }
   }

   // type code
   public void insert_TypeCode(org.omg.CORBA.TypeCode  value) {
      typeCode = TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_TypeCode);
      // The TypeCode is kept by reference in complexValue.
      complexValue = value;
      stream = null;
   }
   public org.omg.CORBA.TypeCode extract_TypeCode() {
      if (typeCode.equal(TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_TypeCode)))
         return (org.omg.CORBA.TypeCode) complexValue;
      else
         throw new org.omg.CORBA.BAD_OPERATION("extracting TypeCode", 1229123988, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
   }

   // principal
   public void insert_Principal(org.omg.CORBA.Principal value) {
      typeCode = TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_Principal);
      // Although tk_Principal is marked streamed, an inserted Principal is held as an object with
      // no stream, so write_value marshals it through TCUtility.
      complexValue = value;
      stream = null;
   }
   public org.omg.CORBA.Principal extract_Principal() {
      if (typeCode.equal(TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_Principal)))
         return (org.omg.CORBA.Principal) complexValue;
      else
         throw new org.omg.CORBA.BAD_OPERATION("extracting Principal", 1229123989, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
   }

   // fixed: kept as its encoded digits, like the other streamed kinds
   public void insert_fixed(java.math.BigDecimal value) {
      // A negative scale is folded into the digits: 1.2E+3 becomes 1200 with scale 0. digits is
      // the larger of the unscaled digit count and the scale, so 123.45 gives digits 5, scale 2,
      // and 0.005 gives digits 3, scale 3.
      java.math.BigDecimal v = value.scale() < 0 ? value.setScale(0) : value;
      short digits = (short) Math.max(v.unscaledValue().abs().toString().length(), v.scale());
      insert_fixed(v, new TypeCodeImpl(orb, org.omg.CORBA.TCKind._tk_fixed, digits, (short) v.scale()));
   }
   public void insert_fixed(java.math.BigDecimal value, org.omg.CORBA.TypeCode type) {
      // Only the real kind is checked, so an alias of fixed is accepted; any other kind raises
      // BAD_INV_ORDER.
      TypeCodeImpl tc = TypeCodeImpl.convertToNative(orb, type);
      if (TCUtility.getRealTypeCode(tc).kind().value() != org.omg.CORBA.TCKind._tk_fixed)
         throw new org.omg.CORBA.BAD_INV_ORDER("inserting fixed with TypeCode of kind " + tc.kind().value());
      // Going through create_output_stream also records it as lastOutputStream. The value is
      // encoded with writeFixed and kept as a stream, as read_value stores fixed; typeCode changes
      // only after the write succeeds.
      org.omg.CORBA.portable.OutputStream output = create_output_stream();
      TypeCodeImpl.writeFixed(output, value, tc);
      typeCode = tc;
      primitiveValue = 0L;
      complexValue = null;
      stream = (EncoderInputStream) output.create_input_stream();
   }
   public java.math.BigDecimal extract_fixed() {
      // Requires a stored stream and a real kind of fixed; a fixed filled by read_value or
      // insert_fixed has a stream, while one whose type was just set by type() does not.
      if (stream == null || TCUtility.getRealTypeCode(typeCode).kind().value() != org.omg.CORBA.TCKind._tk_fixed)
         throw new org.omg.CORBA.BAD_OPERATION("extracting fixed");
      // Decodes from a dup() rather than from the stored stream itself.
      return TypeCodeImpl.readFixed((EncoderInputStream) stream.dup(), typeCode);
   }

   ///////////////////////////////////////////////////////////////////////////////////////////
   // Value:
   ///////////////////////////////////////////////////////////////////////////////////////////

   public java.io.Serializable extract_Value() throws org.omg.CORBA.BAD_OPERATION {

      // Uses the real kind, so an alias of a value type is accepted.
      int kind = TCUtility.getRealTypeCode(typeCode).kind().value();

      // An abstract interface Any holding an object reference is refused with "(2)"; a null
      // complexValue is returned as null.
      if ((kind == org.omg.CORBA.TCKind._tk_value)
          || (kind == org.omg.CORBA.TCKind._tk_value_box)
          || (kind == org.omg.CORBA.TCKind._tk_abstract_interface))

         if (!(kind == org.omg.CORBA.TCKind._tk_abstract_interface && complexValue instanceof org.omg.CORBA.Object))
            return (java.io.Serializable) complexValue;
         else
           throw new org.omg.CORBA.BAD_OPERATION("extracting Value (2)", 1229123990, org.omg.CORBA.CompletionStatus.COMPLETED_NO);

      else

         throw new org.omg.CORBA.BAD_OPERATION("extracting Value (1)", 1229123990, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
   }

   /**
    * Keeps the value by reference; for a non-null value ValueUtility derives the type code from
    * the object, and a null value gets the bare tk_value type code.
    */
   public void insert_Value(java.io.Serializable value) {

     complexValue = value;
     stream = null;

     if (value == null)
         typeCode = TypeCodeImpl.get_primitive_tc(org.omg.CORBA.TCKind.tk_value);
     else {
        org.omg.CORBA.TypeCode _typeCode = com.ibm.rmi.io.ValueUtility.getTypeCode(orb, value);
        typeCode = TypeCodeImpl.convertToNative(orb, _typeCode);
     }
   }

   /**
    * The caller's type code is taken as given after native conversion, with no check that it
    * matches the value.
    */
   public void insert_Value(java.io.Serializable value, org.omg.CORBA.TypeCode type) throws org.omg.CORBA.MARSHAL {

     complexValue = value;
     stream = null;

     typeCode =  TypeCodeImpl.convertToNative(orb, type);

   }

}
