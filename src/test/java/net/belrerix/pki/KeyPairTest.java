/*
 * Exercises key pairs on the software device: generating, counting, finding and deleting
 * persistent pairs, temporary pairs that the count skips, import and export in several encodings
 * checked against the JCA, key store import, public-key encryption and key wrapping. Each test
 * gets its device from Fixtures and frees it at the end. Key pair and public key objects hold
 * handles that stay usable after the pair is deleted from the device, until they are freed. The
 * small DER helpers at the end split a SEQUENCE into the contents of its elements, so wrapped-key
 * structures can be checked field by field.
 */
package net.belrerix.pki;

import static org.junit.Assert.*;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Part 2: key pairs on the software device, import/export, public keys, public-key encryption. */
public class KeyPairTest {

	@Test
	public void generateListFindAndDelete() throws Exception {
		Device d = Fixtures.device();
		int count = d.getKeyPairCount();
		// Each row is algorithm, bits and curve; the RSA rows use curve 0, and both ECC rows use
		// 256 bits.
		int[][] specs = { { KeyPair.RSA, 1024, 0 }, { KeyPair.RSA, 2048, 0 },
				{ KeyPair.ECC, 256, Device.ECC_CURVE_P256 }, { KeyPair.ECC, 256, Device.ECC_CURVE_SM2 } };
		for (int[] s : specs) {
			// The label ends in non-ASCII characters, so getLabel checks the round trip; the row's
			// numbers keep each label distinct.
			String label = "kpt-" + s[1] + "-" + s[2] + "-\u6807\u7b7e";
			KeyPair kp = s[0] == KeyPair.RSA ? d.generateRSAKeyPair(s[1], KeyPair.ENCRYPT, label)
					: d.generateECCKeyPair(s[2], KeyPair.SIGNATURE, label);
			// A new persistent pair is appended last, so it sits at index count - 1.
			assertEquals(++count, d.getKeyPairCount());
			assertEquals(label, d.getKeyPair(count - 1).getLabel());
			assertEquals(s[0], kp.getAlgorithm());
			assertEquals(s[1], kp.getBits());
			// RSA key pairs report curve -1.
			assertEquals(s[0] == KeyPair.RSA ? -1 : s[2], kp.getECCCurve());
			assertEquals(s[2] == Device.ECC_CURVE_SM2, kp.isSM2());
			assertEquals(d.getSerialNumber(), kp.getDevice().getSerialNumber());
			assertEquals(s[1], kp.getPublicKey().getBits());
			int type = kp.getType();
			// Lookup matches on type as well as label, so the opposite type finds nothing.
			assertNull(d.findKeyPair(type == KeyPair.ENCRYPT ? KeyPair.SIGNATURE : KeyPair.ENCRYPT, label));
			KeyPair found = KeyPair.findKeyPair(Device.ANY_DEVICE, "", 0, Fixtures.PIN, type, label);
			// The clone is taken before free and delete so that it can show afterwards that a
			// handle stays usable.
			KeyPair copy = (KeyPair) found.clone();
			found.free();
			kp.delete();
			assertEquals(--count, d.getKeyPairCount());
			assertNull(d.findKeyPair(type, label));
			assertEquals(s[1], copy.getPublicKey().getBits()); // a handle outlives the deletion
			copy.free();
			kp.free();
		}
		// Temporary pairs do not add to the device's count, and index count is one past the end,
		// so getKeyPair returns null.
		KeyPair t1 = d.generateTempRSAKeyPair(1024), t2 = d.generateTempECCKeyPair(Device.ECC_CURVE_P384);
		assertEquals(384, t2.getBits());
		assertEquals(count, d.getKeyPairCount());
		assertNull(d.getKeyPair(count));
		// An unknown device name yields null, while a wrong PIN throws PkiException.
		assertNull(KeyPair.findKeyPair(Device.ANY_DEVICE, "no-such-device", 0, null, KeyPair.SIGNATURE, "x"));
		assertThrows("wrong PIN", PkiException.class,
				() -> KeyPair.findKeyPair(Device.ANY_DEVICE, "", 0, "wrong", KeyPair.SIGNATURE, "x"));
		Fixtures.device().free(); // resets the tries
		t1.free();
		t2.free();
		// A freed pair returns null from getPublicKey and throws from export.
		assertNull(t2.getPublicKey()); // a freed key pair
		assertThrows(PkiException.class, () -> t2.export());
		d.free();
	}

	@Test
	public void importAndExportKeysAndPublicKeys() throws Exception {
		Device d = Fixtures.device();
		KeyPair sm2 = d.generateTempECCKeyPair(Device.ECC_CURVE_SM2);
		// Exporting and re-importing the SM2 pair keeps its curve and its encoded public key.
		KeyPair back = d.importKeyPair(KeyPair.SIGNATURE, "kpt-import", sm2.export());
		assertTrue(back.isSM2());
		assertArrayEquals(sm2.getPublicKey().encode(), back.getPublicKey().encode());
		back.delete();
		// Bytes that are not a key import as null rather than throwing.
		assertNull(d.importKeyPair(KeyPair.SIGNATURE, "kpt-bad", new byte[] { 1, 2, 3 }));

		// PKCS#1 RSAPrivateKey made by openssl
		String p1 = Fixtures.path("part2-rsa.pkcs1");
		// openssl writes the fixture RSA key in the traditional PKCS#1 DER form, which
		// importKeyPair must accept.
		Fixtures.run("openssl", "rsa", "-in", Fixtures.path("rsa.key"), "-traditional", "-outform", "DER", "-out", p1);
		KeyPair rsa = d.importKeyPair(KeyPair.SIGNATURE, "kpt-pkcs1", Fixtures.read("part2-rsa.pkcs1"));
		// The pair is deleted from the device straight away; its public key can still be read from
		// the object.
		rsa.delete();
		PublicKey pub = rsa.getPublicKey();
		// X509EncodedKeySpec parses encode() as a SubjectPublicKeyInfo, and the JCA key gives the
		// reference modulus and exponent.
		RSAPublicKey jpub = (RSAPublicKey) KeyFactory.getInstance("RSA")
				.generatePublic(new X509EncodedKeySpec(pub.encode()));
		assertEquals(jpub.getModulus(), pub.getModulus());
		assertEquals(jpub.getPublicExponent(), pub.getPublicExponent());
		PublicKey imported = d.importPublicKey(pub.export()); // PKCS#1 RSAPublicKey
		assertEquals(pub.getModulus(), imported.getModulus());
		// A key built from the modulus and exponent alone must give byte-identical output from
		// both encode and export.
		PublicKey rebuilt = PublicKey.getRSAPublicKey(jpub.getModulus(), jpub.getPublicExponent());
		assertArrayEquals(pub.encode(), rebuilt.encode());
		assertArrayEquals(pub.export(), rebuilt.export());

		KeyPair ec = d.generateTempECCKeyPair(Device.ECC_CURVE_P256);
		// The key is re-imported from its SubjectPublicKeyInfo and checked against the affine X
		// and Y that the JCA reads.
		PublicKey epub = d.importSubjectPublicKeyInfo(ec.getPublicKey().encode());
		ECPublicKey jec = (ECPublicKey) KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(epub.encode()));
		assertEquals(jec.getW().getAffineX(), epub.getX());
		assertEquals(jec.getW().getAffineY(), epub.getY());
		assertEquals(Device.ECC_CURVE_P256, epub.getECCCurve());
		assertArrayEquals(epub.encode(), epub.export()); // ECC export is the SubjectPublicKeyInfo
		// The SM2 export imports back as an SM2 key, and an empty SEQUENCE {0x30, 0} imports as
		// null.
		assertTrue(d.importPublicKey(sm2.getPublicKey().export()).isSM2());
		assertNull(d.importPublicKey(new byte[] { 0x30, 0 }));
		d.free();
	}

	@Test
	public void keyPairFromJavaKeyStore() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(Fixtures.path("rsa.p12"))) {
			ks.load(in, "p12pass".toCharArray());
		}
		String alias = ks.aliases().nextElement();
		X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
		// Importing from the key store puts the pair on a device that needs no login. The count
		// taken next shows that a second import by certificate adds nothing.
		KeyPair kp = Util.getKeyPairFromKeyStore(ks, alias, "p12pass");
		assertEquals(((RSAPublicKey) cert.getPublicKey()).getModulus(), kp.getPublicKey().getModulus());
		Device pseudo = kp.getDevice();
		assertFalse(pseudo.mustLogin());
		int count = pseudo.getKeyPairCount();
		KeyPair again = Util.getKeyPairFromKeyStore(ks, cert, "p12pass");
		assertEquals(kp.getLabel(), again.getLabel());
		assertEquals(count, pseudo.getKeyPairCount()); // found by its label, not imported twice
		// A wrong key store password yields null.
		assertNull(Util.getKeyPairFromKeyStore(ks, alias, "wrong"));
		pseudo.free();
	}

	@Test
	public void publicKeyEncryption() throws Exception {
		Device d = Fixtures.device();
		KeyPair rsa = d.generateTempRSAKeyPair(1024), sm2 = d.generateTempECCKeyPair(Device.ECC_CURVE_SM2);
		byte[] msg = "secret".getBytes();
		PublicKey rp = rsa.getPublicKey(), sp = sm2.getPublicKey();
		// PKCS#1 v1.5 padding is random, so two encryptions of one message differ, yet each
		// decrypts.
		byte[] c1 = rp.encrypt(KeyPair.RSA_PKCS1_V1_5_ENC, msg), c2 = rp.encrypt(KeyPair.RSA_PKCS1_V1_5_ENC, msg);
		assertFalse(Arrays.equals(c1, c2));
		assertArrayEquals(msg, rsa.decrypt(KeyPair.RSA_PKCS1_V1_5_ENC, c1));
		javax.crypto.Cipher j = javax.crypto.Cipher.getInstance("RSA/ECB/NoPadding");
		j.init(javax.crypto.Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(rp.encode())));
		// Raw RSA is the bare modular power, so it must equal the JCA cipher with NoPadding.
		byte[] raw = rp.encrypt(KeyPair.RSA_RAW_ENC, msg);
		assertArrayEquals(j.doFinal(msg), raw);
		byte[] clear = rsa.decrypt(KeyPair.RSA_RAW_ENC, raw);
		// Raw decryption returns the full 128-byte block of a 1024-bit key, with the message
		// left-padded with zeros. Comparing unsigned BigIntegers ignores those zeros.
		assertEquals(128, clear.length);
		assertEquals(new BigInteger(1, msg), new BigInteger(1, clear));

		byte[] c = sp.encrypt(KeyPair.SM2_ENC, msg);
		// The ciphertext is a 65-byte uncompressed point (first byte 4), a 32-byte SM3 value and
		// as many bytes as the message, so "secret" gives 65 + 32 + 6 = 103.
		assertEquals(65 + 32 + msg.length, c.length);
		assertEquals(4, c[0]);
		assertArrayEquals(msg, sm2.decrypt(KeyPair.SM2_ENC, c));
		// The DER form has four elements, and decoding it restores the raw bytes exactly.
		byte[] der = Util.encodeSM2Cipher(c);
		assertEquals(4, children(der).size());
		assertArrayEquals(c, Util.decodeSM2Cipher(der));
		// Flipping the last bit makes SM2 decryption fail.
		c[c.length - 1] ^= 1;
		assertThrows("tampered", PkiException.class, () -> sm2.decrypt(KeyPair.SM2_ENC, c));
		// Mixing families fails in both directions: SM2 decryption with RSA and RSA encryption
		// with an SM2 key.
		assertThrows("SM2 decryption with an RSA key", PkiException.class, () -> rsa.decrypt(KeyPair.SM2_ENC, c1));
		assertThrows("RSA encryption with an SM2 key", PkiException.class, () -> sp.encrypt(KeyPair.RSA_PKCS1_V1_5_ENC, msg));
		d.free();
	}

	@Test
	public void cipherFromEncryptedKey() throws Exception {
		Device d = Fixtures.device();
		KeyPair sm2 = d.generateTempECCKeyPair(Device.ECC_CURVE_SM2);
		// The 22 bytes of data are not a block multiple, so PKCS5 padding brings the SM4
		// ciphertext to 32 bytes. update and doFinal outputs are joined because update may hold
		// back the last block.
		byte[] key = d.generateRandom(16), iv = d.generateRandom(16), data = "sixteen+ bytes of data".getBytes();
		Cipher enc = new Cipher(Cipher.SM4_CBC);
		enc.setKey(key);
		enc.setIV(iv);
		enc.setPadding(Cipher.PADDING_PKCS5);
		enc.init(true);
		byte[] ct = concat(enc.update(data), enc.doFinal());
		// The cipher gets its key by decrypting, inside the key pair, the key encrypted to the SM2
		// public key. IV and padding are still set by hand, and a plain setKey is then refused.
		Cipher dec = sm2.newCipherFromDecryptKey(KeyPair.SM2_ENC, sm2.getPublicKey().encrypt(KeyPair.SM2_ENC, key),
				Cipher.SM4_CBC);
		dec.setIV(iv);
		dec.setPadding(Cipher.PADDING_PKCS5);
		dec.init(false);
		assertArrayEquals(data, concat(dec.update(ct), dec.doFinal()));
		assertThrows("plain key on a cipher from an encrypted key", PkiException.class, () -> dec.setKey(key));
		d.free();
	}

	@Test
	public void encodeEncryptKeyPair() throws Exception {
		Device d = Fixtures.device();
		KeyPair kp = d.generateTempECCKeyPair(Device.ECC_CURVE_SM2);
		KeyPair sm2To = d.generateTempECCKeyPair(Device.ECC_CURVE_SM2), rsaTo = d.generateTempRSAKeyPair(1024);
		// One call takes the key pair object and SM2, the other takes its exported bytes and RSA;
		// both must give the same four-part structure.
		byte[][] outs = { d.encodeEncryptKeyPair(KeyPair.SM2_ENC, sm2To.getPublicKey(), kp),
				d.encodeEncryptKeyPair(KeyPair.RSA_PKCS1_V1_5_ENC, rsaTo.getPublicKey(), kp.export()) };
		for (int i = 0; i < 2; i++) {
			// The four elements are the algorithm OID, the encrypted 16-byte symmetric key, the
			// public key and the encrypted private key; the last two are BIT STRINGs.
			List<byte[]> parts = children(outs[i]);
			assertEquals(4, parts.size());
			assertEquals("06082a811ccf55016801", Util.HexEncode(false, parts.get(0))); // sm4-ecb
			byte[] symKey = i == 0 ? sm2To.decrypt(KeyPair.SM2_ENC, parts.get(1))
					: rsaTo.decrypt(KeyPair.RSA_PKCS1_V1_5_ENC, parts.get(1));
			assertEquals(16, symKey.length);
			assertArrayEquals(kp.getPublicKey().export(), bits(parts.get(2)));
			// Decrypting with the recovered key under SM4-ECB with PKCS5 padding must give back
			// exactly the pair's export.
			Cipher c = new Cipher(Cipher.SM4_ECB);
			c.setKey(symKey);
			c.setPadding(Cipher.PADDING_PKCS5);
			c.init(false);
			assertArrayEquals(kp.export(), concat(c.update(bits(parts.get(3))), c.doFinal()));
		}
		d.free();
	}

	static byte[] concat(byte[] a, byte[] b) {
		// Copies a into a longer array, then b after it.
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/** A BIT STRING's bits (no unused bits). */
	static byte[] bits(byte[] content) {
		// The first content byte of a BIT STRING counts the unused bits in its last byte; only 0
		// is accepted here.
		assertEquals(0, content[0]);
		return Arrays.copyOfRange(content, 1, content.length);
	}

	/** The contents of the elements of a DER SEQUENCE. */
	static List<byte[]> children(byte[] der) {
		// Expects one-byte tags: pos starts at 1 to skip the outer tag, and each loop step skips
		// an element's tag before reading its length. Nested elements are returned as raw
		// contents, without their tag and length.
		List<byte[]> out = new ArrayList<byte[]>();
		int[] pos = { 1 };
		// end is the index just past the outer contents, so the loop stops at the last element.
		int end = length(der, pos) + pos[0];
		while (pos[0] < end) {
			pos[0]++;
			int len = length(der, pos);
			out.add(Arrays.copyOfRange(der, pos[0], pos[0] + len));
			pos[0] += len;
		}
		return out;
	}

	private static int length(byte[] der, int[] pos) {
		// In short form, a byte up to 0x80 is the length itself. In long form, 0x80 + n is
		// followed by n big-endian length bytes: 0x82 0x01 0x00 runs the loop twice, giving 1 and
		// then 0x100 = 256, and leaves pos past them.
		int b = der[pos[0]++] & 0xff, len = b;
		if (b > 0x80)
			for (len = 0; b-- > 0x80;)
				len = (len << 8) | (der[pos[0]++] & 0xff);
		return len;
	}
}
