package net.belrerix.pki;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

/** Part 3: reading certificates, their attributes, key pairs and defaults. */
public class CertificateTest {

	@Test
	public void readsDerPemAndOtherForms() throws Exception {
		byte[] der = Fixtures.read("rsa.der");
		Certificate c = new Certificate(der);
		assertArrayEquals(der, c.derEncode());
		Certificate pem = new Certificate(Fixtures.read("rsa.pem"));
		assertArrayEquals(der, pem.derEncode());
		assertTrue(pem.pemEncode().startsWith("-----BEGIN CERTIFICATE-----"));
		assertArrayEquals(der, new Certificate(c.pemEncode()).derEncode());
		byte[] padded = new byte[der.length + 7];
		System.arraycopy(der, 0, padded, 3, der.length);
		assertArrayEquals(der, new Certificate(padded, 3, der.length).derEncode());
		assertArrayEquals(der, new Certificate(c.toX509Certificate()).derEncode());
		Certificate copy = (Certificate) c.clone();
		c.free();
		c.free();
		assertArrayEquals(der, c.derEncode()); // cached
		assertEquals(c.derEncode().length, copy.derEncode().length);
		assertEquals("RSA User", copy.getSubjectCN()); // the copy is independent of the freed one
		try {
			c.getSubject();
			fail("a freed certificate");
		} catch (PkiException expected) {
		}
		for (byte[] bad : new byte[][] { new byte[0], "no certificate".getBytes(), Arrays.copyOf(der, 100) }) {
			try {
				new Certificate(bad);
				fail("not a certificate");
			} catch (PkiException expected) {
			}
		}
	}
}
