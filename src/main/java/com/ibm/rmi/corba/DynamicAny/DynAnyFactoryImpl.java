/*
 * Builds DynAny objects from an Any, a TypeCode or an existing DynAny, and picks the
 * implementation class from the TypeCode kind once aliases are resolved. The two public factory
 * methods reject null arguments with BAD_PARAM and refuse the kinds in BADTCKINDS with
 * InconsistentTypeCode, then hand off to the static createDynAnyFromTypeCode; create_dyn_any then
 * loads the value through from_any. The static helpers take an ORB and an optional parent, so
 * component objects can be built with a link back to their container. The constructor's ORB is the
 * only instance state and goes to every object made through the public methods.
 */
package com.ibm.rmi.corba.DynamicAny;

import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.corba.TypeCodeImpl;

import org.omg.CORBA.Any;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.DynamicAny.DynAny;
import org.omg.DynamicAny.DynAnyFactoryPackage.InconsistentTypeCode;

/**
 * Implementation provides multiple factory methods for internal DynAny use.
 */
public class DynAnyFactoryImpl extends org.omg.CORBA.LocalObject
    implements org.omg.DynamicAny.DynAnyFactory
{
    private static final String CLASS = DynAnyFactoryImpl.class.getName();

    private ORB _orb = null;

    /**
     * Kinds that both public factory methods refuse. isPermittedTCKind compares against each
     * entry, so a kind added here is blocked for create_dyn_any and create_dyn_any_from_type_code
     * but not for the static helpers, which never consult this list.
     */
    private static final int[] BADTCKINDS = {TCKind._tk_abstract_interface,
                                             TCKind._tk_Principal,
                                             TCKind._tk_native,
                                             TCKind._tk_longdouble };

    public DynAnyFactoryImpl(ORB orb) {
        _orb = orb;
    }

    /**
     * create_dyn_any
     * Create a DynAny object from the TypeCode found within "value".
     *
     *@param value is the Any that the DynAny is modeled after.
     *@exception InconsistentTypeCode "value" contains a TypeCode
     *           that cannot construct DynAny objects.
     *@return A DynAny object, initialized with the value in "value".
     **/
    public DynAny create_dyn_any(org.omg.CORBA.Any value)
        throws org.omg.DynamicAny.DynAnyFactoryPackage.InconsistentTypeCode
    {
        final String METHOD = "create_dyn_any";
        // Checked first because value.type() below would otherwise fail with a
        // NullPointerException instead of this BAD_PARAM.
        if (value == null)
            {
                if (Trc.enabled())
                    Trc.warn("method called with null Any parameter.", 
                             CLASS, METHOD + ":" + "135");
                throw new org.omg.CORBA.BAD_PARAM("NULL_PARAM create_dyn_any()",
                        1229124116, 
                        CompletionStatus.COMPLETED_NO);
            }

        // If value.type() returns null, isPermittedTCKind reports false, so an Any without a
        // TypeCode also ends here with InconsistentTypeCode.
        if (!isPermittedTCKind(value.type()))
            {
                String message = 
                    "Any's typecode kind (" + value.type() + 
                                   ") is unsupported by this DynAnyFactory.";
                if (Trc.enabled())
                    Trc.warn((message), CLASS, METHOD + ":" + "106");
                throw new org.omg.DynamicAny.DynAnyFactoryPackage.
                            InconsistentTypeCode(message);
            }

        DynAny da = null;
        try
            {
               da = create_dyn_any_from_type_code(value.type());
               da.from_any(value);
            }
        catch (org.omg.DynamicAny.DynAnyPackage.InvalidValue iv)
            {
                // InvalidValue from from_any is only traced: da still holds the DynAny created
                // from the TypeCode, and that object is returned without the Any's value instead
                // of an exception.
                if (Trc.enabled())
                   Trc.info(Trc.FINEST, "Any does not contain an object",
                            CLASS, METHOD + ":" + "122");
            }
        catch (org.omg.CORBA.UserException ue)
            {
                // Any other UserException, such as TypeMismatch from from_any, is recorded and
                // rethrown as InconsistentTypeCode with the same message.
                Trc.ffdc(ue, CLASS, METHOD + ":" + "128");
                throw new org.omg.DynamicAny.DynAnyFactoryPackage. 
                    InconsistentTypeCode(ue.getMessage());
            }

        return da;
    }

    /**
     * create_dyn_any_from_type_code
     * Create a DynAny object from the Typecode passed as a parameter.
     *@param type is the TypeCode that the DynAny is modeled after.
     *@exception InconsistentTypeCode "type" contains a TypeCode
     *           that cannot construct DynAny objects.
     *@return A DynAny object of the given TypeCode.
     **/
    public DynAny create_dyn_any_from_type_code(TypeCode type)
        throws InconsistentTypeCode
    {
        // A null TypeCode is a BAD_PARAM system exception here, while a disallowed kind is the
        // checked InconsistentTypeCode below.
        if (type == null)
            throw new org.omg.CORBA.BAD_PARAM("NULL_PARAM create_dyn_any_from_type_code()",
                    1229124116, CompletionStatus.COMPLETED_NO);

        if (!isPermittedTCKind(type))
            throw new org.omg.DynamicAny.DynAnyFactoryPackage.
                        InconsistentTypeCode("TypeCode is not permitted");

        return createDynAnyFromTypeCode(_orb, type, null);
    }

    /*************************** Static Methods *****************************/

    /**
     * Create the proper instance of DynAny based on TypeCode kind.
     */
    static DynAny createDynAnyFromTypeCode(ORB orb, TypeCode type, DynAny parent)
    {
        // Stays null when orb or type is null, so this helper returns null for missing input,
        // whereas createDynAnyFromDynAny throws BAD_PARAM.
        DynAnyImpl result = null;
        TypeCodeImpl newtc_impl = null;

        if ((orb != null) && (type != null))
        {
            TypeCode real_tc = getRealTypeCode(type); // Resolve aliases.
            // The switch uses the resolved TypeCode, but the new TypeCodeImpl wraps the original.
            // An alias of a struct therefore yields a DynStructImpl that still carries the alias
            // TypeCode.
            newtc_impl = new TypeCodeImpl(orb, type);
                
            // Based on TypeCode TCKind value, create proper instance.
            switch(real_tc.kind().value())
            {
                case TCKind._tk_enum:
                    result = new DynEnumImpl(orb, newtc_impl);
                    break;
                case TCKind._tk_struct:
                case TCKind._tk_except:
                    result = new DynStructImpl(orb, newtc_impl);
                    break;
                case TCKind._tk_union:
                    result = new DynUnionImpl(orb, newtc_impl);
                    break;
                case TCKind._tk_array:
                    result = new DynArrayImpl(orb, newtc_impl);
                    break;
                case TCKind._tk_sequence:
                    result = new DynSequenceImpl(orb, newtc_impl);
                    break;
                case TCKind._tk_value:
                    result = new DynValueImpl(orb, newtc_impl);
                    break;
                case TCKind._tk_value_box:
                    result = new DynValueBoxImpl(orb, newtc_impl);
                    break;
                case TCKind._tk_fixed:
                    result = new DynFixedImpl(orb, newtc_impl);
                    break;
                // Every kind not matched above, such as the primitive kinds, string or objref,
                // gets the generic BasicDynAnyImpl.
                default:
                // All basic types.
                    result = new BasicDynAnyImpl(orb, newtc_impl);
                    break;
            }
            
            if (parent != null)
                result._parent = parent;
        } // if orb && type 
        return result;
    }

    /**
     * Creates a new DynAny whose type and value are the same as
     * the passed in DynAny.  
     */
    static DynAny createDynAnyFromDynAny(ORB orb, DynAny src, DynAny parent)
    {
        DynAnyImpl result = null;
        TypeCodeImpl newtc_impl = null;

        if ((src != null) && (orb != null))
        {
            try
            {
                // Each branch casts src to the class that matches its resolved kind. src must
                // therefore be this package's implementation for that kind; any other DynAny class
                // fails with ClassCastException.
                TypeCode real_tc = getRealTypeCode(src.type());
                newtc_impl = new TypeCodeImpl(orb, src.type());

                switch(real_tc.kind().value())
                {
                    case TCKind._tk_enum:
                        result = new DynEnumImpl(orb, newtc_impl, 
                                                 (DynEnumImpl)src);
                        break;
                    case TCKind._tk_struct:
                    case TCKind._tk_except:
                        result = new DynStructImpl(orb, newtc_impl, 
                                                   (DynStructImpl)src);
                        break;
                    case TCKind._tk_union:
                        result = new DynUnionImpl(orb, newtc_impl, 
                                                 (DynUnionImpl)src);
                        break;
                    case TCKind._tk_array:
                        result = new DynArrayImpl(orb, newtc_impl, 
                                                  (DynArrayImpl)src);
                        break;
                    case TCKind._tk_sequence:
                        result = new DynSequenceImpl(orb, newtc_impl, 
                                                     (DynSequenceImpl)src);
                        break;
                    case TCKind._tk_value:
                        result = new DynValueImpl(orb, newtc_impl, 
                                                  (DynValueImpl)src);
                        break;
                    case TCKind._tk_value_box:
                        result = new DynValueBoxImpl(orb, newtc_impl, 
                                                  (DynValueBoxImpl)src);
                        break;
                    case TCKind._tk_fixed:
                        result = new DynFixedImpl(orb, newtc_impl, 
                                                  (DynFixedImpl)src);
                        break;
                    default:
                    // All basic types.
                        result = new BasicDynAnyImpl(orb, newtc_impl, src);
                        break;
                } // switch

                if (parent != null)
                    result._parent = parent;
            }
            catch (org.omg.DynamicAny.DynAnyPackage.TypeMismatch typeMismatch)
            {
            // No-op.
            }

        } // if src && orb != null
        else
            throw new org.omg.CORBA.BAD_PARAM("NULL_PARAM passed to DynAnyFactoryImpl.createDynAnyFromDynAny", 
                              1229124116, 
                              CompletionStatus.COMPLETED_NO);
        // If a copy constructor throws TypeMismatch, the empty catch leaves result null, so the
        // caller receives null rather than an exception.
        return result;
    }


    /**
     * Creates the DynAny for value's TypeCode and loads it with from_any. Unlike create_dyn_any,
     * it makes no BADTCKINDS check, and TypeMismatch or InvalidValue reach the caller. A null
     * value or orb gives null.
     */
    static DynAny createDynAnyFromAny(ORB orb, Any value, DynAny parent)
        throws org.omg.DynamicAny.DynAnyPackage.TypeMismatch,
               org.omg.DynamicAny.DynAnyPackage.InvalidValue
    {
        DynAny result = null;
        if ((value != null) && (orb != null))
        {
           result = createDynAnyFromTypeCode(orb, value.type(), parent);
           result.from_any(value);
        }
        return result;
    }



    /**
     * Returns false for a null TypeCode or a kind found in BADTCKINDS, and true otherwise; the
     * loop does not stop at a match, which leaves the result unchanged. For example, a tk_struct
     * TypeCode passes and a tk_native one is refused.
     */
    private boolean isPermittedTCKind(TypeCode tc) 
    {
        boolean permitted = true;
        if (tc != null)
        {
            int tc_value = tc.kind().value();
            int len=BADTCKINDS.length;
            for (int i=0; i < len; i++) {
                if (tc_value == BADTCKINDS[i]) 
                    permitted = false;
            }
        }
        else
            permitted = false;
        return permitted;
    }

    /**
     * Follow aliases until the true TypeCode is found.
     * If the TypeCode is an Alias (directly, or indirectly) 
     * return the true TypeCode.
     */
    static TypeCode getRealTypeCode(TypeCode tc)
    {
        TypeCode new_tc = tc;
        try {
                // Each pass replaces an alias with its content type, so alias A of alias B of long
                // comes back as the long TypeCode after two steps, and a non-alias comes back
                // unchanged. A BadKind is swallowed and the TypeCode reached so far is returned.
                while (new_tc.kind().value() == TCKind._tk_alias)
                    new_tc = new_tc.content_type();
        }catch(BadKind b) {};
          return new_tc;
    }

}
