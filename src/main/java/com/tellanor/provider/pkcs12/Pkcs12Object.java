/*
 * Manages the key and certificate safe bags held in the inherited keyBagEntries and certBagEntries
 * lists. Entries are added from keys and certificates, removed or looked up by friendly name or
 * local key id, and counted. Single-result lookups collect distinct matches and throw
 * KeyStoreException unless exactly one is found. Listing methods drop duplicates and keep the
 * order in which items were first seen. Loading from a stream happens in the superclass
 * constructor.
 */
package com.tellanor.provider.pkcs12;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.naming.InvalidNameException;

public class Pkcs12Object extends Pkcs12ObjectFromBC
{
	/**
	 * Chooses which list counting and id listing consult; All means both lists.
	 */
	public enum BagType
	{
		KeyBag, CertBag, All
	};

	// ctors

	public Pkcs12Object(char[] password)
	{
		super(password);
	}

	public Pkcs12Object(InputStream in, char[] password) throws CertificateEncodingException, IOException
	{
		super(in, password);
	}

	// methods

	public void add(PrivateKey k, Certificate c) throws InvalidNameException, CertificateEncodingException
	{
		// A null argument is ignored silently and nothing is added.
		if (k == null || c == null)
		{
			return;
		}

		// The key entry and the certificate entry get the same friendly name and the same local
		// key id, both derived from c, and this is what pairs them for lookup by either value.
		KeyBagEntry kbe = new KeyBagEntry(k, c);
		keyBagEntries.add(kbe);

		CertBagEntry cbe = new CertBagEntry(c);
		certBagEntries.add(cbe);
	}

	public void add(Certificate c) throws CertificateEncodingException, InvalidNameException
	{
		if (c == null)
		{
			return;
		}

		CertBagEntry cbe = new CertBagEntry(c);
		certBagEntries.add(cbe);
	}

	public void add(Certificate attrCert, Certificate baseCert) throws CertificateEncodingException,
			InvalidNameException
	{
		if (attrCert == null || baseCert == null)
		{
			return;
		}

		// The attribute certificate gets a name from the base certificate but no local key id.
		CertBagEntry cbe = new CertBagEntry(attrCert, baseCert);
		certBagEntries.add(cbe);
	}

	public void remove(String friendlyName)
	{
		if (friendlyName == null)
		{
			return;
		}

		// Matches are collected first and removed afterwards with removeAll, so neither list is
		// changed while it is being iterated; every entry with the name is removed from both
		// lists.
		Iterator<KeyBagEntry> keyIt = keyBagEntries.iterator();
		ArrayList<KeyBagEntry> keysToRemove = new ArrayList<>();
		while (keyIt.hasNext())
		{
			KeyBagEntry kbe = keyIt.next();
			if (kbe.getFriendlyName().equals(friendlyName))
			{
				keysToRemove.add(kbe);
			}
		}
		keyBagEntries.removeAll(keysToRemove);

		Iterator<CertBagEntry> certIt = certBagEntries.iterator();
		ArrayList<CertBagEntry> certsToRemove = new ArrayList<>();
		while (certIt.hasNext())
		{
			CertBagEntry cbe = certIt.next();
			if (cbe.getFriendlyName().equals(friendlyName))
			{
				certsToRemove.add(cbe);
			}
		}
		certBagEntries.removeAll(certsToRemove);
	}

	public void remove(byte[] localKeyId)
	{
		if (localKeyId == null)
		{
			return;
		}

		// Wrapped once, so each entry's wrapped id is compared to it through ByteArray.equals.
		ByteArray ba = new ByteArray(localKeyId);

		// remove all matching key entries
		Iterator<KeyBagEntry> keyIt = keyBagEntries.iterator();
		ArrayList<KeyBagEntry> keysToRemove = new ArrayList<>();
		while (keyIt.hasNext())
		{
			KeyBagEntry kbe = keyIt.next();
			if (kbe.getLocalKeyIdByteArray().equals(ba))
			{
				keysToRemove.add(kbe);
			}
		}
		keyBagEntries.removeAll(keysToRemove);

		// remove all matching certificate entries
		Iterator<CertBagEntry> certIt = certBagEntries.iterator();
		ArrayList<CertBagEntry> certsToRemove = new ArrayList<>();
		while (certIt.hasNext())
		{
			CertBagEntry cbe = certIt.next();
			if (cbe.getLocalKeyIdByteArray().equals(ba))
			{
				certsToRemove.add(cbe);
			}
		}
		certBagEntries.removeAll(certsToRemove);
	}

	public String[] getFriendlyNames()
	{
		// find all key entries
		Iterator<KeyBagEntry> keyIt = keyBagEntries.iterator();
		// Key names are collected first and certificate names after them, each name only once; a
		// key and the certificate added with it share a name and yield a single item.
		ArrayList<String> list = new ArrayList<>();
		while (keyIt.hasNext())
		{
			KeyBagEntry kbe = keyIt.next();
			String friendlyName = kbe.getFriendlyName();
			if (!list.contains(friendlyName))
			{
				list.add(friendlyName);
			}
		}

		// find all certificate entries
		Iterator<CertBagEntry> certIt = certBagEntries.iterator();
		while (certIt.hasNext())
		{
			CertBagEntry cbe = certIt.next();
			String friendlyName = cbe.getFriendlyName();
			if (!list.contains(friendlyName))
			{
				list.add(friendlyName);
			}
		}

		return list.toArray(new String[0]);
	}

	public byte[][] getLocalKeyIds()
	{
		return getLocalKeyIds(BagType.All);
	}

	public byte[][] getLocalKeyIds(BagType type)
	{
		if (type == null)
		{
			// A null type returns null, not an empty array.
			return null;
		}

		ArrayList<ByteArray> list = new ArrayList<>();

		// find all key entries
		if (BagType.KeyBag.equals(type) || BagType.All.equals(type))
		{
			Iterator<KeyBagEntry> keyIt = keyBagEntries.iterator();
			while (keyIt.hasNext())
			{
				KeyBagEntry kbe = keyIt.next();
				ByteArray localKeyId = kbe.getLocalKeyIdByteArray();
				if (!list.contains(localKeyId))
				{
					list.add(localKeyId);
				}
			}
		}

		// find all certificate entries
		if (BagType.CertBag.equals(type) || BagType.All.equals(type))
		{
			Iterator<CertBagEntry> certIt = certBagEntries.iterator();
			while (certIt.hasNext())
			{
				CertBagEntry cbe = certIt.next();
				ByteArray localKeyId = cbe.getLocalKeyIdByteArray();
				// Only certificate entries are filtered for a null id; this excludes attribute
				// certificate entries, which never get one.
				if (!list.contains(localKeyId) && localKeyId.getByteArray() != null) // accept local key id only if not null
				{
					list.add(localKeyId);
				}
			}
		}

		ArrayList<byte[]> byteArrays = new ArrayList<>();
		// Unwraps the collected ids back to plain byte arrays in first-seen order.
		for (Iterator<ByteArray> byteArrayIt = list.iterator(); byteArrayIt.hasNext();)
		{
			byteArrays.add(byteArrayIt.next().getByteArray());
		}
		return byteArrays.toArray(new byte[0][]);
	}

	public PrivateKey[] getPrivateKeys()
	{
		Iterator<KeyBagEntry> keyIt = keyBagEntries.iterator();
		ArrayList<PrivateKey> list = new ArrayList<>();
		while (keyIt.hasNext())
		{
			KeyBagEntry kbe = keyIt.next();
			PrivateKey k = kbe.getPrivateKey();
			// Duplicates are collapsed by PrivateKey.equals, so one key stored in several entries
			// is returned once.
			if (!list.contains(k))
			{
				list.add(k);
			}
		}
		return list.toArray(new PrivateKey[0]);
	}

	public PrivateKey getPrivateKey(String friendlyName) throws KeyStoreException
	{
		if (friendlyName == null)
		{
			return null;
		}
		Iterator<KeyBagEntry> keyIt = keyBagEntries.iterator();
		ArrayList<PrivateKey> list = new ArrayList<>();
		while (keyIt.hasNext())
		{
			KeyBagEntry kbe = keyIt.next();
			if (kbe.getFriendlyName().equals(friendlyName))
			{
				PrivateKey k = kbe.getPrivateKey();
				if (!list.contains(k))
				{
					list.add(k);
				}
			}
		}
		// Example: two different keys under one name give "Found 2 key entries, expected 1", and
		// an unknown name gives "Found 0"; the same key stored twice counts as one match and is
		// returned.
		if (list.size() != 1)
		{
			throw new KeyStoreException("Found " + list.size() + " key entries, expected 1");
		}

		return list.get(0);
	}

	public PrivateKey getPrivateKey(byte[] localKeyId) throws KeyStoreException
	{
		if (localKeyId == null)
		{
			return null;
		}
		Iterator<KeyBagEntry> keyIt = keyBagEntries.iterator();
		ArrayList<PrivateKey> list = new ArrayList<>();
		while (keyIt.hasNext())
		{
			KeyBagEntry kbe = keyIt.next();
			// A new ByteArray is built for every entry, and matching relies on ByteArray.equals.
			if (kbe.getLocalKeyIdByteArray().equals(new ByteArray(localKeyId)))
			{
				PrivateKey k = kbe.getPrivateKey();
				if (!list.contains(k))
				{
					list.add(k);
				}
			}
		}
		if (list.size() != 1)
		{
			throw new KeyStoreException("Found " + list.size() + " key entries, expected 1");
		}

		return list.get(0);
	}

	public Certificate[] getCertificates()
	{
		Iterator<CertBagEntry> certIt = certBagEntries.iterator();
		ArrayList<Certificate> list = new ArrayList<>();
		while (certIt.hasNext())
		{
			CertBagEntry cbe = certIt.next();
			cbe.toString();
			Certificate c = cbe.getCertificate();
			if (!list.contains(c))
			{
				list.add(c);
			}
		}
		return list.toArray(new Certificate[0]);
	}

	public Certificate getCertificate(byte[] localKeyId) throws KeyStoreException
	{
		if (localKeyId == null)
		{
			return null;
		}
		Iterator<CertBagEntry> certIt = certBagEntries.iterator();
		ArrayList<Certificate> list = new ArrayList<>();
		while (certIt.hasNext())
		{
			CertBagEntry cbe = certIt.next();
			if (cbe.getLocalKeyIdByteArray().equals(new ByteArray(localKeyId)))
			{
				Certificate c = cbe.getCertificate();
				if (!list.contains(c))
				{
					list.add(c);
				}
			}
		}
		// Same rule as the key lookups: zero or several distinct certificates with this id throw
		// an exception.
		if (list.size() != 1)
		{
			throw new KeyStoreException("Found " + list.size() + " certificate entries, expected 1");
		}

		return list.get(0);
	}

	public Certificate getCertificate(String friendlyName) throws KeyStoreException
	{
		if (friendlyName == null)
		{
			return null;
		}
		Iterator<CertBagEntry> certIt = certBagEntries.iterator();
		ArrayList<Certificate> list = new ArrayList<>();
		while (certIt.hasNext())
		{
			CertBagEntry cbe = certIt.next();
			if (cbe.getFriendlyName().equals(friendlyName))
			{
				Certificate c = cbe.getCertificate();
				if (!list.contains(c))
				{
					list.add(c);
				}
			}
		}

		// Distinctness is decided by Certificate.equals, so the same certificate in two bags still
		// counts as one.
		if (list.size() != 1)
		{
			throw new KeyStoreException("Found " + list.size() + " certificate entries, expected 1");
		}

		return list.get(0);
	}

	public int getSafeBagCount()
	{
		return getSafeBagCount(BagType.All);
	}

	public int getSafeBagCount(BagType type)
	{
		// Example: with 2 certificate bags and 1 key bag, All gives 3, CertBag gives 2 and KeyBag
		// gives 1; a null type matches neither branch and gives 0.
		int ret = 0;
		if (BagType.CertBag.equals(type) || BagType.All.equals(type))
		{
			ret += certBagEntries.size();
		}
		if (BagType.KeyBag.equals(type) || BagType.All.equals(type))
		{
			ret += keyBagEntries.size();
		}
		return ret;
	}

}
