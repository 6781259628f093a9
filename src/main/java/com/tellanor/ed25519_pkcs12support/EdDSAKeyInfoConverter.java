/*
 * Turns ASN.1 key-info structures into EdDSA keys, always using the "ed25519-sha-512" named curve
 * spec. Private keys come back as BCEdDSAPrivatekey so they can carry PKCS#12 bag attributes, and
 * public keys come back as plain EdDSAPublicKey.
 */
package com.tellanor.ed25519_pkcs12support;

import com.tellanor.ed25519phcommon.EdDSAPublicKey;
import com.tellanor.ed25519phcommon.spec.EdDSANamedCurveTable;
import com.tellanor.ed25519phcommon.spec.EdDSAPrivateKeySpec;
import com.tellanor.ed25519phcommon.spec.EdDSAPublicKeySpec;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.PublicKey;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jcajce.provider.util.AsymmetricKeyInfoConverter;

public class EdDSAKeyInfoConverter implements AsymmetricKeyInfoConverter
{

	public PrivateKey generatePrivate(PrivateKeyInfo keyInfo) throws IOException
	{
		// The parsed private key must be an OCTET STRING, because any other ASN.1 type makes the
		// cast throw ClassCastException; its octets become the private key bytes of the spec.
		EdDSAPrivateKeySpec keyspec = new EdDSAPrivateKeySpec(((DEROctetString) keyInfo.parsePrivateKey()).getOctets(),
				EdDSANamedCurveTable.getByName("ed25519-sha-512"));
		return new BCEdDSAPrivatekey(keyspec);
	}

	public PublicKey generatePublic(SubjectPublicKeyInfo keyInfo) throws IOException
	{
		// The contents of the public key bit string are passed unchanged as the public key bytes.
		EdDSAPublicKeySpec keySpec = new EdDSAPublicKeySpec(keyInfo.getPublicKeyData().getOctets(),
				EdDSANamedCurveTable.getByName("ed25519-sha-512"));
		return new EdDSAPublicKey(keySpec);
	}

}
