/*
 * Tests Device and DeviceSet on the software device. It covers discovery and filtering, the state
 * of a freed device and of its clone, the user PIN's retry counter with lock-out, unlock and
 * change, and the lock/unlock pair. It also covers sized data objects, and random, hash and MAC
 * results compared with the software classes. A test that changes the PIN restores it in finally,
 * so later tests that log in through Fixtures.device still get in.
 */
package net.belrerix.pki;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

/** Part 2: devices of the stand-in (software and pseudo device), PINs, data objects, random, hash, MAC. */
public class DeviceTest {

	@Test
	public void discoveryListsOnlyTheSoftwareDevice() throws Exception {
		// Any type, the single software type, and a type list that contains it must each find
		// exactly that one device.
		for (DeviceSet set : new DeviceSet[] { new DeviceSet(Device.ANY_DEVICE, 0),
				new DeviceSet(Device.BUILDIN_SOFTWARE_DEVICE, 0),
				new DeviceSet(new int[] { Device.EPASS3000_DEVICE, Device.BUILDIN_SOFTWARE_DEVICE }, 0) }) {
			assertEquals(1, set.count());
			Device d = set.get(0);
			assertEquals(Device.BUILDIN_SOFTWARE_DEVICE, d.getType());
			assertEquals(Device.DEVICE_CLASS_BUILDIN, d.getDeviceClass());
			assertTrue(d.mustLogin());
			// get past the last index returns null rather than throwing.
			assertNull(set.get(1));
			d.free();
			set.free();
		}
		// A filter that matches nothing gives an empty set; the second form filters by two ids.
		assertEquals(0, new DeviceSet(Device.EPASS3000_DEVICE, 0).count());
		assertEquals(0, new DeviceSet(0x096e, 0x0006, 0).count());
		Map<?, ?> info = DeviceSet.getDeviceInfo();
		// getDeviceInfo() must equal getDeviceInfo(false), and its map is keyed by device type.
		assertEquals(info, DeviceSet.getDeviceInfo(false));
		assertEquals(1, info.size());
		assertNotNull(info.get(Device.BUILDIN_SOFTWARE_DEVICE));

		// An empty serial number matches any device of the type, and the real serial finds the
		// same device again.
		Device d = Device.findDevice(Device.ANY_DEVICE, "", 0);
		Device same = Device.findDevice(Device.BUILDIN_SOFTWARE_DEVICE, d.getSerialNumber(), 0);
		assertEquals(d.getLabel(), same.getLabel());
		assertNull(Device.findDevice(Device.ANY_DEVICE, "no-such-serial", 0));
		assertNull(Device.findDevice(Device.EPASS3000_DEVICE, "", 0));
		Device copy = (Device) d.clone();
		d.free();
		assertEquals(same.getSerialNumber(), copy.getSerialNumber()); // the clone outlives the original
		// After free the object reports type -1 instead of throwing.
		assertEquals(-1, d.getType());
		assertFalse(d.mustLogin()); // a freed device: 0 where Java declares no exception, else PkiException
		assertNull(d.getKeyPair(0));
		assertThrows(PkiException.class, () -> d.generateRandom(1));
		copy.free();
		same.free();

		Device pseudo = Device.getPseudoDevice();
		assertFalse(pseudo.mustLogin());
		assertNotEquals(copy.getSerialNumber(), pseudo.getSerialNumber());
		pseudo.free();
	}

	@Test
	public void pinTriesLockOutUnlockAndChange() throws Exception {
		Device d = Fixtures.device();
		// The key pair is kept to show below that locking the PIN also blocks its private key.
		KeyPair kp = d.generateECCKeyPair(Device.ECC_CURVE_P256, true, 0, null);
		try {
			// A fresh login leaves ten tries. Each wrong PIN takes one and a right one restores
			// ten; passing true as the second argument reads the same count.
			assertEquals(10, d.getPwdRetryNumber(Device.USER_PWD, false));
			assertFalse(d.verifyPwd(Device.USER_PWD, "wrong"));
			assertEquals(9, d.getPwdRetryNumber(Device.USER_PWD, false));
			assertEquals(9, d.getPwdRetryNumber(Device.USER_PWD, true));
			assertTrue(d.verifyPwd(Device.USER_PWD, Fixtures.PIN));
			assertEquals(10, d.getPwdRetryNumber(Device.USER_PWD, false));
			for (int i = 0; i < 10; i++)
				assertFalse(d.verifyPwd(Device.USER_PWD, "wrong"));
			// At zero the PIN is locked, and verifyPwd throws instead of returning false.
			assertEquals(0, d.getPwdRetryNumber(Device.USER_PWD, false));
			assertThrows("locked PIN accepted", PkiException.class, () -> d.verifyPwd(Device.USER_PWD, Fixtures.PIN));
			// locking ends the login: the private key cannot be used
			assertThrows("private key used without login", PkiException.class, () -> kp.export());
			// unlockPwd checks its second argument, which Fixtures.PIN satisfies, then sets
			// 87654321 as the new PIN and resets the counter.
			assertFalse(d.unlockPwd(Device.USER_PWD, "wrong-so", "87654321"));
			assertTrue(d.unlockPwd(Device.USER_PWD, Fixtures.PIN, "87654321"));
			assertEquals(10, d.getPwdRetryNumber(Device.USER_PWD, false));
			// changePwd needs the current PIN. After changing back, the interim PIN no longer
			// verifies.
			assertFalse(d.changePwd(Device.USER_PWD, "wrong", Fixtures.PIN));
			assertTrue(d.changePwd(Device.USER_PWD, "87654321", Fixtures.PIN));
			assertFalse(d.verifyPwd(Device.USER_PWD, "87654321"));
		} finally {
			// This runs even after a failed assertion, so the device leaves the test with the
			// fixture PIN, a full counter and a login.
			d.unlockPwd(Device.USER_PWD, Fixtures.PIN, Fixtures.PIN);
			assertTrue(d.verifyPwd(Device.USER_PWD, Fixtures.PIN));
		}
		// The new login makes the private key usable again.
		assertNotNull(kp.export());
		kp.free();
		d.free();
	}

	@Test
	public void lockAndUnlock() throws Exception {
		Device d = Fixtures.device();
		d.lock();
		d.unlock();
		// unlock must pair with an earlier lock, so a second unlock throws.
		assertThrows("unlock without lock", PkiException.class, () -> d.unlock());
		d.free();
	}

	@Test
	public void dataObjects() throws Exception {
		Device d = Fixtures.device();
		int id = 0x7f01;
		d.createData(id, "0F0F", 16);
		assertThrows("second create", PkiException.class, () -> d.createData(id, "0F0F", 8));
		d.writeData(id, "hello".getBytes());
		byte[] buf = new byte[20];
		// Asked for 18 bytes, readData stops at the object's 16. The five written bytes are
		// followed by zeros, so buf[7] is 0.
		assertEquals(16, d.readData(id, buf, 2, 18));
		assertEquals("hello", new String(buf, 2, 5));
		assertEquals(0, buf[7]);
		// A shorter request returns just that many bytes.
		assertEquals(3, d.readData(id, buf, 0, 3));
		// A write cannot exceed the 16 bytes given at create.
		assertThrows("write beyond the object", PkiException.class, () -> d.writeData(id, new byte[17]));
		d.deleteData(id);
		assertThrows("unknown id", PkiException.class, () -> d.readData(id, buf, 0, 1));
		assertThrows("unknown id", PkiException.class, () -> d.deleteData(id));
		d.free();
	}

	@Test
	public void randomHashAndMac() throws Exception {
		Device d = Fixtures.device();
		// A length of zero is allowed and a negative one is not; two 33-byte draws must differ.
		assertEquals(0, d.generateRandom(0).length);
		assertThrows("negative length", PkiException.class, () -> d.generateRandom(-1));
		byte[] r1 = d.generateRandom(33), r2 = d.generateRandom(33);
		assertEquals(33, r1.length);
		assertFalse(Arrays.equals(r1, r2));

		byte[] msg = "device hash".getBytes();
		Hash h = d.newHash(Hash.SM3);
		h.update(msg);
		// The device's SM3 and HMAC-SHA256 must match the software results for the same input and
		// key.
		assertArrayEquals(Hash.computeHash(Hash.SM3, msg), h.doFinal());
		byte[] key = "k".getBytes();
		Mac m = d.newMac(Mac.HMAC_SHA256, key), plain = new Mac(Mac.HMAC_SHA256, key);
		m.update(msg);
		plain.update(msg);
		assertArrayEquals(plain.doFinal(), m.doFinal());
		// An unknown hash algorithm gives null rather than an exception.
		assertNull(d.newHash(0x1234));
		d.free();
	}
}
