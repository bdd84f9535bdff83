package com.ibm.rmi.iiop;

import com.ibm.jvm.ExtendedSystem;
import com.ibm.jvm.classloader.TransientAllocation;
import com.ibm.rmi.IOR;
import com.ibm.rmi.Profile;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.Principal;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * Holds one GIOP Request header. Also supports rewriting a request for a new object key, with an
 * alignment service context when the body offset changes.
 */
public class RequestMessage
   extends Message
   implements com.ibm.CORBA.iiop.RequestMessage, TransientAllocation
{
   protected com.ibm.CORBA.iiop.ServiceContext[] serviceCtx;
   /**
    * Holds the list replaced by resetServiceContextList, for same() to compare against.
    * realignAndWrite clears it.
    */
   protected com.ibm.CORBA.iiop.ServiceContext[] oldCtx;
   protected boolean responseExpected;
   protected boolean responseAllowed;
   protected byte responseFlag;          // GIOP 1.2 
   protected byte[] objectKey;
   protected String operation;
   protected Principal principal;
   protected short addressingDisposition;
   protected com.ibm.CORBA.iiop.ORB orb;
   protected boolean needsReAddressing;
   /** AlignmentServiceContext ID */
   private static final int JAVAIDL_ALIGN_SERVICE_ID = -1106033203;

   public RequestMessage(byte major, byte minor) {
      super(major, minor);
   }
   
   public RequestMessage(com.ibm.CORBA.iiop.ServiceContext[] serviceCtx,
                         int requestId, boolean responseExpected, byte[] key,
                         String op, Principal p, byte major, byte minor) {
      super(major, minor);
      setType(0);
      this.requestId = requestId;
      this.responseExpected = responseExpected;
      objectKey = key;
      operation = op;
      principal = p;
      setServiceContextList(serviceCtx); //Set the serviceCtxList if any.
      // Disposition 0 is the only one whose target (the object key) write() puts on the wire.
      addressingDisposition = 0;
   }

   /** Returns the object key of the request target. */
   public byte[] getObjectKey() {
      return objectKey;
   }

   /**
    * Updates the object key for this request message with the given value.
    */
   public void setObjectKey(byte[] newObjectKey) {
      objectKey = newObjectKey;
   }

   public void setOrb(com.ibm.CORBA.iiop.ORB orb) {
      this.orb = orb;
   }

   /** Sets whether a response is allowed; used for the GIOP 1.2
    * response flags when no response is expected.
    */   
   public void setResponseAllowed(boolean b) {
    responseAllowed = b;
   }

   // Adapter ids are not supported; always returns an empty array.
   public byte[] getAdapterId() {
      return new byte[0];
   }

   public com.ibm.CORBA.iiop.ServiceContext[] getServiceContextList() {
      return serviceCtx;
   }

   /* Sets the serviceCtxList internal field */
   public void setServiceContextList(com.ibm.CORBA.iiop.ServiceContext[] ctx) {
      serviceCtx = ctx;
   }

   /* Returns the service context with matching id, or null if no match */
   public com.ibm.CORBA.iiop.ServiceContext getServiceContext(int id) {
      int len = serviceCtx.length;
      for (int i = 0; i < len; i++) {
         com.ibm.CORBA.iiop.ServiceContext ctx = serviceCtx[i];
         if (id == ctx.getId()) {
            return ctx;
         }
      }
      return null;
   }

   /* Sets the given service context.  If replace, then it will overwrite
    * if there is already one with the same id... otherwise, it does nothing
    * if replace is false.
    */  
   public boolean setServiceContext(com.ibm.CORBA.iiop.ServiceContext ctx,
                                    boolean replace) {
      int id = ctx.getId();
      int old = (serviceCtx == null) ? 0 : serviceCtx.length;

      for (int i = 0; i < old; i++) {
         if (id == serviceCtx[i].getId()) {
            if (replace) {
               serviceCtx[i] = ctx;
            }
            return replace; //normally do nothing
         }
      }
      //else, no existing service context with given id, add new one to the list
      com.ibm.CORBA.iiop.ServiceContext[] temp = new com.ibm.CORBA.iiop.ServiceContext[old + 1];

      for (int i = 0; i < old; i++) {
         temp[i] = serviceCtx[i];
      }

      temp[old] = ctx;
      serviceCtx = temp;
      return true;  
   }

   public void resetServiceContextList(com.ibm.CORBA.iiop.ServiceContext[] newCtx) {
      // Keeps the previous list so realignAndWrite can detect whether the header size may have
      // changed.
      oldCtx = serviceCtx;  //save...only needed if prior contexts not reused but replaced.
      setServiceContextList(newCtx);
   }

   public String getOperation() {
      return operation;
   }

   public Principal getPrincipal() {
      return principal;
   }

   public void setPrincipal(Principal principal) {
      this.principal = principal;
   }

   public boolean isResponseExpected() {
      return responseExpected;
   }

   /* Accessor that allows the ORB to set a new request ID after it has
    * been read in.
    */
   public void setRequestId(int id) {
      requestId = id;
   }

   /** This indicates if this connection needs to be readdressed
    * because the request status was NEEDS_ADDRESSING_MODE 
    */
   public boolean needsReAddressing() {
      return needsReAddressing;
   }
   
   /* This writes the Request Message on the wire.  It honors the 
    * protocol version and byte order of the stream it is written to.
    */
   public void write(OutputStream strm) throws SystemException {
      // Requires a CDROutputStream. Other stream types fail this cast.
      CDROutputStream cdrStream = (CDROutputStream)strm;
      int charCodeSet = cdrStream.getCharCodeSet();
      int wCharCodeSet = cdrStream.getWCharCodeSet();

      // code sets are cleared while the header is written and restored afterwards
      cdrStream.setCodeSets(0, 0);
      
      super.write(strm);

      com.ibm.CORBA.iiop.ServiceContext[] serviceCtxList = getServiceContextList();
      if (preGIOP12()){
         
         if (serviceCtxList != null) {
            strm.write_long(serviceCtxList.length);
            for (int i = 0; i < serviceCtxList.length; i++){
               ((com.ibm.rmi.ServiceContext)serviceCtxList[i]).write(strm);
            }
         } else 
            strm.write_long(0);

         strm.write_long(requestId);
         strm.write_boolean(responseExpected);
   
         // objectKey must be non-null here; its length prefixes the octets.
         strm.write_long(objectKey.length);
         strm.write_octet_array(objectKey, 0, objectKey.length);
 
         strm.write_string(operation);

         // A null principal is written as a zero-length sequence.
         if (principal != null)
            strm.write_Principal(principal);
         else
            strm.write_long(0);

      } else {
         strm.write_long(requestId);

         // Expected gives 0x03 and allowed-only gives 0x01. With neither, the flag keeps its
         // previous value, which starts at 0.
         if (responseExpected) {
            responseFlag = 3; // 0x03;
         } else if (responseAllowed) {
            responseFlag = 1; //0x01;
         }

         strm.write_octet(this.responseFlag);
         // Three reserved octets follow the flag octet, as the read path expects.
         strm.write_octet((byte)0x0);
         strm.write_octet((byte)0x0);
         strm.write_octet((byte)0x0);
         strm.write_short(addressingDisposition);
         // Dispositions 1 and 2 write no target data after the disposition short.
         switch (addressingDisposition) {
            case 0 :
               strm.write_long(objectKey.length);
               strm.write_octet_array(objectKey, 0, objectKey.length);
               break;
            case 1:
            case 2:
               // other address dispositions are not written
               break;
         }
         strm.write_string(operation);
         if (serviceCtxList != null) {
            strm.write_long(serviceCtxList.length);
            for (int i = 0; i < serviceCtxList.length; i++){
               ((com.ibm.rmi.ServiceContext)serviceCtxList[i]).write(strm);
            }
	 } else {
            strm.write_long(0);
         }
         // Reserves padding so the body starts on an 8-byte boundary, matching alignAndCheck on
         // read.
         cdrStream.alignAndReserve(8, 0); 
      } // if 1.1 vs 1.2

      // Restores the code sets cleared above, so the body uses the negotiated ones.
      cdrStream.setCodeSets(charCodeSet, wCharCodeSet);

      setHeaderWritten(true);
   }
   
   /* This reads the Request Message from the wire.  It honors the 
    * protocol version and byte order of the stream it is read from.
    */
   public void read(InputStream strm) throws SystemException {
      CDRInputStream cdrStream = (CDRInputStream)strm;
      int charCodeSet = cdrStream.getCharCodeSet();
      int wCharCodeSet = cdrStream.getWCharCodeSet();

      // code sets are cleared while the header is read and restored afterwards
      cdrStream.setCodeSets(0, 0);

      if (preGIOP12()){
         com.ibm.rmi.ServiceContext[] serviceCtx = null;
         int numCtx = strm.read_long();
         // reject counts larger than the stream to prevent excessive memory allocation
         if (numCtx < 0 || numCtx > ((CDRInputStream)strm).getSize()) {
           throw new MARSHAL(
               "Encountered malformed request when reading request message (1)", 
               1229126028, CompletionStatus.COMPLETED_NO);
         }
         serviceCtx = new com.ibm.rmi.ServiceContext[numCtx];
         for (int i = 0; i < serviceCtx.length; i++) {
            serviceCtx[i] = new com.ibm.rmi.ServiceContext();
            serviceCtx[i].read(strm);
         }
         setServiceContextList(serviceCtx);   
         requestId = strm.read_long();
         responseExpected = strm.read_boolean();
         int objKeyLen = strm.read_long();
         
         // A key longer than the whole stream is rejected before allocating.
         if (objKeyLen < 0 || objKeyLen > ((CDRInputStream)strm).getSize()) {
            throw new MARSHAL(
                "Encountered malformed request when reading request message (2)", 
                1229126029, CompletionStatus.COMPLETED_NO);
         } 
         objectKey = (byte [])com.ibm.jvm.ExtendedSystem.newArray(byte.class, objKeyLen, this);
         strm.read_octet_array(objectKey, 0, objKeyLen);
         operation = strm.read_string();

         principal = strm.read_Principal();
         
      }else {
         // The request id was read by the caller (IIOPInputStream) before this header.
         byte flag = strm.read_octet();
         // Bit 0 means a response is allowed and bit 1 means one is expected. 0x03 sets both.
         this.responseAllowed = (( flag & 0x1) == 0x1);
         this.responseExpected = (( flag & 0x2) == 0x2);
         
         strm.read_octet();      //reserve bits
         strm.read_octet();
         strm.read_octet();

         addressingDisposition = strm.read_short(); //Extract the type of address to follow in the upcoming req msg.
         
         // A disposition other than 0, 1 or 2 reads no target, and objectKey keeps its earlier
         // value.
         switch (addressingDisposition) {
            case 0 :
               int keyLen = strm.read_long();
               if (keyLen < 0 || keyLen > cdrStream.getSize()) {
                   throw new MARSHAL(
                        "Encountered malformed request while reading request message (3)",
                        1229126030, CompletionStatus.COMPLETED_NO);
               }
               try {
                   objectKey = (byte [])ExtendedSystem.newArray(byte.class, keyLen, this);
               } catch (java.lang.OutOfMemoryError e) {
                   throw new MARSHAL(
                        "Encountered malformed request while reading request message (3)",
                        1229126030, CompletionStatus.COMPLETED_NO);
               }
               strm.read_octet_array(objectKey, 0, objectKey.length);      
               break;
            case 1:
               // ProfileAddr
                int temp = strm.read_long();
                // Only tag 0 is parsed into a Profile to get the key. For any other tag the data
                // is read and discarded, and re-addressing is requested.
                if (temp == 0) {
                    Profile profile = new Profile(orb);
                    if(strm instanceof CDRInputStream) {
                        profile.read((CDRInputStream)strm);
                    } else {
                        byte[] scratch;
                        int scratchLen = strm.read_long();
                        if (scratchLen < 0 || scratchLen > cdrStream.getSize()) {
                            throw new MARSHAL(
                              "Encountered malformed request while reading request message (4)",
                              1229126031, CompletionStatus.COMPLETED_NO);
                        }
                        try {
                            scratch = new byte[scratchLen];
                        } catch (java.lang.OutOfMemoryError e) {
                            throw new MARSHAL(
                              "Encountered malformed request while reading request message (4)",
                              1229126031, CompletionStatus.COMPLETED_NO);
                        }
                       strm.read_octet_array(scratch, 0, scratch.length);
                       profile.read(new CDRInputStream(orb, scratch, scratch.length));
                    }
                    objectKey = profile.getObjectKey();
                } else {
                    byte[]  scratch;
                    int scratchLen = strm.read_long();
                    if (scratchLen < 0 || scratchLen > cdrStream.getSize()) {
                        throw new MARSHAL(
                             "Encountered malformed request while reading request message (5)",
                             1229126032, CompletionStatus.COMPLETED_NO);
                    }
                    try {
                        scratch = new byte[scratchLen];
                    } catch (java.lang.OutOfMemoryError e) {
                        throw new MARSHAL(
                             "Encountered malformed request while reading request message (5)",
                             1229126032, CompletionStatus.COMPLETED_NO);
                    }
                    strm.read_octet_array(scratch, 0, scratch.length);
                    // generic protocol addresses are not handled; ask for re-addressing
                    needsReAddressing = true;
                }
                break;
            case 2:  // IORAddr
                // An index of 0 takes the key from the IOR's profile. Any other index only sets
                // needsReAddressing, though the IOR is still consumed.
                int reAddressing = strm.read_long();
                IOR ior = new IOR(orb);
                ior.read(strm);
                if (reAddressing == 0) {
                    objectKey = ior.getProfile().getObjectKey();
                } else {
                    needsReAddressing = true;
                }
                break;
         }

         operation = strm.read_string();
         com.ibm.rmi.ServiceContext[] serviceCtx;
         int numCtx = strm.read_long();
         if (numCtx < 0 || numCtx > cdrStream.getSize()) {
            throw new MARSHAL(
                "Encountered malformed request while reading request message (6)",
                1229126033, CompletionStatus.COMPLETED_NO);
         }
         try {
             serviceCtx = new com.ibm.rmi.ServiceContext[numCtx];
         } catch (java.lang.OutOfMemoryError e) {
            throw new MARSHAL(
                "Encountered malformed request while reading request message (6)",
                1229126033, CompletionStatus.COMPLETED_NO);
         }
         for (int i = 0; i < serviceCtx.length; i++) {
            serviceCtx[i] = new com.ibm.rmi.ServiceContext();
            serviceCtx[i].read(strm);
         }
         setServiceContextList(serviceCtx);

         // Skips the padding before the body, matching alignAndReserve in write().
         cdrStream.alignAndCheck(8, 0);

      } // if 1.1 vs 1.2

      // Restores the code sets saved on entry.
      cdrStream.setCodeSets(charCodeSet, wCharCodeSet);
   }
       
   /** This writes out the message header & body.  If the object key
    * length and the service contexts are unchanged, the message is
    * written directly.  Otherwise, when an old alignment is given, the
    * message is first written to the old stream to calculate its
    * alignment, and an alignment service context is added if the new
    * alignment differs from the old one.
    * 
    * The basic idea is to only have one AlignmentServiceContext.
    */
   public void realignAndWrite(OutputStream out, CDROutputStream old,
                               byte[] objKey, int oldAlignment) {
      // Fast path: same key length and same context layout mean the header size is unchanged.
      // same() compares ids and data lengths only, not content.
      if (objKey.length == objectKey.length && same()) { //just copy body
         objectKey = objKey;
         write(out);
      } else {
         objectKey = objKey;
         if (oldAlignment != 0) { // need to realign
            // Writes into the old stream only to measure the header length. This also marks the
            // header as written.
            write(old); // calculate the correct alignment
            // An 8-multiple size gives 8, and anything else gives 4. For example, size 24 gives 8,
            // while 20 or 22 gives 4.
            int currentAlignment = (old.getSize() % 8 == 0) ? 8 : 4;
            if (currentAlignment != oldAlignment) { // need alignment service context
               byte[] alignData = new byte[4]; // 32 bits
               // Replace is true, so repeated realignment keeps a single alignment context. The
               // context data is four zero bytes.
               setServiceContext(new com.ibm.rmi.ServiceContext(JAVAIDL_ALIGN_SERVICE_ID, alignData), true);
            }
         }
         write(out);     // write the new request
      }
      // Cleared so a later same() does not compare against a stale list.
      oldCtx = null; // must happen when done
   }

   /** Returns true is service contexts of the two messages are the same. */
   protected boolean same() {
      if (serviceCtx == null && oldCtx == null) {
         return true;
      } else if (serviceCtx == null || oldCtx == null) {
         return false;
      } else if (serviceCtx.length != oldCtx.length) {
         return false;
      } else {
         int len = serviceCtx.length;

         for (int i = 0; i < len; i++) {
            // Compared position by position, so the same contexts in a different order count as
            // different.
            if (serviceCtx[i].getId() != oldCtx[i].getId() ||
                serviceCtx[i].getContextData().length != oldCtx[i].getContextData().length) {
               return false; // not same since not same size ids or data
            }
         }
         return true; // same service contexts
      }
   }
}
