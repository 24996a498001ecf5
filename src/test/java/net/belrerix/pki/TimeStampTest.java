/*
 * Runs the library's RFC 3161 time stamp support against a local TSA: it requests tokens, reads
 * tokens back and checks SignedData packages that carry one. Before any test, startTsa launches a
 * python3 TSA process on a free port and puts an HTTP proxy in front of it. The static tamper flag
 * decides whether the proxy alters the traffic it relays. Tests that set tamper reset it in a
 * finally block, so later tests get unaltered traffic. Native objects are released with free()
 * once a test is done with them.
 */
package net.belrerix.pki;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** RFC 3161 time stamps (TimeStamp, SignedData with time stamps) against the stand-in TSA. */
public class TimeStampTest {
	static final String DEFAULT_POLICY = "1.2.3.4.1", OTHER_POLICY = "1.2.3.4.2";
	static Process tsa;
	static String url;
	static HttpServer proxy;
	/**
	 * Volatile because the proxy handler runs on the HTTP server's threads, not on the test thread
	 * that sets it.
	 */
	static volatile int tamper; // proxy: 1 alters the request's nonce, 2 the reply's signature

	@BeforeClass
	public static void startTsa() throws Exception {
		// The first line of the child's output, merged with stderr by redirectErrorStream, must be
		// exactly the ready message. readLine blocks until then, and any error text fails the
		// assertEquals.
		int port = Fixtures.freePort();
		tsa = new ProcessBuilder("python3", "stubs/tsa/tsa.py", "" + port, "target/tsa")
				.redirectErrorStream(true).start();
		String line = new BufferedReader(new InputStreamReader(tsa.getInputStream(), "UTF-8")).readLine();
		assertEquals("TSA ready on port " + port, line);
		url = "http://127.0.0.1:" + port + "/";
		// a proxy in front of the TSA that spoils requests or replies
		proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Relays each request body to the TSA as a timestamp-query POST and sends its reply back
		// with status 200. The last 4th byte of the request or the final byte of the reply is
		// XOR-ed with 1 first, depending on tamper.
		proxy.createContext("/", ex -> {
			byte[] q = readAll(ex.getRequestBody());
			if (tamper == 1)
				q[q.length - 4] ^= 1;
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/timestamp-query");
			try (OutputStream o = c.getOutputStream()) {
				o.write(q);
			}
			byte[] r = readAll(c.getInputStream());
			if (tamper == 2)
				r[r.length - 1] ^= 1;
			ex.sendResponseHeaders(200, r.length);
			ex.getResponseBody().write(r);
			ex.close();
		});
		proxy.start();
	}

	@AfterClass
	public static void stopTsa() {
		// The null checks cover startTsa failing before these fields were set.
		if (proxy != null)
			proxy.stop(0);
		if (tsa != null)
			tsa.destroy();
	}

	static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Stops at end of stream, when read returns -1.
		for (int n; (n = in.read(buf)) > 0;)
			b.write(buf, 0, n);
		return b.toByteArray();
	}

	static byte[] sha256(String s) throws Exception {
		return MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8"));
	}

	static byte[] tsaCertDer() throws Exception {
		return Files.readAllBytes(Paths.get("target/tsa/tsa.der"));
	}

	/**
	 * Only configures the request; the status comes later from getResponse. A null policy leaves
	 * the TSA's default, which tests expect back as DEFAULT_POLICY.
	 */
	static TimeStamp request(String tsaUrl, int algo, String policy, byte[] imprint) throws Exception {
		TimeStamp ts = new TimeStamp();
		ts.setTsaURL(tsaUrl);
		ts.setHashAlgorithm(algo);
		if (policy != null)
			ts.setPolicy(policy);
		ts.setMessageImprint(imprint);
		return ts;
	}

	static void assertNear(Date t) {
		// Accepts a time within 120000 ms, two minutes, either side of the local clock.
		assertTrue(t.toString(), Math.abs(t.getTime() - System.currentTimeMillis()) < 120000);
	}

	// ---- TimeStamp: a request to the TSA ----

	@Test
	public void grantedWithSha256AndPolicy() throws Exception {
		byte[] imprint = sha256("data");
		TimeStamp ts = request(url, Hash.SHA256, OTHER_POLICY, imprint);
		assertEquals(TimeStamp.RESP_STATUS_GRANTED, ts.getResponse());
		assertNear(ts.getTime());
		// Serial numbers come back as upper-case hex text.
		assertTrue(ts.getSerialNumber().matches("[0-9A-F]+"));
		assertEquals(OTHER_POLICY, ts.getPolicy());
		assertEquals(Hash.SHA256, ts.getHashAlgorithm());
		assertArrayEquals(imprint, ts.getMessageImprint());
		assertTrue(ts.getToken().length > 100);
		Certificate c = ts.getTsaCertificate();
		assertArrayEquals(tsaCertDer(), c.derEncode());
		c.free();
		ts.free();
	}

	@Test
	public void grantedWithSm3ByUrlAndName() throws Exception {
		// The SHA-256 digest is used as the SM3 imprint because both are 32 bytes long.
		byte[] imprint = sha256("sm3 imprint, 32 bytes long");
		TimeStamp a = new TimeStamp();
		a.setTsaURL(new URL(url));
		a.setHashAlgorithm(Hash.SM3);
		a.setMessageImprint(imprint);
		assertEquals(TimeStamp.RESP_STATUS_GRANTED, a.getResponse());
		assertEquals(Hash.SM3, a.getHashAlgorithm());
		assertEquals(DEFAULT_POLICY, a.getPolicy());
		TimeStamp b = new TimeStamp();
		b.setTsaName(url);
		b.setHashAlgorithm(Hash.SM3);
		b.setMessageImprint(imprint);
		assertEquals(TimeStamp.RESP_STATUS_GRANTED, b.getResponse());
		// The same imprint sent twice still gets two distinct serial numbers.
		assertFalse(a.getSerialNumber().equals(b.getSerialNumber()));
		a.free();
		b.free();
	}

	@Test
	public void refusedPolicyIsRejected() throws Exception {
		TimeStamp ts = request(url, Hash.SHA256, "1.2.3.9", sha256("x"));
		assertEquals(TimeStamp.RESP_STATUS_REJECTION, ts.getResponse());
		assertNull(ts.getToken());
		ts.free();
	}

	@Test
	public void noAnswerIsBadResponseAndHasNoTime() throws Exception {
		// Nothing listens on the fresh free port, so the connection fails. getTime must throw both
		// before any response and after a bad one.
		TimeStamp ts = request("http://127.0.0.1:" + Fixtures.freePort() + "/", Hash.SHA256, null, sha256("x"));
		try {
			ts.getTime();
			fail("time before a response");
		} catch (PkiException expected) {
		}
		assertEquals(TimeStamp.RESP_STATUS_BADRESP, ts.getResponse());
		try {
			ts.getTime();
			fail("time after a bad response");
		} catch (PkiException expected) {
		}
		ts.free();
	}

	@Test
	public void answersAreChecked() throws Exception {
		String via = "http://127.0.0.1:" + proxy.getAddress().getPort() + "/";
		try {
			tamper = 1; // the token's nonce is not the request's
			// A changed nonce yields BADRESP, while a broken signature yields BADTSACERT.
			assertEquals(TimeStamp.RESP_STATUS_BADRESP, request(via, Hash.SHA256, null, sha256("x")).getResponse());
			tamper = 2; // the token's signature is broken
			assertEquals(TimeStamp.RESP_STATUS_BADTSACERT, request(via, Hash.SHA256, null, sha256("x")).getResponse());
			tamper = 0;
			assertEquals(TimeStamp.RESP_STATUS_GRANTED, request(via, Hash.SHA256, null, sha256("x")).getResponse());
		} finally {
			tamper = 0;
		}
	}

	@Test(expected = PkiException.class)
	public void responseNeedsAnImprint() throws Exception {
		TimeStamp ts = new TimeStamp();
		ts.setTsaURL(url);
		// No message imprint was set, so getResponse throws.
		ts.getResponse();
	}

	// ---- TimeStamp: a token read back ----

	@Test
	public void tokenReadBackWithAndWithoutCertificate() throws Exception {
		TimeStamp ts = request(url, Hash.SHA256, null, sha256("read back"));
		assertEquals(TimeStamp.RESP_STATUS_GRANTED, ts.getResponse());
		byte[] token = ts.getToken();
		Certificate tsaCert = ts.getTsaCertificate();
		// Reads the token once with the TSA certificate and once with null. Both yield the TSA's
		// certificate and the same fields as the original request.
		for (TimeStamp r : new TimeStamp[] { new TimeStamp(token, tsaCert), new TimeStamp(token, null) }) {
			assertEquals(TimeStamp.RESP_STATUS_GRANTED, r.getResponse());
			assertEquals(ts.getTime(), r.getTime());
			assertEquals(ts.getSerialNumber(), r.getSerialNumber());
			assertEquals(DEFAULT_POLICY, r.getPolicy());
			assertEquals(Hash.SHA256, r.getHashAlgorithm());
			assertArrayEquals(sha256("read back"), r.getMessageImprint());
			assertArrayEquals(tsaCertDer(), r.getTsaCertificate().derEncode());
			r.free();
		}
		tsaCert.free();
		ts.free();
	}

	@Test
	public void badTokensThrow() throws Exception {
		TimeStamp ts = request(url, Hash.SHA256, null, sha256("bad"));
		assertEquals(TimeStamp.RESP_STATUS_GRANTED, ts.getResponse());
		byte[] token = ts.getToken();
		byte[] altered = token.clone();
		// Finds the first place the imprint appears in the token and flips the low bit of its
		// first byte.
		int i = indexOf(altered, sha256("bad"), 0);
		altered[i] ^= 1; // the imprint inside the signed TSTInfo
		assertThrown(altered, null);
		// The first 40 bytes alone are a truncated token.
		assertThrown(Arrays.copyOf(token, 40), null);
		assertThrown(token, Fixtures.cert("rsa")); // not the TSA's certificate
		ts.free();
	}

	// ---- SignedData with time stamps ----

	static final byte[] TBS = "time-stamped content".getBytes();

	/**
	 * Instances built with true are used for signing here, those built with false for verifying.
	 */
	static SignedData signer(String name) throws PkiException {
		Fixtures.keyPair(name);
		SignedData sd = new SignedData(true);
		sd.setSignCertificate(Fixtures.cert(name));
		return sd;
	}

	@Test
	public void signWithTimeStamp() throws Exception {
		SignedData sd = signer("rsa");
		byte[] pkg = sd.signWithTimeStamp(TBS, url);
		sd.free();
		SignedData v = new SignedData(false);
		assertArrayEquals(TBS, v.verify(pkg));
		assertTrue(v.hasTimeStamp(0));
		assertNear(v.getTimeStampTime(0));
		assertTrue(v.getTimeStampSerialNumber(0).matches("[0-9A-F]+"));
		assertEquals(DEFAULT_POLICY, v.getTimeStampPolicy(0));
		assertEquals(Hash.SHA256, v.getTimeStampHashAlgorithm(0));
		Certificate tsaCert = v.getTimeStampTsaCert(0);
		assertArrayEquals(tsaCertDer(), tsaCert.derEncode());
		assertTrue(v.verifyTimeStamp(0));
		assertTrue(v.verifyTimeStamp(0, tsaCert));
		assertFalse(v.verifyTimeStamp(0, Fixtures.cert("rsa")));
		v.free();
	}

	@Test
	public void streamedSm2SignWithTimeStamp() throws Exception {
		SignedData sd = signer("sm2");
		ByteArrayOutputStream pkg = new ByteArrayOutputStream();
		pkg.write(sd.signInit());
		// Feeds the content split at 5 bytes. The concatenated outputs of init, both updates and
		// the final call make one package.
		pkg.write(sd.signUpdate(TBS, 0, 5));
		pkg.write(sd.signUpdate(TBS, 5, TBS.length - 5));
		pkg.write(sd.signWithTimeStampFinal(url));
		sd.free();
		SignedData v = new SignedData(false);
		assertArrayEquals(TBS, v.verify(pkg.toByteArray()));
		assertTrue(v.hasTimeStamp(0));
		assertEquals(Hash.SM3, v.getTimeStampHashAlgorithm(0)); // the signer's digest
		assertTrue(v.verifyTimeStamp(0));
		v.free();
	}

	@Test
	public void packageWithoutTimeStamp() throws Exception {
		SignedData sd = signer("ec");
		// Signed before the failing attempt, so pkg carries no time stamp.
		byte[] pkg = sd.sign(TBS);
		try {
			tamper = 2; // a time stamp whose signature is broken is not taken
			// Sent through the proxy with tamper 2, signing must throw instead of embedding the
			// broken token.
			sd.signWithTimeStamp(TBS, "http://127.0.0.1:" + proxy.getAddress().getPort() + "/");
			fail("signed with a bad time stamp");
		} catch (PkiException expected) {
		} finally {
			tamper = 0;
		}
		sd.free();
		SignedData v = new SignedData(false);
		v.verify(pkg);
		assertFalse(v.hasTimeStamp(0));
		// Without a time stamp, the certificate getter returns null while getTimeStampTime throws.
		assertNull(v.getTimeStampTsaCert(0));
		try {
			v.getTimeStampTime(0);
			fail("time of no time stamp");
		} catch (PkiException expected) {
		}
		v.free();
	}

	@Test
	public void alteredTimeStampDoesNotVerify() throws Exception {
		SignedData sd = signer("rsa");
		byte[] pkg = sd.signWithTimeStamp(TBS, url);
		sd.free();
		// the token's genTime (the only GeneralizedTime, 15 bytes 20...Z): its last seconds digit
		int i = -1;
		// Searches from i + 1 for the DER GeneralizedTime tag 0x18 and length 15 followed by "20".
		// The 15 content bytes run from i + 2 to i + 16, so a match is taken only when i + 16
		// holds 'Z'.
		while ((i = indexOf(pkg, new byte[] { 0x18, 0x0f, '2', '0' }, i + 1)) >= 0 && pkg[i + 16] != 'Z')
			;
		// The last seconds digit is at i + 15. Flipping its low bit moves an ASCII digit by one,
		// such as '0' to '1', which invalidates the TSA's signature.
		pkg[i + 15] ^= 1;
		SignedData v = new SignedData(false);
		assertArrayEquals(TBS, v.verify(pkg)); // the unsigned attribute is outside the signature
		assertTrue(v.hasTimeStamp(0));
		assertFalse(v.verifyTimeStamp(0));
		v.free();
	}

	/**
	 * Compares each window of b's length in turn. It returns the first start at or after from, or
	 * -1 when b is not found or is longer than what remains.
	 */
	static int indexOf(byte[] a, byte[] b, int from) {
		for (int i = from; i <= a.length - b.length; i++)
			if (Arrays.equals(Arrays.copyOfRange(a, i, i + b.length), b))
				return i;
		return -1;
	}

	/**
	 * Passes only if construction throws a JniException. An accepted token or any other
	 * PkiException fails the test with a message.
	 */
	static void assertThrown(byte[] token, Certificate cert) {
		try {
			new TimeStamp(token, cert);
			fail("token accepted");
		} catch (JniException expected) {
		} catch (PkiException e) {
			fail("not a JniException: " + e);
		}
	}
}
