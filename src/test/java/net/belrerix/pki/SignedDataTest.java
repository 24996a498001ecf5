/*
 * Tests CMS SignedData packages. A signing object (built with true) gets certificates whose key
 * pairs Fixtures has put on the software device, and a verifying object (built with false) reads
 * packages back and reports signers, options and content. Coverage includes attached, detached and
 * streamed packages, certificate inclusion options, validity checks, several signers, co-signing
 * and countersigning, with openssl verifying some packages from outside. Every object is freed
 * after use. A verifying object keeps what its last verify read, and coSign and countersign build
 * on it.
 */
package net.belrerix.pki;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

/** SignedData (part 5): CMS signing and verifying on the stand-in. */
public class SignedDataTest {
	/**
	 * TBS is 21 bytes; bytes 7 to 13 spell "content", which attachedRsaEcSm2 signs alone.
	 */
	private static final byte[] TBS = "signed content, hello".getBytes();

	/** A signing object for the named fixture, its key pair on the software device. */
	private static SignedData signer(String name) throws PkiException {
		// The key pair must be on the device before setSignCertificate, which is given no device
		// or PIN here.
		Fixtures.keyPair(name);
		SignedData sd = new SignedData(true);
		sd.setSignCertificate(Fixtures.cert(name));
		return sd;
	}

	private static byte[] sign(String name, byte[] tbs) throws PkiException {
		SignedData sd = signer(name);
		try {
			// finally frees the object even when sign throws.
			return sd.sign(tbs);
		} finally {
			sd.free();
		}
	}

	private static File write(String name, byte[] data) throws Exception {
		File f = new File(Fixtures.dir(), name);
		Files.write(f.toPath(), data);
		return f;
	}

	private static void assertVerifyFails(byte[] pkg) throws PkiException {
		// verify must throw; the object is freed either way.
		SignedData v = new SignedData(false);
		try {
			v.verify(pkg);
			fail("verified");
		} catch (PkiException e) {
			// expected
		} finally {
			v.free();
		}
	}

	@Test
	public void attachedRsaEcSm2() throws Exception {
		String[] names = {"rsa", "ec", "sm2"};
		int[] algos = {Signature.SHA512WITHRSA, Signature.ECDSAWITHSHA256, Signature.SM3WITHSM2};
		for (int i = 0; i < names.length; i++) {
			Fixtures.keyPair(names[i]);
			Certificate cert = Fixtures.cert(names[i]);
			SignedData sd = new SignedData(true);
			// This path names the device and PIN explicitly instead of relying on the one-argument
			// setSignCertificate.
			sd.setDevice(Fixtures.device());
			sd.setSignCertificate(cert, Fixtures.PIN);
			// Only the RSA case sets its algorithm; the EC and SM2 cases rely on defaults, which
			// the check below expects to be ECDSAWITHSHA256 and SM3WITHSM2.
			if (i == 0)
				sd.setSignAlgorithm(0, algos[0]);
			// Offset 7 and length 7 sign only the bytes TBS[7..14), which verify returns.
			byte[] pkg = sd.sign(TBS, 7, 7);
			sd.free();

			SignedData v = new SignedData(false);
			assertArrayEquals(names[i], Arrays.copyOfRange(TBS, 7, 14), v.verify(pkg));
			assertEquals(1, v.getSignerCount());
			assertArrayEquals(cert.derEncode(), v.getSignCertificate(0).derEncode());
			// With one signer, index 1 yields null.
			assertNull(v.getSignCertificate(1));
			assertEquals(names[i], algos[i], v.getSignAlgorithm(0));
			// The signing time must lie within 120000 ms, two minutes, of now.
			assertTrue(Math.abs(v.getSigningTime(0).getTime() - new Date().getTime()) < 120000);
			assertEquals("1.2.840.113549.1.7.1", v.getContentOid());
			assertTrue(v.isContentInfo());
			assertFalse(v.isDetached());
			v.free();
		}
	}

	@Test
	public void defaultsAndAlgorithmFit() throws Exception {
		SignedData sd = signer("ec");
		// These are the defaults of a fresh signer for an EC certificate.
		assertEquals(Signature.ECDSAWITHSHA256, sd.getSignAlgorithm(0));
		assertTrue(sd.isUseSigningTime(0));
		assertFalse(sd.isUseSubjectKeyId(0));
		assertFalse(sd.isUseSigningCertificate(0));
		assertEquals(Hash.SHA256, sd.getSigningCertificateV2HashAlgorithm(0));
		assertTrue(sd.isContentInfo());
		assertFalse(sd.isDetached());
		assertFalse(sd.isUsePKCS7());
		// The mismatch is accepted when set and detected only by sign.
		sd.setSignAlgorithm(0, Signature.SHA256WITHRSA); // an RSA algorithm on an EC key
		try {
			sd.sign(TBS);
			fail("signed");
		} catch (PkiException e) {
			// expected
		}
		sd.free();
	}

	@Test
	public void opensslAcceptsRsaPackages() throws Exception {
		// root and ca, joined into one PEM file, serve as openssl's trust chain.
		byte[] root = Fixtures.read("root.pem"), ca = Fixtures.read("ca.pem");
		byte[] chain = Arrays.copyOf(root, root.length + ca.length);
		System.arraycopy(ca, 0, chain, root.length, ca.length);
		File f = write("sd-rsa.p7", sign("rsa", TBS));
		// openssl prints the verified content, which must equal TBS.
		assertEquals(new String(TBS), Fixtures.run("openssl", "cms", "-verify", "-inform", "DER", "-in",
				f.getPath(), "-CAfile", write("sd-chain.pem", chain).getPath(), "-purpose", "any"));
		SignedData sd = signer("rsa");
		sd.setUsePKCS7(true);
		sd.setUseSubjectKeyId(0, true); // PKCS#7 names signers by issuer and serial number only
		f = write("sd-pkcs7.p7", sd.sign(TBS));
		sd.free();
		// -noverify makes openssl check the signature without building a certificate chain.
		assertEquals(new String(TBS), Fixtures.run("openssl", "smime", "-verify", "-noverify", "-inform",
				"DER", "-in", f.getPath()));
	}

	@Test
	public void optionsVisibleAfterVerifying() throws Exception {
		SignedData sd = signer("rsa");
		sd.setUseSigningTime(0, false);
		sd.setUseSubjectKeyId(0, true);
		sd.setUseSigningCertificate(0, true);
		sd.setSigningCertificateV2HashAlgorithm(0, Hash.SM3);
		sd.setContentOid("1.2.156.10197.6.1.4.2.1");
		sd.setNoContentInfo();
		byte[] pkg = sd.sign(TBS);
		sd.free();
		assertEquals(0x30, pkg[0]);
		// A negative pkg[1] is the long-form length 0x80 + n, so the first content byte sits at 2
		// + n; for example, 0x82 puts it at index 4. Without ContentInfo, that byte is the tag
		// 0x02.
		assertEquals(0x02, pkg[pkg[1] < 0 ? 2 + (pkg[1] & 0x7f) : 2]); // SignedData's version first

		SignedData v = new SignedData(false);
		assertArrayEquals(TBS, v.verify(pkg));
		assertFalse(v.isUseSigningTime(0));
		try {
			// With no signing time in the package, getSigningTime throws instead of returning a
			// value.
			v.getSigningTime(0);
			fail("signing time");
		} catch (PkiException e) {
			// expected
		}
		assertTrue(v.isUseSubjectKeyId(0));
		assertTrue(v.isUseSigningCertificate(0));
		assertEquals(Hash.SM3, v.getSigningCertificateV2HashAlgorithm(0));
		assertEquals("1.2.156.10197.6.1.4.2.1", v.getContentOid());
		assertFalse(v.isContentInfo());
		assertFalse(v.isUsePKCS7());
		v.free();

		sd = signer("rsa");
		sd.setUseSubjectKeyId(0, true);
		sd.setUsePKCS7(true);
		assertTrue(sd.isUsePKCS7());
		v = new SignedData(false);
		v.verify(sd.sign(TBS));
		assertTrue(v.isUsePKCS7());
		// In PKCS#7 mode the verifier reports no subject key id, even though the signer asked for
		// one.
		assertFalse(v.isUseSubjectKeyId(0));
		v.free();
		sd.free();
	}

	/** Certificates in a package, as openssl counts them. */
	private static int certCount(byte[] pkg) throws Exception {
		String out = Fixtures.run("openssl", "pkcs7", "-inform", "DER", "-print_certs", "-noout", "-in",
				write("sd-certs.p7", pkg).getPath());
		// Counts occurrences of "subject="; limit -1 keeps trailing empty parts, so n occurrences
		// give n + 1 parts.
		return out.split("subject=", -1).length - 1;
	}

	private static byte[] signIncluding(int option) throws PkiException {
		SignedData sd = signer("rsa");
		sd.setIncludeCertOption(option);
		try {
			return sd.sign(TBS);
		} finally {
			sd.free();
		}
	}

	@Test
	public void includeCertOptions() throws Exception {
		// With no certificate included, verify fails until the verifier is given the signer's
		// certificate.
		byte[] none = signIncluding(SignedData.INCLUDE_CERT_OPTION_NONE);
		assertEquals(0, certCount(none));
		assertVerifyFails(none);
		SignedData v = new SignedData(false);
		v.addCertificate(Fixtures.cert("rsa"));
		assertArrayEquals(TBS, v.verify(none));
		v.free();
		assertEquals(1, certCount(signIncluding(SignedData.INCLUDE_CERT_OPTION_SELF)));

		// The path options need the CA and root certificates in the current user's stores; finally
		// removes them and closes both stores.
		CertStore cas = new CertStore(CertStore.CURRENT_USER, "ca");
		CertStore roots = new CertStore(CertStore.CURRENT_USER, "root");
		Certificate ca = Fixtures.cert("ca"), root = Fixtures.cert("root");
		cas.addCertificate(ca);
		roots.addCertificate(root);
		try {
			// The certificate path gives the signer plus the CA (2), and the root makes it 3.
			assertEquals(2, certCount(signIncluding(SignedData.INCLUDE_CERT_OPTION_CERTPATH)));
			assertEquals(3, certCount(signIncluding(SignedData.INCLUDE_CERT_OPTION_CERTPATHWITHROOT)));
		} finally {
			cas.deleteCertificate(ca);
			roots.deleteCertificate(root);
			cas.close();
			roots.close();
		}
	}

	@Test
	public void verifyValidity() throws Exception {
		// An expired certificate is refused at signing, and again by a default verifier, unless
		// setVerifyValidity(false) is used on that side.
		SignedData sd = signer("expired");
		try {
			sd.sign(TBS);
			fail("signed with an expired certificate");
		} catch (PkiException e) {
			// expected
		}
		sd.setVerifyValidity(false);
		byte[] pkg = sd.sign(TBS);
		sd.free();
		assertVerifyFails(pkg);
		SignedData v = new SignedData(false);
		v.setVerifyValidity(false);
		assertArrayEquals(TBS, v.verify(pkg));
		v.free();
	}

	@Test
	public void detached() throws Exception {
		SignedData sd = signer("sm2");
		sd.setDetached(true);
		assertTrue(sd.isDetached());
		byte[] sig = sd.sign(TBS);
		sd.free();
		// ISO-8859-1 maps each byte to one character; not finding the content's text shows the
		// package does not carry it.
		assertEquals(-1, new String(sig, "ISO-8859-1").indexOf(new String(TBS)));

		SignedData v = new SignedData(false);
		assertTrue(v.detachedVerify(TBS, sig));
		assertTrue(v.isDetached());
		assertFalse(v.detachedVerify("other data".getBytes(), sig));
		// In the streaming form, the content is fed in parts after init, and detachedVerifyFinal
		// throws on a mismatch rather than returning false.
		v.detachedVerifyInit(sig);
		v.detachedVerifyUpdate(TBS, 0, 5);
		v.detachedVerifyUpdate(TBS, 5, TBS.length - 5);
		v.detachedVerifyFinal();
		v.detachedVerifyInit(sig);
		v.detachedVerifyUpdate(TBS, 0, 5);
		try {
			v.detachedVerifyFinal();
			fail("verified other data");
		} catch (PkiException e) {
			// expected
		}
		v.free();
		assertVerifyFails(sig); // verify needs the content
	}

	@Test
	public void streaming() throws Exception {
		SignedData sd = signer("ec");
		ByteArrayOutputStream pkg = new ByteArrayOutputStream();
		// signInit, each signUpdate and signFinal each return a piece of the package, and their
		// concatenation is the whole package.
		pkg.write(sd.signInit());
		for (int i = 0; i < TBS.length; i += 8)
			pkg.write(sd.signUpdate(TBS, i, Math.min(8, TBS.length - i)));
		pkg.write(sd.signFinal());
		sd.free();
		byte[] p = pkg.toByteArray();

		SignedData v = new SignedData(false);
		assertArrayEquals(TBS, v.verify(p));
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		v.verifyInit();
		for (int i = 0; i < p.length; i += 100) {
			// verifyUpdate returns content as it is recognised, or null when a chunk carries none.
			byte[] c = v.verifyUpdate(p, i, Math.min(100, p.length - i));
			if (c != null)
				content.write(c);
		}
		v.verifyFinal();
		assertArrayEquals(TBS, content.toByteArray());

		v.verifyInit();
		// A package one byte short fails at verifyFinal.
		v.verifyUpdate(p, 0, p.length - 1);
		try {
			v.verifyFinal();
			fail("incomplete package verified");
		} catch (PkiException e) {
			// expected
		}
		p[p.length - 5] ^= 1; // in the signature value
		v.verifyInit();
		// verifyInit starts afresh, so the object can be reused after a failed run.
		v.verifyUpdate(p);
		try {
			v.verifyFinal();
			fail("altered package verified");
		} catch (PkiException e) {
			// expected
		}
		v.free();
	}

	@Test
	public void severalSignersAndCoSign() throws Exception {
		SignedData sd = signer("rsa");
		Fixtures.keyPair("ec");
		// A second setSignCertificate adds a second signer rather than replacing the first.
		sd.setSignCertificate(Fixtures.cert("ec"));
		byte[] two = sd.sign(TBS);
		sd.free();
		SignedData v = new SignedData(false);
		assertArrayEquals(TBS, v.verify(two));
		assertEquals(2, v.getSignerCount());
		// signers stand in DER (SET OF) order in the package
		int ec = v.getSignAlgorithm(0) == Signature.ECDSAWITHSHA256 ? 0 : 1;
		assertEquals(Signature.SHA256WITHRSA, v.getSignAlgorithm(1 - ec));
		assertArrayEquals(Fixtures.cert("ec").derEncode(), v.getSignCertificate(ec).derEncode());

		Fixtures.keyPair("sm2");
		// After verify, the verifying object can take a signer and coSign, giving a package with
		// three signers. Summing the algorithm numbers checks the set of signers regardless of
		// order.
		v.setSignCertificate(Fixtures.cert("sm2"));
		byte[] three = v.coSign();
		v.free();
		v = new SignedData(false);
		assertArrayEquals(TBS, v.verify(three));
		assertEquals(3, v.getSignerCount());
		int algos = 0;
		for (int i = 0; i < 3; i++)
			algos += v.getSignAlgorithm(i);
		assertEquals(Signature.SHA256WITHRSA + Signature.ECDSAWITHSHA256 + Signature.SM3WITHSM2, algos);
		v.free();

		// a detached package: co-signing needs the content kept
		sd = signer("rsa");
		sd.setDetached(true);
		byte[] sig = sd.sign(TBS);
		sd.free();
		v = new SignedData(false);
		v.setSignCertificate(Fixtures.cert("ec"));
		assertTrue(v.detachedVerify(TBS, sig));
		// Without keepTbs the detached content is not kept after verifying, so coSign fails. With
		// keepTbs on, the package is verified again so that the content is kept.
		try {
			v.coSign();
			fail("co-signed without the content");
		} catch (PkiException e) {
			// expected
		}
		v.keepTbs(true);
		assertTrue(v.detachedVerify(TBS, sig));
		byte[] both = v.coSign();
		v.free();
		v = new SignedData(false);
		assertTrue(v.detachedVerify(TBS, both));
		assertEquals(2, v.getSignerCount());
		v.free();
	}

	@Test
	public void countersign() throws Exception {
		byte[] pkg = sign("rsa", TBS);
		Fixtures.keyPair("sm2");
		Certificate sm2 = Fixtures.cert("sm2"), rsa = Fixtures.cert("rsa");
		SignedData v = new SignedData(false);
		v.verify(pkg);
		assertEquals(0, v.getCountersignCount(0));
		// Countersigns signer 0 with algorithm argument 0, the SM2 certificate and the PIN, and
		// returns a new package.
		byte[] counter = v.countersign(0, 0, sm2, Fixtures.PIN);
		v.free();

		v = new SignedData(false);
		assertArrayEquals(TBS, v.verify(counter));
		assertEquals(1, v.getCountersignCount(0));
		assertTrue(v.verifyCountersign(0, 0));
		assertTrue(v.verifyCountersign(0, 0, sm2));
		// Naming a certificate that did not countersign gives false.
		assertFalse(v.verifyCountersign(0, 0, rsa));
		assertArrayEquals(sm2.derEncode(), v.getCountersignCert(0, 0).derEncode());
		assertNull(v.getCountersignCert(0, 1));
		Fixtures.keyPair("ec");
		// Countersigning the same object in place raises the count to 2, and index 1 verifies.
		v.countersign(0, Signature.ECDSAWITHSHA384, Fixtures.cert("ec"), null);
		assertEquals(2, v.getCountersignCount(0));
		assertTrue(v.verifyCountersign(0, 1));
		v.free();
		File f = write("sd-counter.p7", counter);
		// openssl must still accept the countersigned package and print its content.
		assertEquals(new String(TBS), Fixtures.run("openssl", "cms", "-verify", "-noverify", "-inform",
				"DER", "-in", f.getPath()));
	}

	@Test
	public void alteredOrMismatchedPackagesFail() throws Exception {
		byte[] pkg = sign("rsa", TBS);
		// Flips one bit of the embedded content, located by text search.
		int at = new String(pkg, "ISO-8859-1").indexOf(new String(TBS));
		pkg[at] ^= 1;
		assertVerifyFails(pkg);

		// same signed attributes, the signature value of another key under the rsa certificate
		SignedData a = signer("rsa"), b = signer("expired");
		// Both drop the signing time so their signed attributes match; b must also skip the
		// validity check for its expired certificate.
		a.setUseSigningTime(-1, false);
		b.setUseSigningTime(0, false);
		b.setVerifyValidity(false);
		byte[] pa = a.sign(TBS), pb = b.sign(TBS);
		a.free();
		b.free();
		SignedData v = new SignedData(false);
		// The unaltered pa verifies, so the later failure comes from the pasted bytes alone.
		v.verify(pa);
		v.free();
		// The last 256 bytes of each package are taken as its signature value. Pasting b's into a
		// leaves a signature from another key under the rsa certificate.
		System.arraycopy(pb, pb.length - 256, pa, pa.length - 256, 256);
		assertVerifyFails(pa);
		assertVerifyFails("not a package".getBytes());
	}

	@Test
	public void errorPaths() throws Exception {
		// A signing object with no signer certificate cannot sign.
		SignedData sd = new SignedData(true);
		try {
			sd.sign(TBS);
			fail("signed without a signer");
		} catch (PkiException e) {
			// expected
		}
		Fixtures.keyPair("rsa");
		try {
			sd.setSignCertificate(Fixtures.cert("rsa"), "wrong pin");
			fail("wrong PIN taken");
		} catch (PkiException e) {
			// expected
		} finally {
			Fixtures.device(); // resets the tries
		}
		try {
			// Option 9 is outside the known include options and is refused.
			sd.setIncludeCertOption(9);
			fail("bad option taken");
		} catch (PkiException e) {
			// expected
		}
		try {
			sd.signUpdate(TBS);
			fail("update without init");
		} catch (PkiException e) {
			// expected
		}
		// Setting a certificate whose key pair is on no device is accepted; sign then fails.
		sd.setSignCertificate(Fixtures.cert("ca")); // no key pair of it on any device
		try {
			sd.sign(TBS);
			fail("signed without a key pair");
		} catch (PkiException e) {
			// expected
		}
		sd.free();
		// A second free does not throw.
		sd.free();
	}
}
