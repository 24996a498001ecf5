/*
 * Exercises named certificate stores, which are kept per location, and PKCS#12 loading into a
 * store. The first test counts before and after, so it holds whatever the store already held. It
 * adds a certificate twice, closes the store and reopens it to see the change kept, then deletes
 * the certificate so the store ends as it began.
 */
package net.belrerix.pki;

import static org.junit.Assert.*;

import org.junit.Test;

/** Part 3: the in-memory certificate stores and PKCS#12 loading. */
public class CertStoreTest {

	@Test
	public void addCountGetDeleteAcrossReopen() throws Exception {
		Certificate ec = Fixtures.cert("ec");
		int userCount = new CertStore(CertStore.CURRENT_USER, CertStore.OTHERS).getCertificateCount();
		CertStore s = new CertStore(CertStore.LOCAL_MACHINE, CertStore.OTHERS);
		int before = s.getCertificateCount();
		s.addCertificate(ec);
		s.addCertificate(ec); // already there: nothing changes
		s.close();
		// A closed store answers -1 instead of a count.
		assertEquals(-1, s.getCertificateCount());
		CertStore again = new CertStore(CertStore.LOCAL_MACHINE, CertStore.OTHERS);
		assertEquals(before + 1, again.getCertificateCount());
		// the current user's store of the same name is another store
		assertEquals(userCount, new CertStore(CertStore.CURRENT_USER, CertStore.OTHERS).getCertificateCount());
		assertArrayEquals(ec.derEncode(), again.getCertificate(before).derEncode());
		// An index past the end gives null, not an exception.
		assertNull(again.getCertificate(before + 1));
		again.deleteCertificate(ec);
		try {
			// The second delete throws because the certificate is already gone.
			again.deleteCertificate(ec);
			fail("deleting a certificate that is not there");
		} catch (PkiException expected) {
		}
		again.close();
		assertEquals(before, new CertStore(CertStore.LOCAL_MACHINE, CertStore.OTHERS).getCertificateCount());
	}

	@Test(expected = JniException.class)
	public void unknownStoreName() throws Exception {
		new CertStore(CertStore.CURRENT_USER, "trash");
	}

	@Test
	public void loadPfx() throws Exception {
		CertStore s = CertStore.loadPfx(Fixtures.read("rsa.p12"), "p12pass");
		// The file holds the user certificate at index 0 and its CA at index 1, and the friendly
		// name stored in the file comes back as an attribute.
		assertEquals(2, s.getCertificateCount());
		Certificate user = s.getCertificate(0);
		assertArrayEquals(Fixtures.read("rsa.der"), user.derEncode());
		assertArrayEquals(Fixtures.read("ca.der"), s.getCertificate(1).derEncode());
		assertEquals("RSA User", user.getAttribute(Certificate.ATTRIBUTE_EX_FRIENDLY_NAME));
		s.close();
		// A wrong password, a null password and a file that is not PKCS#12 all give null rather
		// than throwing.
		assertNull(CertStore.loadPfx(Fixtures.read("rsa.p12"), "wrong"));
		assertNull(CertStore.loadPfx(Fixtures.read("rsa.p12"), null));
		assertNull(CertStore.loadPfx(Fixtures.read("rsa.der"), "p12pass"));
	}
}
