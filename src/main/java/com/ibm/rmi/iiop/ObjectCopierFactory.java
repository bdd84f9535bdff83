/*
 * Builds ObjectCopier instances that copy a value or a parameter array between collocated CORBA
 * endpoints. For the ORB classes tested in useIbmCopier it returns deep copiers that copy in
 * memory; for any other ORB it returns portable copiers that marshal and read back. A portable
 * copier opens an ORB output stream and reads from an input stream created over it, so its values
 * must be written into getOutputStream() before the copy is requested. Each copier does its work
 * once, on the calling thread, at the first waitForCompletion or getCopy call. Exceptions caught
 * during that work are stored and rethrown to the caller.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.UtilDelegateImpl;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.io.FastPathForCollocated;

import java.io.Serializable;
import java.rmi.Remote;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.IdentityHashMap;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.Streamable;
import org.omg.CORBA_2_3.portable.InputStream;
import org.omg.CORBA_2_3.portable.OutputStream;

public class ObjectCopierFactory {

    private static final String CLASS = ObjectCopierFactory.class.getName();

    /**
     * True only when the ORB is one of the two ORB classes tested. Any other ORB, including null,
     * gets the portable copiers.
     */
    private static boolean useIbmCopier(org.omg.CORBA.ORB orb) {
        boolean useFastPathCopier = false;
        if ((orb instanceof com.ibm.rmi.corba.ORB) || (orb instanceof com.ibm.CORBA.iiop.ORB)) {
            useFastPathCopier = true;
        }
        return useFastPathCopier;
    }

    /**
     * For a single value on a matching ORB, returns a DeepObjectCopier holding the object and its
     * declared type. Otherwise it returns the portable copier from the three-argument create,
     * which takes no type.
     */
    public static ObjectCopier create(org.omg.CORBA.ORB orb, ClassLoader classLoader, Object object, Class<?> type) {
        ObjectCopier objectCopier = null;
        if (useIbmCopier(orb)) {
            DeepObjectCopier deepObjectCopier = new DeepObjectCopier();
            deepObjectCopier.init(orb, classLoader, object, type);
            objectCopier = deepObjectCopier;
        } else {
            objectCopier = create(orb, classLoader, null);
        }
        Trc.info(CLASS, "create:79");
        return objectCopier;
    }

    /**
     * Always returns a PortableObjectCopier with no declared type, whatever the ORB.
     */
    public static ObjectCopier create(org.omg.CORBA.ORB orb, ClassLoader classLoader, Object object) {
        PortableObjectCopier portableObjectCopier = new PortableObjectCopier();
        portableObjectCopier.init(orb, classLoader, object, (Class<?>) null);
        Trc.info(CLASS, "create:93");
        return portableObjectCopier;
    }

    /**
     * Picks the deep or portable array copier the same way as the single-value create. The copier
     * keeps the passed copyParams array itself and overwrites its elements with the copies. The
     * holders and types arguments swap places here to match init's (copyParams, holders, types)
     * order.
     */
    public static ObjectCopier create(org.omg.CORBA.ORB orb, ClassLoader classLoader, Object[] copyParams, Class<?>[] types, Object[] holders) {
        AbstractArrayCopier arrayCopier = null;
        if (useIbmCopier(orb)) {
            DeepObjectArrayCopier deepCopier = new DeepObjectArrayCopier();
            deepCopier.init(orb, classLoader, copyParams, holders, types);
            arrayCopier = deepCopier;
        } else {
            PortableArrayCopier portableArrayCopier = new PortableArrayCopier();
            portableArrayCopier.init(orb, classLoader, copyParams, holders, types);
            arrayCopier = portableArrayCopier;
        }
        Trc.info(CLASS, "create:113");
        return arrayCopier;
    }

    /**
     * Holds the state and run-once lifecycle shared by all four copiers. The init call stores the
     * inputs, doWork produces the result, and waitForCompletion or getCopy triggers doWork.
     */
    private abstract static class AbstractCopier implements ObjectCopier {

        protected org.omg.CORBA.ORB orb = null;
        protected ClassLoader classLoader = null;
        /**
         * Starts as the value or array to copy. For a single value it is replaced by the result;
         * for an array it is filled in place. getCopy returns it.
         */
        protected Object copy = null;

        /**
         * Exception caught by doWork. waitForCompletion rethrows it on every call.
         */
        private Exception exception = null;
        /**
         * Cleared by setCompleted. Only the waitUntilComplete assertions read it.
         */
        private boolean incomplete = true;
        private OutputStream outputStream = null;
        /**
         * Set by the first workToDo call so that the body of doWork runs at most once per copier.
         */
        private boolean working = false;
        /**
         * Created lazily from outputStream by getInputStream and cached.
         */
        private org.omg.CORBA_2_3.portable.InputStream inputStream = null;

        protected AbstractCopier() {}

        /**
         * Subclasses call this from their own init after building, or leaving out, the output
         * stream. It must run before any doWork.
         */
        protected void init(org.omg.CORBA.ORB orb, ClassLoader classLoader, Object copy, OutputStream outputStream) {
            this.orb = orb;
            this.classLoader = classLoader;
            this.copy = copy;
            this.outputStream = outputStream;
        }

        /**
         * Builds the read side over whatever was written to the output stream and caches it. With
         * no output stream, as in the deep single-value copier, it returns null and retries on
         * each call.
         */
        protected final org.omg.CORBA_2_3.portable.InputStream getInputStream() {
            if (inputStream == null) {
                OutputStream outputStream = getOutputStream();
                org.omg.CORBA_2_3.portable.InputStream inputStream = null;
                if (outputStream != null) {
                    inputStream = (org.omg.CORBA_2_3.portable.InputStream) outputStream.create_input_stream();
                }
                this.inputStream = inputStream;
            }
            return inputStream;
        }

        /**
         * Runs the copy on this thread, checks that it completed, then rethrows any stored
         * exception. Repeated calls do no new work but rethrow the same exception again.
         */
        public final void waitForCompletion() throws Exception {
            doWork();
            waitUntilComplete();
            if (null != exception) {
                throw exception;
            }
            Trc.info("Copying Done", CLASS, "waitForCompletion:169");
        }

        /**
         * Implementations only assert completion, because doWork has finished synchronously before
         * this is called.
         */
        protected abstract void waitUntilComplete();

        protected ClassLoader getClassLoader() {
            return classLoader;
        }

        /**
         * @see ObjectCopier#getCopy()
         */
        public Object getCopy() throws Exception {
            // Returns the field that doWork replaced, so the first call is what triggers the copy.
            waitForCompletion();
            return copy;
        }

        protected final Object getCopyInternal() {
            return copy;
        }

        protected void setCopy(Object copy) {
            this.copy = copy;
        }

        protected void setException(Exception exception) {
            this.exception = exception;
        }

        protected Exception getException() {
            return exception;
        }

        protected void setCompleted() {
            this.incomplete = false;
        }

        protected boolean isIncomplete() {
            return incomplete;
        }

        public OutputStream getOutputStream() {
            return outputStream;
        }

        /**
         * Returns true only on the first call, which sets working; later calls get false. This is
         * how each doWork skips repeated copies.
         */
        protected boolean workToDo() {
            if (working) {
                return false;
            }
            working = true;
            return true;
        }

        protected abstract void doWork();
    }

    /**
     * Copies one value by reading it back from the stream opened in init.
     */
    private abstract static class AbstractObjectCopier extends AbstractCopier {

        protected Class<?> type = null;

        /**
         * If the initial value is a Streamable, _read fills it in place and it is kept as the
         * result; otherwise read_value builds a new object. A read failure is stored, and
         * completion is marked either way. The input stream must be an EncoderInputStream for the
         * cast to succeed.
         */
        @Override
        protected void doWork() {
            if (workToDo()) {
                EncoderInputStream in = (EncoderInputStream) getInputStream();
                Streamable streamable = getStreamable();
                // Marks the stream as collocated before anything is read.
                in.setIsCollocated(true);
                try {
                    if (null == streamable) {
                        setCopy(in.read_value());
                    } else {
                        streamable._read(in);
                        setCopy(streamable);
                    }
                } catch (Exception ex) {
                    setException(ex);
                }
                setCompleted();
            }
        }

        abstract void init(org.omg.CORBA.ORB orb, ClassLoader classLoader, Object copy, Class<?> type);

        /**
         * Treats the initial value as the Streamable target. It must be null or a Streamable,
         * since any other type throws ClassCastException here, outside the try in doWork.
         */
        protected Streamable getStreamable() {
            return (Streamable) getCopyInternal();
        }
    }

    private final static class PortableObjectCopier extends AbstractObjectCopier {

        private PortableObjectCopier() {}

        /**
         * Opens a fresh ORB output stream. When that is an EncoderOutputStream, the char and
         * wide-char code sets and the partner version come from the ORB, which must then be a
         * com.ibm.rmi.corba.ORB. The stream format version is set to 2.
         */
        final void init(org.omg.CORBA.ORB orb, ClassLoader classLoader, Object copy, Class<?> type) {
            this.type = type;
            OutputStream outputStream = (OutputStream) orb.create_output_stream();
            if (outputStream instanceof EncoderOutputStream) {
                ((EncoderOutputStream) outputStream).setCodeSets(((com.ibm.rmi.corba.ORB) orb).getCharEncoding(), ((com.ibm.rmi.corba.ORB) orb).getWCharEncoding());
                ((EncoderOutputStream) outputStream).setPartnerVersion(((com.ibm.rmi.corba.ORB) orb).getPartnerVersion());
                ((EncoderOutputStream) outputStream).setStreamFormatVersion((byte) 2);
            }
            init(orb, classLoader, copy, outputStream);
        }

        /**
         * Assertion only; doWork has already run on this thread.
         */
        protected final void waitUntilComplete() {
            assert (false == isIncomplete());
        }

        @Override
        protected final void doWork() {
            // Gives the input stream the copier's class loader so that values read back resolve
            // their classes through it. This runs on every call, before the once-only base work.
            InputStream inputStream = getInputStream();
            if (inputStream instanceof EncoderInputStream) {
                ((EncoderInputStream) inputStream).setClassLoader(getClassLoader());
            }
            super.doWork();
        }

        public boolean isDeepCopyAllowed() throws Exception {
            return false;
        }
    }

    private final static class DeepObjectCopier extends AbstractObjectCopier {

        private DeepObjectCopier() {}

        /**
         * Keeps the declared type and passes a null output stream, so this copier never marshals
         * or reads a stream.
         */
        void init(org.omg.CORBA.ORB orb, ClassLoader classLoader, Object copy, Class<?> type) {
            this.type = type;
            init(orb, classLoader, copy, (OutputStream) null);
        }

        /**
         * If CDRReader has no loader on its stack, the latest user-defined loader is pushed before
         * copying. The copies map is created fresh for each call and dropped afterwards. popLUDCL
         * runs in finally whether the copy succeeded or failed.
         */
        public final void doWork() {
            if (workToDo()) {
                try {
                    if (null == CDRReader.peekLUDCL()) {
                        CDRReader.pushLUDCL(CDRReader.latestUserDefinedLoader(), false);
                    }
                    IdentityHashMap<Object, Object> copies = new IdentityHashMap<Object, Object>();
                    // Replaces the original with its in-memory copy, passing type as the declared
                    // class and the copier's loader.
                    copy = FastPathForCollocated.deepCopy(copy, classLoader, orb, copies, (Class) type, true);
                    copies = null;
                    setCompleted();
                } catch (Exception ex) {
                    setException(ex);
                    setCompleted();
                } finally {
                    CDRReader.popLUDCL();
                }
            }
        }

        protected final void waitUntilComplete() {
            assert (false == isIncomplete());
        }

        public boolean isDeepCopyAllowed() throws Exception {
            return true;
        }
    }

    /**
     * Copies a parameter array in place, writing each copy back at the same index of the caller's
     * array.
     */
    private abstract static class AbstractArrayCopier extends AbstractCopier {

        /**
         * Declared parameter types, indexed like the parameters. Only DeepObjectArrayCopier sets
         * and reads this.
         */
        protected Class<?>[] types = null;

        /**
         * Optional Streamable holders, matched to parameters by index. When present, a holder is
         * the copy target instead of a new instance.
         */
        private Object[] holders = null;

        /**
         * Walks the parameters in index order. Null, SystemException, Remote and CORBA object
         * references stay as the same instance. Strings are deferred to a second pass. Other
         * values are read from the stream in index order.
         */
        protected void doWork() {
            if (workToDo()) {
                org.omg.CORBA_2_3.portable.InputStream inputStream = getInputStream();
                ClassLoader classLoader = getClassLoader();
                Object[] copyParams = getCopyArray();
                Object[] holders = getHolders();
                org.omg.CORBA.ORB orb = getOrb();
                EncoderInputStream in = (EncoderInputStream) inputStream;
                in.setIsCollocated(true);
                boolean unmarshalString = false;
                try {
                    for (int i = 0; i < copyParams.length; i++) {
                        Object copyParam = copyParams[i];
                        if ((copyParam == null) || (copyParam instanceof SystemException) || (copyParam instanceof Remote)) {
                            continue;
                        }

                        // Strings are read only after every other parameter. The stream must
                        // therefore hold them after the other values, in index order.
                        if (copyParam instanceof String) {
                            unmarshalString = true;
                            continue;
                        }

                        if (copyParam instanceof org.omg.CORBA.Object) {
                            continue;
                        }

                        // A parameter is copied when a class loader is set or when the ORB's
                        // pass-by-reference rule says not to share it. Otherwise the original
                        // stays in the array.
                        if ((null != classLoader) || (!doPassByReference(copyParam, orb))) {
                            Object copy = null;
                            // Serializable parameters come back as value types from the marshalled
                            // stream.
                            if (copyParam instanceof Serializable) {
                                copy = inputStream.read_value();
                            } else {
                                // With no holder for this index, a new instance of the parameter's
                                // class is created. The class is reloaded by name through the
                                // loader when one is set, and it needs an accessible no-argument
                                // constructor.
                                if ((null == holders) || (i >= holders.length) || (null == holders[i])) {
                                    Class<?> type = copyParam.getClass();
                                    if (null != classLoader) {
                                        type = Class.forName(type.getName(), false, classLoader);
                                    }
                                    copy = (Object) type.newInstance();
                                } else {
                                    copy = holders[i];
                                }
                                // The target is read from the stream only when the original's
                                // value field is non-null. A null value consumes nothing, leaving
                                // a fresh instance or the given holder unfilled.
                                if (hasNonNullValue(copyParam)) {
                                    ((org.omg.CORBA.portable.Streamable) copy)._read(inputStream);
                                }
                            }
                            copyParams[i] = copy;
                        }
                    }
                    // Example with [null, "a", remoteRef, x], where x is Serializable and copied:
                    // indexes 0 and 2 are kept, x is read first into index 3, and this pass then
                    // reads the next value into index 1.
                    if (unmarshalString) {
                        for (int i = 0; i < copyParams.length; i++) {
                            if (copyParams[i] instanceof String) {
                                copyParams[i] = inputStream.read_value();
                            }
                        }
                    }
                } catch (Exception ex) {
                    // A failure stops the loop. Elements already copied stay replaced in the
                    // array, and the rest keep their originals.
                    setException(ex);
                }
                setCompleted();
            }
        }

        /**
         * Reads the public field named value reflectively inside doPrivileged. A class without
         * such a public field makes this throw, and doWork stores that as the copy failure.
         */
        protected final boolean hasNonNullValue(final Object object) throws Exception {
            Boolean hasValue = (Boolean) AccessController.doPrivileged(new PrivilegedExceptionAction() {

                public Object run() throws Exception {
                    return (null != object.getClass().getField("value").get(object));
                }
            });
            return hasValue.booleanValue();
        }

        /**
         * Leaves the share-or-copy decision to UtilDelegateImpl for this ORB.
         */
        protected final boolean doPassByReference(Object o, org.omg.CORBA.ORB orb) {
            return UtilDelegateImpl.doPassByReference(o, orb);
        }

        /**
         * Stores the array itself as the copy so results land in the caller's array, then keeps
         * the holders.
         */
        protected final void init(org.omg.CORBA.ORB orb, ClassLoader remoteCodebaseLoader, Object[] copyParams, Object[] holders, OutputStream outputStream) {
            init(orb, remoteCodebaseLoader, copyParams, outputStream);
            this.holders = holders;
        }

        abstract void init(org.omg.CORBA.ORB orb, ClassLoader remoteCodebaseLoader, Object[] copyParams, Object[] holders, Class<?>[] types);

        protected org.omg.CORBA.ORB getOrb() {
            return orb;
        }

        protected Object[] getCopyArray() {
            return (Object[]) getCopyInternal();
        }

        protected Object[] getHolders() {
            return holders;
        }
    }

    private final static class PortableArrayCopier extends AbstractArrayCopier {

        private PortableArrayCopier() {}

        /**
         * Uses the same stream setup as PortableObjectCopier. The types argument is not kept.
         */
        final void init(org.omg.CORBA.ORB orb, ClassLoader remoteCodebaseLoader, Object[] copyParams, Object[] holders, Class<?>[] types) {
            OutputStream outputStream = (OutputStream) orb.create_output_stream();
            if (outputStream instanceof EncoderOutputStream) {
                ((EncoderOutputStream) outputStream).setCodeSets(((com.ibm.rmi.corba.ORB) orb).getCharEncoding(), ((com.ibm.rmi.corba.ORB) orb).getWCharEncoding());
                ((EncoderOutputStream) outputStream).setPartnerVersion(((com.ibm.rmi.corba.ORB) orb).getPartnerVersion());
                ((EncoderOutputStream) outputStream).setStreamFormatVersion((byte) 2);
            }
            init(orb, remoteCodebaseLoader, copyParams, holders, outputStream);
        }

        protected final void waitUntilComplete() {
            assert (false == isIncomplete());
        }

        @Override
        protected final void doWork() {
            // Sets the class loader on the input stream before the shared loop, so read-back
            // values resolve through it.
            org.omg.CORBA_2_3.portable.InputStream inputStream = getInputStream();
            if (inputStream instanceof EncoderInputStream) {
                ((EncoderInputStream) inputStream).setClassLoader(getClassLoader());
            }
            super.doWork();
        }

        public boolean isDeepCopyAllowed() throws Exception {
            return false;
        }
    }

    private final static class DeepObjectArrayCopier extends AbstractArrayCopier {

        private DeepObjectArrayCopier() {}

        /**
         * Follows the portable loop, with these differences. Serializable parameters, Strings
         * included, are deep-copied in memory instead of read from the stream, and there is no
         * separate String pass. One copies map is shared by all parameters of this call. Only
         * non-serializable Streamable parameters read from the stream.
         */
        @Override
        protected final void doWork() {
            if (workToDo()) {
                org.omg.CORBA_2_3.portable.InputStream inputStream = getInputStream();
                ClassLoader classLoader = getClassLoader();
                Object[] copyParams = getCopyArray();
                Object[] holders = getHolders();
                org.omg.CORBA.ORB orb = getOrb();
                IdentityHashMap<Object, Object> copies = new IdentityHashMap<Object, Object>();
                try {
                    for (int i = 0; i < copyParams.length; i++) {
                        Object copyParam = copyParams[i];

                        if ((copyParam == null) || (copyParam instanceof SystemException) || (copyParam instanceof Remote)) {
                            continue;
                        }

                        if (copyParam instanceof org.omg.CORBA.Object) {
                            continue;
                        }

                        if ((null != classLoader) || (!doPassByReference(copyParam, orb))) {
                            Object copy = null;
                            if (copyParam instanceof Serializable) {
                                try {
                                    // The loader is pushed when missing and popped around each
                                    // parameter's copy.
                                    if (null == CDRReader.peekLUDCL()) {
                                        CDRReader.pushLUDCL(CDRReader.latestUserDefinedLoader(), false);
                                    }

                                    // Without declared types, deepCopy gets a null type. Otherwise
                                    // types[i] is used, so types needs at least as many entries as
                                    // copyParams, or the index error is stored as the failure.
                                    if (types == null) {
                                        copy = FastPathForCollocated.deepCopy(copyParam, classLoader, orb, copies, null, true);
                                    } else {
                                        copy = FastPathForCollocated.deepCopy(copyParam, classLoader, orb, copies, (Class) types[i], true);
                                    }
                                } finally {
                                    CDRReader.popLUDCL();
                                }
                            } else {
                                if ((null == holders) || (i >= holders.length) || (null == holders[i])) {
                                    Class<?> type = copyParam.getClass();
                                    if (null != classLoader) {
                                        type = Class.forName(type.getName(), false, classLoader);
                                    }
                                    copy = (Object) type.newInstance();
                                } else {
                                    copy = holders[i];
                                }
                                if (hasNonNullValue(copyParam)) {
                                    ((org.omg.CORBA.portable.Streamable) copy)._read(inputStream);
                                }
                            }
                            copyParams[i] = copy;
                        }
                    }
                } catch (Exception ex) {
                    setException(ex);
                }
                setCompleted();
            }
        }

        /**
         * Keeps the declared types and builds the stream as the portable copiers do, since
         * Streamable parameters are still read from it.
         */
        public void init(org.omg.CORBA.ORB orb, ClassLoader classLoader, Object[] copy, Object[] holders, Class<?>[] types) {
            this.types = types;
            OutputStream outputStream = (OutputStream) orb.create_output_stream();
            if (outputStream instanceof EncoderOutputStream) {
                ((EncoderOutputStream) outputStream).setCodeSets(((com.ibm.rmi.corba.ORB) orb).getCharEncoding(), ((com.ibm.rmi.corba.ORB) orb).getWCharEncoding());
                ((EncoderOutputStream) outputStream).setPartnerVersion(((com.ibm.rmi.corba.ORB) orb).getPartnerVersion());
                ((EncoderOutputStream) outputStream).setStreamFormatVersion((byte) 2);
            }
            init(orb, classLoader, copy, holders, outputStream);
        }

        protected void waitUntilComplete() {
            assert (false == isIncomplete());
        }

        /**
         * Always true, while both portable copiers return false.
         */
        public boolean isDeepCopyAllowed() throws Exception {
            return true;
        }
    }
}
