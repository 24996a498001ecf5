/*
 * The device must accept the user PIN before it makes the key pair. The signer and the verifier
 * must each receive the same message bytes through update before sign or verify. The key pair
 * supplies the private half for signing and, through getPublicKey, a separate public key object
 * for checking.
 */
package example;

import net.belrerix.pki.Base64;
import net.belrerix.pki.Device;
import net.belrerix.pki.KeyPair;
import net.belrerix.pki.PublicKey;
import net.belrerix.pki.Signature;

/** Logs in to the software device, makes an SM2 key pair, signs a message (SM3WITHSM2) and verifies it. */
public class SignExample {
	public static void main(String[] args) throws Exception {
		Device device = Device.findDevice(Device.BUILDIN_SOFTWARE_DEVICE, "", 0);
		if (!device.verifyPwd(Device.USER_PWD, "12345678"))
			throw new IllegalStateException("PIN refused");
		KeyPair keyPair = device.generateTempECCKeyPair(Device.ECC_CURVE_SM2);
		byte[] message = "Hello, Security!".getBytes("UTF-8");

		Signature signer = new Signature(Signature.SM3WITHSM2, keyPair);
		signer.update(message);
		byte[] signature = signer.sign();

		PublicKey publicKey = keyPair.getPublicKey();
		Signature verifier = new Signature(Signature.SM3WITHSM2, publicKey);
		verifier.update(message);
		System.out.println("Verified: " + verifier.verify(signature));
		System.out.println("SM3WITHSM2 signature (Base64): " + Base64.encode(Base64.ENCODE_NO_NL, signature));

		// Each native object is freed explicitly: those made from the key pair go before it, and
		// the device goes last.
		signer.free();
		verifier.free();
		publicKey.free();
		keyPair.free();
		device.free();
	}
}
