/*
 * Hand-written Java mapping of a small CORBA interface that ORB tests call across processes. Impl
 * holds the operations. Stub marshals each call on the client through ObjectImpl's request
 * streams. dispatch unmarshals the same wire layout on the server for both the ImplBase-style
 * Servant and the POA servant, so the argument and reply order in Stub and dispatch must match
 * field for field. Dsi serves add, echo and fail through ServerRequest and NVList instead of
 * streams. Bad is the single user exception; it travels as its repository id followed by why, both
 * on streams and inside an Any.
 */
package com.ibm.orbtest;

import org.omg.CORBA.ARG_IN;
import org.omg.CORBA.ARG_INOUT;
import org.omg.CORBA.ARG_OUT;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DoubleHolder;
import org.omg.CORBA.IntHolder;
import org.omg.CORBA.NVList;
import org.omg.CORBA.ORB;
import org.omg.CORBA.ServerRequest;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.UserException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableServer.POA;

/**
 * A small IDL interface with its Java mapping written by hand (as an IDL compiler would):
 * <pre>
 * exception Bad { string why; };
 * interface Calc {
 *   long add(in long a, in long b);
 *   string echo(in string s, out double d, inout long n);
 *   sequence&lt;octet&gt; rev(in sequence&lt;octet&gt; b);
 *   void fail(in long kind) raises (Bad);  // 0: Bad, 1: BAD_PARAM minor 7, else a Java exception
 *   oneway void note(in string s);
 *   string last();
 * };
 * </pre>
 */
public interface Calc {
    /**
     * The one repository id that the stub and every servant report.
     */
    String ID = "IDL:orbtest/Calc:1.0";

    int add(int a, int b);

    String echo(String s, DoubleHolder d, IntHolder n);

    byte[] rev(byte[] b);

    void fail(int kind) throws Bad;

    void note(String s);

    String last();

    /** The operations; add() adds bias so tests can tell servants apart. */
    class Impl implements Calc {
        /**
         * For example, with bias 10, add(2, 3) returns 15. This lets a test tell which servant
         * answered.
         */
        final int bias;
        /**
         * volatile, so a value set by note on one thread is seen by last on another.
         */
        volatile String last = "";

        public Impl(int bias) {
            this.bias = bias;
        }

        public int add(int a, int b) {
            return a + b + bias;
        }

        public String echo(String s, DoubleHolder d, IntHolder n) {
            // For example, echo("abcde") sets d to 2.5, turns an inout n of 3 into 6, and returns
            // "ABCDE".
            d.value = s.length() / 2.0;
            n.value *= 2;
            return s.toUpperCase();
        }

        public byte[] rev(byte[] b) {
            // Fills a new array and leaves the argument untouched; an empty input gives an empty
            // result.
            byte[] r = new byte[b.length];
            for (int i = 0; i < b.length; i++)
                r[i] = b[b.length - 1 - i];
            return r;
        }

        public void fail(int kind) throws Bad {
            // Kind 0 raises the declared Bad, kind 1 raises a system exception completed yes with
            // minor code 7, and any other kind raises a plain Java exception.
            if (kind == 0)
                throw new Bad("kind " + kind);
            if (kind == 1)
                throw new BAD_PARAM("bad", 7, CompletionStatus.COMPLETED_YES);
            throw new IllegalStateException("boom");
        }

        public void note(String s) {
            last = s;
        }

        public String last() {
            return last;
        }
    }

    final class Bad extends UserException {
        /**
         * This ID hides Calc.ID inside Bad; stream and Any encodings both begin with it.
         */
        public static final String ID = "IDL:orbtest/Bad:1.0";
        public final String why;

        public Bad(String why) {
            super(ID);
            this.why = why;
        }

        public static TypeCode type() {
            // The singleton ORB from the no-argument init is enough to build TypeCodes.
            ORB orb = ORB.init();
            return orb.create_exception_tc(ID, "Bad",
                new StructMember[] {new StructMember("why", orb.get_primitive_tc(TCKind.tk_string), null)});
        }

        /**
         * Writes the repository id first and then the one member, the same layout that read
         * expects.
         */
        static void write(OutputStream out, Bad b) {
            out.write_string(ID);
            out.write_string(b.why);
        }

        static Bad read(InputStream in) {
            // Skips the id, which the caller has already matched against ID.
            in.read_string();
            return new Bad(in.read_string());
        }

        public static void insert(Any a, Bad b) {
            // Marshals Bad into a scratch stream, then reads it back into the Any under Bad's
            // TypeCode, so the Any carries a typed exception value.
            OutputStream out = a.create_output_stream();
            write(out, b);
            a.read_value(out.create_input_stream(), type());
        }

        public static Bad extract(Any a) {
            return read(a.create_input_stream());
        }
    }

    /** Client stub: marshals through the portable streams of its delegate. */
    class Stub extends ObjectImpl implements Calc {
        public String[] _ids() {
            return new String[] {ID};
        }

        /**
         * Small functional interfaces let each operation pass lambdas for its request body, reply
         * reader and checked call.
         */
        interface Args {
            void write(OutputStream out);
        }

        interface Result<T> {
            T read(InputStream in);
        }

        interface Call<T> {
            T run() throws Bad;
        }

        /** One request; a null result reader makes it oneway. */
        <T> T call(String op, Args args, Result<T> res) throws Bad {
            while (true) {
                InputStream in = null;
                try {
                    // The second argument says whether a reply is expected; a null reader sends
                    // the request oneway.
                    OutputStream out = _request(op, res != null);
                    args.write(out);
                    in = _invoke(out);
                    return res == null ? null : res.read(in);
                } catch (RemarshalException e) {
                    // send again
                } catch (ApplicationException e) {
                    in = e.getInputStream();
                    if (e.getId().equals(Bad.ID))
                        throw Bad.read(in);
                    throw new UNKNOWN(e.getId());
                } finally {
                    // Runs on every path, including return, retry and thrown exception; in is
                    // still null when no reply was read.
                    _releaseReply(in);
                }
            }
        }

        /**
         * Operations that do not declare Bad turn an unexpected Bad into UNKNOWN carrying its why,
         * which satisfies the checked exception that call declares.
         */
        static <T> T noBad(Call<T> c) {
            try {
                return c.run();
            } catch (Bad e) {
                throw new UNKNOWN(e.why);
            }
        }

        public int add(int a, int b) {
            // a then b as two longs, the order in which dispatch reads them.
            return noBad(() -> call("add", o -> {
                o.write_long(a);
                o.write_long(b);
            }, InputStream::read_long));
        }

        public String echo(String s, DoubleHolder d, IntHolder n) {
            // Only the in and inout values travel out; d is out-only. The reply order is result,
            // then d, then n.
            return noBad(() -> call("echo", o -> {
                o.write_string(s);
                o.write_long(n.value);
            }, in -> {
                String r = in.read_string();
                d.value = in.read_double();
                n.value = in.read_long();
                return r;
            }));
        }

        public byte[] rev(byte[] b) {
            return noBad(() -> call("rev", o -> {
                // Length as a ulong and then the octets, the layout that dispatch's rev case
                // reads.
                o.write_ulong(b.length);
                o.write_octet_array(b, 0, b.length);
            }, in -> {
                byte[] r = new byte[in.read_ulong()];
                in.read_octet_array(r, 0, r.length);
                return r;
            }));
        }

        public void fail(int kind) throws Bad {
            // A reader that returns null keeps fail two-way, so a Bad reply can come back; Bad is
            // thrown on, not wrapped, since fail declares it.
            call("fail", o -> o.write_long(kind), in -> null);
        }

        public void note(String s) {
            // A null reader makes note oneway, so no reply is awaited.
            noBad(() -> call("note", o -> o.write_string(s), null));
        }

        public String last() {
            return noBad(() -> call("last", o -> { }, InputStream::read_string));
        }
    }

    /** Skeleton dispatch shared by the ImplBase-style and POA servants. */
    static OutputStream dispatch(Calc impl, String op, InputStream in, ResponseHandler rh) {
        OutputStream out;
        switch (op) {
            case "add": {
                int r = impl.add(in.read_long(), in.read_long());
                out = rh.createReply();
                out.write_long(r);
                return out;
            }
            case "echo": {
                String s = in.read_string();
                // The inout value is read into its holder before the call; the out double starts
                // at 0.
                IntHolder n = new IntHolder(in.read_long());
                DoubleHolder d = new DoubleHolder();
                String r = impl.echo(s, d, n);
                out = rh.createReply();
                out.write_string(r);
                out.write_double(d.value);
                out.write_long(n.value);
                return out;
            }
            case "rev": {
                byte[] b = new byte[in.read_ulong()];
                in.read_octet_array(b, 0, b.length);
                byte[] r = impl.rev(b);
                out = rh.createReply();
                out.write_ulong(r.length);
                out.write_octet_array(r, 0, r.length);
                return out;
            }
            // Only Bad becomes an exception reply. The BAD_PARAM and Java exceptions from fail
            // leave dispatch uncaught.
            case "fail":
                try {
                    impl.fail(in.read_long());
                    return rh.createReply();
                } catch (Bad e) {
                    out = rh.createExceptionReply();
                    Bad.write(out, e);
                    return out;
                }
            case "note":
                impl.note(in.read_string());
                return rh.createReply();
            case "last":
                String r = impl.last();
                out = rh.createReply();
                out.write_string(r);
                return out;
            default:
                // COMPLETED_NO reports that no operation ran for an unknown name.
                throw new BAD_OPERATION(op, 0, CompletionStatus.COMPLETED_NO);
        }
    }

    /** ImplBase-style servant (ObjectImpl + InvokeHandler), exported with orb.connect(). */
    class Servant extends ObjectImpl implements InvokeHandler {
        final Calc impl;

        public Servant(Calc impl) {
            this.impl = impl;
        }

        public String[] _ids() {
            return new String[] {ID};
        }

        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            return dispatch(impl, op, in, rh);
        }
    }

    /** POA servant, tie-style: it hands the calls to impl. */
    class Poa extends org.omg.PortableServer.Servant implements InvokeHandler {
        final Calc impl;

        public Poa(Calc impl) {
            this.impl = impl;
        }

        /**
         * Reports the same single id whatever POA or object id is passed.
         */
        public String[] _all_interfaces(POA poa, byte[] id) {
            return new String[] {ID};
        }

        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            return dispatch(impl, op, in, rh);
        }
    }

    /** DSI servant: add, echo and fail through ServerRequest. */
    class Dsi extends org.omg.PortableServer.DynamicImplementation {
        final Calc impl;
        final ORB orb;

        public Dsi(Calc impl, ORB orb) {
            this.impl = impl;
            this.orb = orb;
        }

        public String[] _all_interfaces(POA poa, byte[] id) {
            return new String[] {ID};
        }

        /**
         * Each Any gets the primitive TypeCode and the mode, and it is filled with the incoming
         * value when arguments is called; out and inout values inserted into it later go back in
         * the reply.
         */
        private Any arg(NVList l, TCKind kind, int mode) {
            Any a = orb.create_any();
            a.type(orb.get_primitive_tc(kind));
            l.add_value(null, a, mode);
            return a;
        }

        public void invoke(ServerRequest r) {
            NVList l = orb.create_list(0);
            Any res = orb.create_any();
            switch (r.operation()) {
                case "add": {
                    // The arguments are added in wire order, and r.arguments must run before any
                    // value is read or the result is set.
                    Any a = arg(l, TCKind.tk_long, ARG_IN.value), b = arg(l, TCKind.tk_long, ARG_IN.value);
                    r.arguments(l);
                    res.insert_long(impl.add(a.extract_long(), b.extract_long()));
                    r.set_result(res);
                    return;
                }
                case "echo": {
                    Any s = arg(l, TCKind.tk_string, ARG_IN.value), d = arg(l, TCKind.tk_double, ARG_OUT.value);
                    Any n = arg(l, TCKind.tk_long, ARG_INOUT.value);
                    r.arguments(l);
                    DoubleHolder dh = new DoubleHolder();
                    IntHolder nh = new IntHolder(n.extract_long());
                    res.insert_string(impl.echo(s.extract_string(), dh, nh));
                    // Writing the out and inout results into the same Anys that were registered in
                    // the list is what sends them back.
                    d.insert_double(dh.value);
                    n.insert_long(nh.value);
                    r.set_result(res);
                    return;
                }
                case "fail": {
                    Any k = arg(l, TCKind.tk_long, ARG_IN.value);
                    r.arguments(l);
                    try {
                        impl.fail(k.extract_long());
                    } catch (Bad e) {
                        Bad.insert(res, e);
                        r.set_exception(res);
                    }
                    return;
                }
                default:
                    // rev, note and last are not served through this servant, so they end here.
                    throw new BAD_OPERATION(r.operation(), 0, CompletionStatus.COMPLETED_NO);
            }
        }
    }
}
