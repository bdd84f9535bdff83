/*
 * Makes copies of call arguments and results for calls made within an ORB. Strings and boxed
 * primitives are kept as they are, CORBA system exceptions are rebuilt, Remote objects go through
 * Utility.autoConnect, and CORBA objects get a stub resolved in the target class loader. Other
 * values are marshalled through an ObjectCopier. copyObjects handles a whole array and shares one
 * copier and one output stream across its elements, while copyObject handles one value and clones
 * arrays of immutable elements directly. copyCORBAObject and copyStubObject build the stubs.
 * Failures reach callers as RemoteException: system exceptions are mapped by
 * Util.mapSystemException and anything else becomes a MarshalException.
 */
package com.ibm.rmi.util;

import com.ibm.CORBA.iiop.DynamicStub;
import com.ibm.CORBA.iiop.UtilDelegateImpl;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.iiop.ObjectCopier;
import com.ibm.rmi.iiop.ObjectCopierFactory;

import java.io.NotSerializableException;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;

import javax.rmi.CORBA.Util;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.Streamable;
import org.omg.CORBA.portable.UnknownException;
import org.omg.CORBA_2_3.portable.OutputStream;

public final class ProxyUtil {

    /**
     * Class name passed to every Trc call as the trace source.
     */
    private static final String CLASS = com.ibm.rmi.util.ProxyUtil.class.getName();

    // Used to find a SystemException constructor that takes only a String argument
    private static final Class[] STRING_ARG_SPEC = { String.class };

    /**
     * clsSet gives the expected class for each index and may be null or shorter than obj, which
     * leaves clsCur null. origParams is only handed to the copier factory. Elements are replaced
     * in the returned array, and for an Object[] argument that is the caller's own array.
     */
    public static Object[] copyObjects(Object obj[], ORB orb, ClassLoader loader, Class clsSet[], Object origParams[]) throws RemoteException {

        if (Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, "copyObjects:126");

        if (null == obj)
            return obj;

        // Strings stay in the array during the loop; this flag only records that some were seen,
        // so they can be written to the shared stream after every other value.
        boolean bStringExists = false;
        ObjectCopier copier = null;
        OutputStream os = null;

        // A String[] or Serializable[] argument is first copied into a fresh Object[]. This keeps
        // the caller's array untouched and lets replacements of another class be stored without an
        // ArrayStoreException.
        if (Object.class != obj.getClass().getComponentType()) {
            Object newobj[] = obj;
            obj = new Object[obj.length];
            System.arraycopy(newobj, 0, obj, 0, obj.length);
        }

        try {
            for (int i = 0; i < obj.length; i++) {
                Object obj_i = obj[i];
                Class clsCur = null;

                if (null != clsSet && i < clsSet.length) {
                    clsCur = clsSet[i];
                }

                if (null == obj_i)
                    continue;

                // System exceptions are rebuilt only when no target loader is given. With a loader
                // they fall through to the copier branch, since Throwable is Serializable.
                if (obj_i instanceof SystemException && loader == null) {
                    if (obj_i instanceof UnknownException)
                        obj[i] = new UnknownException(((UnknownException) obj_i).originalEx);
                    else {
                        try {
                            Class clazz = obj_i.getClass();
                            // The rebuild needs a public (String) constructor. minor, completed
                            // and the cause are carried over. A failure throws
                            // UnexpectedException, which the outer catch(Exception) here turns
                            // into a MarshalException.
                            Constructor constructor = clazz.getConstructor(STRING_ARG_SPEC);
                            Object[] oArray = { ((SystemException) obj_i).getMessage() };
                            SystemException exc = (SystemException) constructor.newInstance(oArray);
                            exc.minor = ((SystemException) obj_i).minor;
                            exc.completed = ((SystemException) obj_i).completed;
                            exc.initCause(((SystemException) obj_i).getCause());
                            obj[i] = exc;
                        } catch (Exception e) {
                            Trc.ffdc(e, CLASS, "copyObjects:172");
                            throw new UnexpectedException(obj_i.toString());
                        }
                    }

                } else if (obj_i instanceof Remote) {
                    // The class from clsSet is passed along so the returned stub can match the
                    // expected type.
                    obj[i] = Utility.autoConnect(obj_i, orb, loader, clsCur, true);

                } else if (obj_i instanceof String) {
                    bStringExists = true;

                } else if (obj_i instanceof org.omg.CORBA.Object) {
                    // Without a loader the CORBA object reference is kept unchanged.
                    if (null != loader) {
                        obj[i] = copyCORBAObject(obj_i, orb, loader, clsCur);
                    }

                } else if (loader != null || !doPassByReference(obj_i, orb)) {
                    // One copier is created lazily, on the first element that needs marshalling.
                    // It is given the whole array together with clsSet and origParams, and its
                    // stream is reused for each later element.
                    if (copier == null) {
                        copier = ObjectCopierFactory.create(orb, loader, obj, clsSet, origParams);
                        os = copier.getOutputStream();
                    }

                    if (obj_i instanceof java.io.Serializable) {
                        // When deep copy is allowed, Serializable elements are not written to the
                        // stream. The copier already received the full array when it was created.
                        if (copier.isDeepCopyAllowed())
                            continue;
                        os.write_value((java.io.Serializable) obj_i);

                    } else if (hasNonNullValue(obj_i)) {
                        ((Streamable) obj_i)._write(os);
                    }
                }
            }

            if (null != os) {
                // Strings are written last, in array order. If no stream was ever created, they
                // are simply kept by reference.
                if (bStringExists) {
                    for (int i = 0; i < obj.length; i++)
                        if (obj[i] instanceof String)
                            os.write_value((String) obj[i]);

                }

                // The stream is closed before waiting, so the copier has all of its input when
                // waitForCompletion starts.
                os.close();
            }

            if (copier != null) {
                copier.waitForCompletion();
            }

        } catch (org.omg.CORBA.SystemException e) {
            Trc.ffdc(e, CLASS, "copyObjects:219");
            throw Util.mapSystemException(e);

        } catch (Exception e) {
            Trc.ffdc(e, CLASS, "copyObjects:222");
            throw new MarshalException("Exception occurred in server thread",
                                       new NotSerializableException());
        }

        return obj;
    }

    /**
     * Returns obj itself for null, for immutable types, and when the value is passed by reference
     * with no loader. It returns a new object in every other case.
     */
    public static Object copyObject(Object obj, ORB orb, ClassLoader loader, Class clsCur) throws RemoteException {

        if (Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, "copyObject:240");

        if (obj == null) {
            return obj;
        }

        final Class cls = obj.getClass();

        // Immutable classes need no copy.

        if (String.class == cls
            || Boolean.class == cls
            || Byte.class == cls
            || Character.class == cls
            || Short.class == cls
            || Integer.class == cls
            || Long.class == cls
            || Float.class == cls
            || Double.class == cls) {
            return obj;
        }

        // This block sits outside the try, so its UnexpectedException reaches the caller
        // unchanged, unlike the array version.
        if (obj instanceof SystemException && loader == null) {
            if (obj instanceof UnknownException)
                return new UnknownException(((UnknownException) obj).originalEx);
            else {
                try {
                    Class clazz = obj.getClass();
                    Constructor constructor = clazz.getConstructor(STRING_ARG_SPEC);
                    Object[] oArray = { ((SystemException) obj).getMessage() };
                    SystemException exc = (SystemException) constructor.newInstance(oArray);
                    exc.minor = ((SystemException) obj).minor;
                    exc.completed = ((SystemException) obj).completed;
                    exc.initCause(((SystemException) obj).getCause());
                    return exc;
                } catch (Exception e) {
                    Trc.ffdc(e, CLASS, "copyObject:274");
                    throw new UnexpectedException(obj.toString());
                }
            }
        }

        try {
            if (obj instanceof Remote) {
                return Utility.autoConnect(obj, orb, loader, clsCur, true);

            } else if (obj instanceof org.omg.CORBA.Object) {
                Object objs = obj;
                if (null != loader) {
                    objs = copyCORBAObject(obj, orb, loader, clsCur);
                }

                return objs;

            } else if (loader != null || !doPassByReference(obj, orb)) {
                // Optimize well known common cases

                Class comp = cls.getComponentType();
                // Arrays of primitives, boxed primitives or Strings are cloned shallowly, which is
                // enough because their elements cannot change. For example, an int[3] returns a
                // new int[3] with no copier. Arrays of other types go through the copier below.
                if (null != comp) {
                    if (comp.isPrimitive()) {
                        if (boolean.class == comp)
                            return ((boolean[]) obj).clone();
                        else if (byte.class == comp)
                            return ((byte[]) obj).clone();
                        else if (char.class == comp)
                            return ((char[]) obj).clone();
                        else if (short.class == comp)
                            return ((short[]) obj).clone();
                        else if (int.class == comp)
                            return ((int[]) obj).clone();
                        else if (long.class == comp)
                            return ((long[]) obj).clone();
                        else if (float.class == comp)
                            return ((float[]) obj).clone();
                        else if (double.class == comp)
                            return ((double[]) obj).clone();
                    }

                    if (String.class == comp
                        || Boolean.class == comp
                        || Byte.class == comp
                        || Character.class == comp
                        || Short.class == comp
                        || Integer.class == comp
                        || Long.class == comp
                        || Float.class == comp
                        || Double.class == comp) {
                        return ((Object[]) obj).clone();
                    }
                }

                // Okay, so we have to copy.

                Object copy = null;
                ObjectCopier copier = null;
                org.omg.CORBA_2_3.portable.OutputStream os = null;
                // For a Serializable value, the copier is bound to clsCur and the copy is read
                // back through getCopy after the stream closes.
                if (obj instanceof Serializable) {
                    copier = ObjectCopierFactory.create(orb, loader, obj, clsCur);
                    os = copier.getOutputStream();
                    if (os != null)
                        os.write_value((Serializable) obj);
                } else {
                    // Non-Serializable values are treated as Streamable holders. When a loader is
                    // given, the class is resolved by name in that loader so the copy belongs to
                    // it, and newInstance needs a public no-argument constructor. If the holder's
                    // value is null, the empty instance is returned without creating a copier.
                    Streamable strmbl = (Streamable) obj;
                    Class clsBind = strmbl.getClass();
                    if (null != loader) {
                        String strClsName = clsBind.getName();
                        clsBind = Class.forName(strClsName, false, loader);
                    }
                    copy = clsBind.newInstance();
                    if (hasNonNullValue(strmbl)) {
                        boolean implRTCBooleanFix = true;
                        copier = ObjectCopierFactory.create(orb, loader, copy);
                        os = copier.getOutputStream();
                        strmbl._write(os);
                    }
                }

                // The stream has to be closed before getCopy is called.
                if (null != os) {
                    os.close();
                }

                if (copier != null) {
                    copy = copier.getCopy();
                }

                return copy;
            }

        } catch (org.omg.CORBA.SystemException e) {
            Trc.ffdc(e, CLASS, "copyObject:374");
            throw Util.mapSystemException(e);

        } catch (Exception e) {
            Trc.ffdc(e, CLASS, "copyObject:377");
            throw new MarshalException("Exception occurred in server thread",
                                       new NotSerializableException());
        }
        // Reached only for values passed by reference when no loader is given, so the original
        // object is returned.
        return obj;
    }

    /**
     * Reads the public field named "value" inside a privileged block. A class without that field
     * makes doPrivileged throw, and callers turn that into a MarshalException.
     */
    private static boolean hasNonNullValue(final Object obj) throws Exception {
        final PrivilegedExceptionAction pea = new PrivilegedExceptionAction() {
            public Object run() throws Exception {
                Field fld = obj.getClass().getField("value");
                return fld.get(obj);
            }
        };
        return (null != AccessController.doPrivileged(pea));
    }

    private static boolean doPassByReference(Object obj, ORB orb) {
        return UtilDelegateImpl.doPassByReference(obj, orb);
    }

    /**
     * Tries, in order: a proxy stub for a DynamicStub (and nothing else for that case); a proxy
     * stub for Remote stubs; a class of the same name in the loader; a stub named from clsCur's
     * repository id; and that name under org.omg.stub. After these it retries a proxy stub, and it
     * throws ClassNotFoundException if every step gives nothing.
     */
    private static Object copyStubObject(Object objFrom, ClassLoader loader, Class clsCur) throws Exception {
        Object copy = null;

        // Custom Handling for IBM DynamicStub

        if (objFrom instanceof DynamicStub) {

            DynamicStub st = (DynamicStub) objFrom;
            org.omg.CORBA.portable.ObjectImpl objImpl = st.getStub();

            // Always load proxy stub first

            Remote objRet = Utility.loadProxyStub(objImpl, clsCur, loader, false);
            if (objRet != null) {
                return objRet;
            }

        } else {
            org.omg.CORBA.portable.ObjectImpl objImpl = (org.omg.CORBA.portable.ObjectImpl) objFrom;

            if (objFrom instanceof java.rmi.Remote) {
                Remote objRet = Utility.loadProxyStub(objImpl, clsCur, loader, true);
                if (objRet != null)
                    return objRet;
            }

            // Look for a compatible specific stub factory for the stub class

            try {
                // The loaded class must be an ObjectImpl with a public no-argument constructor,
                // because it is later cast and given a delegate.
                copy = Class.forName(objFrom.getClass().getName(), false, loader).newInstance();
            } catch (ClassNotFoundException e1) {
                //try to get the generated stub from the repId
                String stubName = null;
                try {
                    RepositoryId rId = RepositoryId.get(RepositoryId.createForAnyType(clsCur));
                    stubName = Utility.stubNameFromRepID(rId);
                    copy = Class.forName(stubName, false, loader).newInstance();
                } catch (ClassNotFoundException e2) {
                    try {
                        // stubName is set here only because the previous lookup got far enough to
                        // compute it.
                        copy = Class.forName("org.omg.stub." + stubName, false, loader).newInstance();
                    } catch (ClassNotFoundException e) {
                        // fall through
                    }
                }
            }

            if (copy != null) {
                // For a specific stub class, copy the delegate.

                try {
                    org.omg.CORBA.portable.Delegate del = objImpl._get_delegate();

                    // If the delegate check or _get_delegate throws BAD_OPERATION, this is only
                    // logged, and the new stub is returned without a delegate.
                    Utility.checkNotDisconnectedDelegate("ProxyUtil.copyStubObject", del);

                    ((org.omg.CORBA.portable.ObjectImpl) copy)._set_delegate(del);

                } catch (org.omg.CORBA.BAD_OPERATION e) {
                    Trc.warn(e, CLASS, "copyStubObject:460");
                }

                return copy;
            }

            // Fall back to a proxy stub for remote objects.

            if (objFrom instanceof Remote) {
                Remote objRet = Utility.loadProxyStub(objImpl, clsCur, loader, false);
                if (objRet != null)
                    return objRet;
            }
        }

        throw new ClassNotFoundException("Can't create copy stub for " + clsCur);
    }

    /**
     * Servant-side objects are connected to the ORB first, if needed, and a stub is then loaded
     * for them. All other objects are treated as stubs and copied by copyStubObject.
     */
    public static Object copyCORBAObject(Object obj, ORB orb, ClassLoader loader, Class clsCur) throws Exception {

        boolean isServer = ((obj instanceof org.omg.CORBA.portable.InvokeHandler) || (obj instanceof org.omg.CORBA.DynamicImplementation) || (obj instanceof org.omg.PortableServer.Servant));
        if (isServer) {
            // Server side

            try {
                Utility.checkNotDisconnectedDelegate("ProxyUtil.copyCORBAObject",
                                                     ((org.omg.CORBA.portable.ObjectImpl) obj)._get_delegate());

            } catch (BAD_OPERATION e) {
                if (Trc.enabled())
                    Trc.info(Trc.FINEST, e, CLASS, "copyCORBAObject:497");

                // This ORB class has internalConnect; any other ORB gets the standard connect.
                if (orb instanceof com.ibm.rmi.corba.ORB) {
                    ((com.ibm.rmi.corba.ORB) orb).internalConnect((org.omg.CORBA.Object) obj);
                } else {
                    orb.connect((org.omg.CORBA.Object) obj);
                }
            }

            // A null stub becomes ClassNotFoundException, which copyObject and copyObjects report
            // as MarshalException.
            org.omg.CORBA.Object objRet = Utility.loadStub(obj, clsCur, loader, null, true);
            if (objRet == null)
                throw new ClassNotFoundException("Can't load stub for " + obj.getClass().getName());

            return objRet;

        } else
            return copyStubObject(obj, loader, clsCur);
    }

    private static final LoaderRetriever loaderRetriever;

    private static final String STUB_PACKAGE_PREFIX = "org.omg.stub.";

    static {
        // The factory is fetched inside a privileged block, and its retriever is created once for
        // this class.
        PrivilegedAction action = LoaderRetrieverFactory.ACCESS_ACTION;
        LoaderRetrieverFactory factory = (LoaderRetrieverFactory) AccessController.doPrivileged(action);
        loaderRetriever = factory.create(ProxyUtil.class);
    }

} // End of com.ibm.rmi.util.ProxyUtil
