// Stand-in for the maker's Ed25519 library, which can't be had: hands the work to net.i2p.crypto:eddsa.
package com.tellanor.ed25519phcommon;

import com.tellanor.ed25519phcommon.spec.EdDSAPublicKeySpec;

public class EdDSAPublicKey extends net.i2p.crypto.eddsa.EdDSAPublicKey
{
	private static final long serialVersionUID = 1L;

	public EdDSAPublicKey(EdDSAPublicKeySpec spec)
	{
		super(spec);
	}
}
