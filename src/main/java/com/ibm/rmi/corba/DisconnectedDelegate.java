/*
 * Serves as the Delegate of an object reference that has no servant connected. Life-cycle calls
 * succeed without doing anything: duplicate hands back the same reference, release only traces,
 * non_existent reports true and orb returns null. Every query or request call instead builds a
 * NO_IMPLEMENT with its own minor code and COMPLETED_NO, records it through Trc.ffdc and throws
 * it. The class has no instance fields, so one instance holds nothing tied to a particular
 * reference.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.ras.Trc;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.Request;
import org.omg.CORBA.portable.Delegate;

/**
 * <p>A delegate for an object that is not connected to a servant.
 * Most operations throw NO_IMPLEMENT.</p>
 */
public class DisconnectedDelegate extends Delegate {
    private static final String CLASS = DisconnectedDelegate.class.getName();


    /**
     * Returns <tt>true</tt> always.
     */
    public boolean non_existent(org.omg.CORBA.Object self)
    {
        if (Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, "non_existent:70");
        return true;
    }


    /**
     * There is no state to copy, so the same reference is returned.
     */
    public org.omg.CORBA.Object duplicate(org.omg.CORBA.Object self)
    {
        if (Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, "duplicate:82");
        return self;
    }


    /**
     * Nothing is held per reference, so release has nothing to free.
     */
    public void release(org.omg.CORBA.Object self)
    {
        if (Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, "release:94");
    }


    /**
     * Returns <tt>null</tt> always.
     */
    public final org.omg.CORBA.ORB orb(org.omg.CORBA.Object self)
    {
        // No ORB is associated with a disconnected reference; the method is final, so subclasses
        // cannot supply one.
        if (Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, "orb:106");
        return null;
    }

    
    /**
     * Minor codes run consecutively from 1229125937 here to 1229125943 in the seven-argument
     * create_request, one per method, so a logged code identifies the method called.
     */
    public org.omg.CORBA.Object get_interface_def(
        org.omg.CORBA.Object self)
    {
        NO_IMPLEMENT no = new NO_IMPLEMENT("The servant is not connected (get_interface_def:122)",
                       1229125937,
                       CompletionStatus.COMPLETED_NO);
        Trc.ffdc(no, CLASS, "get_interface_def:126");
        throw no;
    }
    

    /**
     * Throws rather than answering false, so a type check on a disconnected reference does not
     * report a plain mismatch.
     */
    public boolean is_a(
        org.omg.CORBA.Object self,
        String repositoryIdentifier)
    {
        NO_IMPLEMENT no = new NO_IMPLEMENT("The servant is not connected (is_a:137)",
                       1229125938,
                       CompletionStatus.COMPLETED_NO);
        Trc.ffdc(no, CLASS, "is_a:141");
        throw no;
    }
    

    /**
     * Throws even when obj is the same reference as self.
     */
    public boolean is_equivalent(
        org.omg.CORBA.Object self,
        org.omg.CORBA.Object obj)
    {
        NO_IMPLEMENT no = new NO_IMPLEMENT("The servant is not connected (is_equivalent:151)",
                       1229125939,
                       CompletionStatus.COMPLETED_NO);
        Trc.ffdc(no, CLASS, "is_equivalent:155");
        throw no;
    }

    
    /**
     * Throws instead of returning a value bounded by maximum.
     */
    public int hash(org.omg.CORBA.Object self, int maximum)
    {
        NO_IMPLEMENT no = new NO_IMPLEMENT("The servant is not connected (hash:166)",
                       1229125940,
                       CompletionStatus.COMPLETED_NO);
        Trc.ffdc(no, CLASS, "hash:170");
        throw no;
    }


    /**
     * The request is refused before any Request object exists; COMPLETED_NO tells the caller the
     * operation never began.
     */
    public Request request(
        org.omg.CORBA.Object self,
        String operationName)
    {
        NO_IMPLEMENT no = new NO_IMPLEMENT("The servant is not connected (request:180)",
                       1229125941,
                       CompletionStatus.COMPLETED_NO);
        Trc.ffdc(no, CLASS, "request:184");
        throw no;
    }
    

    /**
     * Both create_request overloads refuse the same way; the message and the ffdc probe name the
     * exact overload.
     */
    public Request create_request(
        org.omg.CORBA.Object self,
        Context ctx,
        String operationName,
        NVList arguments,
        NamedValue result)
    {
        NO_IMPLEMENT no = new NO_IMPLEMENT("The servant is not connected (create_request(Object,Context,String,NVList,NamedValue):199)",
                       1229125942,
                       CompletionStatus.COMPLETED_NO);
        Trc.ffdc(no, CLASS, "create_request(Object,Context,String,NVList,NamedValue):203");
        throw no;
    }
    

    public Request create_request(
        org.omg.CORBA.Object self,
        Context ctx,
        String operationName,
        NVList arguments,
        NamedValue result,
        ExceptionList exception,
        ContextList contextList)
    {
        NO_IMPLEMENT no = new NO_IMPLEMENT("The servant is not connected (create_request(Object,Context,String,NVList,NamedValue,ExceptionList,ContextList):218)",
                       1229125943,
                       CompletionStatus.COMPLETED_NO);
        Trc.ffdc(no, CLASS, "create_request(Object,Context,String,NVList,NamedValue,ExceptionList,ContextList):222");
        throw no;
    }

}
