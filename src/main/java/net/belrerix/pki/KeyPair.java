/*
 * Wraps a native key-pair handle and caches its type, label, algorithm and bit size when the
 * object is built, while the curve, device, public key and certificate queries go to the native
 * side on every call. Instances come from findKeyPair(), which turns its string arguments into
 * bytes and looks a pair up, or from clone(), which duplicates the handle. In both paths a handle
 * whose wrapping fails is freed before the error leaves the method. The Device, PublicKey and
 * Certificate accessors wrap a fresh native handle on each call. free() releases the handle once
 * and zeroes it, and finalize() calls free() as a fallback.
 */
package net.belrerix.pki;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 密钥对
 */
public class KeyPair implements Cloneable {
	static {
		// Runs when the class is first initialized, so every native method below can be linked; if
		// the library cannot be found, initialization fails with UnsatisfiedLinkError.
		System.loadLibrary("BelrerixJCrypto");
	}

	/**
	 * 密钥对系统句柄
	 */
	long hKeyPair;

	/**
	 * 密钥对类型
	 */
	private int type;

	/**
	 * 标签
	 */
	private String label;

	/**
	 * 密钥算法
	 */
	private int algo;

	/**
	 * 密钥位数
	 */
	private int bits;

	/**
	 * 密钥算法-RSA
	 */
	public static final int RSA = 1;

	/**
	 * 密钥算法-DSA
	 */
	public static final int DSA = 2;

	/**
	 * 密钥算法-DH
	 */
	public static final int DH = 3;

	/**
	 * 密钥算法-椭圆曲线
	 */
	public static final int ECC = 4;

	/**
	 * 密钥对加解密算法-RSA_PKCS#1_V1.5加解密算法
	 */
	public static final int RSA_PKCS1_V1_5_ENC = 0x00000010;

	/**
	 * 密钥对加解密算法-RSA_RAW加解密算法
	 */
	public static final int RSA_RAW_ENC = 0x00000030;

	/**
	 * Algorithm code in the same group as RSA_PKCS1_V1_5_ENC and RSA_RAW_ENC.
	 */
	public static final int SM2_ENC = 0x00000040;

	/**
	 * 密钥对类型-加密密钥对
	 */
	public static final int ENCRYPT = 0x00000001;
	/**
	 * 密钥对类型-签名密钥对
	 */
	public static final int SIGNATURE = 0x00000002;

	/**
	 * 密钥对类型-密钥协商密钥对
	 */
	public static final int KEYAGREEMENT = 0x00000003;

	/**
	 * Each instance has its own logger; the static findKeyPair() has no instance, so it creates a
	 * local one.
	 */
	private final Logger logger = LoggerFactory.getLogger(KeyPair.class);

	/**
	 * Package-visible and static, so a handle can be released without any KeyPair owning it, as
	 * clone() and findKeyPair() do when wrapping fails.
	 */
	static native void freeKeyPair(long hKeyPair);

	private static native long dupKeyPair(long hKeyPair);

	private static native int getKeyPairType(long hKeyPair);

	private static native byte[] getKeyPairLabel(long hKeyPair);

	private static native int getKeyPairAlgo(long hKeyPair);

	private static native int getKeyPairBits(long hKeyPair);

	private static native int getECCKeyPairCurve(long hKeyPair);

	private static native long getDevice(long hKeyPair);

	private static native long getPublicKey(long hKeyPair);

	private static native int getCertificateCount(long hKeyPair);

	/**
	 * The result is 0 when no certificate is at that index, which getCertificate() turns into
	 * null.
	 */
	private static native long getCertificate(long hKeyPair, int cert_index);

	private static native void deleteCertificate(long hKeyPair, int cert_index);

	private static native void updateCertificate(long hKeyPair, long hCert);

	private static native void delete(long hKeyPair);

	private static native byte[] decrypt(long hKeyPair, int algo, byte[] cipher, int offset,
			int len);

	private static native byte[] export(long hKeyPair);

	/**
	 * The result is 0 when no pair matches, which the public findKeyPair() turns into null rather
	 * than an exception.
	 */
	private static native long findKeyPair(int deviceType, byte[] sn, int flag, byte[] pwd,
			int keypairType, byte[] label);

	/**
	 * Takes over the handle only if init() completes; on an exception this object never holds it.
	 */
	KeyPair(long hKeyPair) throws PkiException {
		init(hKeyPair);
	}

	private void init(long hKeyPair) throws PkiException {
		type = getKeyPairType(hKeyPair);
		// Any failure here, including a null array from the native side (new String rejects it
		// with NullPointerException), gives an empty label instead of failing construction.
		try {
			byte[] label_ = getKeyPairLabel(hKeyPair);
			label = new String(label_, "UTF-8");
		} catch (Exception e) {
			label = "";
		}
		algo = getKeyPairAlgo(hKeyPair);
		bits = getKeyPairBits(hKeyPair);
		// The handle is stored after every query, so a failed init leaves it to the caller, which
		// frees it, and finalize() does not release it a second time.
		this.hKeyPair = hKeyPair;
	}

	/**
	 * 释放密钥对对象
	 */
	public void free() {
		// Zeroing the handle makes a second call, or a later finalize(), do nothing.
		logger.debug("Enter free()");
		if (hKeyPair != 0) {
			freeKeyPair(hKeyPair);
			hKeyPair = 0;
		}
		logger.debug("Leave free()");
	}

	public Object clone() throws CloneNotSupportedException {
		logger.debug("Enter clone()");
		// The duplicate is a separate handle with its own lifetime; 0 means duplication failed.
		long hkeypair = dupKeyPair(hKeyPair);
		if (hkeypair == 0) {
			logger.error("Leave clone(),dupKeyPair return null");
			throw new CloneNotSupportedException("dupKeyPair fail");
		}
		try {
			// The copy queries and caches its attributes from the duplicate handle, not from this
			// object's fields.
			KeyPair keypair = new KeyPair(hkeypair);
			logger.debug("Leave clone()");
			return keypair;
		} catch (Exception e) {
			logger.error("clone() catch exception", e);
			// The half-built copy never stored the handle, so it must be released here or it is
			// never freed.
			KeyPair.freeKeyPair(hkeypair);
			throw new CloneNotSupportedException("new KeyPair fail");
		}
	}

	/**
	 * 获取密钥对类型
	 *
	 * @return 密钥对类型
	 */
	public int getType() {
		logger.debug("Enter getType()");
		logger.debug("Leave getType(),return {}", type);
		return type;
	}

	/**
	 * 获取标签
	 *
	 * @return 标签
	 */
	public String getLabel() {
		logger.debug("Enter getLabel()");
		logger.debug("Leave getLabel(),return {}", label);
		return label;
	}

	/**
	 * 获取密钥算法
	 *
	 * @return 密钥算法
	 */
	public int getAlgorithm() {
		logger.debug("Enter getAlgorithm()");
		logger.debug("Leave getAlgorithm(),return {}", algo);
		return algo;
	}

	/**
	 * 获取密钥对位数
	 *
	 * @return 密钥对位数
	 */
	public int getBits() {
		logger.debug("Enter getBits()");
		logger.debug("Leave getBits(),return {}", bits);
		return bits;
	}

	/**
	 * Unlike type, label, algorithm and bits, the curve is not cached, so every call queries the
	 * native side.
	 */
	public int getECCCurve() {
		logger.debug("Enter getECCCurve()");
		int curve = getECCKeyPairCurve(hKeyPair);
		logger.debug("Leave getECCCurve(),return {}", curve);
		return curve;
	}

	/**
	 * The cached algorithm is checked first, so the curve is queried only for ECC pairs; for
	 * example, an RSA pair (algo 1) returns false with no native call.
	 */
	public boolean isSM2() {
		if (algo == KeyPair.ECC) {
			int curve = getECCKeyPairCurve(hKeyPair);
			if (curve == Device.ECC_CURVE_SM2)
				return true;
		}
		return false;
	}

	/**
	 * 导出密钥对
	 *
	 * @return 密钥对数据
	 * @throws PkiException
	 */
	public byte[] export() throws PkiException {
		logger.debug("Enter export()");
		byte[] data = export(hKeyPair);
		logger.debug("Leave export()");
		return data;
	}

	/**
	 * 获取密钥对所属设备
	 *
	 * @return 密钥对所属设备
	 */
	public Device getDevice() {
		logger.debug("Enter getDevice()");
		// A 0 handle and a wrapping failure both return null; the failure is also logged as a
		// warning and its handle freed.
		long hdevice = getDevice(hKeyPair);
		if (hdevice == 0) {
			logger.debug("Leave getDevice(),return null");
			return null;
		}
		try {
			Device device = new Device(hdevice);
			logger.debug("Leave getDevice()");
			return device;
		} catch (Exception e) {
			logger.warn("getDevice() catch exception", e);
			logger.debug("Leave getDevice(),return null");
			Device.freeDevice(hdevice);
			return null;
		}
	}

	/**
	 * 获取密钥对的公钥
	 *
	 * @return 密钥对的公钥
	 */
	public PublicKey getPublicKey() {
		logger.debug("Enter getPublicKey()");
		// Each call wraps a new public-key handle, so two calls return two independent PublicKey
		// objects.
		long hPublicKey = getPublicKey(hKeyPair);
		if (hPublicKey == 0) {
			logger.debug("Leave getPublicKey(),return null");
			return null;
		}
		try {
			PublicKey pubkey = new PublicKey(hPublicKey);
			logger.debug("Leave getPublicKey()");
			return pubkey;
		} catch (Exception e) {
			logger.warn("getPublicKey() catch exception", e);
			logger.debug("Leave getPublicKey(),return null");
			PublicKey.freePublicKey(hPublicKey);
			return null;
		}
	}

	/**
	 * 获取容器中存储的证书数量。
	 */
	public int getCertificateCount() {
		logger.debug("Enter getCertificateCount()");
		int count = getCertificateCount(hKeyPair);
		logger.debug("Leave getCertificateCount(),return {}", count);
		return count;
	}

	/**
	 * 获取容器中指定索引的证书
	 *
	 * @param index 证书索引
	 * @return 证书 如果容器中不存在指定索引的证书，返回null
	 */
	public Certificate getCertificate(int index) {
		logger.debug("Enter getCertificate(int index),index={}", index);
		long hcert = getCertificate(hKeyPair, index);
		if (hcert == 0) {
			logger.debug("Leave getCertificate(int index),return null");
			return null;
		}
		// As in getDevice() and getPublicKey(), the certificate handle is freed here when wrapping
		// fails.
		try {
			Certificate cert = new Certificate(hcert);
			logger.debug("Leave getCertificate(int index)");
			if (cert != null)
				cert.log(logger);
			return cert;
		} catch (Exception e) {
			logger.warn("getCertificate(int index) catch exception", e);
			logger.debug("Leave getCertificate(int index),return null");
			Certificate.freeCert(hcert);
			return null;
		}
	}

	/**
	 * 删除容器中指定索引的证书
	 *
	 * @param index 证书索引
	 * @throws PkiException
	 */
	public void deleteCertificate(int index) throws PkiException {
		logger.debug("Enter deleteCertificate(int index),index={}", index);
		deleteCertificate(hKeyPair, index);
		logger.debug("Leave deleteCertificate(int index)");
	}

	public void updateCertificate(Certificate cert) throws PkiException {
		logger.debug("Enter updateCertificate(Certificate cert)");
		if (cert != null)
			cert.log(logger);
		// cert must be non-null, because its hCert field is read directly here.
		updateCertificate(hKeyPair, cert.hCert);
		logger.debug("Leave updateCertificate(Certificate cert)");
	}

	/**
	 * 删除密钥对
	 *
	 * @throws PkiException
	 */
	public void delete() throws PkiException {
		logger.debug("Enter delete()");
		// Only the stored pair is deleted; this object keeps its handle, and free() still has to
		// release it.
		delete(hKeyPair);
		logger.debug("Leave delete()");
	}

	/**
	 * 密钥对解密
	 *
	 * @param algo   解密算法
	 * @param cipher 待解密数据
	 * @return 解密后的数据
	 * @throws PkiException
	 */
	public byte[] decrypt(int algo, byte[] cipher) throws PkiException {
		// The whole array is decrypted; a null cipher throws NullPointerException at
		// cipher.length.
		return decrypt(algo, cipher, 0, cipher.length);
	}

	/**
	 * 密钥对解密
	 *
	 * @param algo   解密算法
	 * @param cipher 待解密数据
	 * @param offset 待解密数据开始位置
	 * @param length 待解密数据长度
	 * @return 解密后的数据
	 * @throws PkiException
	 */
	public byte[] decrypt(int algo, byte[] cipher, int offset, int length) throws PkiException {
		logger.debug("Enter decrypt(int algo, byte[] cipher,int offset,int length),algo={}," +
				"offset={},length={}", algo, offset, length);
		// offset and length are not checked on the Java side before they reach the native call.
		byte[] clear = decrypt(hKeyPair, algo, cipher, offset, length);
		logger.debug("Leave decrypt(int algo, byte[] cipher,int offset,int length)");
		return clear;
	}

	/**
	 * @param hashAlgo hash算法，SGD_SM3
	 * @param id       用户的可辩别名（distinguished name）或其它标识符
	 * @return Z值
	 * @throws PkiException
	 */
	public byte[] ComputeSM2Z(int hashAlgo, byte[] id) throws PkiException {
		logger.debug("Enter ComputeSM2Z(int hashAlgo,byte[] id),hashAlgo={}", hashAlgo);
		// A temporary public-key handle is used instead of a PublicKey object; the finally block
		// frees it whether the Z computation returns or throws.
		long hPublicKey = getPublicKey(hKeyPair);
		if (hPublicKey == 0) {
			// Unlike getPublicKey(), which returns null here, this method cannot go on without the
			// key, so it throws.
			logger.debug("Leave ComputeSM2Z(int hashAlgo,byte[] id),getPublicKey=0");
			throw new PkiException("getPublicKey Fail ");
		}
		try {
			byte[] z = PublicKey.ComputeSM2Z(hPublicKey, hashAlgo, id);
			logger.debug("Leave ComputeSM2Z(int hashAlgo,byte[] id)");
			return z;
		} finally {
			PublicKey.freePublicKey(hPublicKey);
		}
	}

	/**
	 * 与ComputeSM2Z(int hashAlgo,byte[] id)相同,id默认使用“1234567812345678”
	 *
	 * @param hashAlgo hash算法，SGD_SM3
	 * @return Z值
	 * @throws PkiException
	 */
	public byte[] ComputeSM2Z(int hashAlgo) throws PkiException {
		// Each element is the ASCII code of a digit character, giving a 16-byte id with no
		// terminator.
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

	/**
	 * 用本密钥对解密出对称密钥，并以该密钥创建Cipher
	 *
	 * @param pubKeyEncAlgo 非对称加密算法
	 * @param encKey        加密的对称密钥
	 * @param algo          对称算法
	 * @return Cipher对象，失败返回null
	 */
	public Cipher newCipherFromDecryptKey(int pubKeyEncAlgo, byte[] encKey, int algo) {
		// encKey.length is read before the try block, so a null encKey throws NullPointerException
		// instead of returning null.
		logger.debug(
				"Enter newCipherFromDecryptKey(int pubKeyEncAlgo, byte[] encKey,int algo)," +
						"pubKeyEncAlgo={},encKeyLen={},algo={}",
				pubKeyEncAlgo, encKey.length, algo);
		try {
			// Any exception from the Cipher constructor, such as a failed key decryption, is
			// logged and turned into a null result.
			Cipher cipher = new Cipher(this, pubKeyEncAlgo, encKey, algo);
			logger.debug("Leave newCipherFromDecryptKey(int pubKeyEncAlgo, byte[] encKey," +
					"int algo)");
			return cipher;
		} catch (Exception e) {
			logger.warn("newCipherFromDecryptKey(int pubKeyEncAlgo, byte[] encKey," +
					"int algo) catch exception", e);
			logger.debug("Leave newCipherFromDecryptKey(int pubKeyEncAlgo, byte[] encKey," +
					"int algo),return null");
			return null;
		}
	}

	public static KeyPair findKeyPair(int deviceType, String sn, int flag, String pwd,
			int keypairType, String label) throws
			PkiException {
		Logger logger = LoggerFactory.getLogger(KeyPair.class);
		logger.debug("Enter findKeyPair(int deviceType,String sn,int flag,String pwd," +
				"int keypairType,String " +
				"label)," +
				"deviceType={},sn={},flag={},keypairType={},label={}", deviceType, sn,
				flag, keypairType, label);
		byte[] pwd_;
		// A null password reaches the native lookup as a null array.
		if (pwd == null) {
			logger.debug("no pwd");
			pwd_ = null;
		} else {
			try {
				// Characters outside ASCII are replaced with '?', not rejected; for example, "pä"
				// becomes the bytes 0x70 0x3F.
				pwd_ = pwd.getBytes("ASCII");
			} catch (Exception e) {
				logger.error("findKeyPair(int deviceType,String sn,int flag,String pwd," +
						"int keypairType,String label) throw exception", e);
				logger.debug("Leave findKeyPair(int deviceType,String sn,int flag," +
						"String pwd,int keypairType,String label)");
				throw new PkiException("bad pwd format");
			}
		}

		byte[] sn_;
		try {
			// A null sn throws NullPointerException inside the try block, so the caller gets
			// PkiException "bad sn format".
			sn_ = sn.getBytes("ASCII");
		} catch (Exception e) {
			logger.error("findKeyPair(int deviceType,String sn,int flag,String pwd," +
					"int keypairType,String label) throw exception", e);
			logger.debug("Leave findKeyPair(int deviceType,String sn,int flag,String" +
					" pwd," +
					"int keypairType,String label)");
			throw new PkiException("bad sn format");
		}

		byte[] label_;
		try {
			// The label is encoded as UTF-8 to match how init() decodes it; a null label gives
			// "bad label format".
			label_ = label.getBytes("UTF-8");
		} catch (Exception e) {
			throw new PkiException("bad label format");
		}

		long hkeypair = findKeyPair(deviceType, sn_, flag, pwd_, keypairType, label_);
		if (hkeypair == 0) {
			logger.debug("Leave findKeyPair(int deviceType,String sn,int flag,String " +
					"pwd," +
					"int keypairType,String label),return null");
			return null;
		}
		try {
			KeyPair keypair = new KeyPair(hkeypair);
			logger.debug("Leave findKeyPair(int deviceType,String sn,int flag," +
					"String pwd,int keypairType,String label)");
			if (keypair != null)
				keypair.log(logger);
			return keypair;
		} catch (PkiException e) {
			logger.error("findKeyPair(int deviceType,String sn,int flag,String pwd," +
					"int keypairType,String label) throw exception", e);
			logger.debug("Leave findKeyPair(int deviceType,String sn,int flag," +
					"String pwd,int keypairType,String label)");
			KeyPair.freeKeyPair(hkeypair);
			throw e;
		}
	}

	void log(Logger logger) {
		// Everything is skipped unless debug is enabled, because this method makes a native device
		// lookup.
		if (logger.isDebugEnabled()) {
			logger.debug("KeyPair Info:");
			if (hKeyPair == 0) {
				logger.debug("Empty KeyPair");
				return;
			}
			// The temporary Device is freed right after it is logged, so logging leaves no extra
			// handle behind.
			Device device = getDeviceNoLog();
			if (device != null) {
				device.log(logger, false);
				device.free();
			} else
				logger.debug("Empty Device");
			logger.debug("KeyPair Type: {}", type);
			logger.debug("KeyPair Label: {}", label);
			logger.debug("KeyPair Algorithm: {}", algo);
			logger.debug("KeyPair Bits: {}", bits);
		}
	}

	/**
	 * Same lookup and failure handling as getDevice(), but without its log statements.
	 */
	private Device getDeviceNoLog() {
		long hdevice = getDevice(hKeyPair);
		if (hdevice == 0)
			return null;

		try {
			return new Device(hdevice);
		} catch (Exception e) {
			Device.freeDevice(hdevice);
			return null;
		}
	}

	/**
	 * Synchronizing on this serializes free() with any other code that locks this object while the
	 * handle is released.
	 */
	protected void finalize() throws Throwable {
		try {
			synchronized (this) {
				free();
			}
		} finally {
			super.finalize();
		}
	}
}
