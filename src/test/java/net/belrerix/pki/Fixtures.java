package net.belrerix.pki;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;

/**
 * The suite's fixtures: a test PKI made once per run by src/test/resources/fixtures.sh
 * (root, intermediate "ca", end entities rsa, ec, sm2, enc, expired, rsa.p12 with password
 * p12pass), and the software device logged in with its PIN.
 */
public final class Fixtures {
	public static final String PIN = "12345678";
	/**
	 * Chosen at class load, before dir() passes them to fixtures.sh, so the script and the tests
	 * use the same ports.
	 */
	public static final int CRL_PORT = freePort();
	public static final int OCSP_PORT = freePort();
	private static File dir;

	private Fixtures() {
	}

	public static int freePort() {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Builds the fixtures once per run. Old output is removed first so that no stale files mix in.
	 */
	public static synchronized File dir() {
		if (dir == null) {
			File d = new File("target/fixtures");
			run("rm", "-rf", d.getPath());
			run("sh", "src/test/resources/fixtures.sh", d.getPath(), "" + CRL_PORT, "" + OCSP_PORT);
			dir = d;
		}
		return dir;
	}

	/** Runs a command, fails on a non-zero exit, gives its standard output. */
	public static String run(String... cmd) {
		try {
			// Standard output is read to the end before waitFor. Standard error goes to the
			// console.
			Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
			byte[] out = readAll(p.getInputStream());
			if (p.waitFor() != 0)
				throw new IllegalStateException("failed: " + String.join(" ", cmd));
			return new String(out, "UTF-8");
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] readAll(java.io.InputStream in) throws IOException {
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			b.write(buf, 0, n);
		return b.toByteArray();
	}

	public static byte[] read(String name) {
		try {
			return Files.readAllBytes(new File(dir(), name).toPath());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String path(String name) {
		return new File(dir(), name).getPath();
	}

	/** A certificate of the test PKI: root, ca, rsa, ec, sm2, enc, expired. */
	public static Certificate cert(String name) throws PkiException {
		return new Certificate(read(name + ".der"));
	}

	/** The software device, logged in. */
	public static Device device() throws PkiException {
		Device d = Device.findDevice(Device.BUILDIN_SOFTWARE_DEVICE, "", 0);
		if (!d.verifyPwd(Device.USER_PWD, PIN))
			throw new IllegalStateException("PIN refused");
		return d;
	}

	/** The key pair of an end entity (rsa, ec, sm2, enc, expired) on the software device. */
	public static KeyPair keyPair(String name) throws PkiException {
		Device d = device();
		KeyPair kp = d.findKeyPair(KeyPair.SIGNATURE, "fixture-" + name);
		return kp != null ? kp : d.importKeyPair(KeyPair.SIGNATURE, "fixture-" + name, read(name + ".p8"));
	}
}
