// Stand-in for the maker's Ed25519 library, which can't be had: hands the work to net.i2p.crypto:eddsa.
package com.tellanor.ed25519phcommon.spec;

import net.i2p.crypto.eddsa.spec.EdDSAParameterSpec;

public class EdDSAPrivateKeySpec extends net.i2p.crypto.eddsa.spec.EdDSAPrivateKeySpec
{
	public EdDSAPrivateKeySpec(byte[] seed, EdDSAParameterSpec spec)
	{
		super(seed, spec);
	}
}
