/*
 * Serves TLS key material from a java.security.KeyStore through the X509KeyManager interface. Each
 * constructor also loads the same store into an SslKeyStore and resets the flags of entries that
 * lack bit 0x4. A load failure is mapped by its reason code to UnrecoverableKeyException,
 * NoSuchAlgorithmException or KeyStoreException. Alias lookup, certificate chains and private keys
 * are read from the KeyStore itself. findAliases filters key entries by public-key algorithm and
 * optional issuers, and the choose methods return the first alias it yields.
 */
package com.ibm.jsse;

import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;

import javax.net.ssl.X509KeyManager;
import javax.security.auth.x500.X500Principal;

import com.ibm.sslite.SSLLiteStatusException;
import com.ibm.sslite.SslKeyStore;
import com.ibm.sslite.CertificateEntry;

final class KeyStoreKeyManager implements X509KeyManager
{
	/**
	 * Filled from the same KeyStore and password in the constructor, and left package-private so
	 * other classes in the package can reach it.
	 */
	SslKeyStore sslStore;
	private KeyStore keyStore;
	/**
	 * Kept by reference, not copied, and reused by getPrivateKey for every alias, so the caller's
	 * array must stay intact for later key lookups.
	 */
	private char[] password;

	/**
	 * Loads the store through SslKeyStore.load. The three-argument constructor below does the same
	 * steps but calls open with a JCE provider name.
	 */
	KeyStoreKeyManager( final KeyStore keyStore, final char[] password) throws KeyStoreException, java.security.NoSuchAlgorithmException, UnrecoverableKeyException {
		this.keyStore = keyStore;
		this.password = password;
		this.sslStore = new SslKeyStore();
		try {
			String storePassword;
			if (password == null) {
				storePassword = "";
			}
			else {
				storePassword = new String(password);
			}
			this.sslStore.load(keyStore, storePassword);
			final CertificateEntry[] entries = this.sslStore.getEntries(-1);
			for (int i = 0; i < entries.length; ++i) {
				// Entries with bit 0x4 set keep their flags, and every other entry is reset to 0.
				// For example, flags 0x5 stay 0x5 while flags 0x3 become 0.
				if ((this.sslStore.getEntryFlags(entries[i]) & 0x4) == 0x0) {
					this.sslStore.setEntryFlags(entries[i], 0);
				}
			}
		}
		catch (SSLLiteStatusException ex) {
			// Reason 3 maps to UnrecoverableKeyException, 23 to NoSuchAlgorithmException, and any
			// other reason to KeyStoreException; the caught exception is not chained as a cause.
			if (ex.reason == 3) {
				throw new UnrecoverableKeyException();
			}
			if (ex.reason == 23) {
				throw new java.security.NoSuchAlgorithmException();
			}
			throw new KeyStoreException();
		}
	}
	
	KeyStoreKeyManager(final KeyStore keyStore, final char[] password, final String jceProvider) throws KeyStoreException, java.security.NoSuchAlgorithmException, UnrecoverableKeyException {
		this.keyStore = keyStore;
		this.password = password;
		this.sslStore = new SslKeyStore();
		try {
			String storePassword;
			if (password == null) {
				storePassword = "";
			}
			else {
				storePassword = new String(password);
			}
			// open takes the provider name, which load in the other constructor does not.
			this.sslStore.open(keyStore, storePassword, jceProvider);
			final CertificateEntry[] entries = this.sslStore.getEntries(-1);
			for (int i = 0; i < entries.length; ++i) {
				if ((this.sslStore.getEntryFlags(entries[i]) & 0x4) == 0x0) {
					this.sslStore.setEntryFlags(entries[i], 0);
				}
			}
		}
		catch (SSLLiteStatusException ex) {
			if (ex.reason == 3) {
				throw new UnrecoverableKeyException();
			}
			if (ex.reason == 23) {
				throw new java.security.NoSuchAlgorithmException();
			}
			throw new KeyStoreException();
		}
	}
	
	// Collects key-entry aliases whose key algorithm matches and, if issuers are given, whose chain has a matching issuer
	private String[] findAliases(final String keyType, final Principal[] issuers, final boolean forServer) {
		// A null issuer array and an empty one both give 0 here, and 0 turns issuer filtering off.
		int length;
		if (issuers != null) {
			length = issuers.length;
		}
		else {
			length = 0;
		}
		// Keying by alias drops duplicates. Because values() has no defined order, the alias the
		// choose methods pick first need not follow the keystore's enumeration order.
		final HashMap<String, String> hashMap = new HashMap<String, String>();
		try {
			final Enumeration<String> aliases = this.keyStore.aliases();
			while (aliases.hasMoreElements()) {
				final String alias = aliases.nextElement();
				if (this.keyStore.isKeyEntry(alias)) {
					final Certificate[] certificateChain = this.keyStore.getCertificateChain(alias);
					// Skips entries with no chain, an empty chain, a non-X.509 leaf, or a leaf
					// whose public-key algorithm (e.g. "RSA") differs from keyType. A null keyType
					// throws NullPointerException here, and the catch below turns that into an
					// empty result.
					if (certificateChain == null || certificateChain.length == 0 || !(certificateChain[0] instanceof X509Certificate) || !keyType.equals(((X509Certificate)certificateChain[0]).getPublicKey().getAlgorithm())) {
						continue;
					}
					if (length == 0) {
						hashMap.put(alias, alias);
					}
					else {
						// Walks the chain from the leaf upward and accepts the alias once any
						// certificate's issuer name equals one of the requested issuers' names. A
						// non-X.509 certificate ends the walk for that alias.
						int certIndex = 0;
						while (certIndex < certificateChain.length) {
							if (!(certificateChain[certIndex] instanceof X509Certificate)) {
								break;
							}
							Principal principal;
							// When the property comparison holds, the issuer principal type
							// follows issuers[0] only: X500Principal if it is one, otherwise
							// getIssuerDN. All requested issuers are then compared by getName()
							// against that single form.
							if (System.getProperty(decode("")).compareTo(decode("")) >= 0) {
								if (issuers[0] instanceof X500Principal) {
									principal = ((X509Certificate)certificateChain[certIndex]).getIssuerX500Principal();
								}
								else {
									principal = ((X509Certificate)certificateChain[certIndex]).getIssuerDN();
								}
							}
							else {
								principal = ((X509Certificate)certificateChain[certIndex]).getIssuerDN();
							}
							boolean issuerMatches = false;
							for (int i = 0; i < length; ++i) {
								if (principal.getName().equals(issuers[i].getName())) {
									issuerMatches = true;
									break;
								}
							}
							if (issuerMatches) {
								hashMap.put(alias, alias);
								break;
							}
							++certIndex;
						}
					}
				}
			}
		}
		catch (Exception ex) {}
		// An exception ends the scan silently, but aliases gathered before it are still returned;
		// the result is never null.
		return hashMap.values().toArray(new String[hashMap.size()]);
	}
	
	@Override
	public String[] getClientAliases(final String keyType, final Principal[] issuers) {
		// Unlike getServerAliases, this does not reject a null keyType up front; findAliases then
		// returns an empty array.
		return this.findAliases(keyType, issuers, false);
	}
	
	@Override
	public String chooseClientAlias(final String[] keyTypes, final Principal[] issuers, final Socket socket)
	{
		if (keyTypes == null) {
			return null;
		}
		// Key types are tried in the caller's order, and the first alias of the earliest type with
		// any match is returned.
		for (int i = 0; i < keyTypes.length; ++i) {
			final String[] clientAliases = this.getClientAliases(keyTypes[i], issuers);
			if (clientAliases != null && clientAliases.length > 0) {
				return clientAliases[0];
			}
		}
		return null;
	}
	
	@Override
	public String[] getServerAliases(final String keyType, final Principal[] issuers) {
		if (keyType == null) {
			return null;
		}
		return this.findAliases(keyType, issuers, true);
	}
	
	@Override
	public String chooseServerAlias(final String keyType, final Principal[] issuers, final Socket socket) {
		if (keyType == null) {
			return null;
		}
		final String[] serverAliases = this.getServerAliases(keyType, issuers);
		if (serverAliases != null && serverAliases.length > 0) {
			return serverAliases[0];
		}
		return null;
	}
	
	@Override
	public X509Certificate[] getCertificateChain(final String alias) {
		if (alias == null) {
			return null;
		}
		try {
			// Only key entries qualify, so an alias holding just a trusted certificate yields
			// null.
			if (!this.keyStore.isKeyEntry(alias)) {
				return null;
			}
			final Certificate[] certificateChain = this.keyStore.getCertificateChain(alias);
			if (certificateChain != null) {
				if (certificateChain.length <= 0) {
					return null;
				}
				if (!(certificateChain[0] instanceof X509Certificate)) {
					return null;
				}
				// KeyStore may hand back a plain Certificate[] of X.509 certificates, where a
				// direct cast would throw ClassCastException. It is copied instead, and a later
				// non-X.509 element makes arraycopy throw, which the catch turns into null.
				if (!(certificateChain instanceof X509Certificate[])) {
					final X509Certificate[] x509Chain = new X509Certificate[certificateChain.length];
					System.arraycopy(certificateChain, 0, x509Chain, 0, x509Chain.length);
					return x509Chain;
				}
				return (X509Certificate[])certificateChain;
			}
		}
		catch (Exception ex) {}
		return null;
	}
	
	@Override
	public PrivateKey getPrivateKey(final String alias) {
		if (alias == null) {
			return null;
		}
		try {
			// A wrong password or a non-private key (ClassCastException) gives null through the
			// catch. An unknown alias also gives null, because getKey returns null and the cast
			// passes it through.
			return (PrivateKey)this.keyStore.getKey(alias, this.password);
		}
		catch (Exception ex) {
			return null;
		}
	}
	
	// XOR-decodes the string with a repeating five-value key
	private static String decode(final String s) {
		final char[] charArray = s.toCharArray();
		final int length = charArray.length;
		int n = 0;
		boolean b;
		if (length <= 1) {
			b = false;
		}
		else {
			b = true;
		}
		// The flag b stops the outer loop once n reaches length, while the inner loop handles one
		// character per pass.
		while (true) {
			if (b) {
				if (n >= length) {
					break;
				}
				b = false;
				if (true) {
					continue;
				}
			}
			char[] array = charArray;
			int n2 = n;
			while (true) {
				final char c = array[n2];
				int n3 = 0;
				// The key value is chosen by position modulo 5, so positions 5, 10 and so on reuse
				// the position-0 value. Applying the same XOR twice restores the input.
				switch (n % 5) {
				default: {
					n3 = 97;
					break;
				}
				case 0: {
					n3 = 12;
					break;
				}
				case 1: {
					n3 = 4;
					break;
				}
				case 2: {
					n3 = 34;
					break;
				}
				case 3: {
					n3 = 41;
					break;
				}
				}
				array[n2] = (char)(c ^ n3);
				++n;
				if (length == 0) {
					array = charArray;
					n2 = length;
				}
				else {
					b = true;
					break;
				}
			}
		}
		return new String(charArray);
	}
}
