/*
 * Implements a dynamic invocation request: the caller adds typed arguments to an NVList, then
 * invoke, send_oneway or send_deferred sends the call through the target's ClientSubcontract.
 * doInvocation marshals in and inout values into the subcontract's request, sends it and decodes
 * the reply. A system exception, a user exception matched against the exception list, or a
 * location forward is recorded in the Environment, and all but a matched user exception are also
 * thrown. A normal reply goes to unmarshalParams, which fills the result and out and inout values
 * in place. The subcontract's releaseReply runs after every attempt.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.ClientSubcontract;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.pi.RequestInfoImpl;

import org.omg.CORBA.Any;
import org.omg.CORBA.Bounds;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.Environment;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.Request;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.UnknownUserException;
import org.omg.CORBA.WrongTransaction;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

public class RequestImpl extends Request
{
    /**
     * The constructor casts the target to ObjectImpl, and doInvocation expects its delegate to be
     * a ClientSubcontract.
     */
    protected org.omg.CORBA.portable.ObjectImpl _target = null;
    protected String _opName = null;
    protected NVList _arguments = null;
    protected ExceptionList _exceptions = null;
    /**
     * May stay null; set_return_type and return_value create it on demand, and unmarshalParams
     * reads a result only when one exists.
     */
    private NamedValue _result = null;
    protected Environment _env = null;
    private Context _ctx = null;
    private ContextList _ctxList = null;
    protected ORB _orb = null;
    /**
     * Only send_oneway sets this, and nothing in this class clears it, so every later invocation
     * of the same request also skips the reply.
     */
    protected boolean _isOneWay = false;

    private int[]    _paramCodes      = null; // array of int parameter values
    private long[]   _paramLongs      = null; // array of long parameter values
    private Object[] _paramObjects    = null; // array of Object parameter values

    // Set once the response of a deferred invocation has arrived
    protected boolean gotResponse = false;

    // Used so that unmarshalling only occurs once in an AsynchInvoked method
    private boolean doneUnmarshal = false;


    //
    // Constructor
    //
    public RequestImpl(ORB orb,
                       org.omg.CORBA.Object target,
                       org.omg.CORBA.Context ctx,
                       String opName,
                       org.omg.CORBA.NVList arguments,
                       org.omg.CORBA.NamedValue result,
                       org.omg.CORBA.ExceptionList exceptions,
                       org.omg.CORBA.ContextList ctxList)
    {
        // Null arguments, exceptions and context lists are replaced with empty ones so later count
        // and item calls need no null checks; the context and result may stay null.
        _orb = orb;
        _target = (ObjectImpl)target;
        _ctx = ctx;
        _opName = opName;
        if (arguments == null)
        {
            _arguments = new NVListImpl(_orb);
        }
        else
        {
            _arguments = arguments;
        }
        _result = result;
        if (exceptions == null)
        {
            _exceptions = new ExceptionListImpl();
        }
        else
        {
            _exceptions = exceptions;
        }
        if (ctxList == null)
        {
            _ctxList = new ContextListImpl(_orb);
        }
        else
        {
            _ctxList = ctxList;
        }

        _env = new EnvironmentImpl();
    }


    //
    // Access methods
    //
    public org.omg.CORBA.Object target() { return _target; }
    public String operation() { return _opName; }
    public org.omg.CORBA.NVList arguments() { return _arguments; }
    public org.omg.CORBA.NamedValue result() { return _result; }
    public org.omg.CORBA.Environment env() { return _env; }
    public org.omg.CORBA.ExceptionList exceptions() { return _exceptions; }
    public org.omg.CORBA.ContextList contexts() { return _ctxList; }

    /**
     * Created on first use, so a request built without a context still returns one.
     */
    public synchronized org.omg.CORBA.Context ctx()
    {
        if (_ctx == null)
        {
            _ctx = new ContextImpl(_orb);
        }
        return _ctx;
    }

    public synchronized void ctx(org.omg.CORBA.Context ctx)
    {
        _ctx = ctx;
    }

    //
    // Arg creation methods
    //
    public synchronized org.omg.CORBA.Any add_in_arg()
    {
        // Arguments are marshalled in the order they are added, so the caller must add them in the
        // operation's parameter order and fill in each returned Any before invoking.
        return _arguments.add(org.omg.CORBA.ARG_IN.value).value();
    }

    public synchronized org.omg.CORBA.Any add_named_in_arg(String name)
    {
        return _arguments.add_item(name, org.omg.CORBA.ARG_IN.value).value();
    }

    public synchronized org.omg.CORBA.Any add_inout_arg()
    {
        return _arguments.add(org.omg.CORBA.ARG_INOUT.value).value();
    }

    public synchronized org.omg.CORBA.Any add_named_inout_arg(String name)
    {
        return _arguments.add_item(name, org.omg.CORBA.ARG_INOUT.value).value();
    }

    public synchronized org.omg.CORBA.Any add_out_arg()
    {
        return _arguments.add(org.omg.CORBA.ARG_OUT.value).value();
    }

    public synchronized org.omg.CORBA.Any add_named_out_arg(String name)
    {
        return _arguments.add_item(name, org.omg.CORBA.ARG_OUT.value).value();
    }

    //
    // Result methods
    //
    public synchronized void set_return_type(TypeCode tc)
    {
        // Creating the result here ensures unmarshalParams reads a return value of this type from
        // the reply.
        if (_result == null)
        {
            _result = new NamedValueImpl(_orb);
        }
        _result.value().type(tc);
    }

    public synchronized Any return_value()
    {
        if (_result == null)
        {
            _result = new NamedValueImpl(_orb);
        }
        return _result.value();
    }

    //
    // Exception methods
    //
    public synchronized void add_exception(TypeCode exception)
    {
        _exceptions.add(exception);
    }

    //
    // Invocation methods
    //
    public synchronized void invoke()
    {
        doInvocation();
    }

    public synchronized void send_oneway()
    {
        _isOneWay = true;
        doInvocation();
    }

    public synchronized void send_deferred()
    {
        // The invocation runs on a new thread and this method returns at once; poll_response and
        // get_response report when gotResponse becomes true.
        AsynchInvoke invoker = new AsynchInvoke(_orb, this, false);

        Thread asyncThread = new Thread(invoker);
        asyncThread.start();                 // do the invoke
    }

    public synchronized boolean poll_response()
    {
        return gotResponse;
    }

    /**
     * The loop re-checks the flag after each wake-up and ignores interrupts, so it returns only
     * once other code has set gotResponse and notified on this request.
     */
    public synchronized void get_response() throws WrongTransaction
    {
        // If we haven't yet got the response then wait.
        while (!gotResponse)
        {
            try {
                wait();
            } catch ( InterruptedException ex ) {}
        }
    }

    //
    // Common code for invoke and send_oneway
    //
protected void doInvocation() {

        // Marshal out the arguments
        ClientSubcontract sco = (ClientSubcontract)_target._get_delegate();
        // The one-way flag is passed here, so send_oneway sets it before the request is created.
        ClientRequest request = sco.createRequest(_target, _opName
                                                 ,_isOneWay, this);
        OutputStream oStream = (OutputStream)request;
        try
        {
            // Out parameters get no value on the wire in the request; their Anys are filled from
            // the reply by unmarshalParams.
            for (int i = 0; i < _arguments.count(); i++)
            {
                NamedValue arg = _arguments.item(i);
                switch(arg.flags())
                {
                    case org.omg.CORBA.ARG_IN.value:
                    {
                        // Write out the i'th in parameter
                        arg.value().write_value(oStream);
                        break;
                    }
                    case org.omg.CORBA.ARG_INOUT.value:
                    {
                        // Write out the i'th inout parameter
                        arg.value().write_value(oStream);
                        break;
                    }
                    default:
                    {
                        // Do nothing for out parameters
                    }
                }
            }
        }
        catch (Bounds ex)
        {
            // Shouldn't happen
            ORBRas.orbTrcLogger.exception(4104L, this, "doInvocation:319", ex);
        }

        // Invoke
        ClientResponse response = null;
        // Exception handed to releaseReply
        Exception replyEx = null;
        // replyEx keeps the exception reported for this reply, so the finally block can pass it to
        // releaseReply; it stays null on success.
        try
        {
            try {
                // A failure to send is recorded in the Environment and rethrown; the outer catch
                // logs it a second time before it propagates.
                response = sco.invoke(request);
            }
            catch (SystemException ex)
            {
                ORBRas.orbTrcLogger.exception(4104L, this, "doInvocation:335", ex);
                replyEx = ex;
                _env.exception(ex);
                throw ex;
            }

            // A one-way call reads no reply, so response may be null when releaseReply receives
            // it.
            if (!_isOneWay)
            {
                InputStream iStream = (InputStream)response;

                if (response.isSystemException())
                {
                    SystemException systemEx = response.getSystemException();
                    replyEx = systemEx;
                    _env.exception(systemEx);
                    throw systemEx;
                }
                else if (response.isUserException())
                {
                    // Get the exception id
                    int offset = response.mark();
                    // Reading the repository id and then resetting to the mark leaves the stream
                    // at the exception's start, so read_value decodes the whole exception with its
                    // id.
                    String exId = response.read_string();
                    response.reset(offset);
                    try
                    {
                        boolean found = false;
                        for (int i = 0; i < _exceptions.count(); i++)
                        {
                            TypeCode tc = _exceptions.item(i);
                            // Only an exact id match with a declared exception TypeCode counts;
                            // the first match wins.
                            if (tc.id().equals(exId))
                            {
                                found = true;
                                Any any = _orb.create_any();
                                any.read_value(iStream, tc);
                                UnknownUserException unuEx = new UnknownUserException(any);
                                replyEx = unuEx;
                                _env.exception(unuEx);
                                break; // no need to check remaining types
                            }
                        }
                        // A matched user exception is not thrown: the caller finds it in env(),
                        // and the finally block still releases the reply.
                        if (found)
                        {
                            // The known user exception is reported through the environment
                            return;
                        }
                    }
                    catch (Exception ex2)
                    {
                        // A failure while decoding the exception falls through to the UNKNOWN
                        // below, just like an id with no match.
                        ORBRas.orbTrcLogger.exception(4104L, this, "doInvocation:384", ex2);
                    }

                    // Unknown exception
                    UNKNOWN unknownEx = new UNKNOWN("Unknown exception id:"+exId,1229127297,CompletionStatus.COMPLETED_MAYBE);
                    // COMPLETED_MAYBE is used because the server did run the request but its
                    // outcome can't be reported.
                    replyEx = unknownEx;
                    _env.exception(unknownEx);
                    throw unknownEx;
                }
                else if (response.isLocationForward())
                {
                    // A forward reply reaching this point is treated as an internal error rather
                    // than retried.
                    INTERNAL internalEx = new INTERNAL("Unexpected LocationForward",1229125010,CompletionStatus.COMPLETED_NO);
                    replyEx = internalEx;
                    _env.exception(internalEx);
                    throw internalEx;
                }

                // Runs only for a normal reply; the result and out and inout values follow the
                // reply header in that order.
                unmarshalParams(iStream, null);
                return;
            }                                                                 
        } catch ( RemarshalException ex2 ) {
            // The whole invocation runs again with a new request and freshly marshalled arguments.
            // This attempt's finally block, which releases its reply, runs only after the retry
            // returns.
            doInvocation();

        } catch ( SystemException systemEx2 ) {
            ORBRas.orbTrcLogger.exception(4104L, this, "doInvocation:416", systemEx2);
            throw systemEx2;
        }
        finally
        {
            try
            {
                // Runs on every exit, including a normal return, a matched user exception and a
                // one-way send.
                sco.releaseReply(response, _opName, replyEx);
            } catch ( WrongTransaction ex3 )
            {
                ORBRas.orbTrcLogger.exception(4104L, this, "doInvocation:430", ex3);
                // WrongTransaction is a checked exception that this method doesn't declare, so it
                // is rethrown as a system exception; a throw from finally replaces any exception
                // already on its way out.
                throw new NO_IMPLEMENT(ex3.getMessage(), 1229125891, CompletionStatus.COMPLETED_MAYBE);
            }
            catch (SystemException ex)
            {
                ORBRas.orbTrcLogger.exception(4104L, this, "doInvocation:439", ex);
                _env.exception(ex);
                throw ex;
            }
        } // try-finally
    }


    public void unmarshalParams(InputStream iStream, RequestInfoImpl requestInfo)
    {
        // Repeated calls return at once, so the result and out values are decoded from a reply
        // only once per request object.
        if (doneUnmarshal)
        {
            return;
        }
        doneUnmarshal = true;

        // Result
        if (_result != null)
        {
            Any any = _result.value();
            TypeCode tc = any.type();
            // A void result has nothing on the wire to read, but requestInfo still receives the
            // Any.
            if (tc.kind().value() != org.omg.CORBA.TCKind._tk_void)
            {
                // Read the return value
                any.read_value(iStream, tc);
            }
            if (requestInfo != null)
            {
                // For the Interceptors
                requestInfo.setResult(any);
            }
        }
        try {
           // Out and inout parameters
            for (int i = 0; i < _arguments.count(); i++)
            {
                // Out and inout values are read in the argument list's order after the result, so
                // that order must match the order in which the reply writes them.
                NamedValue arg = _arguments.item(i);
                switch(arg.flags())
                {
                case org.omg.CORBA.ARG_OUT.value:
                case org.omg.CORBA.ARG_INOUT.value:
                    Any any = arg.value();
                    TypeCode tc = any.type();
                    // Read the param value
                    any.read_value(iStream, tc);
                    break;
                }
            }
        }
        catch (Bounds ex)
        {
            // Shouldn't happen
            ORBRas.orbTrcLogger.exception(4104L, this, "unmarshalParams:484", ex);
        }
    }

}
