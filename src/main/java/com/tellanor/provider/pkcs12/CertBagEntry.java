/*
 * A certificate safe bag that keeps the certificate object next to the encoded bytes held by the
 * base class. Constructors either take the name and id as given, or derive the name from the
 * certificate subject's CN and the id from its public key. For an attribute certificate, the name
 * is built from the base certificate's CN instead.
 */
package com.tellanor.provider.pkcs12;

import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

import javax.naming.InvalidNameException;

class CertBagEntry extends SafeBagEntry
{
	Certificate cert = null;

	/**
	 * Stores only the encoded content; cert stays null until it is assigned through the
	 * package-visible field.
	 */
	protected CertBagEntry(String friendlyName, byte[] localKeyId, byte[] rawContent)
	{
		super(friendlyName, localKeyId, rawContent);
	}

	protected CertBagEntry(String friendlyName, byte[] localKeyId, Certificate cert)
			throws CertificateEncodingException
	{
		super(friendlyName, localKeyId, cert.getEncoded());
		this.cert = cert;
	}

	protected CertBagEntry(Certificate c) throws CertificateEncodingException, InvalidNameException
	{
		super(null, null, c.getEncoded());

		setFriendlyName(c);
		setLocalKeyId(c.getPublicKey());
		this.cert = c;
	}

	protected CertBagEntry(Certificate attrCert, Certificate baseCert) throws CertificateEncodingException,
			InvalidNameException
	{
		super(null, null, attrCert.getEncoded());

		// The name becomes the prefix plus the base certificate's CN. No local key id is set, so
		// the entry keeps a wrapped null id, which getLocalKeyIds skips.
		setFriendlyName("Enhanced_rights_certificate_for_", baseCert);
		this.cert = attrCert;
	}

	protected Certificate getCertificate()
	{
		return cert;
	}

	@Override
	protected String getContentString()
	{
		return "certificate: " + cert.toString();
	}
}
