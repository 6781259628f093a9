// Stand-in for the maker's Ed25519 library, which can't be had: hands the work to net.i2p.crypto:eddsa.
package com.tellanor.ed25519phcommon.spec;

import net.i2p.crypto.eddsa.spec.EdDSANamedCurveSpec;

public class EdDSANamedCurveTable
{
	/**
	 * The name the code asks for is "ed25519-sha-512"; the served package knows that curve as "Ed25519".
	 */
	public static EdDSANamedCurveSpec getByName(String name)
	{
		return net.i2p.crypto.eddsa.spec.EdDSANamedCurveTable.getByName("ed25519-sha-512".equals(name)
				? net.i2p.crypto.eddsa.spec.EdDSANamedCurveTable.ED_25519 : name);
	}
}
