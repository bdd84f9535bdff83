package com.ibm.orbtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.COMM_FAILURE;

/**
 * Job 10: the calls of {@link InvokeTest} between two JVMs that both carry GIOP over the channel
 * framework (its stand-in in stubs/); the server's trace shows GIOPConnection at work, and a
 * server in the default mode does not use it.
 */
public class CfwTest extends InvokeTest {
    static final String[] CFW = {"com.ibm.CORBA.TransportMode", "CFW",
        "com.ibm.CORBA.ORBPluginClass.com.ibm.rmi.channel.IIOPChannelPluginImpl", "true",
        "com.ibm.CORBA.ORBPluginClass.com.ibm.rmi.channel.giop.GIOPChannelPluginImpl", "true"};
    static File trace;

    /** Hides InvokeTest's start: both sides in CFW mode, the server traced. */
    @BeforeClass
    public static void start() throws Exception {
        trace = File.createTempFile("cfw", ".trc");
        orb = Orbs.orb(CFW);
        server = new Orbs.Child(InvokeTest.class, jvm(CFW, "com.ibm.CORBA.Debug", "true",
            "com.ibm.CORBA.Debug.Output", trace.getPath()));
        calcIor = server.await("IOR ");
        calc = Orbs.stub(new Calc.Stub(), orb.string_to_object(calcIor));
        dsi = Orbs.stub(new Calc.Stub(), orb.string_to_object(server.await("DSI ")));
    }

    @AfterClass
    public static void deleteTrace() {
        trace.delete();
    }

    static List<String> jvm(String[] keyValues, String... more) {
        List<String> l = new ArrayList<>();
        for (String[] kv : Arrays.asList(keyValues, more))
            for (int i = 0; i < kv.length; i += 2)
                l.add("-D" + kv[i] + "=" + kv[i + 1]);
        return l;
    }

    static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            return "";
        }
    }

    @Test
    public void callsGoThroughGIOPConnection() throws Exception {
        assertEquals(5, calc.add(2, 3));
        assertTrue(Orbs.eventually(() -> read(trace).contains("com.ibm.rmi.channel.giop.GIOPConnection")));
    }

    /** A server in the default mode answers the channel client, and its trace shows no channel. */
    @Test
    public void defaultModeUsesTheSockets() throws Exception {
        File plain = File.createTempFile("plain", ".trc");
        try (Orbs.Child c = new Orbs.Child(InvokeTest.class, jvm(new String[0], "com.ibm.CORBA.Debug", "true",
                "com.ibm.CORBA.Debug.Output", plain.getPath()))) {
            Calc.Stub s = Orbs.stub(new Calc.Stub(), orb.string_to_object(c.await("IOR ")));
            assertEquals(9, s.add(4, 5));
            assertTrue(Orbs.eventually(() -> read(plain).contains("com.ibm.rmi.iiop.Connection")));
            assertFalse(read(plain).contains("GIOPConnection"));
        } finally {
            plain.delete();
        }
    }

    /**
     * A reply whose header names its request but whose body can't be read (a system exception
     * with completion status 7) fails that call, as the socket transport does, instead of leaving
     * it waiting. The server is a few lines of GIOP 1.2, big-endian.
     */
    @Test(timeout = 30_000)
    public void unreadableReplyFailsItsCall() throws Exception {
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread t = new Thread(() -> {
                try (Socket s = ss.accept()) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    OutputStream out = s.getOutputStream();
                    while (true) {
                        byte[] h = new byte[12];
                        in.readFully(h);
                        byte[] body = new byte[ByteBuffer.wrap(h).getInt(8)];
                        in.readFully(body);
                        int id = ByteBuffer.wrap(body).getInt(0);
                        byte[] ex = "IDL:omg.org/CORBA/BAD_PARAM:1.0\0".getBytes(StandardCharsets.ISO_8859_1);
                        ByteBuffer r = ByteBuffer.allocate(80).put("GIOP".getBytes(StandardCharsets.ISO_8859_1));
                        r.put(new byte[] {1, 2, 0, h[7] == 3 ? (byte) 4 : 1}).putInt(0).putInt(id);
                        if (h[7] == 3) // LocateRequest: OBJECT_HERE
                            r.putInt(1);
                        else // SYSTEM_EXCEPTION, no contexts, id, minor, completion status 7
                            r.putInt(2).putInt(0).putInt(ex.length).put(ex).putInt(7).putInt(7);
                        r.putInt(8, r.position() - 12);
                        out.write(r.array(), 0, r.position());
                    }
                } catch (Exception e) {
                    // the client has gone
                }
            });
            t.setDaemon(true);
            t.start();
            Calc.Stub s = Orbs.stub(new Calc.Stub(),
                orb.string_to_object("corbaloc:iiop:1.2@127.0.0.1:" + ss.getLocalPort() + "/Calc"));
            try {
                s.add(1, 2);
                fail();
            } catch (COMM_FAILURE e) {
                assertTrue(e.getMessage(), e.getMessage().contains("completion status: 7"));
            }
        }
    }
}
