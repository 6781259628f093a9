/*
 * Reads a PKCS#12 file: it checks the MAC when one is present, decrypts encrypted contents with a
 * decryptor made from the password, and turns each key bag or certificate bag into an entry that
 * carries its friendly name and local key id. The two entry lists and the password are the shared
 * state: read fills the lists, callers may add to them directly, and store writes them back in
 * list order. Keys go into shrouded key bags, and the certificates go together into one
 * password-encrypted content under a SHA-256 MAC. A single static BouncyCastle provider does all
 * of the crypto.
 */
package com.tellanor.provider.pkcs12;

import com.tellanor.ed25519_pkcs12support.EdDSAKeyInfoConverter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.edec.EdECObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.CertBag;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.SafeBag;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509AttributeCertificateHolder;
import org.bouncycastle.jce.interfaces.PKCS12BagAttributeCarrier;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.pkcs.PKCS12PfxPdu;
import org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagFactory;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfoBuilder;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.pkcs.jcajce.JcePKCS12MacCalculatorBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCS12MacCalculatorBuilderProvider;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;
import org.bouncycastle.util.io.Streams;

/**
 * Holds the key and certificate entries and the password; reads them from a PKCS#12 file and
 * writes them with PBES2, BouncyCastle doing the ASN.1 and crypto work.
 */
public class Pkcs12ObjectFromBC
{
	/**
	 * Shared by every instance, so the Ed25519 converter registered in the reading constructor
	 * stays on it for all later reads and writes.
	 */
	private static final BouncyCastleProvider BC = new BouncyCastleProvider();

	/**
	 * List order is file order after a read and is the order store writes back.
	 */
	protected ArrayList<KeyBagEntry> keyBagEntries = new ArrayList<>();
	protected ArrayList<CertBagEntry> certBagEntries = new ArrayList<>();
	/**
	 * One password serves the MAC, the content decryption, the key shrouding and the encryption on
	 * store.
	 */
	protected char[] password;

	public Pkcs12ObjectFromBC(char[] password)
	{
		this.password = password;
	}

	/**
	 * A MAC that does not verify with the password ends in an IOException.
	 */
	public Pkcs12ObjectFromBC(InputStream in, char[] password) throws IOException
	{
		// Called first so the lists and password exist before any bag is read.
		this(password);
		try
		{
			CertificateFactory cf = CertificateFactory.getInstance("X.509", BC);
			// Registered after the factory is made: a BouncyCastleProvider made on the way resets the
			// converters, and keys and certificates are converted through this one from here on.
			BC.addKeyInfoConverter(EdECObjectIdentifiers.id_Ed25519, new EdDSAKeyInfoConverter());

			// Reads the whole stream into memory before parsing.
			PKCS12PfxPdu pfx = new PKCS12PfxPdu(Streams.readAll(in));
			// The MAC is checked only when the file has one; a wrong password shows up here as an
			// IOException, before any decryption.
			if (pfx.hasMac() && !pfx.isMacValid(new JcePKCS12MacCalculatorBuilderProvider().setProvider(BC), password))
			{
				throw new IOException("PKCS#12 MAC does not verify: wrong password or damaged file");
			}
			// The same decryptor opens encrypted-data contents and shrouded key bags, since both
			// use the one password.
			InputDecryptorProvider decryptor = new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(BC).build(password);
			for (ContentInfo ci : pfx.getContentInfos())
			{
				// Only encrypted-data contents need the decryptor; plain data contents are parsed
				// as they are.
				PKCS12SafeBagFactory factory = ci.getContentType().equals(PKCSObjectIdentifiers.encryptedData)
						? new PKCS12SafeBagFactory(ci, decryptor) : new PKCS12SafeBagFactory(ci);
				for (PKCS12SafeBag bag : factory.getSafeBags())
				{
					read(bag, decryptor, cf);
				}
			}
		}
		catch (GeneralSecurityException | PKCSException e)
		{
			// Crypto and parsing failures are wrapped so the constructor throws only IOException.
			throw new IOException(e);
		}
	}

	private void read(PKCS12SafeBag bag, InputDecryptorProvider decryptor, CertificateFactory cf)
			throws IOException, PKCSException, GeneralSecurityException
	{
		// A bag without attributes is treated as having none, so the loops below need no null
		// check.
		Attribute[] attributes = bag.getAttributes() != null ? bag.getAttributes() : new Attribute[0];
		String friendlyName = null;
		byte[] localKeyId = null;
		for (Attribute a : attributes)
		{
			// Only the first value of each attribute is used; attributes other than friendly name
			// and local key id are read but ignored here.
			ASN1Encodable value = a.getAttrValues().getObjectAt(0);
			if (a.getAttrType().equals(PKCSObjectIdentifiers.pkcs_9_at_friendlyName))
			{
				friendlyName = ((ASN1String) value).getString();
			}
			else if (a.getAttrType().equals(PKCSObjectIdentifiers.pkcs_9_at_localKeyId))
			{
				localKeyId = ASN1OctetString.getInstance(value).getOctets();
			}
		}

		// A bag of any other type falls through both branches and is dropped.
		if (bag.getType().equals(PKCSObjectIdentifiers.pkcs8ShroudedKeyBag))
		{
			// Decrypts the PKCS#8 structure and lets the provider build the JCA key, which for
			// Ed25519 goes through the registered converter.
			PrivateKey k = BouncyCastleProvider.getPrivateKey(
					((PKCS8EncryptedPrivateKeyInfo) bag.getBagValue()).decryptPrivateKeyInfo(decryptor));
			// Copies all bag attributes onto keys that can carry them, so the key keeps its
			// friendly name and local key id.
			if (k instanceof PKCS12BagAttributeCarrier)
			{
				for (Attribute a : attributes)
				{
					((PKCS12BagAttributeCarrier) k).setBagAttribute(a.getAttrType(), a.getAttrValues().getObjectAt(0));
				}
			}
			keyBagEntries.add(new KeyBagEntry(friendlyName, localKeyId, k));
		}
		else if (bag.getType().equals(PKCSObjectIdentifiers.certBag))
		{
			// The bag value is read directly: BouncyCastle's getBagValue() takes every cert bag for an
			// X.509 certificate.
			CertBag certBag = CertBag.getInstance(bag.toASN1Structure().getBagValue());
			// The certificate value is read as an octet string whatever certificate type the bag
			// names.
			byte[] encoded = ASN1OctetString.getInstance(certBag.getCertValue()).getOctets();
			Certificate c;
			try
			{
				c = cf.generateCertificate(new ByteArrayInputStream(encoded));
			}
			catch (CertificateException e)
			{
				// Bytes that are not an X.509 certificate are taken to be an attribute
				// certificate; this matches store, which writes both kinds under the X.509 type.
				c = new AttributeCertificate(new X509AttributeCertificateHolder(encoded));
			}
			certBagEntries.add(new CertBagEntry(friendlyName, localKeyId, c));
		}
	}

	/**
	 * Writes keys as shrouded key bags and certificates in an encrypted-data content, both with
	 * PBES2 (PBKDF2 with HMAC-SHA256, AES-256-CBC), under a SHA-256 MAC.
	 */
	public void store(OutputStream out) throws IOException
	{
		try
		{
			// Built from the current password, so callers must set password before calling store;
			// the same encryptor then protects the keys and the certificate content.
			OutputEncryptor encryptor = new JcePKCSPBEOutputEncryptorBuilder(NISTObjectIdentifiers.id_aes256_CBC)
					.setProvider(BC)
					.setPRF(new AlgorithmIdentifier(PKCSObjectIdentifiers.id_hmacWithSHA256, DERNull.INSTANCE))
					.build(password);
			PKCS12PfxPduBuilder builder = new PKCS12PfxPduBuilder();
			for (KeyBagEntry kbe : keyBagEntries)
			{
				// Each key goes into its own plain data content, protected by the shrouded key bag
				// inside it.
				builder.addData(bag(PKCSObjectIdentifiers.pkcs8ShroudedKeyBag,
						new PKCS8EncryptedPrivateKeyInfoBuilder(kbe.rawContent).build(encryptor).toASN1Structure(), kbe));
			}
			ArrayList<PKCS12SafeBag> certBags = new ArrayList<>();
			for (CertBagEntry cbe : certBagEntries)
			{
				// Attribute certificates too: PKCS#12 names no other certificate type for them.
				certBags.add(bag(PKCSObjectIdentifiers.certBag,
						new CertBag(PKCSObjectIdentifiers.x509Certificate, new DEROctetString(cbe.rawContent)), cbe));
			}
			// All certificates share one encrypted content.
			builder.addEncryptedData(encryptor, certBags.toArray(new PKCS12SafeBag[0]));
			// The MAC covers every content added above; the stream is written to but not closed.
			out.write(builder.build(new JcePKCS12MacCalculatorBuilder(NISTObjectIdentifiers.id_sha256).setProvider(BC),
					password).getEncoded(ASN1Encoding.DER));
		}
		catch (OperatorCreationException | PKCSException e)
		{
			throw new IOException(e);
		}
	}

	private static PKCS12SafeBag bag(ASN1ObjectIdentifier type, ASN1Encodable value, SafeBagEntry entry)
	{
		// An attribute is added only when its value is non-null, so read gives back null for
		// whatever was missing here.
		ASN1EncodableVector attributes = new ASN1EncodableVector();
		if (entry.getFriendlyName() != null)
		{
			// A BMPString is an ASN1String, which is the form read expects for friendly names.
			attributes.add(new Attribute(PKCSObjectIdentifiers.pkcs_9_at_friendlyName,
					new DERSet(new DERBMPString(entry.getFriendlyName()))));
		}
		if (entry.getLocalKeyId() != null)
		{
			attributes.add(new Attribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId,
					new DERSet(new DEROctetString(entry.getLocalKeyId()))));
		}
		return new PKCS12SafeBag(new SafeBag(type, value, new DERSet(attributes)));
	}
}
