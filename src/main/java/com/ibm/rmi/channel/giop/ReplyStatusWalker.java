package com.ibm.rmi.channel.giop;

import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.util.PartnerVersionUtil;

/**
 * Walks the remaining data in a GIOP 1.2 reply message header, based on
 * the reply status, without unmarshaling it.
 */ 
public class ReplyStatusWalker extends HeaderWalker
{
    private static final String CLASS = ReplyStatusWalker.class.getName();   

    /**
     * Sections for a system exception reply, walked in order; each byte selects a case in
     * resumableWalk.
     */
    static final byte[] REP_SYS_EXC_1_2 =
    {
        12,
        14,
        15     
    };

    static final byte[] REP_USER_EXC_1_2 =
    {
        9
    };
    
    static final byte[] REP_LOC_FWD_1_2 =
    {
        10
    };
    
    static final byte[] REP_ADDR_MODE_1_2 =
    {
        11
    };    


    public ReplyStatusWalker(Connection conn)
    {
        super(conn); 
    }
    

    /**
     * Override resumableWalk, continuing a reply status walk with the
     * reply status kept in the previous progress.
     */      
    protected Progress resumableWalk(Progress previous)
        throws Exception
    {
        // A resume needs saved progress; mRepStat holds the status given to the first walk.
        assert previous != null;
        return resumableWalk(previous, previous.mRepStat);
    }
    
    
    /**
     * Walk the byte array based on the reply status.     
     */      
    private Progress resumableWalk(Progress previous, int repStat)
        throws Exception
    {
        // Get the section, number of elements and the number of bytes
        // remaining in the needed section, and the expected byte array to walk.
        int section = 0;
        // -1 in these counters means the value has not been read yet; they hold the resume state.
        int elements = -1;
        int bytesNeeded = -1;
        int discriminator = -1;  // never needed for reply
        int tag = -1;
        byte[] expected = null;
        // A fresh walk starts from the furthest point already read, aligned on an 8-byte boundary;
        // a resumed walk takes its counters from the saved progress instead.
        if (previous == null)
        {
            // Find the expected byte array, based on the reply status.
            expected = findWalkData(repStat);
        
            // Start with the furthest read mark in the body buffer.
            skipToFurthestRead();
            
            // Align on an 8-byte boundary.
            align(8);
        }
        else
        {
            // Resumed walks take the reply status from the saved progress, not from the argument.
            previous.restore( true );
            
            // Get the resume position in a resumable walk.
            section = previous.hSection;
            elements = previous.hElements;
            bytesNeeded = previous.hBytesNeeded;
            discriminator = previous.hDiscriminator; 
            tag = previous.hTag; 

            // Find the expected byte array, based on the reply status.
            expected = findWalkData(previous.mRepStat);  
        }
        
       
            
        // Loop through the byte array as long as each section keeps
        // coming up OK, and the number of corresponding bytes can be 
        // retrieved from the buffer.
        outerloop:   // label for breaking from outer loop
        while (section < expected.length)
        {      
            if (Trc.enabled()) 
                Trc.info(Trc.FINEST, "expected.length=", Trc.str(expected.length),
                         " expected[", Trc.str(section), "]=", Trc.str(expected[section]),
                         CLASS, "resumableWalk:136");
            // Each byte of the walk data selects how the next part of the header is skipped.
            switch(expected[section])
            {
                case 9:
                case 12:
                    // Length-prefixed data.
                    if ( bytesNeeded == -1 )
                    {
                        if (cannotGetInt())
                        {
                            break outerloop;
                        }
                        bytesNeeded = getInt();
                    }
                    // The remaining length survives a resume. For example, a length of 100 with 60
                    // bytes available leaves 40; the walk stops, and the next resume skips those
                    // 40.
                    bytesNeeded -= skipBytes( bytesNeeded );
                    if ( bytesNeeded != 0 )
                    {
                        break outerloop;
                    }
                break;

                // The count of list entries follows the leading length-prefixed block. Elements
                // stays -1 until that count is read, so a resume inside the list does not skip the
                // prefix again.
                case 10:
                    // Length-prefixed data followed by a counted list of
                    // tagged, length-prefixed entries.
                    if ( elements == -1 )
                    {
                        if ( bytesNeeded == -1 )
                        {
                            if (cannotGetInt())
                            {
                                break outerloop;
                            }
                            bytesNeeded = getInt();
                        }
                        bytesNeeded -= skipBytes( bytesNeeded );
                        if ( bytesNeeded != 0 || cannotGetInt() )
                        {
                            break outerloop;
                        }
                        elements = getInt();
                        // Tag and length are cleared so the first entry reads its own values.
                        tag = -1;
                        bytesNeeded = -1;
                    }
                    // A count of zero or less skips the list entirely.
                    while ( elements > 0 )
                    { 
                        if ( tag == -1 )
                        {
                            if (cannotGetInt())
                            {
                                break outerloop;
                            }
                            tag = getInt();
                        }
                        if ( bytesNeeded == -1 )
                        {
                            if (cannotGetInt())
                            {
                                break outerloop;
                            }
                            bytesNeeded = getInt();
                        }
                        bytesNeeded -= skipBytes( bytesNeeded );
                        if ( bytesNeeded != 0 )
                        {
                            break outerloop;
                        }
                        // An entry is counted off only after all of its bytes are skipped, so a
                        // resume continues inside a partly skipped entry.
                        tag = -1;
                        bytesNeeded = -1;
                        elements-- ;
                    }          
                break;
                
                case 11:
                    if (cannotGetShort())
                    {
                        break outerloop;
                    }
                break;
                
                case 14:
                case 15:
                    if (cannotGetInt())
                    {
                        break outerloop;
                    }
                    getInt();
                break;
                
                // Unrecognised section bytes read nothing and simply advance to the next section.
                default:
                    // Some other command - Should not happen.
            }            
           
            // We've finished one section.
            section++;
            // Per-section counters go back to -1, meaning "not yet read", for the next section.
            elements = -1;
            bytesNeeded = -1;
            discriminator = -1;
            tag = -1;
        }
        
        // One-stop check for stream buffer underflow condition.
        // Has it completed or incomplete?
        boolean complete = (section == expected.length);
        
        // Progress is updated with the section and counters only when the walk stopped early, so
        // the next resumableWalk call can continue from there.
        Progress progress = checkProgress(previous, complete);
        if ( !complete )
            progress =  
                updateProgress
                (
                    progress, 
                    true,       
                    section, 
                    elements, 
                    bytesNeeded, 
                    discriminator, 
                    tag
                );

        return progress;
    }

    
    // - - - - - - - - - - - - - - - - 
    // Utility Functions 
    // - - - - - - - - - - - - - - - - 
    
    /**
     *  Method to walk the reply status and body received in the reply. 
     *
     *  @param repStat the reply status
     *  @return the progress of the walk, or null if walking is disabled
     *     
     *  @exception Exception          
     */      
    protected Progress walkReplyExceptionData(int repStat)
        throws Exception
    {
        // Stays null when walking is disabled.
        Progress progress = null;
        // If this reader does not do walking, then do not try.
        if (!disableWalking())
        {
            // If the partner uses schema encoding, set the read mode
            // to IDR for the walk.
            if (PartnerVersionUtil.isUseSchemaEnabled( partnerExtended ))
            {
                // Read mode is set back to 1 once the walk returns.
                readMode = 0;
                
                if (Trc.enabled()) 
                    Trc.info(Trc.FINEST, "Read mode set to IDR", CLASS, 
                             "walkReplyExceptionData:237");
                 
            }
            // Walk the remaining data in the header.
            progress = resumableWalk(progress, repStat);                 

            // Reset the read mode after the walk.
            readMode = 1; 
        }
        return progress;
    }

    
    /**
     * Private utility to find the walk data, based on the reply status 
     */     
    private static byte[] findWalkData (int repStat)
        throws Exception
    {
        // Each case must assign rep or throw before the single return.
        final byte[] rep; // turn this return value into a variable to avoid multiple returns
        switch (repStat)
        {          
            // Any status other than 1 through 5, 0 included, is traced as a warning and thrown; no
            // walk takes place.
            default:
            {
                Exception unknownException = new Exception("Unknown Reply status: " + repStat);
                Trc.warn(unknownException, CLASS, "findWalkData:269");
                throw unknownException;
            }
            case 2:
                // system exception
                rep = REP_SYS_EXC_1_2 ; 
            break;
                
            case 1:     
                // user exception
                rep = REP_USER_EXC_1_2 ;
            break;

            // Both statuses share the same walk data.
            case 3:
            case 4:
                // location forward
                rep = REP_LOC_FWD_1_2 ;
            break;
            
            case 5:
                // needs addressing mode
                rep = REP_ADDR_MODE_1_2 ;
            break;
        }
        return rep;
    }    
}
