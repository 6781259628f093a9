/*
 * Implements the JCA key store type "P12" on top of one Pkcs12Object, which engineLoad creates and
 * every other method reads or changes. Aliases are the object's friendly names, and an alias
 * counts as a key entry exactly when a private key can be found under it; otherwise it is a
 * certificate entry if a certificate can be found. Writing an entry first deletes whatever held
 * that alias and then adds entries to the object's key and certificate lists directly. engineStore
 * puts the given password on the object and writes it out.
 */
package com.tellanor.provider.pkcs12;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

import javax.naming.InvalidNameException;

/**
 * The "P12" key store: a thin join onto one Pkcs12Object. The store password protects the keys;
 * PKCS#12 keeps no dates, so every entry dates from when the store was loaded.
 */
public class PKCS12KeyStorePBES2 extends KeyStoreSpi
{
	/**
	 * Stays null until engineLoad runs, so load must come before any other call.
	 */
	private Pkcs12Object p12 = null;
	/**
	 * Creation date handed out for every alias.
	 */
	private Date loaded = null;

	@Override
	public void engineLoad(InputStream in, char[] password) throws IOException, CertificateException
	{
		// A null stream follows the KeyStore.load(null, password) convention: it gives an empty
		// store that keeps the password for a later store.
		p12 = in == null ? new Pkcs12Object(password) : new Pkcs12Object(in, password);
		loaded = new Date();
	}

	@Override
	public void engineStore(OutputStream out, char[] password) throws IOException
	{
		// The file is written under the password given here, not under the one used at load time.
		p12.password = password;
		p12.store(out);
	}

	@Override
	public Enumeration<String> engineAliases()
	{
		return Collections.enumeration(Arrays.asList(p12.getFriendlyNames()));
	}

	@Override
	public int engineSize()
	{
		return p12.getFriendlyNames().length;
	}

	@Override
	public boolean engineContainsAlias(String alias)
	{
		return Arrays.asList(p12.getFriendlyNames()).contains(alias);
	}

	@Override
	public Key engineGetKey(String alias, char[] password)
	{
		// A failed lookup becomes null; engineIsKeyEntry depends on this to tell key entries from
		// certificate entries.
		try
		{
			return p12.getPrivateKey(alias);
		}
		catch (KeyStoreException e)
		{
			return null;
		}
	}

	@Override
	public Certificate engineGetCertificate(String alias)
	{
		try
		{
			return p12.getCertificate(alias);
		}
		catch (KeyStoreException e)
		{
			return null;
		}
	}

	@Override
	public Certificate[] engineGetCertificateChain(String alias)
	{
		// Only chain[0] is kept by engineSetKeyEntry, so a chain has at most one certificate. It
		// is null for certificate entries, as KeyStore expects.
		Certificate c = engineGetCertificate(alias);
		return engineIsKeyEntry(alias) && c != null ? new Certificate[] { c } : null;
	}

	@Override
	public String engineGetCertificateAlias(Certificate cert)
	{
		// The first alias in friendly-name order whose certificate is equal wins, and a key
		// entry's own certificate can match too.
		for (String alias : p12.getFriendlyNames())
		{
			if (cert.equals(engineGetCertificate(alias)))
			{
				return alias;
			}
		}
		return null;
	}

	@Override
	public boolean engineIsKeyEntry(String alias)
	{
		return engineGetKey(alias, null) != null;
	}

	@Override
	public boolean engineIsCertificateEntry(String alias)
	{
		return !engineIsKeyEntry(alias) && engineGetCertificate(alias) != null;
	}

	/**
	 * The key and chain[0] are named alias and paired by the local key id that Pkcs12Object.add
	 * gives them.
	 */
	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException
	{
		try
		{
			// The id is computed before the delete, so a key or certificate that fails here leaves
			// the old entry in place.
			byte[] localKeyId = new KeyBagEntry((PrivateKey) key, chain[0]).getLocalKeyId();
			// Removes everything named alias, so the alias never appears twice.
			engineDeleteEntry(alias);
			p12.keyBagEntries.add(new KeyBagEntry(alias, localKeyId, (PrivateKey) key));
			p12.certBagEntries.add(new CertBagEntry(alias, localKeyId, chain[0]));
		}
		catch (InvalidNameException | CertificateException e)
		{
			throw new KeyStoreException(e);
		}
	}

	@Override
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException
	{
		throw new KeyStoreException("Setting an already protected key is not supported");
	}

	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException
	{
		try
		{
			engineDeleteEntry(alias);
			// A null local key id leaves the certificate paired with no key, so it is reported as
			// a certificate entry.
			p12.certBagEntries.add(new CertBagEntry(alias, null, cert));
		}
		catch (CertificateException e)
		{
			throw new KeyStoreException(e);
		}
	}

	@Override
	public void engineDeleteEntry(String alias)
	{
		p12.remove(alias);
	}

	@Override
	public Date engineGetCreationDate(String alias)
	{
		// Returns a copy, so a caller changing the Date cannot move the load time.
		return engineContainsAlias(alias) ? new Date(loaded.getTime()) : null;
	}
}
