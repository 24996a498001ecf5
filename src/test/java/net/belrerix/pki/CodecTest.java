/*
 * Tests the codecs in Base64 and Util. Base64 is compared one-shot against java.util.Base64,
 * chunked streaming against one-shot, and strict decoding against lenient. Hex, DER string
 * decoding and SM2 ciphertext conversion between the raw 04-prefixed form and DER are tested too.
 * The SM2 tests cross-check against a ciphertext made by the openssl command line and against a
 * DER encoding built by hand. fails is the shared error check: each bad input must raise
 * PkiException and no other exception.
 */
package net.belrerix.pki;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Part 1: Base64, Hex, DER strings and the SM2 ciphertext encoding. */
public class CodecTest {
	/**
	 * 100 bytes is 33 groups of three plus one. The encoding therefore ends in a two-character
	 * group with ==, and at 136 characters it spans more than one 64-character line.
	 */
	private static final byte[] DATA = new byte[100];
	static {
		for (int i = 0; i < DATA.length; i++)
			DATA[i] = (byte) (i * 37);
	}

	private static byte[] hex(String s) throws PkiException {
		return Util.HexDecode(s);
	}

	/**
	 * Unlike Runnable, run may throw checked exceptions, so the lambdas passed to fails can call
	 * methods that declare PkiException.
	 */
	interface Call {
		void run() throws Exception;
	}

	/** Fails unless c throws PkiException. */
	static void fails(String why, Call c) {
		// A PkiException passes. Any other exception fails with its text in the message, and no
		// exception at all falls through to the last fail.
		try {
			c.run();
		} catch (PkiException e) {
			return;
		} catch (Exception e) {
			fail(why + ": " + e);
		}
		fail(why);
	}

	private static byte[] stream(boolean enc, int flag, byte[] in, int chunk) throws PkiException {
		Base64 b = new Base64(enc, flag);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		// Each update gets at most chunk bytes, and the last piece is shorter when chunk does not
		// divide the length; doFinal then flushes whatever the object still holds.
		for (int off = 0; off < in.length; off += chunk) {
			byte[] part = b.update(in, off, Math.min(chunk, in.length - off));
			out.write(part, 0, part.length);
		}
		byte[] last = b.doFinal();
		out.write(last, 0, last.length);
		b.free();
		return out.toByteArray();
	}

	@Test
	public void base64EncodeDecode() throws Exception {
		String lines = Base64.encode(0, DATA);
		String flat = Base64.encode(Base64.ENCODE_NO_NL, DATA);
		assertEquals(java.util.Base64.getEncoder().encodeToString(DATA), flat);
		// Line mode must equal a MIME encoder with 64-character lines and a bare \n separator,
		// which puts no newline after the last line.
		assertEquals(java.util.Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(DATA), lines);
		assertEquals(64, lines.indexOf('\n'));
		assertArrayEquals(DATA, Base64.decode(0, lines));
		assertArrayEquals(DATA, Base64.decode(Base64.DECODE_STRICT, flat));
		// Offset 1 and length 3 skip the leading x and encode only abc.
		assertEquals("YWJj", Base64.encode(0, "xabc".getBytes(), 1, 3));
	}

	@Test
	public void base64StreamingMatchesOneShot() throws Exception {
		// Chunk sizes 1, 2 and 7 break the input inside three-byte groups, or inside
		// four-character groups when decoding, so the object must carry partial groups between
		// calls; 64 equals the line length.
		for (int chunk : new int[] { 1, 2, 7, 64 }) {
			assertEquals(Base64.encode(0, DATA), new String(stream(true, 0, DATA, chunk), "ASCII"));
			assertEquals(Base64.encode(Base64.ENCODE_NO_NL, DATA),
					new String(stream(true, Base64.ENCODE_NO_NL, DATA, chunk), "ASCII"));
			assertArrayEquals(DATA, stream(false, 0, Base64.encode(0, DATA).getBytes("ASCII"), chunk));
		}
	}

	@Test
	public void base64StrictAndLenient() throws Exception {
		// Lenient mode skips space, CR, LF and tab and accepts a final group without = padding.
		assertArrayEquals("ab".getBytes(), Base64.decode(0, " YW\r\nI\t"));
		assertArrayEquals("ab".getBytes(), Base64.decode(0, "YWI"));
		// Even strict decoding accepts empty input and returns an empty array.
		assertArrayEquals(new byte[0], Base64.decode(Base64.DECODE_STRICT, ""));
		fails("bad character, strict", () -> Base64.decode(Base64.DECODE_STRICT, "YW*j"));
		fails("bad character, lenient", () -> Base64.decode(0, "YW*j"));
		fails("line break, strict", () -> Base64.decode(Base64.DECODE_STRICT, "YWJj\nYWJj"));
		fails("missing padding, strict", () -> Base64.decode(Base64.DECODE_STRICT, "YWI"));
		fails("data after padding", () -> Base64.decode(0, "YQ==YQ=="));
		// After one full group, a lone fifth character carries six bits, less than a byte, so even
		// lenient mode rejects it.
		fails("lone character", () -> Base64.decode(0, "YWJjY"));
		// Offset 90 plus length 20 reaches 110, past the 100 bytes of DATA.
		fails("range outside the data", () -> new Base64(true, 0).update(DATA, 90, 20));
	}

	@Test
	public void hex() throws Exception {
		byte[] b = { 0x3c, (byte) 0xff, 0 };
		// true gives uppercase and false lowercase; the range form encodes only bytes 1 and 2.
		assertEquals("3CFF00", Util.HexEncode(true, b));
		assertEquals("ff00", Util.HexEncode(false, b, 1, 2));
		// Decoding accepts mixed case.
		assertArrayEquals(b, Util.HexDecode("3cFF00"));
		fails("odd length", () -> Util.HexDecode("3c0"));
		fails("bad character", () -> Util.HexDecode("3g"));
	}

	@Test
	public void derStrings() throws Exception {
		// Each input is a whole TLV: a tag byte, a one-byte length, then content. BMPString uses
		// two bytes per character, so two characters have length 04 here against 06 in UTF-8.
		assertEquals("2.5.4.3", Util.decodeDERString(Util.OID_TYPE, hex("0603550403")));
		assertEquals("中文", Util.decodeDERString(Util.UTF8STRING_TYPE, hex("0C06E4B8ADE69687")));
		assertEquals("中文", Util.decodeDERString(Util.BMPSTRING_TYPE, hex("1E044E2D6587")));
		assertEquals("Ab 1", Util.decodeDERString(Util.PRINTABLESTRING_TYPE, hex("130441622031")));
		assertEquals("a@b", Util.decodeDERString(Util.IA5STRING_TYPE, hex("1603614062")));
		assertEquals("v~", Util.decodeDERString(Util.VISIBLESTRING_TYPE, hex("1A02767E")));
		// decodeOctetString returns only the content, and a zero length gives an empty array.
		assertArrayEquals(hex("01FF"), Util.decodeOctetString(hex("040201FF")));
		assertArrayEquals(new byte[0], Util.decodeOctetString(hex("0400")));
	}

	@Test
	public void derStringErrors() throws Exception {
		// The tag must match the requested type. The length must cover exactly the bytes that
		// follow, so 040501 (5 declared, 1 present) and 04010100 (one byte left over) both fail.
		fails("tag mismatch", () -> Util.decodeDERString(Util.PRINTABLESTRING_TYPE, hex("0C0141")));
		fails("octet string as OID", () -> Util.decodeDERString(Util.OID_TYPE, hex("040101")));
		fails("not an octet string", () -> Util.decodeOctetString(hex("0C0141")));
		fails("truncated", () -> Util.decodeOctetString(hex("040501")));
		fails("trailing bytes", () -> Util.decodeOctetString(hex("04010100")));
		fails("unknown type", () -> Util.decodeDERString(99, hex("0C0141")));
		// A PrintableString with a content byte above 0x7F is rejected rather than decoded.
		fails("non-ASCII PrintableString", () -> Util.decodeDERString(Util.PRINTABLESTRING_TYPE, hex("1301C3")));
	}

	@Test
	public void sm2CipherMatchesOpenssl() throws Exception {
		// openssl encrypts hello with the SM2 key and writes DER, which base64 turns into one line
		// so Fixtures.run can capture it as text.
		String b64 = Fixtures.run("sh", "-c", "printf hello | openssl pkeyutl -encrypt -inkey "
				+ Fixtures.path("sm2.key") + " | base64 -w0");
		byte[] der = java.util.Base64.getDecoder().decode(b64.trim());
		byte[] raw = Util.decodeSM2Cipher(der);
		// The raw form is 04, then X and Y (64 bytes), the 32-byte C3, and C2 with one byte per
		// plaintext byte: 1+64+32+5 = 102.
		assertEquals(1 + 64 + 32 + 5, raw.length);
		assertEquals(4, raw[0]);
		// Re-encoding must give openssl's exact bytes, not just an equivalent structure.
		assertArrayEquals(der, Util.encodeSM2Cipher(raw));
		// The overloads that take a curve must agree with the default ones for SM2.
		assertArrayEquals(raw, Util.decodeSM2Cipher(Device.ECC_CURVE_SM2, der));
		assertArrayEquals(der, Util.encodeSM2Cipher(Device.ECC_CURVE_SM2, raw));
	}

	@Test
	public void sm2CipherDerShape() throws Exception {
		// X starts with a zero byte, Y with the high bit set: INTEGERs are minimal and positive.
		String x = "00" + rep("11", 31), y = "80" + rep("22", 31), c3 = rep("33", 32), c2 = "68656C6C6F";
		byte[] raw = hex("04" + x + y + c3 + c2);
		byte[] der = Util.encodeSM2Cipher(raw);
		// The sequence length 0x6D = 109 adds up as INTEGER X 2+31, INTEGER Y 2+33 with its 00
		// sign byte, OCTET STRING C3 2+32 and OCTET STRING C2 2+5.
		assertEquals("306D" + "021F" + rep("11", 31) + "022100" + y + "0420" + c3 + "0405" + c2,
				Util.HexEncode(true, der));
		assertArrayEquals(raw, Util.decodeSM2Cipher(der));
		// 96 bytes is one short of the 97 that 04, X, Y and C3 need before any C2.
		fails("too short", () -> Util.encodeSM2Cipher(Arrays.copyOf(raw, 96)));
		fails("no 04", () -> Util.encodeSM2Cipher(hex("02" + x + y + c3 + c2)));
		fails("unknown curve", () -> Util.encodeSM2Cipher(99, raw));
		fails("bad DER", () -> Util.decodeSM2Cipher(Arrays.copyOf(der, 50)));
		// The first INTEGER holds 33 bytes with a nonzero first byte, so it cannot be a 32-byte
		// coordinate plus a sign byte.
		fails("coordinate too long", () -> Util.decodeSM2Cipher(seq("022101" + rep("00", 32) + "020100")));
		// A one-byte INTEGER FF is negative.
		fails("negative coordinate", () -> Util.decodeSM2Cipher(seq("0201FF020100")));
	}

	/** SEQUENCE { ints, OCTET STRING 00, OCTET STRING empty } */
	private static byte[] seq(String ints) throws PkiException {
		// The outer length is written as a single short-form byte, so the body must stay under 128
		// bytes. For the coordinate-too-long case it is 38+3+2 = 43 bytes, written 2B.
		String body = ints + "040100" + "0400";
		return hex("30" + String.format("%02X", body.length() / 2) + body);
	}

	private static String rep(String s, int n) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < n; i++)
			b.append(s);
		return b.toString();
	}
}
