/*
 * Checks Signature objects across RSA, ECDSA and SM2 keys. Every algorithm number a key family
 * accepts must sign and verify, wrong data or keys must fail, and the other families must refuse
 * it. Signatures are also checked by the JCA and by decrypting an RSA signature to its DigestInfo;
 * precomputed hashes are signed and verified, and the SM2 Z value is rebuilt by hand. The key
 * pairs are made once in @BeforeClass and shared by every test, while sign and verify each build,
 * use and free one Signature.
 */
package net.belrerix.pki;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

/** Part 2: Signature with the software device's RSA, ECDSA and SM2 keys; the SM2 Z value. */
public class SignatureTest {
	/**
	 * others holds a second key of each family in the same rsa, ec, sm2 order, so a signature can
	 * be checked against a wrong key of its own family.
	 */
	static KeyPair rsa, ec, sm2;
	static KeyPair[] others;
	static final byte[] MSG = "message to sign".getBytes();

	@BeforeClass
	public static void keys() throws Exception {
		Device d = Fixtures.device();
		rsa = d.generateTempRSAKeyPair(1024);
		ec = d.generateTempECCKeyPair(Device.ECC_CURVE_P256);
		sm2 = d.generateTempECCKeyPair(Device.ECC_CURVE_SM2);
		others = new KeyPair[] { d.generateTempRSAKeyPair(1024), d.generateTempECCKeyPair(Device.ECC_CURVE_P256),
				d.generateTempECCKeyPair(Device.ECC_CURVE_SM2) };
		d.free();
	}

	static byte[] sign(int algo, KeyPair kp, byte[] data) throws PkiException {
		Signature s = new Signature(algo, kp);
		// Split updates exercise incremental hashing, so data must be at least 3 bytes.
		s.update(data, 0, 3);
		s.update(data, 3, data.length - 3);
		byte[] sig = s.sign();
		s.free();
		return sig;
	}

	static boolean verify(int algo, PublicKey pub, byte[] data, byte[] sig) throws PkiException {
		Signature v = new Signature(algo, pub);
		v.update(data);
		boolean ok = v.verify(sig);
		v.free();
		return ok;
	}

	@Test
	public void everyAlgorithmTheKeysServe() throws Exception {
		// Row k lists the algorithm numbers that key k (rsa, ec, sm2) accepts. Each is checked
		// against its own family, and keys of the other two families must refuse it when the
		// Signature is built.
		int[][] algos = { { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 21, 24, 31, 32 }, { 16, 17, 18, 19, 20, 23 },
				{ 25, 26, 27, 28, 29, 30 } };
		KeyPair[] keys = { rsa, ec, sm2 };
		for (int k = 0; k < 3; k++) {
			for (int algo : algos[k]) {
				byte[] sig = sign(algo, keys[k], MSG);
				String what = "algorithm " + algo;
				assertTrue(what, verify(algo, keys[k].getPublicKey(), MSG, sig));
				assertFalse(what, verify(algo, keys[k].getPublicKey(), "other data".getBytes(), sig));
				assertFalse(what, verify(algo, others[k].getPublicKey(), MSG, sig));
				// an algorithm of another key family does not fit
				for (int j = 0; j < 3; j++) {
					if (j == k)
						continue;
					try {
						new Signature(algo, keys[j]);
						fail(what + " fits key " + j);
					} catch (PkiException expected) {
					}
				}
			}
		}
		// A malformed signature, an empty SEQUENCE, yields false rather than an exception.
		assertFalse(verify(Signature.SM3WITHSM2, sm2.getPublicKey(), MSG, new byte[] { 0x30, 0 }));
	}

	@Test
	public void signaturesReadByJavaAndByHand() throws Exception {
		// The JCA keys are parsed from encode(), so the same keys verify on both sides.
		java.security.PublicKey jrsa = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(rsa.getPublicKey().encode()));
		java.security.PublicKey jec = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(ec.getPublicKey().encode()));
		assertTrue(javaVerify("SHA256withRSA", jrsa, MSG, sign(Signature.SHA256WITHRSA, rsa, MSG)));
		assertTrue(javaVerify("SHA256withECDSA", jec, MSG, sign(Signature.ECDSAWITHSHA256, ec, MSG)));
		// without the hash id: PKCS#1 v1.5 over the bare hash; SSL_RSA over MD5 || SHA1; RSASSA over the data
		assertTrue(javaVerify("NONEwithRSA", jrsa, Hash.computeHash(Hash.SHA256, MSG), sign(Signature.SHA256WITHRSA_NOHASHID, rsa, MSG)));
		// MD5 (16 bytes) followed by SHA1 (20 bytes) is the 36-byte input that NONEwithRSA must
		// see.
		byte[] md5sha1 = concat(Hash.computeHash(Hash.MD5, MSG), Hash.computeHash(Hash.SHA1, MSG));
		assertTrue(javaVerify("NONEwithRSA", jrsa, md5sha1, sign(Signature.SSL_RSA, rsa, MSG)));
		assertTrue(javaVerify("NONEwithRSA", jrsa, MSG, sign(Signature.RSASSA_PKCS1_V1_5, rsa, MSG)));
		// SM3WITHRSA: the DigestInfo of SM3 (OID 1.2.156.10197.1.401)
		javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
		c.init(javax.crypto.Cipher.DECRYPT_MODE, jrsa);
		byte[] di = c.doFinal(sign(Signature.SM3WITHRSA, rsa, MSG));
		// The outer SEQUENCE holds 0x30 = 48 bytes. These are the 14-byte AlgorithmIdentifier
		// (0x30 0x0c, then 10 bytes of OID and the 2-byte NULL 0500) and the 34-byte OCTET STRING
		// (header 0x04 0x20, then 32 bytes of SM3).
		assertEquals("3030300c06082a811ccf550183110500" + "0420" + Util.HexEncode(false, Hash.computeHash(Hash.SM3, MSG)),
				Util.HexEncode(false, di));
	}

	static boolean javaVerify(String algo, java.security.PublicKey key, byte[] data, byte[] sig) throws Exception {
		java.security.Signature s = java.security.Signature.getInstance(algo);
		s.initVerify(key);
		s.update(data);
		return s.verify(sig);
	}

	static byte[] concat(byte[]... parts) {
		// Joins any number of arrays in order.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (byte[] p : parts)
			b.write(p, 0, p.length);
		return b.toByteArray();
	}

	@Test
	public void signAndVerifyPrecomputedHashes() throws Exception {
		byte[] h = Hash.computeHash(Hash.SHA256, MSG);
		Signature s = new Signature(Signature.SHA256WITHRSA, rsa);
		// A signature over a SHA256 digest must pass the streaming verify over MSG, and verifyHash
		// checks a signature against a digest directly.
		byte[] sig = s.signHash(h);
		assertTrue(verify(Signature.SHA256WITHRSA, rsa.getPublicKey(), MSG, sig));
		Signature v = new Signature(Signature.SHA256WITHRSA, rsa.getPublicKey());
		assertTrue(v.verifyHash(h, sig));
		assertFalse(v.verifyHash(Hash.computeHash(Hash.SHA256, "x".getBytes()), sig));
		// A 5-byte input is not a SHA256 digest length, so signHash throws.
		assertThrows("hash of the wrong length", PkiException.class, () -> s.signHash(new byte[5]));
		// SM2: the hash is SM3(Z || M)
		byte[] e = Hash.computeHash(Hash.SM3, concat(sm2.ComputeSM2Z(Hash.SM3), MSG));
		sig = new Signature(Signature.SM3WITHSM2, sm2).signHash(e);
		assertTrue(verify(Signature.SM3WITHSM2, sm2.getPublicKey(), MSG, sig));
		// The check runs both ways: a streamed SM2 signature must pass verifyHash over e.
		assertTrue(new Signature(Signature.SM3WITHSM2, sm2.getPublicKey()).verifyHash(e, sign(Signature.SM3WITHSM2, sm2, MSG)));
		byte[] he = Hash.computeHash(Hash.SHA256, MSG);
		assertTrue(new Signature(Signature.ECDSAWITHSHA256, ec.getPublicKey()).verifyHash(he,
				new Signature(Signature.ECDSAWITHSHA256, ec).signHash(he)));
	}

	static final String[] SM2_CURVE = { // a, b, xG, yG of GM/T 0003
			"FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC",
			"28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93",
			"32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7",
			"BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0" };

	static byte[] expectedZ(PublicKey pub, byte[] id) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// ENTL is the ID's length in bits as two big-endian bytes, and write(int) keeps only the
		// low 8 bits. 16 bytes give 128 = 0x00 0x80, and 18 bytes give 144 = 0x00 0x90.
		b.write(id.length * 8 >> 8);
		b.write(id.length * 8);
		b.write(id, 0, id.length);
		for (String s : SM2_CURVE)
			b.write(Util.HexDecode(s), 0, 32);
		for (java.math.BigInteger n : new java.math.BigInteger[] { pub.getX(), pub.getY() }) {
			// toByteArray may add a leading zero sign byte (33 bytes) or return fewer than 32.
			// Copying up to the last 32 bytes right-aligned gives a fixed 32-byte field.
			byte[] v = n.toByteArray();
			byte[] v32 = new byte[32];
			int len = Math.min(32, v.length);
			System.arraycopy(v, v.length - len, v32, 32 - len, len);
			b.write(v32, 0, 32);
		}
		// SM3 runs over 2 + id.length + 6 * 32 bytes.
		return Hash.computeHash(Hash.SM3, b.toByteArray());
	}

	@Test
	public void computeSm2Z() throws Exception {
		PublicKey pub = sm2.getPublicKey();
		// Without an ID, both the key pair and its public key use the default ID, which matches
		// the 16-byte one.
		assertArrayEquals(expectedZ(pub, "1234567812345678".getBytes()), sm2.ComputeSM2Z(Hash.SM3));
		assertArrayEquals(expectedZ(pub, "1234567812345678".getBytes()), pub.ComputeSM2Z(Hash.SM3));
		byte[] id = "ALICE123@YAHOO.COM".getBytes();
		assertArrayEquals(expectedZ(pub, id), pub.ComputeSM2Z(Hash.SM3, id));
		assertArrayEquals(expectedZ(pub, id), sm2.ComputeSM2Z(Hash.SM3, id));
		// An RSA key has no SM2 Z, so ComputeSM2Z throws.
		assertThrows("Z of an RSA key", PkiException.class, () -> rsa.ComputeSM2Z(Hash.SM3));
	}
}
