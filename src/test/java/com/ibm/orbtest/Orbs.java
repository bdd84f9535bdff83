package com.ibm.orbtest;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ObjectImpl;

/**
 * Shared helpers of the ORB tests: the ORB's properties, free ports, child JVMs and a reading of
 * IOR strings.
 */
public final class Orbs {
    /** System properties every test ORB and child JVM gets: the ORB classes, loopback only. */
    static final Map<String, String> SYS = new LinkedHashMap<>();
    public static final String TNS = "com.ibm.CosNaming.TransientNameServer";
    /** The property giving the port of PERSISTENT objects. */
    public static final String SERVER_PORT = "com.ibm.CORBA.ListenerPort";
    private static final String INITIAL_HOST = "org.omg.CORBA.ORBInitialHost";

    static {
        SYS.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        SYS.put("org.omg.CORBA.ORBSingletonClass", "com.ibm.rmi.corba.ORBSingleton");
        SYS.put("javax.rmi.CORBA.UtilClass", "com.ibm.CORBA.iiop.UtilDelegateImpl");
        SYS.put("javax.rmi.CORBA.PortableRemoteObjectClass", "com.ibm.rmi.javax.rmi.PortableRemoteObject");
        SYS.put("javax.rmi.CORBA.StubClass", "com.ibm.rmi.javax.rmi.CORBA.StubDelegateImpl");
        SYS.put("com.ibm.CORBA.LocalHost", "127.0.0.1");
        SYS.put(INITIAL_HOST, "127.0.0.1");
        // the initial host goes to ORB.init only: a name server must not see it
        SYS.forEach((k, v) -> {
            if (!k.equals(INITIAL_HOST))
                System.setProperty(k, v);
        });
    }

    private Orbs() {}

    public static Properties props(String... keyValues) {
        Properties p = new Properties();
        p.putAll(SYS);
        for (int i = 0; i < keyValues.length; i += 2)
            p.setProperty(keyValues[i], keyValues[i + 1]);
        return p;
    }

    /** ORB.init(args, props) with the ORB classes in the props and the extra key/value pairs. */
    public static ORB orbWithArgs(String[] args, String... keyValues) {
        return ORB.init(args, props(keyValues));
    }

    public static ORB orb(String... keyValues) {
        return orbWithArgs(new String[0], keyValues);
    }

    public static void destroy(ORB orb) {
        if (orb != null) {
            try {
                orb.destroy();
            } catch (SystemException e) {
                // already down
            }
        }
    }

    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    /** Retries a call that fails with a SystemException while a server starts, for up to 10 s. */
    public static <T> T retry(Supplier<T> call) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            try {
                return call.get();
            } catch (SystemException e) {
                if (System.currentTimeMillis() > end)
                    throw e;
                Thread.sleep(200);
            }
        }
    }

    /** Polls until the supplier gives true, for up to 10 s. */
    public static boolean eventually(Supplier<Boolean> cond) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(50))
            if (cond.get())
                return true;
        return cond.get();
    }

    /** Gives a typed stub the delegate of a reference, as an IDL helper's narrow does. */
    public static <T extends ObjectImpl> T stub(T stub, org.omg.CORBA.Object ref) {
        stub._set_delegate(((ObjectImpl) ref)._get_delegate());
        return stub;
    }

    /** Runs a main in this JVM and gives what it printed. */
    public static String runMain(String cls, String... args) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(bytes, true, "UTF-8"));
        try {
            Class.forName(cls).getMethod("main", String[].class).invoke(null, (Object) args);
        } finally {
            System.setOut(old);
        }
        return bytes.toString("UTF-8");
    }

    // ------------------------------------------------------------------ IOR strings

    /** The first IIOP profile of a stringified IOR: {host, port, object key}, read as CDR. */
    public static Object[] iiopProfile(String ior) {
        Cdr r = new Cdr(hex(ior.substring(4)));
        r.typeId = r.string();
        for (int n = r.ulong(); n > 0; n--) {
            int tag = r.ulong();
            byte[] data = r.octets(r.ulong());
            if (tag == 0) {
                Cdr p = new Cdr(data);
                p.octets(2); // IIOP version
                return new Object[] {p.string(), p.ushort(), p.octets(p.ulong())};
            }
        }
        return null;
    }

    /** The repository id and the number of profiles of a stringified IOR. */
    public static Object[] iorHeader(String ior) {
        Cdr r = new Cdr(hex(ior.substring(4)));
        return new Object[] {r.string(), r.ulong()};
    }

    /** corbaloc:iiop:1.2@host:port/key for the object a stringified IOR names. */
    public static String corbaloc(String ior) {
        Object[] p = iiopProfile(ior);
        StringBuilder sb = new StringBuilder("corbaloc:iiop:1.2@" + p[0] + ":" + p[1] + "/");
        for (byte b : (byte[]) p[2]) {
            char c = (char) (b & 0xff);
            if (Character.isLetterOrDigit(c) && c < 128)
                sb.append(c);
            else
                sb.append(String.format("%%%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /** Reads a CDR encapsulation: its first octet gives the byte order. */
    private static final class Cdr {
        final byte[] b;
        final boolean little;
        int pos;
        String typeId;

        Cdr(byte[] b) {
            this.b = b;
            little = b[0] != 0;
            pos = 1;
        }

        int num(int size) {
            pos = (pos + size - 1) / size * size;
            int v = 0;
            for (int i = 0; i < size; i++)
                v |= (b[pos + i] & 0xff) << (8 * (little ? i : size - 1 - i));
            pos += size;
            return v;
        }

        int ulong() {
            return num(4);
        }

        int ushort() {
            return num(2);
        }

        byte[] octets(int n) {
            byte[] r = Arrays.copyOfRange(b, pos, pos + n);
            pos += n;
            return r;
        }

        String string() {
            byte[] s = octets(ulong());
            return new String(s, 0, Math.max(0, s.length - 1), java.nio.charset.StandardCharsets.ISO_8859_1);
        }
    }

    // ------------------------------------------------------------------ child JVMs

    /** Seconds after which a child JVM ends itself whatever it does. */
    static final int CHILD_LIMIT = 90;

    /**
     * A child JVM running a main class of the test classpath through {@link #main}, with the ORB
     * system properties. Its output (stdout and stderr) is collected line by line.
     */
    public static final class Child implements AutoCloseable {
        private final Process p;
        private final List<String> lines = new ArrayList<>();
        private int next;

        public Child(Class<?> main, List<String> jvmArgs, String... args) throws IOException {
            this(main.getName(), jvmArgs, args);
        }

        public Child(String main, List<String> jvmArgs, String... args) throws IOException {
            List<String> cmd = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "--add-opens", "java.base/java.io=ALL-UNNAMED", "--add-opens", "java.base/java.lang=ALL-UNNAMED",
                "--add-opens", "java.base/java.util=ALL-UNNAMED",
                "-cp", System.getProperty("java.class.path")));
            SYS.forEach((k, v) -> {
                if (!(main.equals(TNS) && k.equals(INITIAL_HOST)))
                    cmd.add("-D" + k + "=" + v);
            });
            cmd.addAll(jvmArgs);
            cmd.add(Orbs.class.getName());
            cmd.add(main);
            cmd.addAll(Arrays.asList(args));
            p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            Thread reader = new Thread(() -> {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"))) {
                    for (String l; (l = r.readLine()) != null; )
                        synchronized (lines) {
                            lines.add(l);
                            lines.notifyAll();
                        }
                } catch (IOException e) {
                    // the child has gone
                } finally {
                    synchronized (lines) {
                        lines.add(null);
                        lines.notifyAll();
                    }
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        /** The rest of the next output line that starts with prefix; fails after 30 s or at exit. */
        public String await(String prefix) throws InterruptedException {
            long end = System.currentTimeMillis() + 30_000;
            synchronized (lines) {
                while (true) {
                    for (; next < lines.size(); next++) {
                        String l = lines.get(next);
                        if (l == null)
                            throw new AssertionError("child ended before '" + prefix + "':\n" + output());
                        if (l.startsWith(prefix))
                            return lines.get(next++).substring(prefix.length());
                    }
                    long left = end - System.currentTimeMillis();
                    if (left <= 0)
                        throw new AssertionError("no '" + prefix + "' from child in 30 s:\n" + output());
                    lines.wait(left);
                }
            }
        }

        public String output() {
            synchronized (lines) {
                StringBuilder sb = new StringBuilder();
                lines.forEach(l -> sb.append(l == null ? "" : l + "\n"));
                return sb.toString();
            }
        }

        /** Closes the child's stdin, which ends it; kills it if it is still there after 5 s. */
        @Override
        public void close() throws InterruptedException {
            try {
                p.getOutputStream().close();
            } catch (IOException e) {
                // gone already
            }
            if (!p.waitFor(5, TimeUnit.SECONDS))
                p.destroyForcibly().waitFor(5, TimeUnit.SECONDS);
        }
    }

    /**
     * Entry point of a child JVM: runs args[0]'s main with the other arguments and exits when it
     * returns, when stdin closes (the test is done) or after CHILD_LIMIT seconds.
     */
    public static void main(String[] args) throws Throwable {
        Thread stdin = new Thread(() -> {
            try {
                while (System.in.read() >= 0) {
                    // wait for end of input
                }
            } catch (IOException e) {
                // parent gone
            }
            System.exit(0);
        });
        Thread limit = new Thread(() -> {
            try {
                Thread.sleep(CHILD_LIMIT * 1000L);
            } catch (InterruptedException e) {
                // exit anyway
            }
            System.out.println("child: time limit reached");
            System.exit(2);
        });
        for (Thread t : new Thread[] {stdin, limit}) {
            t.setDaemon(true);
            t.start();
        }
        try {
            Class.forName(args[0]).getMethod("main", String[].class)
                .invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
        } catch (java.lang.reflect.InvocationTargetException e) {
            e.getCause().printStackTrace(System.out);
            System.exit(1);
        }
        System.out.flush();
        System.exit(0);
    }
}
