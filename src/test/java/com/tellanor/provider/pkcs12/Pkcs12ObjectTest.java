/*
 * Tests the PKCS#12 object directly: write-read round trips of keys, X.509 certificates and
 * attribute certificates, lookup by friendly name and by local key id, removal, failed lookups, a
 * wrong password, Ed25519 keys keeping their bag attributes, and attribute-certificate signatures.
 * The public static helpers make key pairs and one-day self-signed certificates, and the provider
 * test reuses them.
 */
package com.tellanor.provider.pkcs12;

import static org.junit.jupiter.api.Assertions.*;

import com.tellanor.ed25519_pkcs12support.BCEdDSAPrivatekey;
import com.tellanor.ed25519phcommon.EdDSAPublicKey;
import com.tellanor.provider.pkcs12.Pkcs12Object.BagType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStoreException;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.AttributeCertificateHolder;
import org.bouncycastle.cert.AttributeCertificateIssuer;
import org.bouncycastle.cert.X509v2AttributeCertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

public class Pkcs12ObjectTest
{
	/**
	 * A separate provider instance from the production one, used only to make test keys and
	 * certificates.
	 */
	static final BouncyCastleProvider BC = new BouncyCastleProvider();
	public static final char[] PASSWORD = "secret".toCharArray();
	/**
	 * One day in milliseconds, the validity length of every test certificate.
	 */
	static final long DAY = 86400000L;

	public static KeyPair keyPair(String algorithm) throws Exception
	{
		return KeyPairGenerator.getInstance(algorithm, BC).generateKeyPair();
	}

	public static X509Certificate certificate(String cn, KeyPair kp, String signatureAlgorithm) throws Exception
	{
		X500Name name = new X500Name("CN=" + cn);
		// Self-signed: issuer and subject are the same name, the serial is 1, and the certificate
		// is valid from now for one day.
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(),
				new Date(System.currentTimeMillis() + DAY), name, kp.getPublic());
		return new JcaX509CertificateConverter().setProvider(BC)
				.getCertificate(builder.build(new JcaContentSignerBuilder(signatureAlgorithm).setProvider(BC).build(kp.getPrivate())));
	}

	static AttributeCertificate attributeCertificate(X509Certificate base, KeyPair signer) throws Exception
	{
		// The holder refers to the base certificate and the issuer is a fixed name; the signer
		// must hold an RSA key because of SHA256withRSA.
		X509v2AttributeCertificateBuilder builder = new X509v2AttributeCertificateBuilder(
				new AttributeCertificateHolder(new JcaX509CertificateHolder(base)),
				new AttributeCertificateIssuer(new X500Name("CN=issuer")), BigInteger.TEN, new Date(),
				new Date(System.currentTimeMillis() + DAY));
		return new AttributeCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(BC).build(signer.getPrivate())));
	}

	/**
	 * Writes with the object's own password but reads with the one passed in, which lets
	 * wrongPasswordFails use a mismatch.
	 */
	static Pkcs12Object writeAndRead(Pkcs12Object p12, char[] password) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		p12.store(out);
		return new Pkcs12Object(new ByteArrayInputStream(out.toByteArray()), password);
	}

	@Test
	public void entriesSurviveWriteAndRead() throws Exception
	{
		KeyPair alice = keyPair("RSA");
		X509Certificate aliceCert = certificate("alice", alice, "SHA256withRSA");
		X509Certificate bobCert = certificate("bob", keyPair("EC"), "SHA256withECDSA");
		AttributeCertificate attrCert = attributeCertificate(aliceCert, alice);
		Pkcs12Object p12 = new Pkcs12Object(PASSWORD);
		p12.add(alice.getPrivate(), aliceCert);
		p12.add(bobCert);
		// Adds the attribute certificate together with its base certificate; the expected name
		// below is built from the base certificate's common name.
		p12.add(attrCert, aliceCert);

		Pkcs12Object back = writeAndRead(p12, PASSWORD);
		assertArrayEquals(new String[] { "alice", "bob", "Enhanced_rights_certificate_for_alice" }, back.getFriendlyNames());
		byte[] aliceId = back.getLocalKeyIds(BagType.KeyBag)[0];
		assertArrayEquals(p12.getLocalKeyIds(), back.getLocalKeyIds());
		// Only two of the three certificate bags carry a local key id.
		assertEquals(2, back.getLocalKeyIds(BagType.CertBag).length);
		assertEquals(alice.getPrivate(), back.getPrivateKey("alice"));
		assertEquals(back.getPrivateKey("alice"), back.getPrivateKey(aliceId));
		assertEquals(aliceCert, back.getCertificate("alice"));
		assertEquals(aliceCert, back.getCertificate(aliceId));
		assertArrayEquals(attrCert.getEncoded(),
				back.getCertificate("Enhanced_rights_certificate_for_alice").getEncoded());
		assertEquals(1, back.getSafeBagCount(BagType.KeyBag));
		assertEquals(3, back.getSafeBagCount(BagType.CertBag));
		// Counts across both bag types: 1 key plus 3 certificates.
		assertEquals(4, back.getSafeBagCount());

		back.remove("bob");
		assertEquals(2, back.getSafeBagCount(BagType.CertBag));
		// Removing by id drops alice's key and her certificate, while the attribute certificate
		// named after her stays.
		back.remove(aliceId);
		assertEquals(0, back.getSafeBagCount(BagType.KeyBag));
		assertArrayEquals(new String[] { "Enhanced_rights_certificate_for_alice" }, back.getFriendlyNames());
	}

	@Test
	public void lookupsWithoutMatchOrTypeFail() throws Exception
	{
		Pkcs12Object p12 = new Pkcs12Object(PASSWORD);
		p12.add(certificate("bob", keyPair("EC"), "SHA256withECDSA"));
		assertThrows(KeyStoreException.class, () -> p12.getPrivateKey("bob"));
		assertThrows(KeyStoreException.class, () -> p12.getCertificate("alice"));
		assertThrows(KeyStoreException.class, () -> p12.getCertificate(new byte[20]));
		// A null bag type matches nothing: no id array and a count of 0.
		assertNull(p12.getLocalKeyIds(null));
		assertEquals(0, p12.getSafeBagCount(null));
	}

	@Test
	public void wrongPasswordFails()
	{
		// The empty object is written under PASSWORD and read with another password, so the MAC
		// check in the reading constructor fails.
		assertThrows(IOException.class, () -> writeAndRead(new Pkcs12Object(PASSWORD), "wrong".toCharArray()));
	}

	@Test
	public void ed25519KeyComesBackCarryingItsBagAttributes() throws Exception
	{
		KeyPair kp = keyPair("Ed25519");
		Pkcs12Object p12 = new Pkcs12Object(PASSWORD);
		p12.add(kp.getPrivate(), certificate("carol", kp, "Ed25519"));

		Pkcs12Object back = writeAndRead(p12, PASSWORD);
		// The cast shows that the key read back is built through the Ed25519 converter.
		BCEdDSAPrivatekey key = (BCEdDSAPrivatekey) back.getPrivateKey("carol");
		assertEquals(new DERBMPString("carol"), key.getBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_friendlyName));
		// The bag attributes copied onto the key equal the values stored in the file.
		assertEquals(new DEROctetString(back.getLocalKeyIds()[0]), key.getBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId));
		assertInstanceOf(EdDSAPublicKey.class, back.getCertificate("carol").getPublicKey());
	}

	@Test
	public void attributeCertificateVerifiesOnlyWithSignerKey() throws Exception
	{
		KeyPair signer = keyPair("RSA");
		AttributeCertificate attrCert = attributeCertificate(certificate("alice", signer, "SHA256withRSA"), signer);
		attrCert.verify(signer.getPublic());
		// A key pair that did not sign the certificate must make verification fail with
		// SignatureException.
		assertThrows(SignatureException.class, () -> attrCert.verify(keyPair("RSA").getPublic()));
	}
}
