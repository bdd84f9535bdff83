/*
 * Uses the JDK keytool in a temporary folder to build a CA, a mid certificate signed by the CA, a
 * leaf signed by mid and an unrelated self-signed certificate. It then checks that
 * BaseAuthenticator.validatePeerChain, trusting only the CA, accepts the leaf-mid chain and
 * refuses the same mid above the unrelated certificate. Each keytool call runs as a child process,
 * and the store field must be set before the first one.
 */
package com.ibm.sslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Peer chains judged by the trusted entries of a BaseAuthenticator. */
public class BaseAuthenticatorTest {
    /**
     * TemporaryFolder deletes the keystore and certificate files after the test.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private File store;

    /**
     * Every command gets the same keystore, password and PKCS12 type appended, and an exit code
     * other than 0 fails the test.
     */
    private void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + "/bin/keytool");
        command.addAll(Arrays.asList(args));
        command.addAll(Arrays.asList("-keystore", store.getPath(), "-storepass", "secret", "-storetype", "PKCS12"));
        // Output is merged and discarded, so the test never has to read the child's pipes while it
        // waits.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(0, p.waitFor());
    }

    private CertificateEntry entry(String name) throws Exception {
        return new CertificateEntry(Files.readAllBytes(new File(dir.getRoot(), name).toPath()), null);
    }

    /** A chain whose top is issued by a trusted CA is refused where its leaf was not signed by that top. */
    @Test
    public void leafNotSignedByTheNextCertificateIsRefused() throws Exception {
        store = new File(dir.getRoot(), "keys.p12");
        // Each alias gets its own RSA key pair and a self-signed certificate valid for two days.
        for (String alias : new String[] {"ca", "mid", "leaf", "other"})
            keytool("-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + alias, "-validity", "2");
        // Each pair is {issuer, subject}: ca signs mid's request, then mid signs leaf's, so
        // mid.cer exists before leaf is signed with mid's key.
        String[][] signs = {{"ca", "mid"}, {"mid", "leaf"}};
        for (String[] s : signs) {
            keytool("-certreq", "-alias", s[1], "-file", new File(dir.getRoot(), s[1] + ".csr").getPath());
            // bc:c sets the basic-constraints CA flag on each certificate issued here.
            keytool("-gencert", "-alias", s[0], "-infile", new File(dir.getRoot(), s[1] + ".csr").getPath(),
                    "-outfile", new File(dir.getRoot(), s[1] + ".cer").getPath(), "-ext", "bc:c");
        }
        // The CA and the unrelated certificate are exported self-signed; only ca.cer is made
        // trusted.
        keytool("-exportcert", "-alias", "ca", "-file", new File(dir.getRoot(), "ca.cer").getPath());
        keytool("-exportcert", "-alias", "other", "-file", new File(dir.getRoot(), "other.cer").getPath());

        BaseAuthenticator trusting = new BaseAuthenticator();
        trusting.addEntry(entry("ca.cer"), BaseAuthenticator.TRUSTED);

        CertificateEntry good = entry("leaf.cer");
        // mid.cer is attached to the leaf entry to form the chain leaf, mid, whose top is issued
        // by the trusted CA.
        entry("mid.cer").attachTo(good, false);
        assertTrue(trusting.validatePeerChain(good, true));

        // other.cer was not signed by mid, so this chain breaks at its first link even though mid
        // above it leads to the trusted CA.
        CertificateEntry forged = entry("other.cer");
        entry("mid.cer").attachTo(forged, false);
        assertFalse(trusting.validatePeerChain(forged, true));
    }
}
