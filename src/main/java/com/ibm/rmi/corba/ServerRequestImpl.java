package com.ibm.rmi.corba;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.pi.ForwardRequestWrapper;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.pi.ServerRequestInfoImpl;

import org.omg.CORBA.ARG_IN;
import org.omg.CORBA.ARG_INOUT;
import org.omg.CORBA.ARG_OUT;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.Bounds;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.ServerRequest;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.PortableInterceptor.ForwardRequest;

/**
 * Server side of a DSI call. The order is: params once, then result or except, then
 * checkResultCalled, then marshalReplyParams. Calls out of order raise BAD_INV_ORDER.
 */
public class ServerRequestImpl extends ServerRequest {

	private ORB _orb = null;

	private String _opName = null;

	// Read Only Parameters List.
	private NVList _arguments = null;

	// Read Only Context.
	private Context _ctx = null;

	private InputStream _ins = null;

	// Flag to keep track if params method has been called
	private boolean _paramsCalled = false;

	// Flag to keep track if result method has been called,
	// in which case the result is not considered as void
	private boolean _resultSet = false;

	// Flag to keep track if except method has been called
	private boolean _exceptionSet = false;

	private Any _resultAny = null;

	// User Exception Any
	private Any _exception = null;

	// Needed for portable interceptor calls
	private ServerRequestInfoImpl _info = null;
	private InterceptorManager _im = null;

	private java.lang.Object _target = null;

	public ServerRequestImpl(com.ibm.CORBA.iiop.ServerRequest r, ORB orb,
			InterceptorManager im, ServerRequestInfoImpl sri, java.lang.Object target) {
		_opName = r.getOperationName();
		_ins = (InputStream) r;
		_ctx = null;
		_orb = orb;

		_im = im;
		_info = sri;
		_target = target;
	}

	//
	// Public methods...
	//

	public String op_name() {
		// may be called by public ServerRequest obj_ref.op_name()
		return _opName;
	}

	public String operation() {
		return _opName;
	}

	// deprecated
	public void arguments(NVList args) {
		params(args);
	}

	// Sets up the CORBA.NVList on the Server Side
	// The InputStream is read for every IN and INOUT arguments
	public void params(NVList args) {

		// params may run only once, and never after an exception was set.
		if (_paramsCalled || _exceptionSet) {
			throw new BAD_INV_ORDER("BAD_INV_ORDER params(NVList)",
					1229123842,
					CompletionStatus.COMPLETED_NO);
		}

		if (args == null) {
			throw new BAD_PARAM("NULL_PARAM params(NVList)",
					1229124114,
					CompletionStatus.COMPLETED_NO);
		}

		// Set before unmarshalling, so a read that fails still blocks a second params call.
		_paramsCalled = true;

		// unmarshal the parameters according to the type of
		// each element in the array
		NamedValue temp_nv = null;

		for (int i = 0; i < args.count(); ++i) {

			try {
				temp_nv = args.item(i);
			} catch (Bounds ex) {
				// this cannot happen
				ORBRas.orbTrcLogger.exception(4104L, this,
						"params:116" ,ex);
			}

			try {
				if (temp_nv.flags() == ARG_IN.value
						|| temp_nv.flags() == ARG_INOUT.value) {

					// Each Any is filled in place using the TypeCode the caller put on it. OUT
					// entries are skipped, so the list order must match the order the arguments
					// were sent.
					temp_nv.value().read_value(_ins, temp_nv.value().type());
				}
			} catch (Exception e) {
				ORBRas.orbTrcLogger.exception(4104L, this,
						"params:128" ,e);
				throw new MARSHAL(
						"Bad arguments NVList. Error while unmarshaling parameters",
						1229125774,
						CompletionStatus.COMPLETED_NO);
			}
		}
		// keep the arguments for result encoding
		_arguments = args;
				
		// Interceptors run only after every IN and INOUT value is read, so they see the full
		// parameter list.
		if(_im.haveServerInterceptors()) {
			_info.setTarget(_target);
			_info.setParameters(_arguments, _ctx);
			try {
				_im.iterateReceiveRequest(_info);
			} catch(ForwardRequest e) {
				// rethrow here, the ORB intercepts it before it reaches the user code
				throw new ForwardRequestWrapper(e);
			} catch(Throwable t) {
				// errors and runtime exceptions pass through unchanged
				if(t instanceof Error) {
					throw (Error)t;
				}
				if(t instanceof RuntimeException) {
					throw (RuntimeException)t;
				}
				if(t instanceof Exception) {
					ORBRas.orbTrcLogger.exception(4104L, this, "params:160" ,(Exception)t);
				} else {
					ORBRas.orbTrcLogger.trace(4104L, this,
						"params:164",
						t.toString(),
						t);
				}
				// Checked exceptions and other throwables reach the caller as UNKNOWN with
				// COMPLETED_NO.
				throw new UNKNOWN(t.toString(), 1229127313, CompletionStatus.COMPLETED_NO);
			}		
		} 	
	}

	// Method used by the Skeleton to encode the result Any in
	// the outputstream
	// Just stores the result for encoding later
	public void result(Any res) {
		// result needs params first and may be set only once. It is refused once except has been
		// called.
		if (!_paramsCalled || _resultSet || _exceptionSet) {
			throw new BAD_INV_ORDER("BAD_INV_ORDER result()",
					1229123843,
					CompletionStatus.COMPLETED_NO);
		}

		if (res == null) {
			throw new BAD_PARAM("NULL_PARAM result()",
					1229124115,
					CompletionStatus.COMPLETED_NO);
		}

		_resultAny = res;
		_resultSet = true;

		if(_im.haveServerInterceptors()) {
			_info.setResult(_resultAny);
		}
		
	}

	// ServerRequest obj_ref method. deprecated
	public void set_result(Any val) {
		result(val);
	}

	// Loads the Any parameter with the User Exception
	public void except(Any val) {
		// no need to invoke Interceptors here

		// set the Any containing the exception to be marshaled to the client
		// or (if DII) based on the TypeCode returned to the client

		if (val == null) {
			throw new BAD_PARAM("NULL_PARAM except()",
					1229124116,
					CompletionStatus.COMPLETED_NO);
		}

		// except has no order check, so it may come before params. A later call replaces the
		// earlier exception.
		if (val.type().kind() != TCKind.tk_except) {
			throw new BAD_PARAM(
					"BAD_PARAM Any does not contains a System or User Exception",
					1229124127,
					CompletionStatus.COMPLETED_NO);
		}

		_exception = val;
		_exceptionSet = true;
	}

	// ServerRequest obj_ref method. deprecated
	public void set_exception(Any val) {
		except(val);
	}

	// Used to determine if the operation is void;
	// returns the exception Any if one has been set
	public Any checkResultCalled() {

		// When a result was set, it wins over any exception stored afterwards.
		if (_paramsCalled && _resultSet)
			return null;

		// void method so set it to void
		else if (_paramsCalled && !_resultSet && !_exceptionSet) {
			TypeCode void_type;
			try {
				// If no result was given, the operation is treated as void. This gives
				// marshalReplyParams a non-null result to write.
				void_type = _orb.get_primitive_tc(TCKind.tk_void);
				_resultAny = _orb.create_any();
				_resultAny.type(void_type);
				_resultSet = true;
				return null;
			} catch (Exception e) {
				ORBRas.orbTrcLogger.exception(4104L, this,
						"checkResultCalled:261" ,e);
				throw new MARSHAL(e.getMessage(),
						1229125842,
						CompletionStatus.COMPLETED_MAYBE);
			}

		} else if (_exceptionSet) {
			return _exception;

		} else {
			// Reached only when params was never called and no exception was set.
			throw new BAD_INV_ORDER(
					1229123841,
					CompletionStatus.COMPLETED_MAYBE);
		}
	}

	// marshals the result Any and all INOUT and OUT params
	// At this point all parameters have been demarshaled
	public void marshalReplyParams(OutputStream os) {

		// marshal the result
		_resultAny.write_value(os);

		NamedValue temp_nv = null;

		// Only OUT and INOUT values are written, in list order after the result. This needs params
		// and a result to have been set.
		for (int i = 0; i < _arguments.count(); ++i) {
			try {
				temp_nv = _arguments.item(i);
			} catch (Bounds ex) {
				// this cannot happen
				ORBRas.orbTrcLogger.exception(4104L, this,
						"marshalReplyParams:295" ,ex);
			}

			if (temp_nv.flags() == ARG_OUT.value
					|| temp_nv.flags() == ARG_INOUT.value) {
				temp_nv.value().write_value(os);
			}
		}

	}

	public Context ctx() {
		// NO_IMPLEMENT is raised only between params and result/except. Any other time gives
		// BAD_INV_ORDER.
		if (_paramsCalled && !_resultSet && !_exceptionSet) {
			// not implemented
			throw new NO_IMPLEMENT(
					"ctx() not implemented",
					1229125889,
					CompletionStatus.COMPLETED_NO);
		} else {
			throw new BAD_INV_ORDER("BAD_INV_ORDER ctx()",
					1229123844,
					CompletionStatus.COMPLETED_NO);
		}

	}

}
