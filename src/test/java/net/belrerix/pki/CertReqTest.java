/*
 * Checks PKCS#10 requests in both directions. A request built from subject parts or from subject
 * text is signed with a device key pair, and the openssl command line verifies it from a file. It
 * is then parsed back with new CertReq(der) and compared field by field. The multi-value getters
 * return repeated names in reverse of the order they were set in. A last test walks the failure
 * cases: encoding before signing, a key of the wrong algorithm, bad subject text, bad input and a
 * tampered byte.
 */
package net.belrerix.pki;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Part 3: PKCS#10 requests made, signed, read back and checked by openssl. */
public class CertReqTest {

	/** Writes a request to target/fixtures and has `openssl req -verify` check it. */
	static void opensslVerifies(byte[] der, String name, boolean sm2) throws Exception {
		File f = new File(Fixtures.dir(), name + ".req.der");
		Files.write(f.toPath(), der);
		// An SM2 signature covers a digest that depends on a signer ID, so openssl needs that ID
		// through -vfyopt to check it; RSA requests need no option.
		if (sm2)
			Fixtures.run("openssl", "req", "-verify", "-noout", "-inform", "DER", "-in", f.getPath(),
					"-vfyopt", "distid:1234567812345678");
		else
			Fixtures.run("openssl", "req", "-verify", "-noout", "-inform", "DER", "-in", f.getPath());
	}

	@Test
	public void rsaRequestMadeSignedReadBack() throws Exception {
		KeyPair kp = Fixtures.device().generateRSAKeyPair(2048, KeyPair.SIGNATURE, "part3-req-rsa");
		CertReq req = new CertReq();
		req.setCN("Req User");
		req.setEmail("req@example.com");
		req.setOU(new String[] { "Dev", "QA" });
		req.setO("Belrerix Test");
		req.setL("Guangzhou");
		req.setST("Guangdong");
		req.setC("CN");
		byte[] der = req.sign(kp, Signature.SHA256WITHRSA);
		// derEncode after sign gives back the very bytes sign returned, so the signed form stays
		// with the request.
		assertArrayEquals(der, req.derEncode());
		opensslVerifies(der, "part3-rsa", false);

		CertReq back = new CertReq(der);
		// emailAddress leads the text form even though setEmail ran after setCN; the rest runs
		// from CN down to the country.
		assertEquals("emailAddress=req@example.com,CN=Req User,OU=Dev,OU=QA,O=Belrerix Test,L=Guangzhou,ST=Guangdong,C=CN",
				back.getSubject());
		assertEquals("CN", back.getC());
		assertEquals("Guangdong", back.getST());
		assertEquals("Guangzhou", back.getL());
		assertEquals("Belrerix Test", back.getO());
		// getOU gives a single value, the first of getMultipleOU, which lists the OUs in reverse
		// of the array given to setOU.
		assertEquals("QA", back.getOU());
		assertArrayEquals(new String[] { "QA", "Dev" }, back.getMultipleOU());
		assertEquals("Req User", back.getCN());
		assertEquals("req@example.com", back.getEmail());
		assertEquals(Signature.SHA256WITHRSA, back.getSignAlgorithm());
		// PKCS#10 defines only version 0, so any other value would mean a misread request.
		assertEquals(0, back.getVersion());
		assertArrayEquals(kp.getPublicKey().encode(), back.getPublicKey().encode());
		assertTrue(back.verify());
		kp.delete();
	}

	@Test
	public void sm2RequestFromSubjectText() throws Exception {
		KeyPair kp = Fixtures.device().generateECCKeyPair(Device.ECC_CURVE_SM2, KeyPair.SIGNATURE, "part3-req-sm2");
		CertReq req = new CertReq();
		req.setSubject("CN=SM2 Req,OU=Ops,O=Belrerix Test,C=CN");
		req.setCN(new String[] { "One", "Two" }); // from the CN to its parent
		byte[] der = req.sign(kp, Signature.SM3WITHSM2);
		opensslVerifies(der, "part3-sm2", true);
		CertReq back = new CertReq(der);
		// The CN array replaces the CN from the subject text and heads the text form in the order
		// it was given.
		assertEquals("CN=One,CN=Two,OU=Ops,O=Belrerix Test,C=CN", back.getSubject());
		assertArrayEquals(new String[] { "Two", "One" }, back.getMultipleCN());
		assertEquals(Signature.SM3WITHSM2, back.getSignAlgorithm());
		assertTrue(back.verify());

		// the subject by its encoding
		CertReq copy = new CertReq();
		// Copying only the DER subject must give the same text, so the encoding and the text form
		// agree.
		copy.setSubjectEncode(back.getSubjectEncode());
		assertEquals(back.getSubject(), copy.getSubject());
		kp.delete();
	}

	@Test
	public void rulesAndErrors() throws Exception {
		KeyPair kp = Fixtures.keyPair("rsa");
		CertReq req = new CertReq();
		try {
			req.derEncode();
			fail("not signed yet");
		} catch (PkiException expected) {
		}
		assertNull(req.getCN());
		req.setCN("Altered");
		req.setOU("One");
		req.setOU("Two"); // replaces
		try {
			// The algorithm must match the key type; the failed sign leaves the request usable for
			// the sign that follows.
			req.sign(kp, Signature.SM3WITHSM2);
			fail("an SM2 algorithm with an RSA key");
		} catch (PkiException expected) {
		}
		byte[] der = req.sign(kp, Signature.SHA1WITHRSA);
		assertEquals("CN=Altered,OU=Two", new CertReq(der).getSubject());
		byte[] altered = der.clone();
		// ISO-8859-1 maps each byte to exactly one char, so indexOf in the text is the byte offset
		// in the DER. Changing one byte of the CN keeps the DER readable but breaks the signature.
		String text = new String(altered, "ISO-8859-1");
		altered[text.indexOf("Altered")] = 'a';
		CertReq bad = new CertReq(altered);
		assertEquals("altered", bad.getCN());
		assertFalse(bad.verify());
		// a request of openssl, PEM (SM2 signed with OpenSSL 3.0's own default)
		CertReq pem = new CertReq(Fixtures.read("sm2.csr"));
		assertTrue(pem.verify());
		assertEquals("SM2 User", pem.getCN());
		// Each text breaks its own rule: no key=value form, an unknown attribute name, and a C
		// value of the wrong length.
		for (String subject : new String[] { "no equals sign", "XX=unknown", "C=toolong" })
			try {
				req.setSubject(subject);
				fail(subject);
			} catch (PkiException expected) {
			}
		try {
			req.setOU(new String[0]);
			fail("no values");
		} catch (PkiException expected) {
		}
		try {
			new CertReq("no request".getBytes());
			fail("not a request");
		} catch (PkiException expected) {
		}
		// The slash form puts the country first and getSubject turns the order around; the escaped
		// comma stays escaped inside the CN.
		req.setSubject("/C=CN/O=Slash Form/CN=a\\,b"); // openssl's form, an escaped comma
		assertEquals("CN=a\\,b,O=Slash Form,C=CN", req.getSubject());
	}
}
