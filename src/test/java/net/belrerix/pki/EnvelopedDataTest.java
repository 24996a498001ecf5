/*
 * Tests EnvelopedData in both directions. An object built with true encrypts CLEAR for recipient
 * certificates, and one built with false decrypts by finding a recipient's private key. opener
 * imports the rsa and sm2 key pairs onto the software device before making each decrypting object;
 * tests that need enc import it themselves. Cases cover each content algorithm and its OID, both
 * recipient identifier forms, several recipients, and packages with and without ContentInfo. They
 * also cover partial arrays, streaming both ways, key lookup through a store, a chosen device or a
 * full search, PIN handling, failures, and exchange with openssl cms in both directions.
 */
package net.belrerix.pki;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/** EnvelopedData on the stand-in: encrypting for certificates, decrypting with device key pairs. */
public class EnvelopedDataTest {
	/**
	 * Long enough to span several cipher blocks for both 8- and 16-byte block ciphers.
	 */
	private static final byte[] CLEAR = "An envelope for the test recipients, several blocks long."
			.getBytes();

	/**
	 * An algo of 0 keeps the default content algorithm. keyId picks subjectKeyIdentifier over
	 * issuerAndSerialNumber for every named recipient, as the openssl printout in
	 * rsaAndSm2RecipientsByIssuerSerialOrKeyId confirms.
	 */
	private static byte[] seal(int algo, boolean keyId, String... names) throws Exception {
		EnvelopedData e = new EnvelopedData(true);
		if (algo != 0)
			e.setEncryptAlgorithm(algo);
		for (String n : names)
			e.addCertificate(Fixtures.cert(n), keyId);
		return e.encrypt(CLEAR);
	}

	/**
	 * Fixtures.keyPair imports a key pair only when the device lacks it, so repeated calls to
	 * opener add nothing new.
	 */
	private static EnvelopedData opener() throws Exception {
		Fixtures.keyPair("rsa");
		Fixtures.keyPair("sm2");
		return new EnvelopedData(false);
	}

	private static File write(String name, byte[] data) throws Exception {
		File f = new File(Fixtures.dir(), name);
		Files.write(f.toPath(), data);
		return f;
	}

	/**
	 * A plain sliding search that copies each window, which is enough for packages of this size.
	 */
	private static boolean contains(byte[] hay, byte[] needle) {
		for (int i = 0; i + needle.length <= hay.length; i++)
			if (Arrays.equals(Arrays.copyOfRange(hay, i, i + needle.length), needle))
				return true;
		return false;
	}

	/**
	 * A local hex decoder without input checks, used for the fixed OID strings below.
	 */
	private static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	@Test
	public void everyAlgorithmEncryptsWithItsOwnOid() throws Exception {
		// Each algorithm is paired with its whole DER OID, tag 06 and length byte included, which
		// must appear in the package.
		Object[][] algos = {{EnvelopedData.DESCBC, "06052B0E030207"},
				{EnvelopedData.RC2CBC, "06082A864886F70D0302"},
				{EnvelopedData.TDESCBC, "06082A864886F70D0307"},
				{EnvelopedData.AES128CBC, "0609608648016503040102"},
				{EnvelopedData.AES192CBC, "0609608648016503040116"},
				{EnvelopedData.AES256CBC, "060960864801650304012A"},
				{EnvelopedData.SM4CBC, "06082A811CCF55016802"}};
		EnvelopedData d = opener();
		for (Object[] a : algos) {
			EnvelopedData e = new EnvelopedData(true);
			e.setEncryptAlgorithm((Integer) a[0]);
			assertEquals(a[0], e.getEncryptAlgorithm());
			e.addCertificate(Fixtures.cert("rsa"), false);
			byte[] env = e.encrypt(CLEAR);
			assertTrue("OID of " + a[0], contains(env, hex((String) a[1])));
			// One decrypting object opens all seven packages, so decrypt takes the content
			// algorithm from each package.
			assertArrayEquals(CLEAR, d.decrypt(env));
		}
	}

	@Test
	public void unavailableAndUnknownAlgorithmsThrow() throws Exception {
		EnvelopedData e = new EnvelopedData(true);
		// Unavailable (SSF33, SM1) and unknown (0, 10) algorithms must fail at setEncryptAlgorithm
		// itself, before any encrypt.
		for (int algo : new int[] {EnvelopedData.SSF33CBC, EnvelopedData.SM1CBC, 0, 10}) {
			try {
				e.setEncryptAlgorithm(algo);
				fail("algorithm " + algo);
			} catch (PkiException expected) {
			}
		}
	}

	@Test
	public void rsaAndSm2RecipientsByIssuerSerialOrKeyId() throws Exception {
		EnvelopedData d = opener();
		for (boolean keyId : new boolean[] {false, true}) {
			for (String n : new String[] {"rsa", "sm2"}) {
				byte[] env = seal(EnvelopedData.SM4CBC, keyId, n);
				// openssl cms -print names the recipient identifier field, which shows which form
				// seal chose.
				String print = Fixtures.run("openssl", "cms", "-cmsout", "-print", "-inform", "DER", "-in",
						write("env-" + n + ".der", env).getPath());
				assertTrue(print, print.contains(keyId ? "d.subjectKeyIdentifier" : "d.issuerAndSerialNumber"));
				if (n.equals("sm2")) // key encryption sm2encrypt 1.2.156.10197.1.301.3
					assertTrue(contains(env, hex("06092A811CCF5501822D03")));
				// d is reused, so decrypt certificates accumulate; getDecryptCertificate must
				// still report the one that fits this package.
				d.addDecryptCertificate(Fixtures.cert(n));
				assertArrayEquals(CLEAR, d.decrypt(env));
				assertEquals(Fixtures.cert(n).getSerialNumber(), d.getDecryptCertificate().getSerialNumber());
			}
		}
	}

	@Test
	public void twoRecipientsEachOpen() throws Exception {
		// Both recipients go into one package, and a fresh opener for each shows that either can
		// open it alone.
		byte[] env = seal(EnvelopedData.AES256CBC, false, "rsa", "sm2");
		for (String n : new String[] {"sm2", "rsa"}) {
			EnvelopedData d = opener();
			d.addDecryptCertificate(Fixtures.cert(n));
			assertArrayEquals(CLEAR, d.decrypt(env));
			assertEquals(Fixtures.cert(n).getSerialNumber(), d.getDecryptCertificate().getSerialNumber());
		}
	}

	@Test
	public void noContentInfoGivesBareEnvelopedData() throws Exception {
		EnvelopedData e = new EnvelopedData(true);
		e.addCertificate(Fixtures.cert("rsa"), false);
		e.setNoContentInfo();
		byte[] env = e.encrypt(CLEAR);
		// This is the header length of the outer SEQUENCE: 2 for a short-form length, else 2 plus
		// the number of length bytes, so 0x82 gives 4. The next byte must then be the version
		// INTEGER rather than a ContentInfo's OID.
		int h = (env[1] & 0x80) == 0 ? 2 : 2 + (env[1] & 0x7f);
		assertEquals("version INTEGER first", 0x02, env[h]);
		EnvelopedData d = opener();
		assertArrayEquals(CLEAR, d.decrypt(env));
		// isContentInfo reports the form of the last package decrypted, so it flips when the same
		// object next opens a ContentInfo package.
		assertFalse(d.isContentInfo());
		assertArrayEquals(CLEAR, d.decrypt(seal(0, false, "rsa")));
		assertTrue(d.isContentInfo());
	}

	@Test
	public void encryptPartOfArray() throws Exception {
		EnvelopedData e = new EnvelopedData(true);
		e.addCertificate(Fixtures.cert("rsa"), false);
		// Offset 3 and length 10 encrypt only CLEAR[3..13).
		byte[] env = e.encrypt(CLEAR, 3, 10);
		assertArrayEquals(Arrays.copyOfRange(CLEAR, 3, 13), opener().decrypt(env));
	}

	@Test
	public void streamingEncryptChunksFormThePackage() throws Exception {
		EnvelopedData e = new EnvelopedData(true);
		e.addCertificate(Fixtures.cert("sm2"), false);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The package is the concatenation of the outputs of encryptInit, every encryptUpdate and
		// encryptFinal; 7-byte pieces end inside cipher blocks.
		out.write(e.encryptInit());
		for (int i = 0; i < CLEAR.length; i += 7)
			out.write(e.encryptUpdate(CLEAR, i, Math.min(7, CLEAR.length - i)));
		out.write(e.encryptFinal());
		assertArrayEquals(CLEAR, opener().decrypt(out.toByteArray()));
	}

	@Test
	public void streamingDecryptGivesClearFromUpdates() throws Exception {
		byte[] env = seal(0, false, "rsa");
		EnvelopedData d = opener();
		d.decryptInit();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The clear text comes only from the decryptUpdate outputs; decryptFinal's return value is
		// not used.
		for (int i = 0; i < env.length; i += 100)
			out.write(d.decryptUpdate(env, i, Math.min(100, env.length - i)));
		d.decryptFinal();
		assertArrayEquals(CLEAR, out.toByteArray());
		// decryptInit restarts the same object. Holding back the last byte lets the updates pass
		// but makes decryptFinal throw.
		d.decryptInit();
		d.decryptUpdate(env, 0, env.length - 1);
		try {
			d.decryptFinal();
			fail("incomplete package");
		} catch (PkiException expected) {
		}
	}

	@Test
	public void decryptAfterAddStore() throws Exception {
		CertStore st = new CertStore(CertStore.LOCAL_MACHINE, "others");
		Certificate c = Fixtures.cert("enc");
		Fixtures.keyPair("enc");
		// The certificate goes into the local machine store, and the finally block removes it so
		// the store ends as it began.
		st.addCertificate(c);
		try {
			EnvelopedData d = opener();
			d.addStore(st);
			// With keyId true the package names the recipient by key identifier, and decrypt finds
			// the certificate through the added store.
			assertArrayEquals(CLEAR, d.decrypt(seal(0, true, "enc")));
			assertEquals(c.getSerialNumber(), d.getDecryptCertificate().getSerialNumber());
		} finally {
			st.deleteCertificate(c);
			st.close();
		}
	}

	@Test
	public void decryptAfterSetDeviceSearchesOnlyThatDevice() throws Exception {
		Fixtures.keyPair("enc");
		byte[] env = seal(0, false, "enc");
		EnvelopedData d = opener();
		// With a device set, the key is looked up on that device only. The pseudo device has no
		// enc key, so decryption fails there even with the certificate given.
		d.setDevice(Fixtures.device());
		assertArrayEquals(CLEAR, d.decrypt(env));
		EnvelopedData p = opener();
		p.setDevice(Device.getPseudoDevice());
		p.addDecryptCertificate(Fixtures.cert("enc"));
		try {
			p.decrypt(env);
			fail("key is not on the pseudo device");
		} catch (PkiException expected) {
		}
	}

	@Test
	public void decryptWithNothingGivenUsesTheDevicesAndContainers() throws Exception {
		// With no certificate, store or device given, decrypt finds the sm2 key by searching.
		assertArrayEquals(CLEAR, opener().decrypt(seal(0, false, "sm2")));
		KeyPair kp = Fixtures.keyPair("rsa");
		// Attaching the certificate to the key pair lets getDecryptCertificate report it after a
		// decrypt that relied on search alone.
		kp.updateCertificate(Fixtures.cert("rsa"));
		EnvelopedData d = opener();
		assertArrayEquals(CLEAR, d.decrypt(seal(0, false, "rsa")));
		assertEquals(Fixtures.cert("rsa").getSerialNumber(), d.getDecryptCertificate().getSerialNumber());
	}

	@Test
	public void setPwdChecksThePin() throws Exception {
		Device dev = Fixtures.device();
		EnvelopedData d = opener();
		d.setDevice(dev);
		try {
			// setPwd verifies the PIN of the set device: a wrong PIN returns false and costs one
			// try, and the right one restores ten.
			assertFalse(d.setPwd("00000000"));
			assertEquals(9, dev.getPwdRetryNumber(Device.USER_PWD, false));
			assertTrue(d.setPwd(Fixtures.PIN));
			assertEquals(10, dev.getPwdRetryNumber(Device.USER_PWD, false));
		} finally {
			// Logs in again with the fixture PIN, which also resets the counter, in case an
			// assertion failed.
			Fixtures.device();
		}
	}

	@Test
	public void unknownRecipientAndAlteredPackageThrow() throws Exception {
		String key = Fixtures.path("nobody.key"), pem = Fixtures.path("nobody.pem");
		// A fresh certificate whose key is never imported yields a package that no device key can
		// open.
		Fixtures.run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-subj", "/CN=Nobody",
				"-keyout", key, "-out", pem);
		Fixtures.run("openssl", "x509", "-in", pem, "-outform", "DER", "-out", pem + ".der");
		EnvelopedData e = new EnvelopedData(true);
		e.addCertificate(new Certificate(Files.readAllBytes(new File(pem + ".der").toPath())), false);
		byte[] env = e.encrypt(CLEAR);
		byte[] altered = seal(EnvelopedData.AES128CBC, false, "rsa");
		// In CBC each byte of one ciphertext block is XORed into the same position of the next
		// decrypted block. Flipping the 17th byte from the end therefore changes the last
		// plaintext byte, where PKCS padding stores its length.
		altered[altered.length - 17] ^= (byte) 0xff; // the last padding byte turns invalid
		// The third case is the altered package cut to 40 bytes, a truncated encoding.
		for (byte[] bad : new byte[][] {env, altered, Arrays.copyOf(altered, 40)}) {
			try {
				opener().decrypt(bad);
				fail();
			} catch (PkiException expected) {
			}
		}
	}

	@Test
	public void wrongSideAndNoRecipientThrow() throws Exception {
		try {
			// An encrypting object with no recipient cannot encrypt, and an object built with true
			// cannot decrypt.
			new EnvelopedData(true).encrypt(CLEAR);
			fail("no recipient");
		} catch (PkiException expected) {
		}
		try {
			new EnvelopedData(true).decrypt(seal(0, false, "rsa"));
			fail("encrypting side decrypts");
		} catch (PkiException expected) {
		}
	}

	@Test
	public void opensslReadsOurPackagesAndWeReadItsPackages() throws Exception {
		File in = write("env-ours.der", seal(EnvelopedData.AES256CBC, false, "rsa"));
		// -binary stops openssl from translating line endings, so its output compares byte for
		// byte with CLEAR.
		String clear = Fixtures.run("openssl", "cms", "-decrypt", "-binary", "-inform", "DER", "-in", in.getPath(),
				"-recip", Fixtures.path("rsa.pem"), "-inkey", Fixtures.path("rsa.key"));
		assertEquals(new String(CLEAR), clear);
		File msg = write("env-clear.txt", CLEAR), out = new File(Fixtures.dir(), "env-theirs.der");
		// openssl encrypts for rsa.pem with -aes128, and opener decrypts that package with the
		// imported rsa key.
		Fixtures.run("openssl", "cms", "-encrypt", "-binary", "-aes128", "-in", msg.getPath(), "-outform", "DER",
				"-out", out.getPath(), Fixtures.path("rsa.pem"));
		assertArrayEquals(CLEAR, opener().decrypt(Files.readAllBytes(out.toPath())));
	}
}
