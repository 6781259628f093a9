/*
 * Round-trips a key store through the provider: a key entry and a trusted certificate are stored,
 * then loaded again under a KeyStore alias that the provider registers, and aliases, keys, chains,
 * entry kinds and deletion are checked.
 */
package com.tellanor.provider;

import static com.tellanor.provider.pkcs12.Pkcs12ObjectTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

public class P12KeyStorePBES2ProviderTest
{
	@Test
	public void keyStoreKeepsEntriesThroughStoreAndLoad() throws Exception
	{
		P12KeyStorePBES2Provider provider = new P12KeyStorePBES2Provider();
		KeyPair alice = keyPair("RSA");
		X509Certificate aliceCert = certificate("alice", alice, "SHA256withRSA");
		X509Certificate bobCert = certificate("bob", keyPair("EC"), "SHA256withECDSA");
		KeyStore ks = KeyStore.getInstance("P12", provider);
		ks.load(null, PASSWORD);
		ks.setKeyEntry("key", alice.getPrivate(), PASSWORD, new Certificate[] { aliceCert });
		ks.setCertificateEntry("trusted", bobCert);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ks.store(out, PASSWORD);

		// Takes the first registered KeyStore alias name, so the reload also shows that the alias
		// reaches the same implementation.
		String aliasType = provider.stringPropertyNames().stream().filter(n -> n.startsWith("Alg.Alias.KeyStore."))
				.findFirst().get().substring("Alg.Alias.KeyStore.".length());
		KeyStore back = KeyStore.getInstance(aliasType, provider);
		back.load(new ByteArrayInputStream(out.toByteArray()), PASSWORD);
		// Aliases come back in the order the entries were set.
		assertEquals(List.of("key", "trusted"), Collections.list(back.aliases()));
		assertEquals(alice.getPrivate(), back.getKey("key", PASSWORD));
		// The chain holds only the one certificate stored with the key.
		assertArrayEquals(new Certificate[] { aliceCert }, back.getCertificateChain("key"));
		assertTrue(back.isKeyEntry("key"));
		assertFalse(back.isCertificateEntry("key"));
		assertTrue(back.isCertificateEntry("trusted"));
		// The trusted entry has no key bag, so the lookup fails and gives null.
		assertNull(back.getKey("trusted", PASSWORD));
		assertEquals("trusted", back.getCertificateAlias(bobCert));

		// Deleting a key entry removes its certificate as well, leaving only the trusted alias.
		back.deleteEntry("key");
		assertEquals(List.of("trusted"), Collections.list(back.aliases()));
	}
}
