/*
 * A private-key safe bag that keeps the key object next to its encoded bytes. When it is built
 * from a key and a certificate, the name is the certificate's CN and the id is the SHA-1 of the
 * certificate's public key, matching a CertBagEntry built from the same certificate.
 */
package com.tellanor.provider.pkcs12;

import java.security.PrivateKey;
import java.security.cert.Certificate;

import javax.naming.InvalidNameException;

class KeyBagEntry extends SafeBagEntry
{
	private PrivateKey sk;

	/**
	 * Stores only the encoded content; sk stays null.
	 */
	protected KeyBagEntry(String friendlyName, byte[] localKeyId, byte[] rawContent)
	{
		super(friendlyName, localKeyId, rawContent);
	}

	protected KeyBagEntry(String friendlyName, byte[] localKeyId, PrivateKey k)
	{
		super(friendlyName, localKeyId, k.getEncoded());
		this.sk = k;
	}

	protected KeyBagEntry(PrivateKey k, Certificate c) throws InvalidNameException
	{
		super(null, null, k.getEncoded());

		setFriendlyName(c);
		setLocalKeyId(c.getPublicKey());
		this.sk = k;
	}

	protected PrivateKey getPrivateKey()
	{
		return sk;
	}

	@Override
	protected String getContentString()
	{
		return "key: " + sk.toString();
	}
}
