package example;

import net.belrerix.pki.Base64;
import net.belrerix.pki.Hash;
import net.belrerix.pki.Util;

/** Hashes a message with SHA-256 and prints the hash in hex and in Base64. */
public class SignExample {
	public static void main(String[] args) throws Exception {
		byte[] message = "Hello, Security!".getBytes("UTF-8");
		byte[] hash = Hash.computeHash(Hash.SHA256, message);
		System.out.println("SHA-256 (hex):    " + Util.HexEncode(false, hash));
		System.out.println("SHA-256 (Base64): " + Base64.encode(Base64.ENCODE_NO_NL, hash));
	}
}
