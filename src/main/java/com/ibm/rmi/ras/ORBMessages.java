/*
 * Supplies, under fixed keys, the texts that Utility.getMessage returns for the GIOP message dumps
 * and for the ORB's warnings and failures. As a ListResourceBundle it hands its whole key-to-text
 * table over through getContents, and the bundle builds its lookup from that. The {0} and {1}
 * slots take the arguments of the getMessage call: Message, for instance, passes the GIOP major
 * and minor version for Trace.GIOPVersion and a value such as "12 (0xC)" for Trace.MsgSize.
 */
package com.ibm.rmi.ras;

import java.util.ListResourceBundle;

/**
 * The texts of the GIOP message dumps (com.ibm.CORBA.CommTrace) and of the ORB's warnings and
 * failures, read by Utility.getMessage.
 */
public class ORBMessages extends ListResourceBundle {
    /**
     * Each row is a key followed by its text, and the keys must match the strings the dump code
     * passes, spelling included. Dump labels are padded so every value starts at column 21:
     * "Message size:" is 13 characters plus 8 blanks. The Context ID and Context Data lines begin
     * with two blanks and have two fewer after the label, so their values line up under the
     * others.
     */
    private static final Object[][] CONTENTS = {
        {"Trace.fulldate", "Date:                {0}"},
        {"Trace.threadName", "Thread Info:         {0}"},
        {"Trace.localIP", "Local IP:            {0}"},
        {"Trace.localPort", "Local Port:          {0}"},
        {"Trace.remoteIP", "Remote IP:           {0}"},
        {"Trace.remotePort", "Remote Port:         {0}"},
        {"Trace.GIOPVersion", "GIOP Version:        {0}.{1}"},
        {"Trace.BigEndian", "Byte order:          big endian"},
        {"Trace.LittleEndian", "Byte order:          little endian"},
        {"Trace.FragmentToFollow", "Fragment to follow:  Yes"},
        {"Trace.NoFragmentToFollow", "Fragment to follow:  No"},
        {"Trace.MsgSize", "Message size:        {0}"},
        {"Trace.RequestMessage", "Request Message"},
        {"Trace.ReplyMessage", "Reply Message"},
        {"Trace.CancelRequestMessage", "CancelRequest Message"},
        {"Trace.LocateRequestMessage", "LocateRequest Message"},
        {"Trace.LocateReplyMessage", "LocateReply Message"},
        {"Trace.CloseConnectionMessage", "CloseConnection Message"},
        {"Trace.ErrorMessage", "MessageError Message"},
        {"Trace.FragmentMessage", "Fragment Message"},
        {"Trace.UnknownMessage", "Unknown Message"},
        {"Trace.RequestID", "Request ID:          {0}"},
        {"Trace.ResponceIsExpected", "Response Flag:       response expected"},
        {"Trace.ResponceIsNotExpected", "Response Flag:       no response expected"},
        {"Trace.ResponseFlag", "Response Flag:       {0}"},
        {"Trace.ReplyStatus", "Reply Status:        {0}"},
        {"Trace.UnknownReplyStatus", "Reply Status:        unknown ({0})"},
        {"Trace.TargetAddress", "Target Address:      {0}"},
        {"Trace.SelectedProfileIndex", "Selected profile:    {0}"},
        {"Trace.ObjectKey", "Object Key:          {0}"},
        {"Trace.Operation", "Operation:           {0}"},
        {"Trace.Principal", "Principal:           {0}"},
        {"Trace.IORTypeID", "IOR Type ID:         {0}"},
        {"Trace.ProfileID", "Profile ID:          {0}"},
        {"Trace.ProfileData", "Profile Data:        {0}"},
        {"Trace.ServiceContext", "Service Contexts:    {0}"},
        {"Trace.ContextID", "  Context ID:        {0}"},
        {"Trace.ContextData", "  Context Data:      {0}"},
        {"Trace.NoContextData", "  Context Data:      none"},
        {"Trace.DataOffset", "Data Offset:         {0}"},
        {"Trace.inComing", "Incoming message:"},
        {"Trace.outGoing", "Outgoing message:"},
        {"ListenerThread.acceptSocket", "Accepted a connection on socket {0}"},
        {"ORB.NullgetThreadPool", "The ORB has no thread pool"},
        {"ORB.NullsetThreadPool", "A null thread pool cannot be set on the ORB"},
        {"ORB.NullgetReaderPool", "The ORB has no reader pool"},
        {"ORB.NullsetReaderPool", "A null reader pool cannot be set on the ORB"},
        {"ORB.NullsetTransport", "A null transport cannot be set on the ORB"},
        {"ORB.noObjectResolver", "No ObjectResolver was given to the ORB (com.ibm.CORBA.ObjectResolver), so objects cannot be registered"},
        {"ReaderPoolImpl.CouldNotInstantiateReader", "Could not make a reader thread for the connection"},
    };

    /**
     * Returns the shared array itself, not a copy; ListResourceBundle reads it when it first
     * builds its lookup table.
     */
    protected Object[][] getContents() {
        return CONTENTS;
    }
}
