/*
 * Wraps a native PKCS#10 request handle kept in hCertReq, created either empty by newCertReq or by
 * decoding encoded bytes. Every getter, setter, sign, verify and encode call passes that handle to
 * a native method, and the subject fields are chosen by an integer attribute id. Single subject
 * values are sent as UTF-8 bytes and read back up to the first 0 byte. Multi-valued OU and CN are
 * packed into a 0-separated list that ends with an extra 0. free releases the handle and sets it
 * to zero, and finalize calls free, so any call made after free passes 0 to native code.
 */
package net.belrerix.pki;

import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * PKCS#10证书请求编码
 * </p>
 * 使用PKCS#10标准，用于生成符合PKCS#10的证书请求文件
 *
 */
public class CertReq {
	// 私有变量
	private long hCertReq = 0;

	/**
	 * Native entry points. The callers treat a zero result from the handle-producing ones
	 * (decodeCertReq, newCertReq, getPublicKey) as failure.
	 */
	private static native long decodeCertReq(byte[] data, int offset, int length);

	private static native long newCertReq();

	private static native void freeCertReq(long hCertReq);

	/**
	 * Integer lookup keyed by an ATTRIBUTE_ id, used here only for the version and the signature
	 * algorithm.
	 */
	private static native int getIntegerAttribute(long hCertReq, int id);

	private static native long getPublicKey(long hCertReq);

	/**
	 * Takes raw bytes: single values arrive as UTF-8 text, and the multi-value ids get the list
	 * built by setMultiStringAttribute.
	 */
	private static native void setStringAttribute(long hCertReq, int id,
			byte[] value);

	private static native byte[] sign(long hCertReq, long hKeyPair, int algo);

	/**
	 * The returned bytes are cut at the first 0 byte by getStringAttribute(int), or handed whole
	 * to Certificate by getMultipleValueAttribute.
	 */
	private static native byte[] getStringAttribute(long hCertReq, int id);

	private static native boolean verify(long hCertReq);

	private static native void setSubjectEncode(long hCertReq, byte[] buf);

	private static native byte[] getSubjectEncode(long hCertReq);

	private static native byte[] getEncode(long hCertReq);

	// 常量
	private static final int ATTRIBUTE_VERSION = 1;
	/**
	 * These ids are passed unchanged to the native attribute calls. The ids 12 and 13 are used
	 * only when writing; getMultipleOU and getMultipleCN read with the single OU and CN ids.
	 */
	private static final int ATTRIBUTE_SIGNALGO = 2;
	private static final int ATTRIBUTE_SUBJECT = 3;
	private static final int ATTRIBUTE_SUBJECT_C = 5;
	private static final int ATTRIBUTE_SUBJECT_ST = 6;
	private static final int ATTRIBUTE_SUBJECT_L = 7;
	private static final int ATTRIBUTE_SUBJECT_O = 8;
	private static final int ATTRIBUTE_SUBJECT_OU = 9;
	private static final int ATTRIBUTE_SUBJECT_CN = 10;
	private static final int ATTRIBUTE_SUBJECT_EMAIL = 11;
	private static final int ATTRIBUTE_SUBJECT_MULTI_OU = 12;
	private static final int ATTRIBUTE_SUBJECT_MULTI_CN = 13;

	// 声明一个logger对象，用作日志记录
	private final Logger logger = LoggerFactory.getLogger(CertReq.class);

	/**
	 * <p>
	 * 构造方法
	 * </p>
	 * 
	 * @throws PkiException
	 */
	public CertReq() throws PkiException {
		logger.debug("Enter CertReq()");
		// A zero handle means the native allocation failed. Throwing here means a constructed
		// object always starts with a nonzero handle.
		hCertReq = newCertReq();
		if (hCertReq == 0) {
			logger.debug("Leave CertReq(),newCertReq return null");
			throw new PkiException("New CertReq Fail");
		}
		logger.debug("Leave CertReq()");
	}

	/**
	 * <p>
	 * 构造方法:从请求编码中取得请求编码的句柄
	 * </p>
	 * 
	 * @param data
	 *            pkcs10请求编码的数据
	 * @param offset
	 *            data的偏移量
	 * @param length
	 *            data内的数据长度
	 * @throws PkiException
	 */
	public CertReq(byte[] data, int offset, int length) throws PkiException {
		logger.debug(
				"Enter CertReq(byte[] data,int offset,int length),offset={},length={}",
				offset, length);
		// The native decoder reads length bytes starting at offset. A zero result means the bytes
		// could not be decoded as a request.
		hCertReq = decodeCertReq(data, offset, length);
		if (hCertReq == 0) {
			logger.debug("Leave CertReq(byte[] data,int offset,int length),decodeCertReq return null");
			throw new PkiException("Decode CertReq Fail");
		}
		logger.debug("Leave CertReq(byte[] data,int offset,int length)");
	}

	/**
	 * <p>
	 * 构造方法
	 * </p>
	 * 
	 * @param data
	 *            pkcs10请求编码的数据
	 * @throws PkiException
	 */
	public CertReq(byte[] data) throws PkiException {
		// data must be non-null, because data.length is read before delegating.
		this(data, 0, data.length);
	}

	/**
	 * <p>
	 * 清空数据
	 * </p>
	 */
	public void free() {
		logger.debug("Enter free()");
		// Setting the handle to zero makes a second free, including the one from finalize, do
		// nothing.
		if (hCertReq != 0) {
			freeCertReq(hCertReq);
			hCertReq = 0;
		}
		logger.debug("Leave free()");
	}

	/**
	 * <p>
	 * 获得pkcs10版本号
	 * </p>
	 * 
	 * @return 返回pkcs10请求编码的版本
	 * @throws PkiException
	 */
	public int getVersion() throws PkiException {
		logger.debug("Enter getVersion()");
		int value = getIntegerAttribute(hCertReq, ATTRIBUTE_VERSION);
		logger.debug("Leave getVersion(),return {}", value);
		return value;
	}

	/**
	 * <p>
	 * 获得签名算法
	 * </p>
	 * 
	 * @return 签名算法
	 * @throws PkiException
	 */
	public int getSignAlgorithm() throws PkiException {
		logger.debug("Enter getSignAlgorithm()");
		int value = getIntegerAttribute(hCertReq, ATTRIBUTE_SIGNALGO);
		logger.debug("Leave getSignAlgorithm(),return {}", value);
		return value;
	}

	/**
	 * <p>
	 * 获得公钥
	 * </p>
	 * 
	 * @return 公钥
	 */
	public PublicKey getPublicKey() {
		logger.debug("Enter getPublicKey()");
		// A zero native key handle is returned as null rather than thrown as an exception.
		long hPublicKey = getPublicKey(hCertReq);
		if (hPublicKey == 0) {
			logger.debug("Leave getPublicKey(),return null");
			return null;
		}

		PublicKey pubkey;
		try {
			// If wrapping fails, the native key handle is released in the catch block, because no
			// PublicKey object took ownership of it.
			pubkey = new PublicKey(hPublicKey);
		} catch (Exception e) {
			logger.warn("getPublicKey() catch exception", e);
			logger.debug("Leave getPublicKey(),return null");
			PublicKey.freePublicKey(hPublicKey);
			return null;
		}
		logger.debug("Leave getPublicKey()");
		return pubkey;
	}

	/**
	 * Converts to UTF-8 before the native call. A null value throws NullPointerException from
	 * getBytes.
	 */
	private void setStringAttribute(int id, String value) throws PkiException {
		try {
			setStringAttribute(hCertReq, id, value.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new PkiException("UTF-8编码出错");
		}
	}

	/**
	 * <p>
	 * 设置使用者名称
	 * </p>
	 * 
	 * @param value
	 *            设置使用者名称
	 * @throws PkiException
	 */
	public void setSubject(String value) throws PkiException {
		logger.debug("Enter setSubject(String value), value={}", value);
		setStringAttribute(ATTRIBUTE_SUBJECT, value);
		logger.debug("Leave setSubject(String value)");
	}

	/**
	 * <p>
	 * 设置国家或地区(C)
	 * </p>
	 * 
	 * @param value
	 *            国家或地区(C)的编码
	 * @throws PkiException
	 */
	public void setC(String value) throws PkiException {
		logger.debug("Enter setC(String value), value={}", value);
		setStringAttribute(ATTRIBUTE_SUBJECT_C, value);
		logger.debug("Leave setC(String value)");

	}

	/**
	 * <p>
	 * 设置州或省
	 * </p>
	 * 
	 * @param value
	 *            州或省编码
	 * @throws PkiException
	 */
	public void setST(String value) throws PkiException {
		logger.debug("Enter setST(String value), value={}", value);
		setStringAttribute(ATTRIBUTE_SUBJECT_ST, value);
		logger.debug("Leave setST(String value)");

	}

	/**
	 * <p>
	 * 设置地区(L)
	 * </p>
	 * 
	 * @param value
	 *            地区(L)的编码
	 * @throws PkiException
	 */
	public void setL(String value) throws PkiException {
		logger.debug("Enter setL(String value), value={}", value);
		setStringAttribute(ATTRIBUTE_SUBJECT_L, value);
		logger.debug("Leave setL(String value)");

	}

	/**
	 * <p>
	 * 设置单位(O)
	 * </p>
	 * 
	 * @param value
	 *            单位(O)的编码
	 * @throws PkiException
	 */
	public void setO(String value) throws PkiException {
		logger.debug("Enter setO(String value), value={}", value);
		setStringAttribute(ATTRIBUTE_SUBJECT_O, value);
		logger.debug("Leave setO(String value)");

	}

	/**
	 * <p>
	 * 设置单位部门(OU)
	 * </p>
	 * 
	 * @param value
	 *            单位部门(OU)的编码
	 * @throws PkiException
	 */
	public void setOU(String value) throws PkiException {
		logger.debug("Enter setOU(String value), value={}", value);
		setStringAttribute(ATTRIBUTE_SUBJECT_OU, value);
		logger.debug("Leave setOU(String value)");
	}

	/**
	 * <p>
	 * 批量设置单位部门(OU)
	 * </p>
	 * OU值的次序是从OU值到父OU值的顺序
	 * 
	 * @param value
	 *            单位部门(OU)的编码
	 * @throws PkiException
	 */
	public void setOU(String[] value) throws PkiException {
		// The values are logged one by one only when debug is enabled. A null array still goes on
		// to setMultiStringAttribute.
		if (logger.isDebugEnabled()) {
			if (value != null) {
				logger.debug("Enter setOU(String[] value),count={}",
						value.length);
				for (String str : value)
					logger.debug(str);
			} else {
				logger.debug("Enter setOU(String[] value), value=null");
			}
		}
		setMultiStringAttribute(ATTRIBUTE_SUBJECT_MULTI_OU, value);
		logger.debug("Leave setOU(String[] value)");

	}

	/**
	 * <p>
	 * 设置个人名称CN
	 * </p>
	 * 
	 * @param value
	 *            个人名称CN的编码
	 * @throws PkiException
	 */
	public void setCN(String value) throws PkiException {
		logger.debug("Enter setCN(String value), value={}", value);
		setStringAttribute(ATTRIBUTE_SUBJECT_CN, value);
		logger.debug("Leave setCN(String value)");
	}

	/**
	 * <p>
	 * 批量设置个人名称(CN)
	 * </p>
	 * CN值的次序是从CN值到父CN值的顺序
	 * 
	 * @param value
	 *            个人名称(CN)的编码
	 * @throws PkiException
	 */
	public void setCN(String[] value) throws PkiException {
		if (logger.isDebugEnabled()) {
			if (value != null) {
				logger.debug("Enter setCN(String[] value),count={}",
						value.length);
				for (String str : value)
					logger.debug(str);
			} else {
				logger.debug("Enter setCN(String[] value), value=null");
			}
		}
		setMultiStringAttribute(ATTRIBUTE_SUBJECT_MULTI_CN, value);
		logger.debug("Leave setCN(String[] value)");

	}

	/**
	 * <p>
	 * 设置EMAIL
	 * </p>
	 * 
	 * @param value
	 *            EMAIL的编码
	 * @throws PkiException
	 */
	public void setEmail(String value) throws PkiException {
		logger.debug("Enter setEmail(String value), value={}", value);
		setStringAttribute(ATTRIBUTE_SUBJECT_EMAIL, value);
		logger.debug("Leave setEmail(String value)");

	}

	// 按逆序把各值以UTF-8写入，每个值以0结尾，最后再加一个0
	private void setMultiStringAttribute(int id, String[] value)
			throws PkiException {
		// An empty array is rejected before anything reaches native code.
		if (value.length == 0)
			throw new PkiException("空属性数组");
		try {
			int i, j, length = 0;
			for (i = 0; i < value.length; i++) {
				// Sizes the buffer generously, counting 6 bytes per char plus a terminator, which
				// is more than UTF-8 needs for any Java char. Example: {"IT","Sales"} gives 13 +
				// 31 = 44, then plus 1 gives 45.
				length += value[i].length() * 6 + 1;
			}
			length++;
			byte[] data = new byte[length];

			int pos = 0;
			// Writes the values in reverse array order, so the last element comes first.
			// {"IT","Sales"} becomes Sales, 0, IT, 0, 0, which is 10 bytes, and the rest of the
			// 45-byte buffer stays zero.
			for (i = value.length - 1; i >= 0; i--) {
				byte[] str = value[i].getBytes("UTF-8");
				for (j = 0; j < str.length; j++) {
					data[pos++] = str[j];
				}
				data[pos++] = 0;
			}
			// This extra 0 ends the list. The whole oversized buffer is still passed on, with
			// trailing zeros after this mark.
			data[pos++] = 0;

			setStringAttribute(hCertReq, id, data);
		} catch (UnsupportedEncodingException e) {
			throw new PkiException("UTF-8编码出错");
		}
	}

	/**
	 * <p>
	 * 签名
	 * </p>
	 * 
	 * @param keypair
	 *            密钥对
	 * @param algo
	 *            签名算法
	 * @return 签名结果
	 * @throws PkiException
	 * @see Algorithm#SGD_SHA1_RSA
	 * @see Algorithm#SGD_SM3_SM2
	 */
	public byte[] sign(KeyPair keypair, int algo) throws PkiException {
		logger.debug("Enter sign(KeyPair keypair,int algo), algo={}", algo);
		if (keypair != null)
			keypair.log(logger);
		// Signs the request held in hCertReq with the native key-pair handle and algorithm id, and
		// returns the bytes produced by native code.
		byte[] data = sign(hCertReq, keypair.hKeyPair, algo);
		logger.debug("Leave sign(KeyPair keypair,int algo)");
		return data;
	}

	private String getStringAttribute(int id) {
		try {
			// Cuts the native bytes at the first 0, so data holding "CN", 0, 0 decodes as "CN".
			// With no 0 the whole array is used, and any exception, including a null result,
			// returns null.
			byte[] data = getStringAttribute(hCertReq, id);
			int i, length = 0;

			for (i = 0; i < data.length; i++) {
				if (data[i] == 0)
					break;
				length++;
			}
			return new String(data, 0, length, "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * <p>
	 * 获得使用者名称
	 * </p>
	 * 
	 * @return 使用者名称的编码
	 */
	public String getSubject() {
		logger.debug("Enter getSubject()");
		String value = getStringAttribute(ATTRIBUTE_SUBJECT);
		logger.debug("Leave getSubject()");
		return value;
	}

	/**
	 * <p>
	 * 获得国家或地区(C)
	 * </p>
	 * 
	 * @return 返回C的编码
	 */
	public String getC() {
		logger.debug("Enter getC()");
		String value = getStringAttribute(ATTRIBUTE_SUBJECT_C);
		logger.debug("Leave getC()");
		return value;
	}

	/**
	 * <p>
	 * 获得州或省(ST)
	 * </p>
	 * 
	 * @return 返回ST的编码
	 */
	public String getST() {
		logger.debug("Enter getST()");
		String value = getStringAttribute(ATTRIBUTE_SUBJECT_ST);
		logger.debug("Leave getST()");
		return value;
	}

	/**
	 * <p>
	 * 获得地区(L)
	 * </p>
	 * 
	 * @return 返回L的编码
	 */
	public String getL() {
		logger.debug("Enter getL()");
		String value = getStringAttribute(ATTRIBUTE_SUBJECT_L);
		logger.debug("Leave getL()");
		return value;
	}

	/**
	 * <p>
	 * 获得单位(O)
	 * </p>
	 * 
	 * @return O的编码
	 */
	public String getO() {
		logger.debug("Enter getO()");
		String value = getStringAttribute(ATTRIBUTE_SUBJECT_O);
		logger.debug("Leave getO()");
		return value;
	}

	/**
	 * <p>
	 * 获得单位部门(OU)
	 * 
	 * @return 返回OU的编码
	 */
	public String getOU() {
		logger.debug("Enter getOU()");
		String value = getStringAttribute(ATTRIBUTE_SUBJECT_OU);
		logger.debug("Leave getOU()");
		return value;
	}

	/**
	 * <p>
	 * 获得个人名称(CN)
	 * </p>
	 * 
	 * @return 返回CN的编码
	 */
	public String getCN() {
		logger.debug("Enter getCN()");
		String value = getStringAttribute(ATTRIBUTE_SUBJECT_CN);
		logger.debug("Leave getCN()");
		return value;
	}

	/**
	 * <p>
	 * 获得EMAIL
	 * </p>
	 * 
	 * @return 返回EMAIL的编码
	 */
	public String getEmail() {
		logger.debug("Enter getEmail()");
		String value = getStringAttribute(ATTRIBUTE_SUBJECT_EMAIL);
		logger.debug("Leave getEmail()");
		return value;
	}

	/**
	 * Unlike the single-value getters, the raw bytes are passed untrimmed to
	 * Certificate.getMultipleValueAttribute, which does the splitting.
	 */
	private String[] getMultipleValueAttribute(int id) throws PkiException {
		byte[] data = getStringAttribute(hCertReq, id);
		return Certificate.getMultipleValueAttribute(data);
	}

	/**
	 * <p>
	 * 批量获得单位部门(OU)
	 * </p>
	 * 
	 * @return 返回OU值集合
	 */
	public String[] getMultipleOU() throws PkiException {
		logger.debug("Enter getMultipleOU()");
		String[] value = getMultipleValueAttribute(ATTRIBUTE_SUBJECT_OU);
		// Each value is logged only with debug enabled. Both branches return the same array.
		if (logger.isDebugEnabled()) {
			logger.debug("Leave getMultipleOU(),Count={}", value.length);
			for (String str : value)
				logger.debug(str);
			return value;
		}
		return value;
	}

	/**
	 * <p>
	 * 批量获得个人名称(CN)
	 * </p>
	 * 
	 * @return 返回CN的集合
	 */
	public String[] getMultipleCN() throws PkiException {
		logger.debug("Enter getMultipleCN()");
		String[] value = getMultipleValueAttribute(ATTRIBUTE_SUBJECT_CN);
		if (logger.isDebugEnabled()) {
			logger.debug("Leave getMultipleCN(),Count={}", value.length);
			for (String str : value)
				logger.debug(str);
			return value;
		}
		return value;
	}

	/**
	 * <p>
	 * 验证CertReq结构中的signature字段的签名是否有效
	 * </p>
	 * 
	 * @return 是否有效
	 */
	public boolean verify() {
		logger.debug("Enter verify()");
		// Only the request handle is passed, so the check uses what the request itself contains
		// and takes no key from the caller.
		boolean b = verify(hCertReq);
		logger.debug("Leave verify(),return {}", b);
		return b;
	}

	/**
	 * <p>
	 * 为证书申请请求设置subject编码
	 * </p>
	 * 
	 * @param value
	 *            subject的DER编码
	 * @throws PkiException
	 */
	public void setSubjectEncode(byte[] value) throws PkiException {
		logger.debug("Enter setSubjectEncode(byte[] value)");
		// The bytes go to native code unchanged; unlike the string setters, no UTF-8 conversion
		// happens in Java.
		setSubjectEncode(hCertReq, value);
		logger.debug("Leave setSubjectEncode(byte[] value)");
	}

	/**
	 * <p>
	 * 获取证书申请请求中的subject编码
	 * </p>
	 * 
	 * @return subject编码的数据
	 * @throws PkiException
	 */
	public byte[] getSubjectEncode() throws PkiException {
		logger.debug("Enter getSubjectEncode()");
		byte[] data = getSubjectEncode(hCertReq);
		logger.debug("Leave getSubjectEncode()");
		return data;
	}

	/**
	 * 获取pkcs10的der编码
	 * 
	 * @return 返回pkcs10的der编码结果
	 * @throws PkiException
	 * @see Algorithm
	 */
	public byte[] derEncode() throws PkiException {
		logger.debug("Enter derEncode()");
		// Returns the encoding that native code produces for the current state of hCertReq.
		byte[] data = getEncode(hCertReq);
		logger.debug("Leave derEncode()");
		return data;
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			// Because free does nothing once the handle is zero, finalizing after an explicit free
			// does nothing. super.finalize runs in the finally block even if free throws.
			synchronized (this) {
				free();
			}
		} finally {
			super.finalize();
		}
	}

	static {
		// Loads the native library when the class is initialized, before any native method can be
		// called.
		System.loadLibrary("BelrerixJCrypto");
	}
}
