package com.ibm.rmi.iiop;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.MARSHAL;

public class TcsToCharUnicode extends TcsToCharConverter {
    
    public char[] convertFromByte( byte[] byte_buf ) {
        return null;
    }
    
    public char[] convertFromChar( char[] byte_buf, boolean swap ) {
        char[] char_array = null;
        
        // For this id the input array is returned as is, with no BOM handling or surrogate checks.
        if ( osfId == 65792 ) {
            char_array = byte_buf;

        } else {
	
		// An empty input returns the same array.
		if ( byte_buf.length == 0 ) 
			return byte_buf;        
		
		// Swap the bytes if you see a reversed BOM or if the swap boolean is 
		// true and no swapping has yet occurred (no correct reading BOM).
		
		if ( (byte_buf[0] == ((char) 0xFFFE)) ||
			 (swap && (byte_buf[0] != ((char) 0xFEFF)))) {
		 	
			// swap bytes
			for ( int i = 0; i < byte_buf.length; i++ ) {
				char curChar = byte_buf[i];
				byte_buf[i] = 
					 (char) (((curChar & 0x00FF) << 8) + ((curChar & 0xFF00) >>> 8));
			}
		}
		
		// A leading BOM is dropped after any swap, e.g. {0xFEFF, 0x0041} gives {0x0041}.
		int offset = ( byte_buf[0] == 0xFEFF ) ? 1 : 0;
		
		// If the offset is 1 and the length is 1 that would mean that 
		// the array consists of only an endian marker, which is illegal.
		if ( offset == 1 && byte_buf.length == 1 ) 
			throw new MARSHAL ( "Character Malformed (2), Can't have just an endian marker",
								0x4942F8DA,
								CompletionStatus.COMPLETED_NO );
		
		char_array = new char[byte_buf.length - offset];
		
		for ( int i = 0; i < char_array.length; i++ ) {
		    char curChar = byte_buf[i + offset];
		
			// Every surrogate is rejected: a high followed by a low fails with DATA_CONVERSION,
			// and a lone high or low fails with MARSHAL.
			if ( curChar >= 0xD800 && curChar <= 0xDBFF ) {
				// a high surrogate followed by a low surrogate is a pair that
				// can't be converted; otherwise the character is malformed.
				if ( (i + 1 < char_array.length) && 
					 (byte_buf[i + offset + 1] >= 0xDC00 && byte_buf[i + offset + 1] <= 0xDFFF)) {

					throw new DATA_CONVERSION 
						("Character doesn't map to negotiated transmission char set (8) ", 
				     	 0x4F4D0001, 
					 CompletionStatus.COMPLETED_NO);
				}
				
				throw new MARSHAL ( "Character Malformed (3) surrogate pairs",
									0x4942F8DB,
									CompletionStatus.COMPLETED_NO );
			}

			if ( curChar >= 0xDC00 && curChar <= 0xDFFF ) {
			   throw new MARSHAL ( "Character Malformed (4) surrogate low value",
												0x4942F8DC,
												CompletionStatus.COMPLETED_NO );
			}
				
			// nothing need be done to the high range chars
			char_array[i] = curChar;
		}
        }
        
		return char_array;
    }
    
    protected int getMaxBytesPerChar() {
        return 4;
    }
    
    /**
     * Creates a TcsToCharUnicode object, which converts from 
     * an encoded stream of chars to a stream of unicode chars.
     * @param osfId OSF id to be represented by this converter.
     */
    public TcsToCharUnicode ( int osfId ) {
        super ( osfId );
        byteOriented = false;
    }
}
