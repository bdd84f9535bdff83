/*
 * Caches the stub's marshalled IOR (type id bytes and tagged profiles) in transient fields, and
 * uses that cache for hashing, equality, Java serialization and reconnecting the stub to an ORB.
 * init fills the cache from the stub's own ORB while numProfiles is still zero; hashCode, equals
 * and writeObject call it before reading the fields. readObject fills the same fields from a Java
 * stream instead, with no ORB involved. connect rebuilds a delegate on the given ORB from the
 * cached profiles, or falls back to the stub's tie when there are none.
 */
package com.ibm.rmi.javax.rmi.CORBA;

import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.corba.DisconnectedDelegate;
import com.ibm.rmi.util.Utility;
import com.ibm.rmi.util.Validator;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.rmi.RemoteException;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.StubDelegate;
import javax.rmi.CORBA.Tie;

import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA_2_3.portable.ObjectImpl;
import org.omg.PortableServer.Servant;

public class StubDelegateImpl implements StubDelegate {
	
	/**
	 * Class name passed to every trace and ffdc call as the source.
	 */
	private static final String CLASS=StubDelegateImpl.class.getName();

	/**
	 * Zero means not yet computed, so a hash that really comes out as zero is recomputed on every
	 * call.
	 */
	private transient int hashCode = 0;
	
	private transient int typeLength;
	 
	private transient byte[] typeData;
	
	/**
	 * Zero serves as the "not captured yet" flag for init and as the "no internal data" case in
	 * connect.
	 */
	private transient int numProfiles = 0;
		
	private transient int[] profileTags;	
	
	private transient byte[][] profileData;
   
    // Captures the marshalled IOR of the stub (type id and profiles) once
    private void init( Stub self )
    {
    	// Once profiles are read they are reused; an IOR with zero profiles is marshalled again on
    	// every call.
    	if( numProfiles == 0 )
    	{
			try
			{
				OutputStream out = self._orb().create_output_stream();
				// write_Object emits the IOR in CDR form: a length-prefixed type id, then a
				// profile count, then for each profile a tag and length-prefixed octets; the reads
				// below take these back in the same order.
				out.write_Object( self );
				InputStream in = out.create_input_stream();

				typeLength = in.read_long();
				typeData = new byte[typeLength];
				in.read_octet_array( typeData, 0, typeLength );

				numProfiles = in.read_long();
				profileTags = new int[numProfiles];
				profileData = new byte[numProfiles][];
				
				for (int i = 0; i < numProfiles; i++ )
				{
					profileTags[i] = in.read_long();
					int profileLength = in.read_long();
					profileData[i] = new byte[profileLength];
					in.read_octet_array( profileData[i], 0,
						profileLength );
				}
			}
			catch( BAD_OPERATION e ) 
			{
				// The failure is only logged; if numProfiles was not yet read it stays zero and a
				// later call tries again.
				Trc.ffdc(e,CLASS,"init109");
 			}
    	}
    }

    public int hashCode( Stub self )
    {
		if (Trc.enabled()) Trc.begin1(Trc.FINEST, self==null?null:self.getClass(),  CLASS,  "hashCode126");     
        
        
    	init( self );
    	if( hashCode == 0 )
    	{
    		int h = 0;
    		for( int i = 0; i < typeLength; i++)
			{
				// Polynomial hash with multiplier 37 over sign-extended bytes; for typeData {1,
				// 2}, h goes 0*37+1 = 1, then 1*37+2 = 39, before the profiles are folded in.
				h = h * 37 + typeData[i];
    		}

			for( int i = 0; i < numProfiles; i++)
	    	{
    			h = h * 37 + profileTags[i];
    			for( int j = 0; j < profileData[i].length; j++)
    			{
    				h = h * 37 + profileData[i][j];
				} 
			}
			hashCode = h;
		}
		if (Trc.enabled()) Trc.complete(Trc.FINEST,  "hashCode="+hashCode,  CLASS,  "hashCode145");    

        return hashCode;
    }
    								   
    public boolean equals( Stub self, Object value )
    {
		if (Trc.enabled()) Trc.begin2(Trc.FINEST, self==null?null:self.getClass(), value==null?null:value.getClass(),  CLASS,  "equals162");
    	
    	if( value == null )
    		return false;

    	init( self );
    	// Equality holds only against another delegate instance, compared field by field on the
    	// cached IOR.
    	if( value instanceof StubDelegateImpl)
    	{
	    	StubDelegateImpl rhs;
    		rhs = (StubDelegateImpl)value;
    		
			// Hashes act as a shortcut only when both sides have computed one; otherwise the bytes
			// decide.
			if( hashCode != 0 && 
				rhs.hashCode != 0 &&
				hashCode != rhs.hashCode )
			{
					return false;
			}
			if( typeLength != rhs.typeLength )
				return false;
			 
			for( int i = 0; i < typeLength; i++ )
			{
				if( typeData[i] != rhs.typeData[i] )
					return false;
			}
			
			if( numProfiles != rhs.numProfiles )
				return false;
			for( int i = 0; i < numProfiles; i++ )
			{
				if( profileTags[i] != rhs.profileTags[i] )
					return false;
				if( profileData[i].length != rhs.profileData[i].length )
					return false;
				for( int j = 0; j < profileData[i].length; j++)
    			{
    				if( profileData[i][j] != rhs.profileData[i][j] )
    					return false;
				} 

			}
			return true;
	    } 
    	else
    	{
    		// Any other type decides for itself, with this delegate passed as the argument.
    		return value.equals( this );
    	}
    }
    
    public String toString( Stub self )
    {
		if (Trc.enabled()) Trc.begin1(Trc.FINEST, self==null?null:self.getClass(),  CLASS,  "toString220");
    	    	
    	try {
		    // Gives the stringified IOR from the stub's own ORB; on BAD_OPERATION null is returned
		    // after logging.
		    return self._orb().object_to_string(self);
    	}
	    catch( BAD_OPERATION e )
    	{
			Trc.ffdc(e,CLASS,"toString228");    		
    	}
    	return null;
    }
	
	public void connect( Stub self, ORB orb ) throws RemoteException
	{
		if (Trc.enabled()) Trc.begin2(Trc.FINEST, self==null?null:self.getClass(), orb==null?null:orb.getClass(),  CLASS,  "connect249");
	 	
		boolean connectionError = false;
		
		try
		{   // try getting the stub/client delegate
			// ObjectImpl throws BAD_OPERATION when no delegate is set, so that case also reaches
			// the reconnect path below.
			Delegate theStubDelegate = self._get_delegate();

			if ( theStubDelegate instanceof DisconnectedDelegate )
			{
				// A disconnected stub is sent into the same reconnect path as a stub with no
				// delegate.
				throw new BAD_OPERATION(	"The stub has been previously disconnected", 
											1229123999, 
											CompletionStatus.COMPLETED_NO);
			}
			else if (theStubDelegate.orb(self) != orb)
			{   
				if (Trc.enabled()) Trc.warn("error - different orbs",  CLASS,  "connect274");   
				// Already attached to another ORB is reported as an error; the same ORB needs no
				// work.
				connectionError = true;
			}

		}
		catch( BAD_OPERATION bo )
		{	// stub got disconnected -- need to reconnect it
			if (Trc.enabled()) Trc.warn(bo.toString(),  CLASS,  "connect283");       

			// No IOR was captured by init or readObject, so nothing can be rebuilt from stored
			// profiles.
			if (numProfiles == 0)
			{	// stub has no internal data so use the tie
				Tie tie = Utility.getAndForgetTie(self);
				if (tie == null)
				{			
					if (Trc.enabled()) Trc.warn("error - tie is null",  CLASS,  "connect299");
					connectionError = true;
				}
				else
				{  	
					try 
					{	// a tie without an ORB has been disconnected
						// A BAD_OPERATION or BAD_INV_ORDER raised here is handled by the catches
						// below.
						ORB tiesORB = tie.orb();
						if (null == tiesORB)
						{
							 throw new BAD_OPERATION("The tie has been previously disconnected", 
							 						1229124000, 
													CompletionStatus.COMPLETED_NO);
						}
					
						if ( tiesORB != orb)
						{
							if (Trc.enabled()) Trc.warn("error - tie connected to different orb",  CLASS,  "connect323");
							connectionError = true;
						}
						else
						{	// tie already on this orb: use its reference's delegate
							// The tie is already on this ORB, so the stub shares the delegate of
							// the tie's object reference.
							self._set_delegate(((org.omg.CORBA.portable.ObjectImpl)tie.thisObject())._get_delegate());
						}
					}
					catch( BAD_OPERATION bo2 )  
					{  	// tie not connected -- need to connect it
						if (Trc.enabled()) Trc.warn(bo2.toString(),  CLASS,  "connect332");       

						// Connects the tie to this ORB first, so that the delegate read next
						// belongs to this ORB.
						tie.orb(orb);
						self._set_delegate(((ObjectImpl)tie)._get_delegate());
					}
					catch( BAD_INV_ORDER bio ) 
					{
						if ( tie instanceof Servant) {
							// a tie that is a Servant is activated on the ORB
							// and its object reference's delegate is used
							if (Trc.enabled()) Trc.warn("Caught BAD_INV_ORDER,  treating tie as Servant (See OMG issue 2514)",  CLASS,  "connect347");       
							Servant servantTie = (Servant)tie;
							// Activates the servant on the ORB; _this_object() then returns its
							// reference, whose delegate the stub adopts.
							servantTie._this_object(orb);
							self._set_delegate( ((ObjectImpl)servantTie._this_object())._get_delegate());

						} else {
							// Leaves connect as BAD_INV_ORDER, not as RemoteException.
							throw bio;
						}
					}	
				}
			}
			else
			{		        
				try {
					// construct new stub
					org.omg.CORBA.portable.OutputStream out = orb.create_output_stream();
					// Writes the same layout init read, so read_Object on the new ORB builds a
					// reference from the cached IOR.
					out.write_long( typeLength );
					out.write_octet_array( typeData, 0, typeLength );

					out.write_long( numProfiles );
					for (int i = 0; i < numProfiles; i++ )
					{
						out.write_long( profileTags[i] );
						out.write_long( profileData[i].length );
						out.write_octet_array( profileData[i], 0, profileData[i].length );
					}

					// get delegate from new stub
					org.omg.CORBA.portable.InputStream in = out.create_input_stream();
					ObjectImpl obj = (ObjectImpl)in.read_Object();

					// attach delegate to old stub
					self._set_delegate(obj._get_delegate());
				}
				catch( Exception e )
				{
					Trc.ffdc(e,CLASS,"connect386");    		
					// Every failure while rebuilding is turned into the RemoteException below.
					connectionError = true;
				}

			}
		}
		// The error paths that set connectionError end here.
		if (connectionError) throw new RemoteException("CORBA BAD_OPERATION 0 connecting "  
			+ (self==null ? "<null>" : self.getClass().getName()));
        		
		if (Trc.enabled()) Trc.complete(Trc.FINEST,  CLASS,  "connect398");      
	}
	
	public void readObject( Stub self, ObjectInputStream s )
		throws IOException, ClassNotFoundException
	{
		if (Trc.enabled()) Trc.begin2(Trc.FINEST, self==null?null:self.getClass(), s==null?null:s.getClass(),  CLASS,  "readObject410");    	    	
    	
		// Reads the layout writeObject emits: each length as an int, then its bytes. The cached
		// hashCode is not touched.
		typeLength = s.readInt();
		
		// Validate typeLength sanity check
		if (!Validator.isValidPostiveInteger(typeLength))
		{
			throw new java.io.IOException("Invalid TypeData length " + typeLength);
		}
		typeData = new byte[typeLength];
		s.readFully( typeData );
		
		numProfiles = s.readInt();
		
		// Validate numProfiles sanity check
		if (numProfiles != 0 && !Validator.isValidPostiveInteger(numProfiles))
		{
			throw new java.io.IOException("Invalid number of profiles " + numProfiles);
		}
		profileTags = new int[numProfiles];
		profileData = new byte[numProfiles][];
		
		for( int i = 0; i < numProfiles; i++)
		{
			profileTags[i] = s.readInt();
			int profileLength = s.readInt();
			
			// Validate profileLength sanity check
			if (!Validator.isValidPostiveInteger(profileLength))
			{
				throw new java.io.IOException("Invalid ProfileData length " + profileLength);
			}
			// Each length passes the Validator check before its array is allocated.
			profileData[i] = new byte[profileLength];
			s.readFully( profileData[i] );
		}
		if (Trc.enabled()) Trc.complete(Trc.FINEST,  CLASS,  "readObject431");       	    	
	}
							  
	public void writeObject( Stub self, ObjectOutputStream s )
		throws IOException
	{
		if (Trc.enabled()) Trc.begin2(Trc.FINEST, self==null?null:self.getClass(), s==null?null:s.getClass(),  CLASS,  "writeObject447");    
            	    	
		// Makes sure the cache is filled before it is written.
		init( self );
		s.writeInt( typeLength );
		// Writes the whole array, so its size must match typeLength; init and readObject both
		// allocate it at that size.
		s.write( typeData );
		
		s.writeInt( numProfiles );
		for( int i = 0; i < numProfiles; i++)
		{
			s.writeInt( profileTags[i] );
			s.writeInt( profileData[i].length );
			s.write( profileData[i] );
		}
		if (Trc.enabled()) Trc.complete(Trc.FINEST,  CLASS,  "writeObject462");       	    		
	}
}
