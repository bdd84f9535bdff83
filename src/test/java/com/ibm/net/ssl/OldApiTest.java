/*
 * Tests the com.ibm.net.ssl API classes running over the platform's JSSE provider. Class setup
 * runs keytool to make an RSA key in a PKCS12 store in a temporary folder and loads it into keys.
 * The first test builds server and client contexts of this API from managers of this API,
 * exchanges one line over loopback, and checks that the client's trust manager was asked exactly
 * once. The second test checks that an HttpsURLConnection made after a new default socket factory
 * is set reports that factory, and it restores the old default afterwards.
 */
package com.ibm.net.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The com.ibm.net.ssl API over a javax.net.ssl provider: an SSL context that
 * takes managers of this API, on loopback.
 */
public class OldApiTest {
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();

    /**
     * Set once in makeServerKey and shared by every test in the class.
     */
    private static KeyStore keys;

    @BeforeClass
    public static void makeServerKey() throws Exception {
        File store = new File(dir.getRoot(), "server.p12");
        // keytool comes from java.home so it matches the running JDK; its output is merged and
        // discarded so a full pipe cannot stall the child process.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // A nonzero exit code fails setup before any test tries to use keys.
        assertEquals(0, keytool.waitFor());
        keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, "secret".toCharArray());
        }
    }

    @Test
    public void contextTakesKeyAndTrustManagersOfThisApi() throws Exception {
        Provider jsse = Security.getProvider("SunJSSE");
        javax.net.ssl.KeyManagerFactory kmf = javax.net.ssl.KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, "secret".toCharArray());
        SSLContext server = new SSLContext(new SslProviderContext("TLS", jsse), jsse, "TLS");
        // The JSSE key manager is wrapped in this API's KeyManager; passing null trust managers
        // and null randomness leaves those choices to the context.
        server.init(new KeyManager[] { new KeyManagerAdapter((javax.net.ssl.X509KeyManager) kmf.getKeyManagers()[0]) }, null, null);

        final X509Certificate serverCert = (X509Certificate) keys.getCertificate("server");
        // Collects every chain the client is asked to trust, so the test can count the checks
        // afterwards.
        final List<X509Certificate[]> asked = new ArrayList<X509Certificate[]>();
        X509TrustManager trustOnlyServer = new X509TrustManager() {
            // The server never asks for client authentication here, so this answer is never used
            // to decide the connection.
            public boolean isClientTrusted(X509Certificate[] chain) {
                return false;
            }

            public boolean isServerTrusted(X509Certificate[] chain) {
                asked.add(chain);
                // Accepts only the self-signed server certificate; any other leaf makes the
                // handshake fail.
                return chain[0].equals(serverCert);
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[] { serverCert };
            }
        };
        SSLContext client = new SSLContext(new SslProviderContext("TLS", jsse), jsse, "TLS");
        // With no key managers, the client presents no certificate.
        client.init(null, new TrustManager[] { trustOnlyServer }, null);

        // Port 0 picks a free port, and binding to loopback keeps the connection on this machine.
        final SSLServerSocket listener = (SSLServerSocket) server.getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Serves exactly one connection. Exceptions on this thread cannot fail the test, so they
        // are printed and the client's assertion fails instead.
        Thread echo = new Thread(() -> {
            try (Socket s = listener.accept()) {
                String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                OutputStream out = s.getOutputStream();
                out.write((line + " back\n").getBytes());
                out.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        echo.start();
        try (SSLSocket s = (SSLSocket) client.getSocketFactory().createSocket(InetAddress.getLoopbackAddress(), listener.getLocalPort())) {
            s.getOutputStream().write("hello\n".getBytes());
            s.getOutputStream().flush();
            assertEquals("hello back", new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
        } finally {
            // Closing the listener first ends an accept that never got a client; join is bounded
            // so a stuck echo thread cannot hang the test.
            listener.close();
            echo.join(10000);
        }
        // One handshake gives one trust check, and the chain's first entry is the server's own
        // certificate.
        assertEquals(1, asked.size());
        assertEquals(serverCert, asked.get(0)[0]);
    }

    @Test
    public void newConnectionsTakeTheDefaultSocketFactory() throws Exception {
        // The default is static, so it is saved here and restored in finally to keep other tests
        // unaffected.
        SSLSocketFactory original = HttpsURLConnection.getDefaultSSLSocketFactory();
        javax.net.ssl.SSLContext context = javax.net.ssl.SSLContext.getInstance("TLS");
        // Null managers take platform defaults; the factory only needs to be a different instance
        // from the original.
        context.init(null, null, null);
        SSLSocketFactory other = context.getSocketFactory();
        try {
            HttpsURLConnection.setDefaultSSLSocketFactory(other);
            // The anonymous subclass only fills in the abstract members with stubs; nothing here
            // connects.
            HttpsURLConnection connection = new HttpsURLConnection(new URL("https://localhost/")) {
                public String getCipherSuite() {
                    return null;
                }

                public javax.security.cert.X509Certificate[] getServerCertificateChain() {
                    return null;
                }

                public void connect() {
                }

                public void disconnect() {
                }

                public boolean usingProxy() {
                    return false;
                }
            };
            assertSame(other, connection.getSSLSocketFactory());
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(original);
        }
    }
}
