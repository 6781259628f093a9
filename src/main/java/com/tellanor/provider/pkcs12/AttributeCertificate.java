/*
 * Adapts a Bouncy Castle X.509 attribute certificate holder to the java.security.cert.Certificate
 * API, so it can be stored and handled like other certificates. Encoding returns the holder's DER
 * bytes. Verification builds a JCA content verifier from the given public key, optionally bound to
 * a named provider, and checks the holder's signature with it. getPublicKey always returns null,
 * so callers that need a key, for example to derive a local key id, cannot use this type.
 */
package com.tellanor.provider.pkcs12;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import org.bouncycastle.cert.CertException;
import org.bouncycastle.cert.X509AttributeCertificateHolder;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

public class AttributeCertificate extends Certificate
{
	private X509AttributeCertificateHolder aCertHolder = null;

	public AttributeCertificate(X509AttributeCertificateHolder aCertHolder)
	{
		// This string is what getType() reports for these certificates.
		super("AtributeCertificate");
		this.aCertHolder = aCertHolder;
	}

	public X509AttributeCertificateHolder getCertHolder()
	{
		return aCertHolder;
	}

	@Override
	public byte[] getEncoded()
	{
		try
		{
			// Encoding failures are rethrown as an unchecked RuntimeException wrapping the
			// IOException.
			return aCertHolder.toASN1Structure().getEncoded("DER");
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	@Override
	public void verify(PublicKey key) throws NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException,
			SignatureException, CertificateException
	{
		// A null provider name makes the two-argument overload use default JCA provider selection.
		verify(key, (String) null);
	}

	@Override
	public void verify(PublicKey key, String sigProvider) throws NoSuchAlgorithmException, InvalidKeyException,
			NoSuchProviderException, SignatureException
	{
		JcaContentVerifierProviderBuilder builder = new JcaContentVerifierProviderBuilder();
		if (sigProvider != null)
		{
			builder.setProvider(sigProvider);
		}

		ContentVerifierProvider verifierProvider;
		try
		{
			verifierProvider = builder.build(key);
		}
		catch (OperatorCreationException e)
		{
			// Failures to build the verifier and failures to check the signature are both turned
			// into SignatureException, so callers handle a single type.
			throw new SignatureException(e);
		}

		try
		{
			if (!aCertHolder.isSignatureValid(verifierProvider))
			{
				throw new SignatureException("Invalid signature");
			}
		}
		catch (CertException e)
		{
			throw new SignatureException(e);
		}
	}

	@Override
	public PublicKey getPublicKey()
	{
		// Always null, even though the certificate itself is held.
		return null;
	}

	@Override
	public String toString()
	{
		return aCertHolder.toString();
	}

}
