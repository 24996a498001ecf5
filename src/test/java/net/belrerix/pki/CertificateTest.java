/*
 * Covers certificates from parsing to key handling. Certificates are read from DER, PEM, offset
 * slices and the JDK X509Certificate, and their names, serial, validity, thumbprint and extensions
 * are matched against the openssl command line's output. The typed attribute getters enforce their
 * rules. Other tests have openssl issue a certificate for a fresh device key pair and link the
 * two. They then find the private key again through the certificate by device search, by PIN, from
 * a PKCS#12 store and from a Java KeyStore. A freed certificate keeps its cached DER, but its
 * other methods throw or return null.
 */
package net.belrerix.pki;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;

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
		// The DER copied at offset 3 into a larger buffer shows that the offset-and-length
		// constructor reads only that slice.
		assertArrayEquals(der, new Certificate(padded, 3, der.length).derEncode());
		assertArrayEquals(der, new Certificate(c.toX509Certificate()).derEncode());
		// The clone is made before freeing, and freeing twice is allowed.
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
		assertNull(c.getPublicKey(Certificate.PURPOSE_SIGN)); // methods that declare no exception
		assertNull(c.getKeyPair(0, Certificate.PURPOSE_SIGN, null));
		try {
			// Cloning a freed certificate throws CloneNotSupportedException, the checked exception
			// that clone declares.
			c.clone();
			fail("a freed certificate");
		} catch (CloneNotSupportedException expected) {
		}
		// Empty input, plain text and a DER cut down to its first 100 bytes all fail to parse.
		for (byte[] bad : new byte[][] { new byte[0], "no certificate".getBytes(), Arrays.copyOf(der, 100) }) {
			try {
				new Certificate(bad);
				fail("not a certificate");
			} catch (PkiException expected) {
			}
		}
	}

	@Test
	public void contents() throws Exception {
		Certificate c = Fixtures.cert("rsa");
		// openssl prints each field as name=value on its own line, so the asserts look for whole
		// lines; -nameopt RFC2253 gives the same name order as getSubject.
		String x509 = Fixtures.run("openssl", "x509", "-in", Fixtures.path("rsa.pem"), "-noout", "-serial",
				"-fingerprint", "-sha256", "-startdate", "-enddate", "-nameopt", "RFC2253", "-subject", "-issuer");
		assertEquals(Certificate.CERT_VERSION_V3, c.getVersion());
		assertEquals(Signature.SHA256WITHRSA, c.getSignAlgorithm());
		assertEquals(KeyPair.RSA, c.getPublicKeyAlgorithm());
		assertEquals(2048, c.getPublicKeyBits());
		assertEquals(Certificate.KEYUSAGE_DIGITALSIGNATURE | Certificate.KEYUSAGE_NONREPUDIATION
				| Certificate.KEYUSAGE_KEYENCIPHERMENT | Certificate.KEYUSAGE_DATAENCIPHERMENT, c.getKeyUsage());
		assertTrue(x509.contains("subject=" + c.getSubject() + "\n"));
		assertTrue(x509.contains("issuer=" + c.getIssuer() + "\n"));
		assertEquals("CN=Test Sub CA,OU=PKI,O=Belrerix Test,C=CN", c.getIssuer());
		// Name parts that are absent come back as null; this issuer has no ST, L or email.
		assertEquals("CN|null|null|Belrerix Test|PKI|Test Sub CA|null", c.getIssuerC() + "|" + c.getIssuerST() + "|"
				+ c.getIssuerL() + "|" + c.getIssuerO() + "|" + c.getIssuerOU() + "|" + c.getIssuerCN() + "|" + c.getIssuerEmail());
		assertEquals("CN|Guangdong|Guangzhou|Belrerix Test|Dev|RSA User|rsa@example.com", c.getSubjectC() + "|"
				+ c.getSubjectST() + "|" + c.getSubjectL() + "|" + c.getSubjectO() + "|" + c.getSubjectOU() + "|"
				+ c.getSubjectCN() + "|" + c.getSubjectEmail());
		assertArrayEquals(new String[] { "Dev", "QA" }, c.getMultipleValueAttribute(Certificate.ATTRIBUTE_SUBJECT_OU));
		// A missing multi-valued attribute gives an empty array, not null.
		assertEquals(0, c.getMultipleValueAttribute(Certificate.ATTRIBUTE_ISSUER_L).length);
		// openssl prints the serial in hex, the form that getSerialNumber returns.
		// ATTRIBUTE_SN_DEC holds the same number in decimal, so hex 1F would read 31.
		assertTrue(x509.contains("serial=" + c.getSerialNumber() + "\n"));
		assertEquals(new java.math.BigInteger(c.getSerialNumber(), 16).toString(), c.getAttribute(Certificate.ATTRIBUTE_SN_DEC));
		assertEquals(c.toX509Certificate().getNotBefore(), c.getValidityStart());
		assertEquals(c.toX509Certificate().getNotAfter(), c.getValidityEnd());
		assertTrue(c.isInValidity());
		assertFalse(Fixtures.cert("expired").isInValidity());
		assertEquals(1, c.getIntegerAttribute(Certificate.ATTRIBUTE_IN_VALIDITY));
		// other string attributes
		assertEquals("RSA User", c.getAttribute(Certificate.ATTRIBUTE_SUBJECT_DISPLAY_NAME));
		assertEquals("Test Sub CA", c.getAttribute(Certificate.ATTRIBUTE_ISSUER_DISPLAY_NAME));
		assertEquals("RSA User", c.getAttribute(Certificate.ATTRIBUTE_EX_NAME));
		assertEquals("Belrerix Test", c.getAttribute(Certificate.ATTRIBUTE_EX_ORGANIZATION));
		assertEquals("Dev", c.getAttribute(Certificate.ATTRIBUTE_EX_DEPARTMENT));
		assertEquals("rsa@example.com", c.getAttribute(Certificate.ATTRIBUTE_EX_EMAIL));
		assertEquals("user@example.com", Fixtures.cert("ec").getAttribute(Certificate.ATTRIBUTE_EX_EMAIL)); // from the SAN
		assertEquals("user@example.com", c.getAttribute(Certificate.ATTRIBUTE_UPN));
		assertEquals("RSA User", c.getAttribute(Certificate.ATTRIBUTE_EX_FRIENDLY_NAME));
		// The friendly name is the one settable attribute; non-ASCII text survives, and a clone
		// carries the new value.
		c.setAttribute(Certificate.ATTRIBUTE_EX_FRIENDLY_NAME, "Mein Schlüssel");
		assertEquals("Mein Schlüssel", c.getAttribute(Certificate.ATTRIBUTE_EX_FRIENDLY_NAME));
		assertEquals("Mein Schlüssel", ((Certificate) c.clone()).getAttribute(Certificate.ATTRIBUTE_EX_FRIENDLY_NAME));
		// extensions: basicConstraints critical, SKI not, CA:FALSE is an empty SEQUENCE
		assertTrue(c.hasExtension("2.5.29.19"));
		assertTrue(c.isExtensionCrical("2.5.29.19"));
		assertFalse(c.isExtensionCrical("2.5.29.14"));
		assertArrayEquals(new byte[] { 0x30, 0 }, c.getExtensionValue("2.5.29.19"));
		assertFalse(c.hasExtension("1.2.3.4"));
		assertNull(c.getExtensionValue("1.2.3.4"));
		// The regex takes the hex digits after Fingerprint= and drops the colons, leaving the
		// uppercase hex that HexEncode(true, ...) must match.
		String sha256 = x509.replaceAll("(?s).*Fingerprint=([0-9A-F:]+).*", "$1").replace(":", "");
		assertEquals(sha256, Util.HexEncode(true, c.computeThumbprint(Hash.SHA256)));
		// A SHA-1 thumbprint is 20 bytes.
		assertEquals(20, c.computeThumbprint(Hash.SHA1).length);
		// ECC certificates
		Certificate sm2 = Fixtures.cert("sm2");
		assertEquals(KeyPair.ECC, sm2.getPublicKeyAlgorithm());
		// The curve comes from the key parameters: SM2 for one fixture and P-256 for the other.
		assertEquals(Device.ECC_CURVE_SM2, sm2.getPublicKeyEccCurve());
		assertEquals(Device.ECC_CURVE_P256, Fixtures.cert("ec").getPublicKeyEccCurve());
		assertEquals(256, sm2.getPublicKeyBits());
	}

	@Test
	public void attributeRules() throws Exception {
		Certificate c = Fixtures.cert("root");
		// ATTRIBUTE_VERSION is an integer attribute and 999 is no attribute at all. getAttribute
		// refuses both, just as getIntegerAttribute refuses a string attribute.
		for (int wrong : new int[] { Certificate.ATTRIBUTE_VERSION, 999 })
			try {
				c.getAttribute(wrong);
				fail("not a string attribute");
			} catch (PkiException expected) {
			}
		try {
			c.getIntegerAttribute(Certificate.ATTRIBUTE_SUBJECT);
			fail("not an integer attribute");
		} catch (PkiException expected) {
		}
		try {
			c.setAttribute(Certificate.ATTRIBUTE_SUBJECT, "CN=x");
			fail("only the friendly name can be set");
		} catch (PkiException expected) {
		}
		try {
			c.getExtensionValue("no oid");
			fail("bad OID");
		} catch (PkiException expected) {
		}
		// An absent UPN gives the empty string, while an absent OU gives null.
		assertEquals("", c.getAttribute(Certificate.ATTRIBUTE_UPN));
		assertNull(c.getSubjectOU());
	}

	@Test
	public void publicKeyFollowsKeyUsage() throws Exception {
		Certificate c = Fixtures.cert("ec"); // digitalSignature, keyAgreement
		// getPublicKey returns null when the key usage rules out the purpose.
		assertNull(c.getPublicKey(Certificate.PURPOSE_ENCRYPT));
		assertNotNull(c.getPublicKey(Certificate.PURPOSE_KEYAGREEMENT));
		PublicKey pub = c.getPublicKey(Certificate.PURPOSE_VERIFY_OLD_DATA);
		assertNotNull(pub);
		Signature s = new Signature(Signature.ECDSAWITHSHA256, Fixtures.keyPair("ec"));
		s.update("data".getBytes());
		byte[] sig = s.sign();
		// A signature from the ec fixture pair checks out with this certificate's key, so the two
		// belong together.
		Signature v = new Signature(Signature.ECDSAWITHSHA256, c.getPublicKey(Certificate.PURPOSE_SIGN));
		v.update("data".getBytes());
		assertTrue(v.verify(sig));
		// enc allows encryption but not signing.
		assertNull(Fixtures.cert("enc").getPublicKey(Certificate.PURPOSE_SIGN));
		assertNotNull(Fixtures.cert("enc").getPublicKey(Certificate.PURPOSE_ENCRYPT));
	}

	/** A certificate from the test CA for a request of the library's own. */
	static Certificate issue(KeyPair kp, String cn) throws Exception {
		// The request carries only a CN. openssl signs it with the test CA for 30 days, with the
		// nanosecond clock as serial so that repeated runs get distinct serials.
		CertReq req = new CertReq();
		req.setCN(cn);
		File f = new File(Fixtures.dir(), "part3-" + cn + ".csr");
		Files.write(f.toPath(), req.sign(kp, Signature.SHA256WITHRSA));
		File out = new File(Fixtures.dir(), "part3-" + cn + ".der");
		Fixtures.run("openssl", "x509", "-req", "-inform", "DER", "-in", f.getPath(), "-CA", Fixtures.path("ca.pem"),
				"-CAkey", Fixtures.path("ca.key"), "-set_serial", "" + System.nanoTime(), "-days", "30",
				"-outform", "DER", "-out", out.getPath());
		return new Certificate(Files.readAllBytes(out.toPath()));
	}

	@Test
	public void certificateAndKeyPair() throws Exception {
		Device dev = Fixtures.device();
		KeyPair kp = dev.generateRSAKeyPair(2048, KeyPair.SIGNATURE, "part3-cert");
		Certificate cert = issue(kp, "Part3 Cert");
		// A second updateCertificate call with the same certificate still leaves a single stored
		// copy.
		kp.updateCertificate(cert);
		kp.updateCertificate(cert); // the same one replaces itself
		assertEquals(1, kp.getCertificateCount());
		assertArrayEquals(cert.derEncode(), kp.getCertificate(0).derEncode());
		try {
			// A certificate whose public key differs from the pair's is refused.
			kp.updateCertificate(Fixtures.cert("ec"));
			fail("a certificate of another key");
		} catch (PkiException expected) {
		}
		assertTrue(cert.hasPrivateKey());
		assertFalse(cert.needPwd());
		// The device attributes follow where the private key lives: the device type as a decimal
		// string and the device serial number.
		assertEquals(Device.BUILDIN_SOFTWARE_DEVICE + "", cert.getAttribute(Certificate.ATTRIBUTE_EX_DEVICE_TYPE));
		assertEquals(dev.getSerialNumber(), cert.getAttribute(Certificate.ATTRIBUTE_EX_DEVICE_SN));

		// SEARCH_KEYPAIR_FLAG_DEVICE finds the pair without a PIN. That key's signature verifies
		// with the certificate's public key.
		KeyPair found = cert.getKeyPair(Certificate.SEARCH_KEYPAIR_FLAG_DEVICE, Certificate.PURPOSE_SIGN, null);
		Signature s = new Signature(Signature.SHA256WITHRSA, found);
		s.update("hello".getBytes());
		byte[] sig = s.sign();
		Signature v = new Signature(Signature.SHA256WITHRSA, cert.getPublicKey(Certificate.PURPOSE_SIGN));
		v.update("hello".getBytes());
		assertTrue(v.verify(sig));
		try {
			// A wrong PIN gives null, not an exception.
			assertNull(cert.getKeyPair(0, Certificate.PURPOSE_SIGN, "wrong-pin"));
		} finally {
			Fixtures.device(); // the right PIN puts the tries back
		}
		assertNotNull(cert.getKeyPair(0, Certificate.PURPOSE_SIGN, Fixtures.PIN));

		// Once the stored certificate and then the pair are deleted, the certificate finds no
		// private key.
		kp.deleteCertificate(0);
		assertEquals(0, kp.getCertificateCount());
		kp.delete();
		assertFalse(cert.hasPrivateKey());
		assertNull(cert.getKeyPair(0, Certificate.PURPOSE_SIGN, null));
		// The link works even though the pair was deleted from the device, and getKeyPair then
		// returns that same object.
		cert.setKeyPair(kp); // a linked key pair comes first
		assertTrue(cert.hasPrivateKey());
		assertEquals("part3-cert", cert.getKeyPair(0, Certificate.PURPOSE_SIGN, null).getLabel());
		try {
			// A pair whose key does not match the certificate is refused.
			cert.setKeyPair(Fixtures.keyPair("ec"));
			fail("another key");
		} catch (PkiException expected) {
		}
	}

	@Test
	public void pfxKeyIsFound() throws Exception {
		CertStore s = CertStore.loadPfx(Fixtures.read("rsa.p12"), "p12pass");
		Certificate user = s.getCertificate(0);
		// A certificate loaded from PKCS#12 brings its private key, so flags 0 and no PIN are
		// enough.
		KeyPair kp = user.getKeyPair(0, Certificate.PURPOSE_SIGN, null);
		assertNotNull(kp);
		Signature sig = new Signature(Signature.SHA256WITHRSA, kp);
		sig.update("pfx".getBytes());
		Signature v = new Signature(Signature.SHA256WITHRSA, user.getPublicKey(Certificate.PURPOSE_SIGN));
		v.update("pfx".getBytes());
		assertTrue(v.verify(sig.sign()));
		s.close();
	}

	@Test
	public void defaults() throws Exception {
		Certificate rsa = Fixtures.cert("rsa"), sm2 = Fixtures.cert("sm2");
		// The default is kept per boolean slot and per purpose, so the true and false slots hold
		// different certificates.
		rsa.setDefaultCertificate(true, Certificate.PURPOSE_SIGN);
		sm2.setDefaultCertificate(false, Certificate.PURPOSE_SIGN);
		assertArrayEquals(rsa.derEncode(), Certificate.getDefaultCertificate(true, Certificate.PURPOSE_SIGN).derEncode());
		assertArrayEquals(sm2.derEncode(), Certificate.getDefaultCertificate(false, Certificate.PURPOSE_SIGN).derEncode());
		try {
			// Key usage decides whether a certificate may be the default for a purpose.
			Fixtures.cert("enc").setDefaultCertificate(true, Certificate.PURPOSE_SIGN);
			fail("key usage forbids signing");
		} catch (PkiException expected) {
		}
		try {
			Fixtures.cert("ec").setDefaultCertificate(false, Certificate.PURPOSE_ENCRYPT);
			fail("key usage forbids encryption");
		} catch (PkiException expected) {
		}
	}

	@Test
	public void keyPairFromJavaKeyStore() throws Exception {
		// The PKCS#12 fixture is loaded through the JDK KeyStore API here, apart from
		// CertStore.loadPfx.
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(Fixtures.path("rsa.p12"))) {
			ks.load(in, "p12pass".toCharArray());
		}
		Certificate cert = Fixtures.cert("rsa");
		// The key pair comes from the KeyStore entry whose certificate matches. A second call
		// gives a pair with the same label, and a certificate with no entry gives null.
		KeyPair kp = Util.getKeyPairFromKeyStore(ks, cert, "p12pass");
		assertArrayEquals(cert.getPublicKey(Certificate.PURPOSE_SIGN).encode(), kp.getPublicKey().encode());
		assertEquals(kp.getLabel(), Util.getKeyPairFromKeyStore(ks, cert, "p12pass").getLabel());
		assertNull(Util.getKeyPairFromKeyStore(ks, Fixtures.cert("ec"), "p12pass"));
	}
}
