/*
 * Base class for both kinds of safe-bag entry, holding a friendly name, a local key id wrapped in
 * ByteArray, and the encoded content. Subclasses can take the name from the CN of an X.509
 * certificate subject and the id from a SHA-1 digest of a public key's bit string. They supply the
 * content text that toString appends.
 */
package com.tellanor.provider.pkcs12;

import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.util.DigestFactory;

abstract class SafeBagEntry
{
	private String friendlyName = null;
	private ByteArray localKeyId = null;
	protected byte[] rawContent = null;

	protected SafeBagEntry(String friendlyName, byte[] localKeyId, byte[] rawContent)
	{
		this.friendlyName = friendlyName;
		// The id is always wrapped, even when null, so getLocalKeyIdByteArray never returns null.
		this.localKeyId = new ByteArray(localKeyId);
		this.rawContent = rawContent;
	}

	protected String getFriendlyName()
	{
		return this.friendlyName;
	}

	protected byte[] getLocalKeyId()
	{
		return this.localKeyId.getByteArray();
	}

	protected ByteArray getLocalKeyIdByteArray()
	{
		return localKeyId;
	}

	protected void setFriendlyName(Certificate c) throws InvalidNameException
	{
		// An empty prefix, so the name is just the CN.
		setFriendlyName("", c);
	}

	protected void setFriendlyName(String addString, Certificate c) throws InvalidNameException
	{
		String name = null;
		// Only X509Certificate instances are accepted; any other Certificate type causes an
		// IllegalArgumentException.
		if (X509Certificate.class.isAssignableFrom(c.getClass()))
		{
			X509Certificate cert = (X509Certificate) c;
			// getName() returns the RFC 2253 form, which LdapName parses; a malformed name throws
			// InvalidNameException.
			String subjectDN = cert.getSubjectX500Principal().getName();
			LdapName ln = new LdapName(subjectDN);
			for (Rdn rdn : ln.getRdns())
			{
				// getRdns lists RDNs from the rightmost to the leftmost, so for "CN=a,OU=x,CN=b"
				// the loop picks "b".
				if (rdn.getType().equalsIgnoreCase("CN"))
				{
					name = (String) rdn.getValue();
					break;
				}
			}
			// If the subject has no CN, name stays null and the string "null" is appended, for
			// example "Enhanced_rights_certificate_for_null".
			this.friendlyName = addString + name;
		}
		else
		{
			throw new IllegalArgumentException("Argument has type " + c.getClass().getName() + ", expected: X509Certificate");
		}
	}

	protected void setLocalKeyId(PublicKey pk)
	{
		SubjectKeyIdentifier ski = createSubjectKeyId(pk);
		// Replaces any id given to the constructor.
		localKeyId = new ByteArray(ski.getKeyIdentifier());
	}

	private static SubjectKeyIdentifier createSubjectKeyId(PublicKey pubKey)
	{
		try
		{
			SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(pubKey.getEncoded());
			return new SubjectKeyIdentifier(getDigest(info));
		}
		catch (Exception e)
		{
			// Any failure while parsing the key encoding or building the identifier is rethrown as
			// an unchecked RuntimeException.
			throw new RuntimeException("error creating key", e);
		}
	}

	private static byte[] getDigest(SubjectPublicKeyInfo spki)
	{
		Digest digest = DigestFactory.createSHA1();
		byte[] resBuf = new byte[digest.getDigestSize()];

		// Only the contents of the public key bit string are hashed, not the algorithm identifier,
		// so the id depends only on the key bits and is 20 bytes long.
		byte[] bytes = spki.getPublicKeyData().getBytes();
		digest.update(bytes, 0, bytes.length);
		digest.doFinal(resBuf, 0);
		return resBuf;
	}

	/**
	 * Supplies the type-specific text that toString appends after the name and id lines.
	 */
	protected abstract String getContentString();

	@Override
	public String toString()
	{
		String ret = new String();
		ret += "friendlyName: " + (friendlyName != null ? friendlyName : "NULL") + "\n";
		ret += "localKeyId: " + (localKeyId != null ? localKeyId.toString() : "NULL") + "\n";
		ret += getContentString();
		return ret;
	}
}
