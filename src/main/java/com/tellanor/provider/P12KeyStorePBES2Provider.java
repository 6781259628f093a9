/*
 * A JCA provider that maps the key store type "P12" to PKCS12KeyStorePBES2 and registers a second
 * type name as an alias for it. The entries are gathered in a local map and then copied into the
 * provider inside a privileged block.
 */
package com.tellanor.provider;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.util.HashMap;
import java.util.Map;

/**
 * PKCS#12 key store provider registering the "P12" key store implementation.
 */
public class P12KeyStorePBES2Provider extends Provider
{
	private static final long serialVersionUID = -9193299240654166198L;
	private static final String INFO = "ExampleP12KeyStoreProvider (Acme-PKCS#12)";

	public P12KeyStorePBES2Provider()
	{
		super("P12KeyStorePBES2Provider", 1.0, INFO);

		final Map<String, String> map = new HashMap<>();
		map.put("KeyStore.P12", "com.tellanor.provider.pkcs12.PKCS12KeyStorePBES2");
		map.put("Alg.Alias.KeyStore.DaimlerP12", "P12");

		// Running putAll under doPrivileged makes the registration use the provider's own
		// permissions rather than those of the code that creates it.
		AccessController.doPrivileged(new PrivilegedAction<Void>() {
			@Override
			public Void run()
			{
				P12KeyStorePBES2Provider.this.putAll(map);
				return null;
			}

		});
	}
}
