/*
 * Runs path and revocation checks against a small fixture PKI: a root, an intermediate CA, a
 * revoked CA and end-entity certificates. Class setup starts an HTTP server that serves fixture
 * files by request path and an openssl OCSP responder. Before each test, the root and intermediate
 * go into the current user's ROOT and CA stores, and after it they come out again, along with the
 * revoked CA. The Certificate methods build paths from those stores. CertVerify is given its root
 * and CA certificates directly and reaches the stores only through OPTION_USEALLCACERT, and the
 * issuer's URL through OPTION_ONLINE_GETCACERT.
 */
package net.belrerix.pki;

import static org.junit.Assert.*;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Date;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Certificate.verify / buildCertPath / verifyWithCrl / verifyWithOcsp and CertVerify, with the
 * CRLs served by a loopback HTTP server on Fixtures.CRL_PORT and `openssl ocsp` answering on
 * Fixtures.OCSP_PORT, the ports that the fixture certificates name.
 */
public class CertVerifyTest {
	/**
	 * Short names for the Certificate.verify flags that the tests OR together.
	 */
	private static final int REVOKE = Certificate.STATUS_VERIFY_FLAG_VERIFY_REVOKE;
	private static final int ONLINE = Certificate.STATUS_VERIFY_FLAG_ONLINE;
	private static final int CA_REVOKE = Certificate.STATUS_VERIFY_FLAG_VERIFY_CACERT_REVOKE;
	private static final String OCSP_URL = "http://127.0.0.1:" + Fixtures.OCSP_PORT;
	/**
	 * A fixed past instant that lies outside the rsa certificate's validity and before the
	 * revocation in ca.crl. Verifying at it fails, and a CRL check at it finds nothing revoked.
	 */
	private static final Date Y2020 = new Date(1577836800000L);
	private static HttpServer http;
	private static Process ocsp;

	@BeforeClass
	public static void startServers() throws Exception {
		File dir = Fixtures.dir();
		// The server binds to the loopback address only; a backlog of 0 leaves the system default.
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Fixtures.CRL_PORT), 0);
		http.createContext("/", ex -> {
			// The request path becomes a file path under the fixture directory, so /ca.crl serves
			// ca.crl. Anything that is not a regular file gets 404 with no body (length -1).
			File f = new File(dir, ex.getRequestURI().getPath());
			byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : null;
			ex.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
			if (body != null)
				ex.getResponseBody().write(body);
			// Closing the exchange ends the response; without it the client would keep waiting for
			// the body.
			ex.close();
		});
		http.start();
		// openssl answers from the CA's index file and signs with the responder key and
		// certificate. -ignore_err keeps it serving after a bad request. Its output goes to
		// ocsp.log, which the wait loop reads.
		ocsp = new ProcessBuilder("openssl", "ocsp", "-index", Fixtures.path("ca.d/index.txt"),
				"-port", "" + Fixtures.OCSP_PORT, "-rsigner", Fixtures.path("ocsp.pem"),
				"-rkey", Fixtures.path("ocsp.key"), "-CA", Fixtures.path("ca.pem"), "-ignore_err")
				.redirectErrorStream(true).redirectOutput(new File(dir, "ocsp.log")).start();
		// an empty probe connection would stall the responder: wait for its word instead
		for (int i = 0; i < 100 && !new String(Fixtures.read("ocsp.log"), "UTF-8").contains("ACCEPT"); i++)
			Thread.sleep(100);
	}

	@AfterClass
	public static void stopServers() {
		// Either one may still be null if startup failed part way, so each is checked.
		if (http != null)
			http.stop(0);
		if (ocsp != null)
			ocsp.destroy();
	}

	/** The root in the ROOT store and the intermediate in the CA store, as a user sets them up. */
	@Before
	public void stores() throws Exception {
		// An add that fails throws here, so no test runs without its trust anchors.
		store(CertStore.ROOT, "root", true);
		store(CertStore.CA, "ca", true);
	}

	@After
	public void cleanStores() throws Exception {
		// rca is removed as well because some tests add it; store swallows a failed delete, so
		// missing entries do no harm.
		store(CertStore.ROOT, "root", false);
		store(CertStore.CA, "ca", false);
		store(CertStore.CA, "rca", false);
	}

	private static void store(String name, String cert, boolean add) throws PkiException {
		// Each call opens its own store handle and closes it in finally, so a throw leaves no
		// handle open.
		CertStore st = new CertStore(CertStore.CURRENT_USER, name);
		try {
			if (add)
				st.addCertificate(Fixtures.cert(cert));
			else
				st.deleteCertificate(Fixtures.cert(cert));
		} catch (PkiException e) {
			if (add)
				throw e; // deleting one that is not there throws: nothing to clean
		} finally {
			st.close();
		}
	}

	private static Certificate cert(String name) throws PkiException {
		return Fixtures.cert(name);
	}

	/**
	 * The fixture revocations are expected to be recent, so the time may differ from now by up to
	 * 3600000 ms (one hour) either way; reason is the CRL reason code.
	 */
	private static void assertRevokedNow(RevokeInfo info, int reason) {
		assertEquals(reason, info.getReason());
		assertTrue(Math.abs(info.getRevokeTime().getTime() - System.currentTimeMillis()) < 3600000L);
	}

	// ---- Certificate.verify ----

	@Test
	public void verifyGoodChainAndFailures() throws Exception {
		Certificate rsa = cert("rsa");
		// With no flags, a good chain gives CERT_STATUS_UNREVOKED; the failures below come as
		// PkiException, not as a status.
		assertEquals(Certificate.CERT_STATUS_UNREVOKED, rsa.verify(0));
		assertEquals(Certificate.CERT_STATUS_UNREVOKED, rsa.verify(0, new Date()));
		try {
			rsa.verify(0, Y2020);
			fail("verified outside the validity");
		} catch (PkiException expected) {
		}
		try {
			cert("expired").verify(0);
			fail("verified an expired certificate");
		} catch (PkiException expected) {
		}
		// Without the root in the store there is no trust anchor; the clean-up after the test
		// tolerates the missing entry.
		store(CertStore.ROOT, "root", false);
		try {
			rsa.verify(0);
			fail("verified without the root");
		} catch (PkiException expected) {
		}
	}

	@Test
	public void verifyRevocationOnline() throws Exception {
		Certificate revoked = cert("revoked");
		// ONLINE lets the revocation check fetch CRL or OCSP data from the URLs in the
		// certificate, which the servers started above answer.
		assertEquals(Certificate.STATUS_REVOKED, revoked.verify(REVOKE | ONLINE));
		assertRevokedNow(revoked.getRevokeInfo(), 1); // keyCompromise
		assertEquals(Certificate.CERT_STATUS_UNREVOKED, cert("rsa").verify(REVOKE | ONLINE));
		// the OCSP signer certificate names no CRL or OCSP URL: nothing to ask
		assertEquals(Certificate.STATUS_UNDETERMINED, cert("ocsp").verify(REVOKE | ONLINE));
	}

	@Test
	public void verifyUnderRevokedCa() throws Exception {
		store(CertStore.CA, "rca", true);
		Certificate ee = cert("rcaee");
		// The end entity itself is not revoked but its issuer rca is, which gives
		// STATUS_CA_REVOKED, with the issuer's revocation details in getRevokeInfo.
		assertEquals(Certificate.STATUS_CA_REVOKED, ee.verify(REVOKE | ONLINE | CA_REVOKE));
		assertRevokedNow(ee.getRevokeInfo(), 2); // cACompromise
		// REVOKE alone checks the issuer as well
		assertEquals(Certificate.STATUS_CA_REVOKED, ee.verify(REVOKE | ONLINE));
		assertRevokedNow(ee.getRevokeInfo(), 2);
	}

	@Test
	public void verifyOnlyOcspOrOnlyCrl() throws Exception {
		Certificate revoked = cert("revoked");
		assertEquals(Certificate.STATUS_REVOKED, revoked.verify(REVOKE | Certificate.STATUS_VERIFY_FLAG_VERIFY_OCSP));
		assertEquals(Certificate.STATUS_REVOKED, revoked.verify(REVOKE | Certificate.STATUS_VERIFY_FLAG_VERIFY_CRL));
		// the responder only knows the intermediate's end entities; the CRLs know rcaee and its revoked issuer
		store(CertStore.CA, "rca", true);
		Certificate ee = cert("rcaee");
		// With OCSP only, the responder has no answer for rcaee and the status is undetermined.
		// With CRLs only, the root's CRL shows rca revoked.
		assertEquals(Certificate.STATUS_UNDETERMINED, ee.verify(REVOKE | Certificate.STATUS_VERIFY_FLAG_VERIFY_OCSP));
		assertEquals(Certificate.STATUS_CA_REVOKED, ee.verify(REVOKE | Certificate.STATUS_VERIFY_FLAG_VERIFY_CRL));
	}

	@Test
	public void buildCertPath() throws Exception {
		// The path runs from the certificate up: end entity, intermediate, root, taken from the
		// stores.
		Certificate[] path = cert("rsa").buildCertPath();
		assertEquals(3, path.length);
		assertArrayEquals(cert("rsa").derEncode(), path[0].derEncode());
		assertArrayEquals(cert("ca").derEncode(), path[1].derEncode());
		assertArrayEquals(cert("root").derEncode(), path[2].derEncode());
		// rca is in no store during this test, so no path exists and null comes back instead of an
		// exception.
		assertNull(cert("rcaee").buildCertPath());
	}

	// ---- Certificate.verifyWithCrl / verifyWithOcsp ----

	@Test
	public void verifyWithCrl() throws Exception {
		byte[] crl = Fixtures.read("ca.crl");
		Certificate revoked = cert("revoked");
		// The CRL is handed over as bytes, with no network; both DER and PEM forms are read.
		assertEquals(Certificate.STATUS_REVOKED, revoked.verifyWithCrl(crl));
		assertRevokedNow(revoked.getRevokeInfo(), 1);
		assertEquals(Certificate.STATUS_REVOKED, revoked.verifyWithCrl(Fixtures.read("ca.crl.pem"), new Date()));
		// At Y2020 the revocation date lies in the future, so the certificate counts as not
		// revoked.
		assertEquals(Certificate.CERT_STATUS_UNREVOKED, revoked.verifyWithCrl(crl, Y2020));
		assertEquals(Certificate.CERT_STATUS_UNREVOKED, cert("rsa").verifyWithCrl(crl));
		// The root's CRL comes from another issuer than the revoked certificate's, so it says
		// nothing about it.
		assertEquals(Certificate.STATUS_UNDETERMINED, revoked.verifyWithCrl(Fixtures.read("root.crl")));
		try {
			// Bytes that are not a CRL throw rather than give a status.
			revoked.verifyWithCrl(new byte[] {1, 2, 3});
			fail("read a bad CRL");
		} catch (PkiException expected) {
		}
	}

	@Test
	public void verifyWithOcsp() throws Exception {
		Certificate signer = cert("ocsp");
		// A null responder certificate is accepted, and so is the real signer.
		assertEquals(Certificate.CERT_STATUS_UNREVOKED, cert("rsa").verifyWithOcsp(OCSP_URL, null));
		assertEquals(Certificate.CERT_STATUS_UNREVOKED, cert("rsa").verifyWithOcsp(OCSP_URL, signer));
		Certificate revoked = cert("revoked");
		assertEquals(Certificate.STATUS_REVOKED, revoked.verifyWithOcsp(OCSP_URL, signer));
		assertRevokedNow(revoked.getRevokeInfo(), 1);
		// a responder certificate that did not sign the answer: not trusted
		assertEquals(Certificate.STATUS_UNDETERMINED, revoked.verifyWithOcsp(OCSP_URL, cert("rsa")));
		store(CertStore.CA, "rca", true);
		assertEquals(Certificate.STATUS_UNDETERMINED, cert("rcaee").verifyWithOcsp(OCSP_URL, null)); // unknown
		// A free port with nothing listening gives undetermined rather than an exception.
		assertEquals(Certificate.STATUS_UNDETERMINED,
				cert("rsa").verifyWithOcsp("http://127.0.0.1:" + Fixtures.freePort(), null));
	}

	// ---- CertVerify ----

	private static CertVerify cv(String... cas) throws PkiException {
		// Each instance gets the root as trust anchor plus the named CA certificates; cv() with no
		// names gives the root alone.
		CertVerify v = new CertVerify();
		v.addRootCert(cert("root"));
		for (String ca : cas)
			v.addCACert(cert(ca));
		return v;
	}

	@Test
	public void certVerifyGoodPathAndPolicies() throws Exception {
		CertVerify v = cv("ca");
		assertEquals(CertVerify.CERT_STATUS_UNREVOKED, v.verify(cert("rsa")));
		// getCertPath, getPublicKey and the policy sets report on the last verify run, so a fresh
		// instance returns null for them.
		Certificate[] path = v.getCertPath();
		assertEquals(3, path.length);
		assertArrayEquals(cert("ca").derEncode(), path[1].derEncode());
		assertNotNull(v.getPublicKey(Certificate.PURPOSE_SIGN));
		assertNull(cv("ca").getPublicKey(Certificate.PURPOSE_SIGN)); // no run yet
		assertArrayEquals(new String[] {"1.2.3.4.5"}, v.getAuthPolicySet());
		// setParam takes a comma-separated list of acceptable policy OIDs. The user set is the
		// part of it that the path allows, so 1.2.3.4.7 drops out, and a list with no match makes
		// the path check fail.
		v.setParam("1.2.3.4.5,1.2.3.4.7");
		assertEquals(CertVerify.CERT_STATUS_UNREVOKED, v.verify(cert("rsa")));
		assertArrayEquals(new String[] {"1.2.3.4.5"}, v.getUserPolicySet());
		v.setParam("1.2.3.4.6");
		assertEquals(CertVerify.STATUS_VERIFY_CERTPATH_FAIL, v.verify(cert("rsa")));
		try {
			v.setParam("not an oid");
			fail("took a bad OID");
		} catch (PkiException expected) {
		}
		v.free();
	}

	@Test
	public void certVerifyFailures() throws Exception {
		// These failures come as status codes, not exceptions: no root, no path from the given
		// certificates, and a certificate outside its validity, whether by its dates or by
		// setVerifyTime.
		assertEquals(CertVerify.STATUS_NO_ROOTCERT, new CertVerify().verify(cert("rsa")));
		assertEquals(CertVerify.STATUS_BULID_CERTPATH_FAIL, cv().verify(cert("rsa")));
		assertNull(cv().getCertPath());
		assertEquals(CertVerify.STATUS_NOT_IN_VALIDITY, cv("ca").verify(cert("expired")));
		CertVerify v = cv("ca");
		v.setVerifyTime(Y2020);
		assertEquals(CertVerify.STATUS_NOT_IN_VALIDITY, v.verify(cert("rsa")));
		byte[] der = cert("rsa").derEncode();
		// The last byte belongs to the signature value, so flipping its low bit leaves readable
		// DER with a signature that fails.
		der[der.length - 1] ^= 1; // the signature no longer verifies
		assertEquals(CertVerify.STATUS_VERIFY_CERTPATH_FAIL, cv("ca").verify(new Certificate(der)));
		v.free();
		// A freed instance throws on use instead of returning a status.
		try {
			v.verify(cert("rsa"));
			fail("verified on a freed CertVerify");
		} catch (PkiException expected) {
		}
	}

	@Test
	public void certVerifyCrls() throws Exception {
		CertVerify v = cv("ca");
		v.addCRL(Fixtures.read("ca.crl"));
		assertEquals(CertVerify.STATUS_REVOKED, v.verify(cert("revoked")));
		assertRevokedNow(v.getRevokeInfo(), 1);
		assertEquals(CertVerify.CERT_STATUS_UNREVOKED, v.verify(cert("rsa")));
		// OPTION_VERIFYCAREVOKE also asks for the intermediate's status. Only the root's CRL holds
		// that status, so until root.crl.pem is added the result is STATUS_NO_CA_REVOKE_INFO.
		v.setOption(CertVerify.OPTION_VERIFYCAREVOKE);
		assertEquals(CertVerify.STATUS_NO_CA_REVOKE_INFO, v.verify(cert("rsa")));
		v.addCRL(Fixtures.read("root.crl.pem"));
		assertEquals(CertVerify.CERT_STATUS_UNREVOKED, v.verify(cert("rsa")));
		CertVerify r = cv("rca");
		r.addCRL(Fixtures.read("root.crl"));
		assertEquals(CertVerify.STATUS_CA_REVOKED, r.verify(cert("rcaee")));
		assertRevokedNow(r.getRevokeInfo(), 2);
		// OPTION_VERIFYEEREVOKE asks for the end entity's status as well; the revoked issuer still
		// gives STATUS_CA_REVOKED.
		r.setOption(CertVerify.OPTION_VERIFYEEREVOKE);
		r.addCRL(Fixtures.read("ca.crl")); // another issuer's CRL is no information for rcaee
		assertEquals(CertVerify.STATUS_CA_REVOKED, r.verify(cert("rcaee")));
		CertVerify e = cv("rca");
		e.setOption(CertVerify.OPTION_VERIFYEEREVOKE);
		e.addCRL(Fixtures.read("ca.crl"));
		// Without a CRL from rca the end entity has no revocation data, and the status says so.
		assertEquals(CertVerify.STATUS_NO_REVOKE_INFO, e.verify(cert("rcaee")));
		try {
			v.addCRL(new byte[] {1, 2, 3});
			fail("took a bad CRL");
		} catch (PkiException expected) {
		}
	}

	@Test
	public void certVerifyStoredOcsp() throws Exception {
		byte[] resp = Fixtures.read("ocsp.resp");
		CertVerify v = cv("ca");
		v.setOption(CertVerify.OPTION_VERIFYEEREVOKE);
		v.addOCSP(resp); // the signer's certificate comes with the response and chains to the root
		assertEquals(CertVerify.STATUS_REVOKED, v.verify(cert("revoked")));
		assertRevokedNow(v.getRevokeInfo(), 1);
		assertEquals(CertVerify.CERT_STATUS_UNREVOKED, v.verify(cert("rsa")));
		assertEquals(CertVerify.STATUS_NO_REVOKE_INFO, v.verify(cert("ec"))); // not in the response
		CertVerify s = cv("ca");
		s.setOption(CertVerify.OPTION_VERIFYEEREVOKE);
		// The signer certificate can also be passed explicitly with the response.
		s.addOCSP(resp, cert("ocsp"));
		assertEquals(CertVerify.STATUS_REVOKED, s.verify(cert("revoked")));
		CertVerify w = cv("ca");
		w.setOption(CertVerify.OPTION_VERIFYEEREVOKE);
		w.addOCSP(resp, cert("rsa")); // not the signer: the response is no information
		assertEquals(CertVerify.STATUS_NO_REVOKE_INFO, w.verify(cert("revoked")));
		try {
			w.addOCSP(new byte[] {1, 2, 3});
			fail("took a bad OCSP response");
		} catch (PkiException expected) {
		}
	}

	@Test
	public void certVerifyOptions() throws Exception {
		// A path through a v1 CA certificate fails unless OPTION_USEV1CERT allows it; with no
		// policies in the path, no policy set is reported.
		CertVerify v = cv("v1ca");
		assertEquals(CertVerify.STATUS_VERIFY_CERTPATH_FAIL, v.verify(cert("v1ee")));
		v.setOption(CertVerify.OPTION_USEV1CERT);
		assertEquals(CertVerify.CERT_STATUS_UNREVOKED, v.verify(cert("v1ee")));
		assertNull(v.getAuthPolicySet()); // no policies in the path: no policy tree

		CertVerify c = cv("ca");
		assertEquals(CertVerify.STATUS_VERIFY_CERTPATH_FAIL, c.verify(cert("crit")));
		// crit carries a critical extension unknown to the verifier. OPTION_IGNOREALLEXT lets it
		// pass, and so does naming its OID through addIgnoreExtension, while an unrelated OID does
		// not.
		c.setOption(CertVerify.OPTION_IGNOREALLEXT);
		assertEquals(CertVerify.CERT_STATUS_UNREVOKED, c.verify(cert("crit")));
		// setOption replaces the whole option set, so 0 clears the ignore-all flag set above.
		c.setOption(0);
		c.addIgnoreExtension("1.2.3.4.98");
		assertEquals(CertVerify.STATUS_VERIFY_CERTPATH_FAIL, c.verify(cert("crit")));
		c.addIgnoreExtension("1.2.3.4.99");
		assertEquals(CertVerify.CERT_STATUS_UNREVOKED, c.verify(cert("crit")));

		CertVerify a = cv(); // the intermediate is in the CA store (stores())
		assertEquals(CertVerify.STATUS_BULID_CERTPATH_FAIL, a.verify(cert("rsa")));
		// OPTION_USEALLCACERT lets path building also take the intermediate from the current
		// user's CA store.
		a.setOption(CertVerify.OPTION_USEALLCACERT);
		assertEquals(CertVerify.CERT_STATUS_UNREVOKED, a.verify(cert("rsa")));

		CertVerify o = cv(); // rcaee's AIA names rca.der on the loopback server
		// Fetching the issuer online finds rca. Adding online revocation lookup then finds rca
		// revoked.
		o.setOption(CertVerify.OPTION_ONLINE_GETCACERT);
		assertEquals(CertVerify.CERT_STATUS_UNREVOKED, o.verify(cert("rcaee")));
		o.setOption(CertVerify.OPTION_ONLINE_GETCACERT | CertVerify.OPTION_ONLINE_GETREVOKEINFO);
		assertEquals(CertVerify.STATUS_CA_REVOKED, o.verify(cert("rcaee")));

		CertVerify g = cv("ca");
		// Online lookup for both the end entity and the CA finds the revoked certificate and
		// passes the good one.
		g.setOption(CertVerify.OPTION_ONLINE_GETREVOKEINFO | CertVerify.OPTION_VERIFYEEREVOKE
				| CertVerify.OPTION_VERIFYCAREVOKE);
		assertEquals(CertVerify.STATUS_REVOKED, g.verify(cert("revoked")));
		assertEquals(CertVerify.CERT_STATUS_UNREVOKED, g.verify(cert("rsa")));
	}
}
