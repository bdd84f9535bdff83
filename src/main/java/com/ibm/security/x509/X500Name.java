package com.ibm.security.x509;

import java.io.IOException;
import java.security.Principal;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

/**
 * An X.500 distinguished name, parsed from its DER encoding or its string form.
 */
public final class X500Name implements Principal {
    private final X500Principal principal;

    public X500Name(byte[] der) throws IOException {
        try {
            principal = new X500Principal(der);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage());
        }
    }

    public X500Name(String name) throws IOException {
        try {
            principal = new X500Principal(name);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage());
        }
    }

    /** The value of the most significant common name (CN) attribute, or null. */
    public String getCommonName() {
        try {
            String cn = null;
            // LdapName lists the RDNs from the least significant on
            for (Rdn rdn : new LdapName(principal.getName()).getRdns()) {
                if (rdn.getType().equalsIgnoreCase("CN")) {
                    cn = rdn.getValue().toString();
                }
            }
            return cn;
        } catch (InvalidNameException e) {
            return null;
        }
    }

    public String getName() {
        return principal.getName(X500Principal.RFC1779);
    }

    public boolean equals(Object o) {
        return o instanceof X500Name && principal.equals(((X500Name) o).principal);
    }

    public int hashCode() {
        return principal.hashCode();
    }

    public String toString() {
        return getName();
    }
}
