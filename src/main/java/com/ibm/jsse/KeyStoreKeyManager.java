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
	SslKeyStore sslStore;
	private KeyStore keyStore;
	private char[] password;

	KeyStoreKeyManager( final KeyStore keyStore, final char[] password) throws KeyStoreException, java.security.NoSuchAlgorithmException, UnrecoverableKeyException {
		this.keyStore = keyStore;
		this.password = password;
		this.sslStore = new SslKeyStore();
		try {
			String s;
			if (password == null) {
				s = "";
			}
			else {
				s = new String(password);
			}
			this.sslStore.load(keyStore, s);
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
	
	KeyStoreKeyManager(final KeyStore keyStore, final char[] password, final String s) throws KeyStoreException, java.security.NoSuchAlgorithmException, UnrecoverableKeyException {
		this.keyStore = keyStore;
		this.password = password;
		this.sslStore = new SslKeyStore();
		try {
			String s2;
			if (password == null) {
				s2 = "";
			}
			else {
				s2 = new String(password);
			}
			this.sslStore.open(keyStore, s2, s);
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
	private String[] findAliases(final String s, final Principal[] array, final boolean b) {
		int length;
		if (array != null) {
			length = array.length;
		}
		else {
			length = 0;
		}
		final HashMap<String, String> hashMap = new HashMap<String, String>();
		try {
			final Enumeration<String> aliases = this.keyStore.aliases();
			while (aliases.hasMoreElements()) {
				final String s2 = aliases.nextElement();
				if (this.keyStore.isKeyEntry(s2)) {
					final Certificate[] certificateChain = this.keyStore.getCertificateChain(s2);
					if (certificateChain == null || certificateChain.length == 0 || !(certificateChain[0] instanceof X509Certificate) || !s.equals(((X509Certificate)certificateChain[0]).getPublicKey().getAlgorithm())) {
						continue;
					}
					if (length == 0) {
						hashMap.put(s2, s2);
					}
					else {
						int n = 0;
						while (n < certificateChain.length) {
							if (!(certificateChain[n] instanceof X509Certificate)) {
								break;
							}
							Principal principal;
							if (System.getProperty(decode("")).compareTo(decode("")) >= 0) {
								if (array[n] instanceof X500Principal) {
									principal = ((X509Certificate)certificateChain[n]).getIssuerX500Principal();
								}
								else {
									principal = ((X509Certificate)certificateChain[n]).getIssuerDN();
								}
							}
							else {
								principal = ((X509Certificate)certificateChain[n]).getIssuerDN();
							}
							boolean b3 = false;
							for (int i = 0; i < length; ++i) {
								if (principal.getName().equals(array[i].getName())) {
									b3 = true;
									break;
								}
							}
							if (b3) {
								hashMap.put(s2, s2);
								break;
							}
							++n;
						}
					}
				}
			}
		}
		catch (Exception ex2) {}
		return hashMap.values().toArray(new String[hashMap.size()]);
	}
	
	@Override
	public String[] getClientAliases(final String s, final Principal[] array) {
		return this.findAliases(s, array, false);
	}
	
	@Override
	public String chooseClientAlias(final String[] array, final Principal[] array2, final Socket socket)
	{
		if (array == null) {
			return null;
		}
		for (int i = 0; i < array.length; ++i) {
			final String[] clientAliases = this.getClientAliases(array[i], array2);
			if (clientAliases != null && clientAliases.length > 0) {
				return clientAliases[0];
			}
		}
		return null;
	}
	
	@Override
	public String[] getServerAliases(final String s, final Principal[] array) {
		if (s == null) {
			return null;
		}
		return this.findAliases(s, array, true);
	}
	
	@Override
	public String chooseServerAlias(final String s, final Principal[] array, final Socket socket) {
		if (s == null) {
			return null;
		}
		final String[] serverAliases = this.getServerAliases(s, array);
		if (serverAliases != null && serverAliases.length > 0) {
			return serverAliases[0];
		}
		return null;
	}
	
	@Override
	public X509Certificate[] getCertificateChain(final String s) {
		if (s == null) {
			return null;
		}
		try {
			if (!this.keyStore.isKeyEntry(s)) {
				return null;
			}
			final Certificate[] certificateChain = this.keyStore.getCertificateChain(s);
			if (certificateChain != null) {
				if (certificateChain.length <= 0) {
					return null;
				}
				if (!(certificateChain[0] instanceof X509Certificate)) {
					return null;
				}
				if (!(certificateChain instanceof X509Certificate[])) {
					final X509Certificate[] array = new X509Certificate[certificateChain.length];
					System.arraycopy(certificateChain, 0, array, 0, array.length);
					return array;
				}
				return (X509Certificate[])certificateChain;
			}
		}
		catch (Exception ex) {}
		return null;
	}
	
	@Override
	public PrivateKey getPrivateKey(final String s) {
		if (s == null) {
			return null;
		}
		try {
			return (PrivateKey)this.keyStore.getKey(s, this.password);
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
