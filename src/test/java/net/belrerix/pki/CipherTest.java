/*
 * Checks the symmetric Cipher class in four ways: known-answer vectors for each algorithm,
 * byte-for-byte agreement with the JDK's own ciphers, round trips through every mode in both a
 * plain Cipher and a device's cipher, and rejection of bad parameters and of ciphers that cannot
 * be initialised. Every encryption or decryption goes through run. It sets up a Cipher in a fixed
 * order (key, effective bits, IV or counter, padding) and only then calls init and feeds the data.
 */
package net.belrerix.pki;

import static org.junit.Assert.*;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** Part 2: symmetric ciphers. */
public class CipherTest {

	static byte[] h(String hex) throws PkiException {
		return Util.HexDecode(hex);
	}

	/** Runs a whole message through algo; iv is a CBC IV, or a CTR counter when countBits > 0. */
	static byte[] run(Cipher c, boolean enc, String key, String iv, int countBits, int effBits, int padding, byte[] data)
			throws PkiException {
		c.setKey(h(key));
		// A negative effBits, as every non-RC2 case passes, skips the call; for AES
		// setEffectiveKeyBits itself throws, as checked below.
		if (effBits >= 0)
			c.setEffectiveKeyBits(effBits);
		// A positive countBits selects counter setup over a plain IV, so the same iv string serves
		// as a CBC IV or as an initial counter block.
		if (iv != null && countBits > 0)
			c.setCtrParam(countBits, h(iv));
		else if (iv != null)
			c.setIV(h(iv));
		c.setPadding(padding);
		c.init(enc);
		// Splitting the input into two updates checks that the output does not depend on where
		// calls break. An 18-byte message splits 9 and 9, leaving a partial 8-byte block for the
		// second call to complete.
		int half = data.length / 2;
		return KeyPairTest.concat(KeyPairTest.concat(c.update(data, 0, half), c.update(data, half, data.length - half)),
				c.doFinal());
	}

	static String kat(int algo, String key, String iv, int countBits, int effBits, String data) throws PkiException {
		// Encrypts without padding, so block modes need whole blocks of data; the lowercase hex
		// matches the expected strings.
		return Util.HexEncode(false, run(new Cipher(algo), true, key, iv, countBits, effBits, Cipher.PADDING_NONE, h(data)));
	}

	@Test
	public void knownAnswers() throws Exception {
		String des = "133457799BBCDFF1", zero16 = "00000000000000000000000000000000";
		assertEquals("85e813540f0ab405", kat(Cipher.DES_ECB, des, null, 0, -1, "0123456789ABCDEF"));
		// Three copies of one DES key make EDE triple DES collapse to single DES, so the answer
		// equals the DES one above.
		assertEquals("85e813540f0ab405", kat(Cipher.TDES_ECB, des + des + des, null, 0, -1, "0123456789ABCDEF"));
		assertEquals("69c4e0d86a7b0430d8cdb78070b4c55a",
				kat(Cipher.AES_ECB, "009e604a6e419cd6a010ed980eea3d8a", null, 0, -1, "00112233445566778899aabbccddeeff"));
		String sm4 = "0123456789abcdeffedcba9876543210";
		assertEquals("681edf34d206965e86b3e94f536e4246", kat(Cipher.SM4_ECB, sm4, null, 0, -1, sm4));
		assertEquals("7649abac8119b246cee98e9b12e9197d", kat(Cipher.AES_CBC, "2b7e151628aed2a6abf7158809cf4f3c",
				"009e604a6e419cd6a010ed980eea3d8a", 0, -1, "6bc1bee22e409f96e93d7e117393172a"));
		assertEquals("874d6191b620e3261bef6864990db6ce9806f66b7970fdff8617187bb9fffdff",
				kat(Cipher.AES_CTR, "2b7e151628aed2a6abf7158809cf4f3c", "f0fbc4e6cc98292e97520c3d294b5ac9", 128, -1,
						"6bc1bee22e409f96e93d7e117393172aae2d8a571e03ac9c9eb76fac45af8e51"));
		assertEquals("bbf316e8d940af0ad3", kat(Cipher.RC4, "4b6579", null, 0, -1, "506c61696e74657874"));
		// The two RC2 vectors use 63 and then 64 effective key bits, so these lines also check
		// that setEffectiveKeyBits reaches the key schedule.
		assertEquals("ebb773f993278eff", kat(Cipher.RC2_ECB, "0000000000000000", null, 0, 63, "0000000000000000"));
		assertEquals("1a807d272bbe5db1", kat(Cipher.RC2_ECB, "88bca90e90875a7f0f79c384627bafb2", null, 0, 64, "0000000000000000"));
		// CTR counts in the low countBits bits only: after ...ff comes ...00 of the same block
		String ks = kat(Cipher.SM4_CTR, sm4, "000102030405060708090a0b0c0d0eff", 8, -1, zero16 + zero16);
		// With an all-zero plaintext, CTR output is the bare keystream, which must equal ECB
		// encryption of the two counter blocks. The second block ends in 00 because the 8-bit
		// increment wraps without carrying into the 0e byte.
		assertEquals(kat(Cipher.SM4_ECB, sm4, null, 0, -1, "000102030405060708090a0b0c0d0eff000102030405060708090a0b0c0d0e00"), ks);
		// PKCS#5 padding agrees with the JDK
		byte[] data = "odd length message".getBytes();
		javax.crypto.Cipher j = javax.crypto.Cipher.getInstance("DESede/CBC/PKCS5Padding");
		String k3 = "0123456789abcdef23456789abcdef01456789abcdef0123", iv8 = "0001020304050607";
		j.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(h(k3), "DESede"), new IvParameterSpec(h(iv8)));
		// run splits the 18-byte message 9 and 9, and PKCS#5 pads it to 24 bytes; the result must
		// match the JDK's DESede output exactly.
		assertArrayEquals(j.doFinal(data), run(new Cipher(Cipher.TDES_CBC), true, k3, iv8, 0, -1, Cipher.PADDING_PKCS5, data));
		// RC4 and RC2 take keys of any length, here past 64 bytes, as the JDK does
		String k128 = k3 + k3 + k3 + k3 + k3 + k3.substring(0, 16), k100 = k128.substring(0, 200);
		j = javax.crypto.Cipher.getInstance("ARCFOUR");
		j.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(h(k128), "ARCFOUR"));
		assertArrayEquals(j.doFinal(data), run(new Cipher(Cipher.RC4), true, k128, null, 0, -1, Cipher.PADDING_NONE, data));
		j = javax.crypto.Cipher.getInstance("RC2/CBC/PKCS5Padding");
		// The JDK side gets 128 effective bits from RC2ParameterSpec, and run is given effBits
		// 128, so both use the same key schedule.
		j.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(h(k100), "RC2"), new javax.crypto.spec.RC2ParameterSpec(128, h(iv8)));
		assertArrayEquals(j.doFinal(data), run(new Cipher(Cipher.RC2_CBC), true, k100, iv8, 0, 128, Cipher.PADDING_PKCS5, data));
	}

	@Test
	public void roundTripsEveryMode() throws Exception {
		String k8 = "0011223344556677", k16 = "00112233445566778899aabbccddeeff", k24 = k16 + k8, iv8 = "0706050403020100",
				iv16 = "0f0e0d0c0b0a09080706050403020100";
		// Rows are {algorithm, key, IV or counter, counter bits, effective bits}. AES_ECB takes
		// the 24-byte key and AES_CBC a 32-byte one, so three AES key sizes are covered. TDES_CTR
		// uses an 8-byte counter block with all 64 bits counting.
		Object[][] cases = { { Cipher.DES_ECB, k8, null, 0, -1 }, { Cipher.DES_CBC, k8, iv8, 0, -1 },
				{ Cipher.TDES_ECB, k24, null, 0, -1 }, { Cipher.TDES_CBC, k24, iv8, 0, -1 }, { Cipher.TDES_CTR, k24, iv8, 64, -1 },
				{ Cipher.AES_ECB, k24, null, 0, -1 }, { Cipher.AES_CBC, k16 + k16, iv16, 0, -1 }, { Cipher.AES_CTR, k16, iv16, 32, -1 },
				{ Cipher.SM4_ECB, k16, null, 0, -1 }, { Cipher.SM4_CBC, k16, iv16, 0, -1 }, { Cipher.SM4_CTR, k16, iv16, 128, -1 },
				{ Cipher.RC2_ECB, k16, null, 0, 40 }, { Cipher.RC2_CBC, k8, iv8, 0, 128 }, { Cipher.RC4, k16, null, 0, -1 } };
		// 33 bytes is a multiple of neither 8 nor 16, so every block mode must pad and the two
		// updates in run end mid-block.
		byte[] data = "a message of thirty-three bytes!!".getBytes();
		Device d = Fixtures.device();
		for (Object[] c : cases) {
			int algo = (Integer) c[0], cb = (Integer) c[3], eff = (Integer) c[4];
			// Counter modes and RC4 encrypt byte for byte and get no padding; the block modes get
			// PKCS#5.
			boolean stream = cb > 0 || algo == Cipher.RC4;
			int pad = stream ? Cipher.PADDING_NONE : Cipher.PADDING_PKCS5;
			String what = Integer.toHexString(algo);
			byte[] ct = run(new Cipher(algo), true, (String) c[1], (String) c[2], cb, eff, pad, data);
			int bs = algo < Cipher.AES_ECB ? 8 : 16; // DES, 3DES and RC2 have 8-byte blocks
			// PKCS#5 always adds 1 to bs bytes. So 33 bytes become (33/8+1)·8 = 40 with 8-byte
			// blocks and (33/16+1)·16 = 48 with 16-byte blocks.
			assertEquals(what, stream ? data.length : (data.length / bs + 1) * bs, ct.length);
			// A cipher made by the device must give the same ciphertext as a plain Cipher with the
			// same parameters.
			assertArrayEquals(what, ct, run(d.newCipher(algo), true, (String) c[1], (String) c[2], cb, eff, pad, data));
			// Decrypting with a fresh Cipher and the same parameters must restore the message.
			assertArrayEquals(what, data, run(new Cipher(algo), false, (String) c[1], (String) c[2], cb, eff, pad, ct));
		}
		d.free();
	}

	/**
	 * keyed sets only a key and leaves IV, counter and effective bits unset for the init checks
	 * that follow.
	 */
	static Cipher keyed(int algo) throws PkiException {
		Cipher c = new Cipher(algo);
		c.setKey(new byte[16]);
		return c;
	}

	@Test
	public void checksAndUnavailableCiphers() throws Exception {
		// These parameter checks fail at the setter itself: DES refuses a 16-byte key, AES CBC an
		// 8-byte IV, ECB any IV, and AES any effective key length.
		assertThrows(PkiException.class, () -> new Cipher(Cipher.DES_ECB).setKey(new byte[16]));
		assertThrows(PkiException.class, () -> new Cipher(Cipher.AES_CBC).setIV(new byte[8]));
		assertThrows(PkiException.class, () -> new Cipher(Cipher.AES_ECB).setIV(new byte[16]));
		assertThrows(PkiException.class, () -> new Cipher(Cipher.AES_ECB).setEffectiveKeyBits(64));
		for (int algo : new int[] { Cipher.AES_CBC, Cipher.AES_CTR, Cipher.RC2_ECB }) // no IV, counter, effective bits
			assertThrows(PkiException.class, () -> keyed(algo).init(true));
		// keyed sets no padding, and update accepts the 5 bytes; the incomplete block is reported
		// only at doFinal.
		Cipher c = keyed(Cipher.AES_ECB);
		c.init(true);
		c.update(new byte[5]);
		assertThrows("partial block without padding", PkiException.class, () -> c.doFinal());
		// These six ciphers get every parameter their mode needs, so init must throw a
		// JniException, unlike the PkiException of the parameter checks above.
		for (int algo : new int[] { Cipher.SSF33_ECB, Cipher.SSF33_CBC, Cipher.SSF33_CTR, Cipher.SM1_ECB, Cipher.SM1_CBC, Cipher.SM1_CTR }) {
			Cipher u = keyed(algo);
			if (algo == Cipher.SSF33_CBC || algo == Cipher.SM1_CBC)
				u.setIV(new byte[16]);
			if (algo == Cipher.SSF33_CTR || algo == Cipher.SM1_CTR)
				u.setCtrParam(128, new byte[16]);
			assertThrows("unavailable cipher", JniException.class, () -> u.init(true));
		}
	}
}
