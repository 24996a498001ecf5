/*
 * Wraps one native signed-data object, which the class docs describe as PKCS7, behind a long
 * handle. The constructor creates the handle and free or finalize releases it. The constructor's
 * flag picks signing or verifying mode. Setters and getters then read or write numbered attributes
 * through four generic native accessors, keyed by the private selector constants and by a signer
 * index, with -1 for settings of the whole object. Signing and verifying run either in one call or
 * as an Init, Update..., Final sequence on the same handle, and time-stamp and countersignature
 * queries are read back per signer index.
 */
package net.belrerix.pki;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PKCS7 签名封装
 *
 * 创建:
 * <pre>
 * {@code 
 * 
 * SignedData SD = new SignedData(true);
 * SD.setDevice(Dev);
 * SD.setSignCertificate(Cert);
 * SD.setSignAlgorithm(0, Algo);
 * byte[] signature=SD.sign(msg);
 * SD.free();
 * }
 * </pre>
 *
 * 验证:
 * <pre>
 * {@code 
 * 
 * SignedData SD = new SignedData(false);
 * byte[] tbs=SD.verify(signature);
 * SD.free();
 * }
 * </pre>
 * 
 */
public class SignedData {

	static {
		// Runs when the class is initialized, before any instance exists. Every native method
		// below is bound from this library, so if it cannot be loaded, class initialization fails
		// with UnsatisfiedLinkError and no SignedData can be created.
		System.loadLibrary("BelrerixJCrypto");
	}

	/**
	 * Handle to the native object; 0 means none was created or it has been freed. Only the
	 * constructor sets it non-zero and only free sets it back to 0; the other methods hand it to
	 * native code as it is, without checking it.
	 */
	private long hSignedData = 0;

	/**
	 * Selector numbers passed as the attribute argument of the generic native get and set calls.
	 * They must match what the native library expects, so renumbering one changes which setting is
	 * read or written.
	 */
	private static final int SIGNER_COUNT = 1;
	private static final int DETACHED = 2;
	private static final int SIGN_ALGO = 3;
	private static final int USE_SIGNINGTIME = 4;
	private static final int HAS_CONTENT_INFO = 5;
	private static final int USE_KEYID = 6;
	private static final int INCLUDE_CERT_OPTION = 7;
	private static final int KEEP_TBS = 8;
	private static final int USE_SIGNINGCERT = 9;
	private static final int SIGNINGCERTV2_HASH_ALGO = 10;
	private static final int SIGNINGTIME = 11;

	/**
	 * Selectors 12 to 18 mix two kinds of setting. TSATIME, HAS_TSATIME and the TIMESTAMP_* ones
	 * are read with a signer index, while CONTENT_OID and VERIFY_VALIDITY belong to the whole
	 * object and are used with index -1.
	 */
	private static final int TSATIME = 12;
	private static final int CONTENT_OID = 13;
	private static final int VERIFY_VALIDITY = 14;
	private static final int HAS_TSATIME = 15;
	private static final int TIMESTAMP_SERIAL_NUMBER = 16;
	private static final int TIMESTAMP_POLICY = 17;
	private static final int TIMESTAMP_HASH_ALGO = 18;

	/**
	 * Read with a signer index; gives the number of countersignatures counted for that signer.
	 */
	private static final int COUNTERSIGNATURE_COUNT = 19;

	/**
	 * Numbers 20 to 24 are not used by this class; 25 selects the PKCS7 data type flag, which is
	 * set and read with index -1.
	 */
	private static final int USE_PKCS7 = 25;

	/**
	 * 签名不包含证书
	 */
	public static final int INCLUDE_CERT_OPTION_NONE = 1;
	/**
	 * 签名包含签名证书
	 */
	public static final int INCLUDE_CERT_OPTION_SELF = 2;
	/**
	 * 签名包含除根证书外的证书链
	 */
	public static final int INCLUDE_CERT_OPTION_CERTPATH = 3;
	/**
	 * 签名包含完整证书链
	 */
	public static final int INCLUDE_CERT_OPTION_CERTPATHWITHROOT = 4;

	/**
	 * Instance logger used for the Enter/Leave debug traces and for warnings when a returned
	 * certificate handle cannot be wrapped.
	 */
	private final Logger logger = LoggerFactory.getLogger(SignedData.class);
	
	/**
	 * Returns the new native handle, or 0 on failure, which the constructor turns into a
	 * PkiException.
	 */
	private static native long newSignedData(boolean sign);

	private static native void freeSignedData(long hSignedData);

	/**
	 * pwd is either the UTF-8 bytes of the caller's password or null when none was given.
	 */
	private static native void setSignCertificate(long hSignedData, long hCert, byte[] pwd);

	/**
	 * A return of 0 is mapped to null by getSignCertificate.
	 */
	private static native long getSignCertificate(long hSignedData, int index);

	/**
	 * Generic integer setter: index is a signer index, or -1 for a setting of the whole object.
	 */
	private static native void setIntegerAttribute(long hSignedData, int attribute, int index,
			int value);

	/**
	 * Flags come back as int; every boolean getter in this class treats any non-zero value as
	 * true.
	 */
	private static native int getIntegerAttribute(long hSignedData, int attribute, int index);

	/**
	 * String attributes cross the boundary as raw bytes; the Java wrappers decode them either as
	 * UTF-8 text or through Util.UTCTimeDecode.
	 */
	private static native byte[] getStringAttribute(long hSignedData, int attribute, int index);

	private static native void setStringAttribute(long hSignedData, int attribute, int index,
			byte[] value);

	private static native void addCert(long hSignedData, long hCert);

	/**
	 * Offset and length select the slice of tbs to sign; the Java side forwards them without
	 * bounds checks.
	 */
	private static native byte[] sign(long hSignedData, byte[] tbs, int offset, int length);

	/**
	 * signInit, signUpdate and signFinal (or signWithTimeStampFinal) run against the same handle
	 * across separate calls, so they must be made in that order on one instance.
	 */
	private static native byte[] signInit(long hSignedData);

	private static native byte[] signUpdate(long hSignedData, byte[] tbs, int offset, int length);

	private static native byte[] signFinal(long hSignedData);

	private static native byte[] verify(long hSignedData, byte[] signature, int offset, int length);

	/**
	 * verifyInit, verifyUpdate and verifyFinal likewise form one sequence on a single handle.
	 */
	private static native void verifyInit(long hSignedData);

	private static native byte[] verifyUpdate(long hSignedData, byte[] signature, int offset,
			int length);

	private static native void verifyFinal(long hSignedData);

	/**
	 * Takes a slice of the content but the signature array whole; the signature has no offset or
	 * length of its own here.
	 */
	private static native boolean detachedVerify(long hSignedData, byte[] tbs, int offset,
			int length, byte[] signature);

	/**
	 * The detached streaming sequence starts from the signature; content is fed afterwards through
	 * detachedVerifyUpdate.
	 */
	private static native void detachedVerifyInit(long hSignedData, byte[] signature, int offset,
			int length);

	private static native void detachedVerifyUpdate(long hSignedData, byte[] tbs, int offset,
			int length);

	private static native void detachedVerifyFinal(long hSignedData);

	/**
	 * tsaName is the UTF-8 encoding of the time-stamp server name given by the caller.
	 */
	private static native byte[] signWithTimeStampFinal(long hSignedData, byte[] tsaName);

	private static native byte[] signWithTimeStamp(long hSignedData, byte[] tbs, int offset,
			int length, byte[] tsaName);

	/**
	 * hTsaCert is 0 when the caller supplied no TSA certificate.
	 */
	private static native boolean verifyWithTimeStamp(long hSignedData, int index, long hTsaCert);

	private static native long getTimeStampTsaCert(long hSignedData, int index);

	/**
	 * hCert 0 and pwd null stand for no certificate and no password, as prepared by the public
	 * countersign.
	 */
	private static native byte[] countersign(long hSignedData, int index, int algo, long hCert,
			byte[] pwd);

	private static native boolean verifyCountersign(long hSignedData, int index,
			int countersignIndex, long hCert);

	/**
	 * A return of 0 is mapped to null by getCountersignCert.
	 */
	private static native long getCountersignCert(long hSignedData, int index, int countersignIndex);

	private static native byte[] coSign(long hSignedData);

	/**
	 * hDevice is taken from the Device object passed to the public setDevice.
	 */
	private static native void setDevice(long hSignedData, long hDevice);

	/**
	 * The sign flag goes straight to the native factory, which per the class examples means true
	 * for creating signatures and false for verifying them. Each instance must be released with
	 * free once done.
	 */
	public SignedData(boolean sign) throws PkiException {
		logger.debug("Enter SignedData(boolean sign),sign={}",sign);
		hSignedData = newSignedData(sign);
		// A zero handle means the native factory failed; throwing here means no instance exists
		// with an unusable handle.
		if (hSignedData == 0)
			throw new PkiException("New SignedData Fail");
		logger.debug("Leave SignedData(boolean sign)");
	}

	/**
	 * 释放SignedData对象
	 *
	 */
	public void free() {
		logger.debug("Enter free()");

		// The zero check lets free be called more than once. A second call, or the one from
		// finalize after an explicit free, finds 0 and releases nothing.
		if (hSignedData != 0) {
			freeSignedData(hSignedData);
			// Resetting to 0 is what keeps a later free or finalize from releasing the same native
			// object again.
			hSignedData = 0;
		}

		logger.debug("Leave free()");
	}

	/**
	 * 设置用于签名的设备对象
	 * 
	 * @param device
	 * @throws PkiException
	 */
	public void setDevice(Device device) throws PkiException {
		logger.debug("Enter setDevice(Device device)");

		if (device != null) {
			device.log(logger, true);
		}

		// Passes the device's native handle; the class example calls this before
		// setSignCertificate and sign.
		setDevice(hSignedData, device.hDevice);

		logger.debug("Leave setDevice(Device device)");
	}

	/**
	 * 设置签名证书和私钥
	 *
	 * @param cert 签名证书
	 * @throws PkiException
	 */
	public void setSignCertificate(Certificate cert) throws PkiException {
		logger.debug("Enter setSignCertificate(Certificate cert)");

		// Delegates with a null password, so the native call receives null instead of password
		// bytes.
		setSignCertificate(cert, null);

		logger.debug("Leave setSignCertificate(Certificate cert)");
	}

	/**
	 * 设置签名证书和私钥
	 *
	 * @param cert   签名证书
	 * @param pwd 签名密码
	 * @throws PkiException
	 */
	public void setSignCertificate(Certificate cert, String pwd) throws PkiException {
		logger.debug("Enter setSignCertificate(Certificate cert,String pwd)");

		if (cert != null) {
			cert.log(logger);
		}

		byte[] oct;
		// Only a non-null password is encoded; null is passed on as null to the native call.
		if (pwd != null) {
			try {
				oct = pwd.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				// Java guarantees UTF-8 support, so this branch is not expected to run. It turns
				// the checked exception into the class's PkiException.
				throw new PkiException("UTF-8编码出错");
			}
		} else {
			oct = null;
		}

		setSignCertificate(hSignedData, cert.hCert, oct);

		logger.debug("Leave setSignCertificate(Certificate cert,String pwd)");
	}

	/**
	 * 获取指定索引的签名证书
	 *
	 * @param index 签名证书索引,从0开始计数
	 * @throws PkiException
	 */
	public Certificate getSignCertificate(int index) throws PkiException {
		logger.debug("Enter getSignCertificate(int index),index={}",index);

		// A 0 handle from native code is reported as null rather than as an exception.
		long hCert = getSignCertificate(hSignedData, index);
		if (hCert == 0) {
			logger.debug("Leave getSignCertificate(int index),return null");
			return null;
		}

		try {
			// If wrapping throws, the raw handle is released with Certificate.freeCert so it is
			// not leaked, and null is returned. This catch takes any Exception, while
			// getTimeStampTsaCert and getCountersignCert catch only PkiException.
			Certificate cert = new Certificate(hCert);

			logger.debug("Leave getSignCertificate(int index)");
			if (cert != null) {
				cert.log(logger);
			}

			return cert;
		} catch (Exception e) {
			logger.warn("getSignCertificate(int index) catch exception",e);
			logger.debug("Leave getSignCertificate(int index),return null");
			Certificate.freeCert(hCert);
			return null;
		}
	}

	/**
	 * 设置指定签名证书和私钥的签名算法
	 *
	 * @param index 签名证书索引,从0开始计数
	 * @param algo  签名算法
	 * @throws PkiException
	 */
	public void setSignAlgorithm(int index, int algo) throws PkiException {
		logger.debug("Enter setSignAlgorithm(int index,int algo),index={},algo={}",index,algo);

		// index picks the signer; the class example uses 0 for the certificate set by
		// setSignCertificate. algo is forwarded without any check.
		setIntegerAttribute(hSignedData, SIGN_ALGO, index, algo);

		logger.debug("Leave setSignAlgorithm(int index,int algo)");
	}

	/**
	 * 获取指定签名证书和私钥的签名算法
	 *
	 * @param index 签名证书索引,从0开始计数
	 * @return 签名算法
	 * @throws PkiException
	 */
	public int getSignAlgorithm(int index) throws PkiException {
		logger.debug("Enter getSignAlgorithm(int index),index={}",index);

		int algo = getIntegerAttribute(hSignedData, SIGN_ALGO, index);

		logger.debug("Leave getSignAlgorithm(int index), return {}",algo);

		return algo;
	}

	/**
	 * 获取签名者数量，即签名证书和私钥数量
	 *
	 * @return 签名者数量
	 * @throws PkiException
	 */
	public int getSignerCount() throws PkiException {
		logger.debug("Enter getSignerCount()");

		// Signer count belongs to the whole object, hence index -1.
		int count = getIntegerAttribute(hSignedData, SIGNER_COUNT, -1);

		logger.debug("Leave getSignerCount(),return {}",count);

		return count;
	}

	/**
	 * 设置签名数据包中是否包含原文
	 * 
	 * @param value true-不包含原文  false-包含原文
	 * @throws PkiException
	 */
	public void setDetached(boolean value) throws PkiException {
		logger.debug("Enter setDetached(boolean value),valie={}",value);

		// True is stored as 1 and false as 0; isDetached reads the value back with a non-zero
		// test.
		setIntegerAttribute(hSignedData, DETACHED, -1, value ? 1 : 0);

		logger.debug("Leave setDetached(boolean value)");
	}

	/**
	 * 获取签名数据包中是否包含原文
	 *
	 * @return true-不包含原文  false-包含原文
	 * @throws PkiException
	 */
	public boolean isDetached() throws PkiException {
		logger.debug("Enter isDetached()");

		int value = getIntegerAttribute(hSignedData, DETACHED, -1);

		// Any non-zero value counts as detached, not only 1; for example, a stored 2 also returns
		// true.
		if (0 != value) {
			logger.debug("Leave isDetached(),return true");
			return true;
		}

		logger.debug("Leave isDetached(),return false");

		return false;
	}

	/**
	 * 设置签名是否包含签名时间属性
	 * 
	 * @param index 签名证书索引,从0开始计数
	 * @param value 是否包含
	 * @throws PkiException
	 */
	public void setUseSigningTime(int index, boolean value) throws PkiException {
		logger.debug("Enter setUseSigningTime(int index,boolean value),index={},value={}",index,value);

		// Per-signer flag, stored as 1 or 0 for the signer at index and read back by
		// isUseSigningTime.
		setIntegerAttribute(hSignedData, USE_SIGNINGTIME, index, value ? 1 : 0);

		logger.debug("Leave setUseSigningTime(int index,boolean value)");
	}

	/**
	 * 获取是否使用签名时间
	 *
	 * @param index 签名证书索引,从0开始计数
	 *
	 * @return true-是   false-否
	 */
	public boolean isUseSigningTime(int index) {
		logger.debug("Enter isUseSigningTime(int index),index={}",index);

		int value = getIntegerAttribute(hSignedData, USE_SIGNINGTIME, index);

		if (0 != value) {
			logger.debug("Leave isUseSigningTime(int index),return true");
			return true;
		}
		logger.debug("Leave isUseSigningTime(int index),return false");
		return false;
	}

	/**
	 * 设置是否用证书的唯一标识Id来唯一关联此证书
	 *
	 * @param index 签名证书索引,从0开始计数
	 * @param value true-是   false-否
	 * @throws PkiException
	 */
	public void setUseSubjectKeyId(int index, boolean value) throws PkiException {
		logger.debug("Enter setUseSubjectKeyId(int index,boolean value),index={},value={}",index,value);

		// Same 1/0 encoding as the other per-signer flags, read back by isUseSubjectKeyId.
		setIntegerAttribute(hSignedData, USE_KEYID, index, value ? 1 : 0);

		logger.debug("Leave setUseSubjectKeyId(int index,boolean value)");
	}

	/**
	 * 获取是否用证书的唯一标识ID来唯一关联此证书
	 *
	 * @param index 签名证书索引,从0开始计数
	 *
	 * @return true-是   false-否
	 */
	public boolean isUseSubjectKeyId(int index) {
		logger.debug("Enter isUseSubjectKeyId(int index),index={}",index);

		int value = getIntegerAttribute(hSignedData, USE_KEYID, index);
		if (0 != value) {
			logger.debug("Leave isUseSubjectKeyId(int index) return true");
			return true;
		}
		logger.debug("Leave isUseSubjectKeyId(int index) return false");
		return false;
	}

	/**
	 * 设置包含签名证书选项
	 *
	 * @param value 签名包含签名证书选项
	 * 
	 * @throws PkiException
	 */
	public void setIncludeCertOption(int value) throws PkiException {
		logger.debug("Enter setIncludeCertOption(int value),value={}",value);

		// Meant to be one of INCLUDE_CERT_OPTION_NONE to INCLUDE_CERT_OPTION_CERTPATHWITHROOT,
		// values 1 to 4. The Java side forwards any int without a range check.
		setIntegerAttribute(hSignedData, INCLUDE_CERT_OPTION, -1, value);

		logger.debug("Leave setIncludeCertOption(int value)");
	}

	/**
	 * 指示是否需要保存TBS portion
	 *
	 * @param value true-保留 false-不保留 
	 * 
	 * @throws PkiException
	 */
	public void keepTbs(boolean value) throws PkiException {
		logger.debug("Enter keepTbs(boolean value),value={}",value);

		// This class can only write KEEP_TBS; it has no matching getter.
		setIntegerAttribute(hSignedData, KEEP_TBS, -1, value ? 1 : 0);

		logger.debug("Leave keepTbs(boolean value)");
	}

	/**
	 * 设置是否使用PKCS7数据类型
	 *
	 * @param value 是否使用 
	 * 
	 * @throws PkiException
	 */
	public void setUsePKCS7(boolean value) throws PkiException {
		logger.debug("Enter setUsePKCS7(boolean value),value={}",value);

		// Whole-object flag at index -1, read back by isUsePKCS7 with a non-zero test.
		setIntegerAttribute(hSignedData, USE_PKCS7, -1, value ? 1 : 0);

		logger.debug("Leave setUsePKCS7(boolean value)");
	}

	/**
	 * 获取是否使用PKCS7数据类型
	 * 
	 * @return true-使用 false-不使用
	 * 
	 * @throws PkiException
	 */
	public boolean isUsePKCS7() throws PkiException {
		logger.debug("Enter isUsePKCS7()");

		int value = getIntegerAttribute(hSignedData, USE_PKCS7, -1);

		if (0 != value) {
			logger.debug("Leave isUsePKCS7() return true");
			return true;
		}
		logger.debug("Leave isUsePKCS7() return false");
		return false;
	}

	/**
	 * 设置是否用证书属性SigningCertificate来唯一关联此证书
	 *
	 * @param index 签名证书索引,从0开始计数
	 * @param value true-是   false-否
	 * @throws PkiException
	 */
	public void setUseSigningCertificate(int index, boolean value) throws PkiException {
		logger.debug("Enter setUseSigningCertificate(int index,boolean value),index={},value={}",index,value);

		// Per-signer flag; setSigningCertificateV2HashAlgorithm sets the hash for the same signer
		// index.
		setIntegerAttribute(hSignedData, USE_SIGNINGCERT, index, value ? 1 : 0);

		logger.debug("Leave setUseSigningCertificate(int index,boolean value)");
	}

	/**
	 * 获取是否用证书属性SigningCertificate来唯一关联此证书
	 *
	 * @param index 签名证书索引,从0开始计数
	 *
	 * @return true-是   false-否
	 * 
	 * @throws PkiException
	 */
	public boolean isUseSigningCertificate(int index) throws PkiException {
		logger.debug("Enter isUseSigningCertificate(int index),index={}",index);

		int value = getIntegerAttribute(hSignedData, USE_SIGNINGCERT, index);
		if (0 != value) {
			logger.debug("Leave isUseSigningCertificate(int index),return true)");
			return true;
		}

		logger.debug("Leave isUseSigningCertificate(int index),return false)");
		return false;
	}

	/**
	 * 设置证书属性SigningCertificate的杂凑算法
	 *
	 * @param index 签名证书索引,从0开始计数
	 * @param algo  证书属性SigningCertificate的杂凑算法
	 * 
	 * @throws PkiException
	 */
	public void setSigningCertificateV2HashAlgorithm(int index, int algo) throws PkiException {
		logger.debug("Enter setSigningCertificateV2HashAlgorithm(int index,int algo),index={},algo={}",index,algo);

		setIntegerAttribute(hSignedData, SIGNINGCERTV2_HASH_ALGO, index, algo);

		logger.debug("Leave setSigningCertificateV2HashAlgorithm(int index,int algo)");
	}

	/**
	 * 获取证书属性SigningCertificate的杂凑算法
	 *
	 * @param index 签名证书索引,从0开始计数
	 *
	 * @return algo 证书属性SigningCertificate的杂凑算法
	 * 
	 * @throws PkiException
	 */
	public int getSigningCertificateV2HashAlgorithm(int index) throws PkiException {
		logger.debug("Enter getSigningCertificateV2HashAlgorithm(int index),index={}",index);

		int algo = getIntegerAttribute(hSignedData, SIGNINGCERTV2_HASH_ALGO, index);

		logger.debug("Leave getSigningCertificateV2HashAlgorithm(int index),return {}",algo);

		return algo;
	}

	/**
	 * 获取签名时间
	 *
	 * @param index 签名证书索引,从0开始计数
	 *
	 * @return 签名时间
	 * 
	 * @throws PkiException
	 */
	public Date getSigningTime(int index) throws PkiException {
		logger.debug("Enter getSigningTime(int index),index={}",index);

		// The time arrives as bytes, and Util.UTCTimeDecode turns them into the returned Date. How
		// empty or malformed bytes are handled is up to that decoder.
		byte[] t = getStringAttribute(hSignedData, SIGNINGTIME, index);
		Date signTime = Util.UTCTimeDecode(t);
		logger.debug("Leave getSigningTime(int index),return {}",signTime);

		return signTime;
	}

	/**
	 * 设置原文的OID
	 *
	 * @param oid 原文OID
	 * @throws PkiException
	 */
	public void setContentOid(String oid) throws PkiException {
		logger.debug("Enter setContentOid(String oid),oid={}",oid);

		byte[] octs;
		// Catching Exception also catches the NullPointerException from oid.getBytes, so a null
		// oid surfaces as a PkiException with the encoding message.
		try {
			octs = oid.getBytes("UTF-8");
		} catch (Exception e) {
			throw new PkiException("UTF-8编码出错");
		}

		// The content OID belongs to the whole object, so index -1 is used.
		setStringAttribute(hSignedData, CONTENT_OID, -1, octs);

		logger.debug("Leave setContentOid(String oid)");
	}

	/**
	 * 获取原文的OID
	 *
	 * @return 原文OID
	 * @throws PkiException
	 */
	public String getContentOid() throws PkiException {
		logger.debug("Enter getContentOid()");

		String oid;

		try {
			byte[] octs = getStringAttribute(hSignedData, CONTENT_OID, -1);
			// Decoded as UTF-8, mirroring how setContentOid encoded the value.
			oid = new String(octs, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("getContentOid() throw exception",e);
			logger.debug("Leave getContentOid(),Fail");
			throw new PkiException("UTF-8编码出错");
		}

		logger.debug("Leave getContentOid(),return {}",oid);
		return oid;
	}

	/**
	 * 设置是否在签名及验证时检验证书有效性，设置该属性来忽略验证时证书过期等错误
	 *
	 * @param value 检验证书有效性
	 * @throws PkiException
	 */
	public void setVerifyValidity(boolean value) throws PkiException {
		logger.debug("Enter setVerifyValidity(boolean value),value={}",value);

		// Stored as 1 or 0 for the whole object; this class has no getter for it.
		setIntegerAttribute(hSignedData, VERIFY_VALIDITY, -1, value ? 1 : 0);

		logger.debug("Leave setVerifyValidity(boolean value)");
	}

	/**
	 * 添加不属于任何签名者的证书
	 *
	 * @param cert 证书对象
	 * @throws PkiException
	 */
	public void addCertificate(Certificate cert) throws PkiException {
		logger.debug("Enter addCertificate(Certificate cert)");

		if (cert != null) {
			cert.log(logger);
		}

		// Certificates added here go to the whole object, not to a signer index.
		addCert(hSignedData, cert.hCert);

		logger.debug("Leave addCertificate(Certificate cert)");
	}

	/**
	 * 联合签名
	 *
	 * @throws PkiException
	 * 
	 * @return 签名后的签名数据包
	 */
	public byte[] coSign() throws PkiException {
		logger.debug("Enter coSign()");

		// Only the handle is passed, so the co-signature is produced from the state already held
		// by the native object.
		byte[] sign = coSign(hSignedData);

		logger.debug("Leave coSign()");

		return sign;
	}

	/**
	 * 签名，分离签名时仅返回签名数据
	 *
	 * @param  tbs 待签名数据
	 * 
	 * @return 签名后的签名数据包
	 * @throws PkiException
	 */
	public byte[] sign(byte[] tbs) throws PkiException {
		// Signs the whole array: a 100-byte tbs becomes offset 0, length 100. A null tbs fails at
		// tbs.length before any native call.
		return sign(tbs, 0, tbs.length);
	}

	/**
	 * 签名，分离签名时仅返回签名数据
	 *
	 * @param  tbs    待签名数据
	 * @param  offset 待签名数据偏移
	 * @param  length 待签名数据长度
	 * 
	 * @return 签名后的签名数据包
	 * @throws PkiException
	 */
	public byte[] sign(byte[] tbs, int offset, int length) throws PkiException {
		logger.debug("Enter sign(byte[] tbs,int offset,int length),offset={},length={}",offset,length);

		// Offset and length are forwarded unchecked; offset 10 with length 20 asks for bytes 10
		// through 29 to be signed.
		byte[] signature = sign(hSignedData, tbs, offset, length);

		logger.debug("Leave sign(byte[] tbs,int offset,int length)");

		return signature;
	}

	/**
	 * 带时间戳的签名
	 *
	 * @param  tbs 待签名数据
	 * @param  tsaName 时间戳服务器
	 * 
	 * @return 带时间戳的签名数据包
	 * @throws PkiException
	 */
	public byte[] signWithTimeStamp(byte[] tbs, String tsaName) throws PkiException {
		// Same whole-array shortcut as sign(byte[]).
		return signWithTimeStamp(tbs, 0, tbs.length, tsaName);
	}

	/**
	 * 带时间戳的签名
	 *
	 * @param  tbs    待签名数据
	 * @param  offset 待签名数据偏移
	 * @param  length 待签名数据长度
	 * @param  tsaName 时间戳服务器
	 * 
	 * @return 签名后的签名数据包
	 * @throws PkiException
	 */
	public byte[] signWithTimeStamp(byte[] tbs, int offset, int length, String tsaName)
			throws PkiException {
		logger.debug("Enter signWithTimeStamp(byte[] tbs,int offset,int length,String tsaName),offset={},length={},tsaName={}",offset,length,tsaName);

		byte[] oct;
		try {
			// Unlike the password in setSignCertificate, tsaName has no null branch, so callers
			// must supply a non-null name.
			oct = tsaName.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new PkiException("UTF-8编码出错");
		}

		byte[] signature = signWithTimeStamp(hSignedData, tbs, offset, length, oct);

		logger.debug("Leave signWithTimeStamp(byte[] tbs,int offset,int length,String tsaName)");

		return signature;
	}

	/**
	 * 签名初始调用
	 * 
	 * @return 签名后的签名数据包
	 * @throws PkiException
	 */
	public byte[] signInit() throws PkiException {
		logger.debug("Enter signInit()");

		// The order on one handle is signInit once, signUpdate for each chunk, then signFinal or
		// signWithTimeStampFinal. Each stage returns its own byte array to the caller.
		byte[] signature = signInit(hSignedData);

		logger.debug("Leave signInit()");

		return signature;
	}

	/**
	 * 签名更新调用，待签数据设置完毕后调用<CODE>signFinal</CODE>完成签名，分离签名时仅返回签名数据
	 *
	 * @param  tbs 待签名数据
	 * 
	 * @return 签名后的签名数据包
	 * @throws PkiException
	 */
	public byte[] signUpdate(byte[] tbs) throws PkiException {
		// Whole-array shortcut; a long message can be fed by calling it repeatedly with successive
		// parts.
		return signUpdate(tbs, 0, tbs.length);
	}

	/**
	 * 签名更新调用，待签数据设置完毕后调用<CODE>signFinal</CODE>完成签名，分离签名时仅返回签名数据
	 *
	 * @param  tbs    待签名数据
	 * @param  offset 待签名数据偏移
	 * @param  length 待签名数据长度
	 * 
	 * @return 签名后的签名数据包
	 * @throws PkiException
	 */
	public byte[] signUpdate(byte[] tbs, int offset, int length) throws PkiException {
		logger.debug("Enter signUpdate(byte[] tbs,int offset,int length),offset={},length={}",offset,length);

		// offset and length refer to the array passed in this call, not to a position in the
		// overall message.
		byte[] signature = signUpdate(hSignedData, tbs, offset, length);

		logger.debug("Leave signUpdate(byte[] tbs,int offset,int length)");

		return signature;
	}

	/**
	 * 签名更新完毕
	 * 
	 * @return 签名后的签名数据包
	 * @throws PkiException
	 */
	public byte[] signFinal() throws PkiException {
		logger.debug("Enter signFinal()");

		byte[] signature = signFinal(hSignedData);

		logger.debug("Leave signFinal()");

		return signature;
	}

	/**
	 * 预先设置待签名数据并带时间戳的签名更新完毕
	 *
	 * @param tsaName 时间戳服务器
	 * 
	 * @return 完整签名数据包
	 * @throws PkiException
	 */
	public byte[] signWithTimeStampFinal(String tsaName) throws PkiException {
		logger.debug("Enter signWithTimeStampFinal(String tsaName),tsaName={}",tsaName);

		byte[] oct;
		try {
			// Same conversion as in signWithTimeStamp; tsaName must be non-null here too.
			oct = tsaName.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new PkiException("UTF-8编码出错");
		}

		// Ends a streaming sign begun with signInit and takes the place of signFinal, passing the
		// time-stamp server name.
		byte[] signature = signWithTimeStampFinal(hSignedData, oct);

		logger.debug("Leave signWithTimeStampFinal(String tsaName)");

		return signature;
	}

	/**
	 * 判定签名
	 *
	 * @param  signature 签名数据
	 * 
	 * @return 原文数据（分离签名验证无返回）
	 * @throws PkiException 验证出错
	 */
	public byte[] verify(byte[] signature) throws PkiException {
		// Whole-array shortcut: offset 0, length signature.length.
		return verify(signature, 0, signature.length);
	}

	/**
	 * 判定签名
	 *
	 * @param  signature 签名数据
	 * @param  offset 签名数据偏移
	 * @param  length 签名数据长度
	 * 
	 * @return 原文数据（分离签名验证无返回）
	 * @throws PkiException 验证出错
	 */
	public byte[] verify(byte[] signature, int offset, int length) throws PkiException {
		logger.debug("Enter verify(byte[] signature,int offset,int length),offset={},length={}",offset,length);

		// The returned array is the native result unchanged; failures come as PkiException, as the
		// method's doc says.
		byte[] tbs = verify(hSignedData, signature, offset, length);

		logger.debug("Leave verify(byte[] signature,int offset,int length)");

		return tbs;
	}

	/**
	 * 初始化验证操作
	 * 
	 * @throws PkiException
	 */
	public void verifyInit() throws PkiException {
		logger.debug("Enter verifyInit()");

		// Starts a streaming verification. Follow it with verifyUpdate calls carrying the
		// signature package in chunks, then finish with verifyFinal.
		verifyInit(hSignedData);

		logger.debug("Leave verifyInit()");
	}

	/**
	 * 验证更新调用，有原文时获取所有原文后调用<CODE>verifyFinal</CODE>完成验证
	 *
	 * @param  signature 签名数据包
	 * 
	 * @return 原文数据（无原文时无返回）
	 * @throws PkiException 验证出错
	 */
	public byte[] verifyUpdate(byte[] signature) throws PkiException {
		// Whole-array shortcut for one chunk of the signature package.
		return verifyUpdate(signature, 0, signature.length);
	}

	/**
	 * 验证更新调用，有原文时获取所有原文后调用<CODE>verifyFinal</CODE>完成验证
	 *
	 * @param  signature 签名数据包
	 * @param  offset 签名数据包偏移
	 * @param  length 签名数据包长度
	 * 
	 * @return 原文数据（无原文时无返回）
	 * @throws PkiException 验证出错
	 */
	public byte[] verifyUpdate(byte[] signature, int offset, int length) throws PkiException {
		logger.debug("Enter verifyUpdate(byte[] signature,int offset,int length),offset={},length={}",offset,length);

		byte[] tbs = verifyUpdate(hSignedData, signature, offset, length);

		logger.debug("Leave verifyUpdate(byte[] signature,int offset,int length)");

		return tbs;
	}

	/**
	 * 验证更新完毕
	 * 
	 * @throws PkiException 验证出错
	 */
	public void verifyFinal() throws PkiException {
		logger.debug("Enter verifyFinal()");

		// Ends the sequence begun by verifyInit; it returns nothing, so problems can only surface
		// as exceptions.
		verifyFinal(hSignedData);

		logger.debug("Leave verifyFinal()");
	}

	/**
	 * 判定分离签名
	 *
	 * @param  tbs       待验签数据
	 * @param  signature 分离签名
	 * @return true-验证通过 false-验证未通过
	 * @throws PkiException 验证出错
	 */
	public boolean detachedVerify(byte[] tbs, byte[] signature) throws PkiException {
		// Uses the whole content array; the signature array is always passed in full.
		return detachedVerify(tbs, 0, tbs.length, signature);
	}

	/**
	 * 判定分离签名
	 *
	 * @param  tbs       待验签数据
	 * @param  offset    待验签数据偏移
	 * @param  length    待验签数据长度
	 * @param  signature 分离签名
	 * 
	 * @return true-验证通过 false-验证未通过
	 * @throws PkiException 验证出错
	 */
	public boolean detachedVerify(byte[] tbs, int offset, int length, byte[] signature)
			throws PkiException {
		logger.debug("Enter detachedVerify(byte[] tbs,int offset,int length,byte[] signature),offset={},length={}",offset,length);

		// Unlike verify, this returns a boolean result; per the method's doc, errors still come as
		// PkiException.
		boolean b =detachedVerify(hSignedData, tbs, offset, length, signature);
		
		logger.debug("Leave detachedVerify(byte[] tbs,int offset,int length,byte[] signature)");

		return b;
	}

	/**
	 * 分离签名验证初始化调用
	 *
	 * @param  signature 分离签名
	 *
	 * @throws PkiException 验证出错
	 */
	public void detachedVerifyInit(byte[] signature) throws PkiException {
		detachedVerifyInit(signature, 0, signature.length);
	}

	/**
	 * 分离签名验证初始化调用
	 *
	 * @param  signature 分离签名
	 * @param  offset    分离签名偏移
	 * @param  length    分离签名长度
	 *
	 * @throws PkiException 验证出错
	 */
	public void detachedVerifyInit(byte[] signature, int offset, int length) throws PkiException {
		logger.debug("Enter detachedVerifyInit(byte[] signature,int offset,int length),offset={},length={}",offset,length);
		
		// Detached streaming has its own order: the signature goes in first here, then content
		// through detachedVerifyUpdate, then detachedVerifyFinal.
		detachedVerifyInit(hSignedData, signature, offset, length);
		
		logger.debug("Leave detachedVerifyInit(byte[] signature,int offset,int length)");
	}

	/**
	 * 分离签名验证更新调用，待验数据设置完毕后调用<CODE>detachedVerifyFinal</CODE>完成验证
	 *
	 * @param  tbs 待验签数据
	 *
	 * @throws PkiException 验证出错
	 */
	public void detachedVerifyUpdate(byte[] tbs) throws PkiException {
		// Whole-array shortcut for one content chunk.
		detachedVerifyUpdate(tbs, 0, tbs.length);
	}

	/**
	 * 分离签名验证更新调用，待验数据设置完毕后调用<CODE>detachedVerifyFinal</CODE>完成验证
	 *
	 * @param  tbs    待验签数据
	 * @param  offset 待验签数据偏移
	 * @param  length 待验签数据长度
	 *
	 * @throws PkiException 验证出错
	 */
	public void detachedVerifyUpdate(byte[] tbs, int offset, int length) throws PkiException {
		logger.debug("Enter detachedVerifyUpdate(byte[] tbs,int offset,int length),offset={},length={}",offset,length);
		
		// Content chunks must be passed in message order; offsets are relative to the array of
		// this call.
		detachedVerifyUpdate(hSignedData, tbs, offset, length);
		
		logger.debug("Leave detachedVerifyUpdate(byte[] tbs,int offset,int length)");
	}

	/**
	 * 分离签名验证更新完毕
	 *
	 * @throws PkiException 验证出错
	 */
	public void detachedVerifyFinal() throws PkiException {
		logger.debug("Enter detachedVerifyFinal()");
		
		// Ends the detached sequence; it returns void, so the outcome is reported only through
		// exceptions.
		detachedVerifyFinal(hSignedData);
		
		logger.debug("Leave detachedVerifyFinal()");
	}

	/**
	 * 是否具有时间戳
	 *
	 * @param index    签名索引值
	 *
	 * @return true-有时间戳 false-无时间戳
	 */
	public boolean hasTimeStamp(int index) {
		logger.debug("Enter boolean hasTimeStamp(int index),index={}",index);

		try {
			// Any exception from this read is logged and turned into false. A false result can
			// therefore mean either no time stamp or a failure to read the flag.
			int value = getIntegerAttribute(hSignedData, HAS_TSATIME, index);
			if (0 != value) {
				logger.debug("Leave boolean hasTimeStamp(int index),return true");
				return true;
			}
			logger.debug("Leave boolean hasTimeStamp(int index),return false");
			return false;
		} catch (Exception e) {
			logger.warn("boolean hasTimeStamp(int index) catch exception",e);
			logger.debug("Leave boolean hasTimeStamp(int index),return false");
			return false;
		}
	}

	/**
	 * 验证时间戳
	 *
	 * @param  index 签名索引值
	 * @param  tsaCert 时间戳证书,可以为null
	 * @return true-验证通过 false-验证未通过
	 * @throws PkiException
	 */
	public boolean verifyTimeStamp(int index, Certificate tsaCert) throws PkiException {
		logger.debug("Enter verifyTimeStamp(int index,Certificate tsaCert),index={}",index);

		boolean b;
		
		// With no certificate, 0 is passed as the TSA handle.
		if (tsaCert==null) {
			b = verifyWithTimeStamp(hSignedData, index, 0);
		} else {
			tsaCert.log(logger);
			b = verifyWithTimeStamp(hSignedData, index, tsaCert.hCert);			
		}

		logger.debug("Leave verifyTimeStamp(int index,Certificate tsaCert),return {}",b);

		return b;
	}

	/**
	 * 验证时间戳
	 *
	 * @param  index 签名索引值
	 * @return true-验证通过 false-验证未通过
	 * @throws PkiException
	 */
	public boolean verifyTimeStamp(int index) throws PkiException {
		// Delegates with null, which becomes TSA handle 0 in the two-argument form.
		return verifyTimeStamp(index, null);
	}

	/**
	 * 获取时间戳序列号
	 *
	 * @param index 签名索引值
	 * @throws PkiException
	 */
	public String getTimeStampSerialNumber(int index) throws PkiException {
		logger.debug("Enter getTimeStampSerialNumber(int index),index={}",index);

		// The serial number arrives as bytes and is decoded as UTF-8 text.
		byte[] sn = getStringAttribute(hSignedData, TIMESTAMP_SERIAL_NUMBER, index);
		String snStr;
		try {
			snStr = new String(sn, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("getTimeStampSerialNumber(int index) throw exception",e);
			throw new PkiException("SerialNumber格式错误");
		}

		logger.debug("Leave getTimeStampSerialNumber(int index),return {}",snStr);
		return snStr;
	}

	/**
	 * 获取时间戳时间
	 *
	 * @param index 签名索引值
	 * 
	 * @return 时间戳时间
	 * @throws PkiException
	 */
	public Date getTimeStampTime(int index) throws PkiException {
		logger.debug("Enter getTimeStampTime(int index),index={}",index);

		// Same decoding path as getSigningTime, but for the TSATIME selector.
		byte[] t = getStringAttribute(hSignedData, TSATIME, index);
		Date timestamp = Util.UTCTimeDecode(t);

		logger.debug("Leave getTimeStampTime(int index),return {}",timestamp);

		return timestamp;
	}

	/**
	 * 获取时间戳策略OID
	 *
	 * @param index 签名索引值
	 * 
	 * @return 时间戳策略OID
	 * @throws PkiException
	 */
	public String getTimeStampPolicy(int index) throws PkiException {
		logger.debug("Enter getTimeStampPolicy(int index),index={}",index);

		// Policy OID bytes are decoded as UTF-8.
		byte[] policy = getStringAttribute(hSignedData, TIMESTAMP_POLICY, index);
		String str;
		try {
			str = new String(policy, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("getTimeStampPolicy(int index) catch exception",e);
			throw new PkiException("Policy格式错误");
		}

		logger.debug("Leave getTimeStampPolicy(int index),return {}",str);

		return str;
	}

	/**
	 * 获取时间戳摘要算法
	 *
	 * @param index 签名索引值
	 * 
	 * @return 时间戳摘要算法
	 * @throws PkiException
	 */
	public int getTimeStampHashAlgorithm(int index) throws PkiException {
		logger.debug("Enter getTimeStampHashAlgorithm(int index),index={}",index);

		int algo = getIntegerAttribute(hSignedData, TIMESTAMP_HASH_ALGO, index);

		logger.debug("Leave getTimeStampHashAlgorithm(int index),return {}",algo);

		return algo;
	}

	/**
	 * 获取时间戳Tsa证书
	 *
	 * @param index 签名索引值
	 * 
	 * @return 时间戳Tsa证书，失败时返回null
	 */
	public Certificate getTimeStampTsaCert(int index) {
		logger.debug("Enter getTimeStampTsaCert(int index),index={}",index);

		// A 0 handle is returned as null.
		long hCert = getTimeStampTsaCert(hSignedData, index);
		if (hCert == 0) {
			logger.debug("Leave getTimeStampTsaCert(int index) return null");
			return null;
		}

		try {
			// Only PkiException is caught here. On it the handle is freed with
			// Certificate.freeCert and null is returned, while any other exception from the
			// constructor propagates.
			Certificate cert = new Certificate(hCert);
			logger.debug("Leave getTimeStampTsaCert(int index)");

			if (cert != null) {
				cert.log(logger);
			}

			return cert;
		} catch (PkiException e) {
			logger.warn("getTimeStampTsaCert(int index) catch exception",e);
			logger.debug("Leave getTimeStampTsaCert(int index) return null");
			Certificate.freeCert(hCert);
			return null;
		}
	}

	/**
	 * 副签
	 *
	 * @param index  先签名索引值
	 * @param algo   签名算法
	 * @param cert   副签名证书，可以为null
	 * @param pwd    签名密码，可以为null
	 * @return 签名值
	 * @throws PkiException 副签出错
	 */
	public byte[] countersign(int index, int algo, Certificate cert, String pwd) throws PkiException {
		logger.debug("Enter countersign(int index,int algo,Certificate cert,String pwd),index={},algo={}",index,algo);

		long hCert;
		
		// A null certificate becomes handle 0 and a null password stays null, so both can be
		// omitted by the caller.
		if (cert==null) {
			hCert = 0;
		} else {
			cert.log(logger);
			hCert = cert.hCert;
		}
		
		byte[] octs;
		if (pwd==null) {
			octs = null;
		} else {
			try {
				octs = pwd.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				logger.error("countersign(int index,int algo,Certificate cert,String pwd) throw exception",e);			
				throw new PkiException("UTF-8编码出错");
			}			
		}
		
		byte[] signature = countersign(hSignedData,index,algo,hCert,octs);
		
		logger.debug("Leave countersign(int index,int algo,Certificate cert,String pwd)");
		
		return signature;
		
	}

	/**
	 * 获取副签名数量
	 *
	 * @param index    签名者索引值
	 * @return 副签名数量
	 * @throws PkiException
	 */
	public int getCountersignCount(int index) throws PkiException {
		logger.debug("Enter getCountersignCount(int index),index={}",index);

		// Counted per signer: index picks the signer whose countersignatures are counted.
		int count = getIntegerAttribute(hSignedData, COUNTERSIGNATURE_COUNT, index);
		
		logger.debug("Leave getCountersignCount(int index),return {}",count);
		
		return count;
	}

	/**
	 * 验证副签名
	 *
	 * @param index    签名者索引
	 * @param countersignIndex    副签名索引
	 * @param cert    副签名证书,可以为null
	 * @return 验证结果
	 * @throws PkiException
	 */
	public boolean verifyCountersign(int index, int countersignIndex, Certificate cert) throws PkiException {
		logger.debug("Enter verifyCountersign(int index,int countersignIndex,Certificate cert),index={},countersignIndex={}",index,countersignIndex);
		
		boolean b;
		
		// With no certificate, 0 is passed as the countersigner handle.
		if (cert==null) {
			b = verifyCountersign(hSignedData,index,countersignIndex,0);
		} else {
			cert.log(logger);
			b = verifyCountersign(hSignedData,index,countersignIndex,cert.hCert);			
		}
		
		logger.debug("Leave verifyCountersign(int index,int countersignIndex,Certificate cert)");
				
		return b;
	}

	/**
	 * 验证副签名
	 *
	 * @param index    签名者索引
	 * @param countersignIndex    副签名索引
	 * @return 验证结果
	 * @throws PkiException
	 */
	public boolean verifyCountersign(int index, int countersignIndex) throws PkiException {
		// Delegates with null, which becomes handle 0.
		return verifyCountersign(index, countersignIndex, null);
	}

	/**
	 * 获取副签名者证书
	 *
	 * @param index    签名者索引
	 * @param countersignIndex    副签名索引
	 * @return 副签名证书，失败时返回null
	 */
	public Certificate getCountersignCert(int index, int countersignIndex) {
		logger.debug("Enter getCountersignCert(int index,int countersignIndex),index={},countersignIndex={}",index,countersignIndex);

		// Follows the same pattern as getTimeStampTsaCert: 0 maps to null, and a handle that
		// cannot be wrapped is freed and reported as null.
		long hCert = getCountersignCert(hSignedData,index,countersignIndex);
		if (hCert == 0) {
			logger.debug("Leave getCountersignCert(int index,int countersignIndex),return null");
			return null;
		}

		try {
			Certificate cert = new Certificate(hCert);
			logger.debug("Leave getCountersignCert(int index,int countersignIndex)");

			if (cert != null) {
				cert.log(logger);
			}

			return cert;
		} catch (PkiException e) {
			logger.warn("getCountersignCert(int index,int countersignIndex) catch exception",e);
			logger.debug("Leave getCountersignCert(int index,int countersignIndex),return null");
			Certificate.freeCert(hCert);
			return null;
		}
	}

	/**
	 * 设置创建的签名数据不带内容信息
	 *
	 * @throws PkiException
	 */
	public void setNoContentInfo() throws PkiException {
		logger.debug("Enter setNoContentInfo()");
		
		// Writes 0. This class has no setter for a non-zero value, so once cleared the flag cannot
		// be set again through it.
		setIntegerAttribute(hSignedData, HAS_CONTENT_INFO, -1, 0);
		
		logger.debug("Leave setNoContentInfo()");
	}

	/**
	 * 指示签名包中是否带有内容信息
	 *
	 * @return true-带有内容信息 false-不带内容信息
	 * @throws PkiException
	 */
	public boolean isContentInfo() throws PkiException {
		logger.debug("Enter isContentInfo()");
		
		int value = getIntegerAttribute(hSignedData, HAS_CONTENT_INFO, -1);
		
		boolean b;
		
		// Zero means no content info; any other value means it is present.
		if (value==0) {
			b = false;
		} else {
			b = true;
		}
		
		logger.debug("Leave isContentInfo(),return {}",b);
		
		return b;
	}

	/**
	 * Releases the native object when an instance that was never freed is finalized. Because free
	 * zeroes the handle, running after an explicit free does nothing.
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			// Locks on this while freeing; free itself is not synchronized.
			synchronized (this) {
				free();
			}
		} finally {
			// Placed in finally so Object.finalize still runs if free throws.
			super.finalize();
		}
	}

}
