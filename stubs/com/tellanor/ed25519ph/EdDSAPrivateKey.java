// Stand-in for the maker's Ed25519 library, which can't be had: hands the work to net.i2p.crypto:eddsa.
package com.tellanor.ed25519ph;

import com.tellanor.ed25519phcommon.spec.EdDSAPrivateKeySpec;

public class EdDSAPrivateKey extends net.i2p.crypto.eddsa.EdDSAPrivateKey
{
	private static final long serialVersionUID = 1L;

	public EdDSAPrivateKey(EdDSAPrivateKeySpec spec)
	{
		super(spec);
	}
}
