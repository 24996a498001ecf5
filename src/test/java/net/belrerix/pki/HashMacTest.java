/*
 * Checks the Hash and Mac wrappers against fixed digests of "abc" and HMAC values for the key
 * "Jefe", fed whole, in pieces and through a clone, then checks their failure paths, the library's
 * logging and its version string. Each hash or MAC object holds a native handle that a test
 * releases with free(). A second free() does not throw, but any use after free() fails. The log
 * target is set for the whole process, so one test runs main in a child JVM and the other restores
 * console logging at level 0 in its finally block.
 */
package net.belrerix.pki;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** Part 1: hashes, HMAC, the stand-in's own log and the version. */
public class HashMacTest {
	/**
	 * ABC is the input that every HASH_ABC entry digests. It is shared by the known-answer, clone
	 * and config-logging tests.
	 */
	private static final byte[] ABC = "abc".getBytes();
	/**
	 * HASHES and HASH_ABC are parallel arrays: entry i of HASH_ABC is the lowercase hex digest of
	 * ABC under entry i of HASHES. An algorithm must be added to both arrays at the same index.
	 */
	private static final int[] HASHES = { Hash.MD5, Hash.SHA1, Hash.SHA224, Hash.SHA256, Hash.SHA384,
			Hash.SHA512, Hash.SM3 };
	private static final String[] HASH_ABC = { "900150983cd24fb0d6963f7d28e17f72",
			"a9993e364706816aba3e25717850c26c9cd0d89d",
			"23097d223405d8228642a477bda255b32aadbce4bda0b3f7e36c9da7",
			"ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
			"cb00753f45a35e8bb5a03d699ac65007272c32ab0eded1631a8b605a43ff5bed8086072ba1e7cc2358baeca134c825a7",
			"ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a2192992a274fc1a836ba3c23a3feebbd454d4423643ce80e2a9ac94fa54ca49f",
			"66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0" };
	/**
	 * MACS and MAC_JEFE are parallel in the same way, one expected HMAC per algorithm at the same
	 * index.
	 */
	private static final int[] MACS = { Mac.HMAC_MD5, Mac.HMAC_SHA1, Mac.HMAC_SHA224, Mac.HMAC_SHA256,
			Mac.HMAC_SHA384, Mac.HMAC_SHA512, Mac.HMAC_SM3 };
	// RFC 2202 / RFC 4231 test case 2 (key "Jefe"); SM3 checked with openssl dgst -sm3 -hmac and
	// Python's hmac module
	private static final String[] MAC_JEFE = { "750c783e6ab0b503eaa86e310a5db738",
			"effcdf6ae5eb2fa2d27416d5f184df9c259a7c79",
			"a30e01098bc6dbbf45690f3a7e9e6d0f8bbea2a39e6148008fd05e44",
			"5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
			"af45d2e376484031617f78d2b58a6b1b9c7ef464f5a01b47e42ec3736322445e8e2240ca5e69e2c78b3239ecfab21649",
			"164b7a7bfcf819e2e395fbe73b56e0a387bd64222e831fd610270cd7ea2505549758bf75c05a994a6d034f65f8f0e6fdcaeab1a34d4a6b4b636e070a38bce737",
			"2e87f1d16862e6d964b50a5200bf2b10b764faa9680a296a2405f24bec39f882" };

	private static String hex(byte[] b) {
		// The expected strings are all lowercase, so the output of HexEncode with false must match
		// them character for character.
		return Util.HexEncode(false, b);
	}

	@Test
	public void hashKnownAnswers() throws Exception {
		for (int i = 0; i < HASHES.length; i++) {
			Hash h = new Hash(HASHES[i]);
			// Half the hex length is the digest size in bytes; for example, the 64 hex characters
			// of SHA256 give 32.
			assertEquals(HASH_ABC[i].length() / 2, h.getHashLength());
			// Offset 1 and length 2 of "xab" feed "ab", so together with "c" the stream is "abc".
			// This also checks that the offset is honoured.
			h.update("xab".getBytes(), 1, 2);
			h.update("c".getBytes());
			assertEquals(HASH_ABC[i], hex(h.doFinal()));
			// Once the object is freed, the static one-shot computeHash must give the same digest.
			h.free();
			assertEquals(HASH_ABC[i], hex(Hash.computeHash(HASHES[i], ABC)));
		}
	}

	@Test
	public void hashCloneMidStream() throws Exception {
		Hash h = new Hash(Hash.SM3);
		h.update("ab".getBytes());
		// The clone copies the state after "ab" and the two streams then diverge: h finishes "abc"
		// (HASH_ABC[6] is the SM3 entry) and c finishes "abd". The test would fail if the clone
		// shared state with h.
		Hash c = (Hash) h.clone();
		h.update("c".getBytes());
		c.update("d".getBytes());
		assertEquals(HASH_ABC[6], hex(h.doFinal()));
		assertEquals(hex(Hash.computeHash(Hash.SM3, "abd".getBytes())), hex(c.doFinal()));
		assertEquals(32, c.getHashLength());
		h.free();
		c.free();
	}

	@Test
	public void hashErrors() throws Exception {
		CodecTest.fails("unknown algorithm", () -> new Hash(0x1234));
		try {
			// A MAC constant is not a hash algorithm, so computeHash rejects it with JniException.
			Hash.computeHash(Mac.HMAC_SHA256, ABC);
			fail();
		} catch (JniException e) {
		}
		Hash h = new Hash(Hash.SHA1);
		// Offset 2 plus length 2 reaches index 4 of a 3-byte array.
		CodecTest.fails("range outside the data", () -> h.update(ABC, 2, 2));
		h.free();
		CodecTest.fails("freed", () -> h.update(ABC));
		// A second free on an already freed hash does not throw; only use after free fails, and
		// clone then reports CloneNotSupportedException.
		h.free();
		try {
			h.clone();
			fail();
		} catch (CloneNotSupportedException e) {
		}
	}

	@Test
	public void macKnownAnswers() throws Exception {
		byte[] key = "Jefe".getBytes(), data = "what do ya want for nothing?".getBytes();
		for (int i = 0; i < MACS.length; i++) {
			assertEquals(MAC_JEFE[i], hex(Mac.computeMac(MACS[i], key, data)));
			Mac m = new Mac(MACS[i], key);
			assertEquals(MAC_JEFE[i].length() / 2, m.getMacLength());
			// Splitting the data at byte 10 must give the same MAC as the one-shot computeMac.
			m.update(data, 0, 10);
			m.update(data, 10, data.length - 10);
			assertEquals(MAC_JEFE[i], hex(m.doFinal()));
			m.free();
		}
	}

	@Test
	public void macErrors() throws Exception {
		try {
			// A plain hash constant is refused as a MAC algorithm.
			new Mac(Hash.SHA256, "k".getBytes());
			fail();
		} catch (JniException e) {
		}
		Mac m = new Mac(Mac.HMAC_SHA256, "k".getBytes());
		m.free();
		// Once freed, the object reports algorithm -1, and doFinal fails.
		assertEquals(-1, m.getAlgorithm());
		CodecTest.fails("freed", () -> m.doFinal());
	}

	/** Child JVM for the console log: logs at debug level to standard output. */
	public static void main(String[] args) throws Exception {
		// At debug level, the constructor and free each write a line to standard output, which
		// logToConsole reads back.
		Util.openLogInConsole(Util.LOG_LEVEL_DEBUG);
		new Hash(Hash.SHA256).free();
	}

	@Test
	public void logToConsole() throws Exception {
		// Runs main in a fresh JVM with this JVM's library path and classpath, so console logging
		// there never changes this process's log setting.
		String out = Fixtures.run(System.getProperty("java.home") + "/bin/java",
				"-Djava.library.path=" + System.getProperty("java.library.path"),
				"-cp", System.getProperty("java.class.path"), HashMacTest.class.getName());
		// (?s) lets .* span line breaks; the pattern needs the new-handle line to come before the
		// free-handle line.
		assertTrue(out, out.matches("(?s).*\\[DEBUG\\] new Hash handle .*\\[DEBUG\\] free Hash handle .*"));
	}

	@Test
	public void logToFileAndByConfig() throws Exception {
		// The temporary directory is made under target and removed in finally.
		File dir = Files.createTempDirectory(new File("target").toPath(), "log").toFile();
		File log = new File(dir, "error.log"), log2 = new File(dir, "debug.log"), cfg = new File(dir, "log.cfg");
		try {
			// At error level, the successful hash writes nothing, while the unknown algorithm
			// writes an error line; the asserts check both.
			Util.openLog(Util.LOG_LEVEL_ERROR, log.getPath());
			new Hash(Hash.SHA256).free();
			CodecTest.fails("unknown algorithm", () -> new Hash(0x1234));
			String text = read(log);
			assertTrue(text, text.contains("[ERROR] unknown hash algorithm 0x1234"));
			assertFalse(text, text.contains("DEBUG"));

			// The config format accepts # comment lines and spaces around =. Level 1 here yields
			// debug entries, which the test then finds in log2.
			write(cfg, "# stand-in log\nlevel = 1\nfile=" + log2.getPath() + "\n");
			Util.openLog(cfg.getPath());
			new Mac(Mac.HMAC_SM3, ABC).free();
			assertTrue(read(log2).contains("[DEBUG] free Mac handle"));

			// Level 9, an unknown key, a missing config file, a log path in a missing directory
			// and console level 6 are each rejected.
			write(cfg, "level=9\n");
			CodecTest.fails("bad level", () -> Util.openLog(cfg.getPath()));
			write(cfg, "colour=red\n");
			CodecTest.fails("bad line", () -> Util.openLog(cfg.getPath()));
			CodecTest.fails("no config file", () -> Util.openLog(new File(dir, "none").getPath()));
			CodecTest.fails("unwritable log", () -> Util.openLog(Util.LOG_LEVEL_INFO, dir + "/no/such.log"));
			CodecTest.fails("bad level", () -> Util.openLogInConsole(6));
		} finally {
			// Resets the process-wide log target so that later tests do not write into the
			// directory deleted next.
			Util.openLogInConsole(0); // level 0: off
			Fixtures.run("rm", "-rf", dir.getPath());
		}
	}

	@Test
	public void version() {
		assertEquals("1.7.0", VersionInfo.Version);
	}

	private static String read(File f) throws Exception {
		// Files are written and read as UTF-8, so the config path and log text survive the round
		// trip.
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	private static void write(File f, String s) throws Exception {
		Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
	}
}
