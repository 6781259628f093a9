/*
 * Adds PKCS#12 bag-attribute storage to an EdDSA private key. The key material is built by the
 * superclass from the spec, and the three carrier methods pass straight to a Bouncy Castle
 * attribute carrier kept in a transient field.
 */
package com.tellanor.ed25519_pkcs12support;

import com.tellanor.ed25519ph.EdDSAPrivateKey;
import com.tellanor.ed25519phcommon.spec.EdDSAPrivateKeySpec;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.jcajce.provider.asymmetric.util.PKCS12BagAttributeCarrierImpl;
import org.bouncycastle.jce.interfaces.PKCS12BagAttributeCarrier;

public class BCEdDSAPrivatekey extends EdDSAPrivateKey implements PKCS12BagAttributeCarrier
{
	private static final long serialVersionUID = 1875188917087336128L;
	/**
	 * Transient, so attributes are never serialized; readObject has to recreate the carrier after
	 * deserialization.
	 */
	private transient PKCS12BagAttributeCarrierImpl attrCarrier = new PKCS12BagAttributeCarrierImpl();

	public BCEdDSAPrivatekey(EdDSAPrivateKeySpec spec)
	{
		super(spec);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		// Without this the transient field would be null after deserialization, and every
		// bag-attribute call would fail; attributes set before serialization are not restored.
		this.attrCarrier = new PKCS12BagAttributeCarrierImpl();
	}

	public void setBagAttribute(ASN1ObjectIdentifier oid, ASN1Encodable attribute)
	{
		this.attrCarrier.setBagAttribute(oid, attribute);
	}

	public ASN1Encodable getBagAttribute(ASN1ObjectIdentifier oid)
	{
		return this.attrCarrier.getBagAttribute(oid);
	}

	public Enumeration<?> getBagAttributeKeys()
	{
		return this.attrCarrier.getBagAttributeKeys();
	}

}
