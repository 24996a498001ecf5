/*
 * Wraps a native public-key handle. The constructor caches the bit size, the algorithm and the
 * exported encoding, then decodes RSA or ECC parameters from that encoding through native instance
 * methods. export() serves the cached encoding, and encode(), isSM2(), encryption and Z
 * computation go to the handle. getRSAPublicKey() builds a key from a modulus and exponent by
 * encoding them natively and importing the result through a pseudo device. The BigInteger getters
 * read the byte fields and return null while a field is null.
 */
package net.belrerix.pki;

import java.math.BigInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 公钥
 */
public class PublicKey implements Cloneable {
	static {
		System.loadLibrary("BelrerixJCrypto");
	}

	/**
	 * 公钥系统句柄
	 */
	long hPublicKey;

	/**
	 * 公钥位数
	 */
	private int bits;

	/**
	 * 公钥算法
	 */
	private int algo;

	/**
	 * Big-endian magnitudes read as unsigned by the getters below; a field left null makes its
	 * getter return null.
	 */
	private byte[] modulus;
	private byte[] publicExponent;
	private byte[] encode;
	private byte[] x;
	private byte[] y;

	/**
	 * 椭圆曲线参数，非ECC公钥为-1
	 */
	private int curve;

	private final Logger logger = LoggerFactory.getLogger(PublicKey.class);

	static native void freePublicKey(long hPublicKey);

	private static native byte[] export(long hPublicKey);

	private static native int getPublicKeyBits(long hPublicKey);

	private static native int getPublicKeyAlgo(long hPublicKey);

	private static native int getECCPublicKeyCurve(long hPublicKey);

	private static native long dupPublicKey(long hPublicKey);

	private static native byte[] encrypt(long hPublicKey, int algo, byte[] clear, int offset,
			int len);

	private static native byte[] encode(long hPublicKey);

	private static native byte[] encodeRSAPublicKey(byte[] modulus, byte[] publicExponent);

	static native byte[] ComputeSM2Z(long hPublicKey, int hashAlgo, byte[] id);

	/**
	 * 从DER编码中解析出RSA公钥的Modulus和PublicExponent
	 *
	 * @param encode
	 */
	private native void decodeRSAPublicKey(byte[] encode);

	/**
	 * 从DER编码中解析出ECC公钥参数
	 *
	 * @param encode
	 * @return ECC公钥参数:curve
	 */
	private native int decodeECCPublicKey(byte[] encode);

	/**
	 * The encoding is exported once here, so export() never goes back to the native side.
	 */
	PublicKey(long hPublicKey) throws PkiException {
		bits = getPublicKeyBits(hPublicKey);
		algo = getPublicKeyAlgo(hPublicKey);
		encode = export(hPublicKey);
		curve = -1;

		// Besides KeyPair.RSA, the values 17 and 33 also take the RSA path, and besides
		// KeyPair.ECC, 20 and 36 take the ECC path; any other algorithm leaves curve at -1.
		if (algo == KeyPair.RSA || algo == 17 || algo == 33) {
			decodeRSAPublicKey(encode);
		} else if (algo == KeyPair.ECC || algo == 20 || algo == 36) {
			curve = decodeECCPublicKey(encode);
		}
		// Stored last: if a query above throws, the caller frees the handle, not finalize().
		this.hPublicKey = hPublicKey;
	}

	/**
	 * 释放公钥对象
	 */
	public void free() {
		logger.debug("Enter free()");
		if (hPublicKey != 0) {
			freePublicKey(hPublicKey);
			hPublicKey = 0;
		}
		logger.debug("Leave free()");
	}

	/**
	 * 导出公钥编码
	 *
	 * @return 公钥编码
	 */
	public byte[] export() {
		logger.debug("Enter export()");
		// A copy is returned, so changes by the caller cannot alter the cached encoding.
		byte[] data = new byte[encode.length];
		System.arraycopy(encode, 0, data, 0, encode.length);
		logger.debug("Leave export()");
		return data;
	}

	/**
	 * 获取公钥编码
	 *
	 * @return 公钥编码
	 */
	public byte[] encode() {
		logger.debug("Enter encode()");
		// Unlike export(), this asks the native side on every call, so it needs a handle that has
		// not been freed.
		byte[] data = encode(hPublicKey);
		logger.debug("Leave encode()");
		return data;
	}

	/**
	 * 获取公钥位数
	 *
	 * @return 公钥位数
	 */
	public int getBits() {
		logger.debug("Enter getBits()");
		logger.debug("Leave getBits(),return {}", bits);
		return bits;
	}

	/**
	 * 获取公钥算法
	 *
	 * @return 公钥算法
	 */
	public int getAlgorithm() {
		logger.debug("Enter getAlgorithm()");
		logger.debug("Leave getAlgorithm(),return {}", algo);
		return algo;
	}

	public int getECCCurve() {
		logger.debug("Enter getECCCurve()");
		logger.debug("Leave getECCCurve(),return {}", curve);
		return curve;
	}

	public boolean isSM2() {
		if (algo == KeyPair.ECC) {
			// The curve is queried from the handle instead of the cached field, so it needs a
			// handle that has not been freed.
			int curve = getECCPublicKeyCurve(hPublicKey);
			if (curve == Device.ECC_CURVE_SM2)
				return true;
		}
		return false;
	}

	public Object clone() throws CloneNotSupportedException {
		logger.debug("Enter clone()");
		long hpubkey = dupPublicKey(hPublicKey);
		if (hpubkey == 0) {
			logger.debug("Leave clone(),dupPublicKey Fail");
			throw new CloneNotSupportedException("dupPublicKey fail");
		}
		try {
			PublicKey pubkey = new PublicKey(hpubkey);
			logger.debug("Leave clone()");
			return pubkey;
		} catch (Exception e) {
			logger.error("clone() catch exception", e);
			// The half-built copy never stored the handle, so it is released here.
			freePublicKey(hpubkey);
			throw new CloneNotSupportedException("new PublicKey fail");
		}
	}

	/**
	 * 公钥加密
	 *
	 * @param algo  加密算法
	 * @param clear 待加密数据
	 * @return 加密结果
	 * @throws PkiException
	 */
	public byte[] encrypt(int algo, byte[] clear) throws PkiException {
		// Encrypts the whole array; a null clear throws NullPointerException at clear.length.
		return encrypt(algo, clear, 0, clear.length);
	}

	/**
	 * 公钥加密
	 *
	 * @param algo   加密算法
	 * @param clear  待加密数据
	 * @param offset 待加密数据开始位置
	 * @param length 待加密数据长度
	 * @return 加密结果
	 * @throws PkiException
	 */
	public byte[] encrypt(int algo, byte[] clear, int offset, int length) throws PkiException {
		logger.debug("Enter encrypt(int algo, byte[] clear,int offset,int length)," +
				"algo={},offset={},length={}", algo, offset, length);
		byte[] cipher = encrypt(hPublicKey, algo, clear, offset, length);
		logger.debug("Leave encrypt(int algo, byte[] clear,int offset,int length)");
		return cipher;
	}

	/**
	 * @param hashAlgo hash算法，SGD_SM3
	 * @param id       用户的可辩别名（distinguished name）或其它标识符
	 * @return Z值
	 * @throws PkiException
	 */
	public byte[] ComputeSM2Z(int hashAlgo, byte[] id) throws PkiException {
		logger.debug("Enter ComputeSM2Z(int hashAlgo,byte[] id),hashAlgo={}", hashAlgo);
		byte[] z = ComputeSM2Z(hPublicKey, hashAlgo, id);
		logger.debug("Leave ComputeSM2Z(int hashAlgo,byte[] id)");
		return z;
	}

	/**
	 * 与ComputeSM2Z(int hashAlgo,byte[] id)相同,id默认使用“1234567812345678”
	 *
	 * @param hashAlgo hash算法，SGD_SM3
	 * @return Z值
	 * @throws PkiException
	 */
	public byte[] ComputeSM2Z(int hashAlgo) throws PkiException {
		byte id[] = new byte[16];
		id[0] = '1';
		id[1] = '2';
		id[2] = '3';
		id[3] = '4';
		id[4] = '5';
		id[5] = '6';
		id[6] = '7';
		id[7] = '8';
		id[8] = '1';
		id[9] = '2';
		id[10] = '3';
		id[11] = '4';
		id[12] = '5';
		id[13] = '6';
		id[14] = '7';
		id[15] = '8';
		return ComputeSM2Z(hashAlgo, id);
	}

	protected void finalize() throws Throwable {
		try {
			synchronized (this) {
				free();
			}
		} finally {
			super.finalize();
		}
	}

	public static PublicKey getRSAPublicKey(BigInteger modulus, BigInteger publicExponent) {
		// toByteArray() gives two's-complement bytes, so a modulus with its top bit set gains a
		// leading 0x00 byte; for example, 255 becomes {0x00, 0xFF}.
		byte[] encodePubKey = encodeRSAPublicKey(modulus.toByteArray(),
				publicExponent.toByteArray());
		Device device = Device.getPseudoDevice();
		// Without a pseudo device the key cannot be imported, so null is returned.
		if (device == null)
			return null;
		try {
			return device.importPublicKey(encodePubKey);
		} finally {
			// The device is freed whether the import returns or throws.
			device.free();
		}
	}

	public BigInteger getModulus() {
		if (modulus == null)
			return null;
		// Signum 1 reads the bytes as an unsigned magnitude; for example, {0x80} gives 128, not
		// -128.
		return new BigInteger(1, modulus);
	}

	public BigInteger getPublicExponent() {
		if (publicExponent == null)
			return null;
		return new BigInteger(1, publicExponent);
	}

	public BigInteger getX() {
		if (x == null)
			return null;
		return new BigInteger(1, x);
	}

	public BigInteger getY() {
		if (y == null)
			return null;
		return new BigInteger(1, y);
	}
}
