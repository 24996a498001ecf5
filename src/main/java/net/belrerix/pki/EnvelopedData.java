/*
 * Wraps one native enveloped-data handle that acts as either an encrypter or a decrypter, chosen
 * by the enc flag at construction. To encrypt, the caller sets an algorithm and adds recipient
 * certificates, optionally dropping the ContentInfo wrapper. It then calls encrypt once, or calls
 * encryptInit, encryptUpdate any number of times and encryptFinal, joining the returned pieces in
 * call order. To decrypt, the caller supplies certificates, a certificate store, or a password
 * with a device, then calls decrypt once or decryptInit, decryptUpdate and decryptFinal. Each
 * public operation forwards to a native method with the shared handle; free releases that handle
 * once and zeroes it.
 */
package net.belrerix.pki;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *数字信封功能类。包含了加密，解密两个部分。
 *加密端可以设置加密算法、证书、设备，然后调用加密更新函数对明文进行加密。该对象是可以重用的。 
 *解密端需要添加解密证书或者证书存储对象{@link CertStore}，或者设置密码和设备对数字信封进行解密。该对象也是可以重用的。
 */
public class EnvelopedData {

	//metadata
    public static final int DESCBC  = 1;
    public static final int RC2CBC  = 2;
    public static final int TDESCBC = 3;
    public static final int AES128CBC = 4;
    public static final int AES192CBC = 5;
    public static final int AES256CBC = 6;
    public static final int SSF33CBC = 7;
    public static final int SM1CBC = 8;
    public static final int SMS4CBC = 9;
    
    /**
     * Alias holding the same value, 9, as SMS4CBC, so either name selects the same native
     * algorithm.
     */
    public static final int SM4CBC = SMS4CBC;
    
	static {
		// Every native method in this class is resolved from this library, so it must load before
		// first use.
		System.loadLibrary("BelrerixJCrypto");
	}
	
	private static native long newEnvelopedData(boolean enc)
    throws JniException;
	
	private static native void freeEnvelopedData(long hEnvelopedData);
	
	private static native void setEncryptAlgorithm(long hEnvelopedData,
			int algo)
	throws JniException;
	
	private static native int getEncryptAlgorithm(long hEnvelopedData);
	
	private static native void addCertificate(long hEnvelopedData,
			long hCert,
			boolean useKeyId)
	throws JniException;
	
	private static native void setNoContentInfo(long hEnvelopedData)
	throws JniException;
	
	private static native byte[] encrypt(long hEnvelopedData,
			byte[] clear,
			int offset,
			int len)
	throws JniException;
	
	private static native byte[] encryptInit(long hEnvelopedData)
	throws JniException;
	
	private static native byte[] encryptUpdate(long hEnvelopedData,
			byte[] clear,
			int offset,
			int len)
	throws JniException;
	
	private static native byte[] encryptFinal(long hEnvelopedData)
	throws JniException;

	private static native void addDecryptCertificate(long hEnvelopedData,
			long hCert)
	throws JniException;
	
	private static native void addStore(long hEnvelopedData,
			long hStore)
	throws JniException;	

	private static native byte[] decrypt(long hEnvelopedData,
			byte[] env,
			int offset,
			int len)
	throws JniException;
	
	private static native void decryptInit(long hEnvelopedData)
	throws JniException;
	
	private static native byte[] decryptUpdate(long hEnvelopedData,
			byte[] env,
			int offset,
			int len)
	throws JniException;
	
	private static native void decryptFinal(long hEnvelopedData)
	throws JniException;
	
	private static native boolean setPwd(long hEnvelopedData,
			byte[] pwd);
	
	private static native long getDecryptCertificate(long hEnvelopedData);
	
	private static native boolean isContentInfo(long hEnvelopedData);
	
	private static native void setDevice(long hEnvelopedData,
			long hDevice);

	//data
	private long hEnvelopedData=0;
	private final Logger logger= LoggerFactory.getLogger(EnvelopedData.class);

	/**
	 * The enc flag is handed unchanged to the native constructor, and a zero handle fails with
	 * JniException, so a constructed object always starts with a live handle.
	 */
	public EnvelopedData(boolean enc)
	throws PkiException {
		logger.debug("Enter EnvelopedData (boolean enc),enc={}",enc);
		hEnvelopedData=newEnvelopedData(enc);
		if(hEnvelopedData==0) {
			logger.debug("Leave EnvelopedData (boolean enc),newEnvelopedData return 0");
			throw new JniException("New EnvelopedData Fail");
		}
		logger.debug("Leave EnvelopedData (boolean enc)");
	}

	/**
	 * 释放内部资源，如果不调用该函数，{@link EnvelopedData}会在finalize时由Java自动调用。
	 */
	public void free() {
		logger.debug("Enter free()");
		// The zero check makes free idempotent, which matters because finalize calls it again
		// after an explicit free.
		if(hEnvelopedData!=0) {
			freeEnvelopedData(hEnvelopedData);
			hEnvelopedData=0;
		}
		logger.debug("Leave free()");
	}
	
	@Override
	protected void finalize() 
	throws Throwable {
		try {
			// Holding the monitor during release serializes it with other code synchronized on
			// this object; super.finalize runs in the finally regardless.
			synchronized (this) {
				free();
			}
		} finally {
			super.finalize();
		}
	}
	
	/**
	 * 加密端：设置加密算法。
	 * @param algo 加密算法，
	 * 可以是{@link EnvelopedData#DESCBC}、{@link EnvelopedData#RC2CBC}、{@link EnvelopedData#TDESCBC}、
	 * {@link EnvelopedData#SSF33CBC}、{@link EnvelopedData#AES128CBC}、{@link EnvelopedData#AES192CBC}、
	 * {@link EnvelopedData#AES256CBC}、{@link EnvelopedData#SM1CBC}、{@link EnvelopedData#SM4CBC}。
	 * @throws PkiException 抛出底层错误。
	 */
	public void setEncryptAlgorithm(int algo)
	throws PkiException {
		logger.debug("Enter setEncryptAlgorithm(int algo),algo={}",algo);
		// The id is not range-checked here; the native layer receives it as is, and any rejection
		// surfaces as the JniException its declaration allows.
		setEncryptAlgorithm(hEnvelopedData,algo);
		logger.debug("Leave setEncryptAlgorithm(int algo)");
	}

	/**
	 * 加密端：返回设置的加密算法。
	 * @return 设置的加密算法。
	 */
	public int getEncryptAlgorithm() {
		logger.debug("Enter getEncryptAlgorithm()");
		int algo=getEncryptAlgorithm(hEnvelopedData);
		logger.debug("Leave getEncryptAlgorithm(),return {}",algo);
		return algo;
	}

	/**
	 * 加密端：添加用户证书，该用户证书将可以对数字信封进行解密。
	 * @param cert 用户证书
	 * @param useKeyId 指定证书标识的方式，{@code false}使用颁发者和序列号，{@code true}使用密钥标识符。
	 * @throws PkiException 抛出底层错误。
	 */
	public void addCertificate(Certificate cert,
			boolean useKeyId)
	throws PkiException {
		logger.debug("Enter addCertificate(Certificate cert,boolean useKeyId),useKeyId={}",useKeyId);
		// Logging is skipped for a null certificate; only the certificate's native handle, not the
		// Java object, is passed down.
		if(cert!=null) cert.log(logger);
		addCertificate(hEnvelopedData,cert.hCert,useKeyId);
		logger.debug("Leave addCertificate(Certificate cert,boolean useKeyId)");
	}
	
	/**
	 * 加密端：设置产生的数字信封不使用ContentInfo封装。
	 * @throws PkiException 抛出底层错误。
	 */
	public void setNoContentInfo()
	throws PkiException {
		logger.debug("Enter setNoContentInfo()");
		setNoContentInfo(hEnvelopedData);
		logger.debug("Leave setNoContentInfo()");
	}

	/**
	 * 加密端（一次性）：将明文加密为数字信封。该函数是完整操作，包括创建数字信封结构、加密明文、结束数字信封的所有操作。
	 * @param clear 明文数据。
	 * @return 数字信封。
	 * @throws PkiException 抛出底层错误。
	 */
	public byte[] encrypt(byte[] clear)
	throws PkiException {
		// Encrypts the whole array as offset 0 and its full length; a null array throws
		// NullPointerException here, before reaching native code.
		return encrypt(clear,0,clear.length);
	}

	/**
	 * 加密端（一次性）：将明文加密为数字信封。该函数是完整操作，包括创建数字信封结构、加密明文、结束数字信封的所有操作。
	 *@param clear 明文的数据内容数组。
	 *@param offset 从 clear数组中读数据的起始偏移量。
	 *@param len 加密数据的长度。
	 *@return 返回加密后的密文。
	 *@throws PkiException 抛出底层错误。
	 */
	public byte[] encrypt(byte[] clear,
			int offset,
			int len)
	throws PkiException {
		logger.debug("Enter encrypt(byte[] data,int offset,int length),offset={},length={}",offset,len);
		// One native call builds, fills and closes the envelope, so no encryptInit or encryptFinal
		// is needed around it.
		byte[] env=encrypt(hEnvelopedData,clear,offset,len);
		logger.debug("Leave encrypt(byte[] data,int offset,int length)");
		return env;
	}
	
	/**
	 * 加密端（分步）：生成数字信封头，即ContentInfo结构的头部。
	 *@return 返回数字信封的头。
	 *@throws PkiException 抛出底层错误。
	 */
	public byte[] encryptInit()
	throws PkiException {
		logger.debug("Enter encryptInit()");
		// Starts a stepwise envelope, and the header comes first in the output. Example: header H,
		// two updates C1 and C2 and final bytes F must be stored as H+C1+C2+F.
		byte[] env=encryptInit(hEnvelopedData);
		logger.debug("Leave encryptInit()");
		return env;
	}
	
	/**
	 * 加密端（分步）：加密明文数据块。该函数可以分步调用，可以多次将明文数据块加密，但是保存加密后的数据块时需注意保持正确的顺序。
	 *@param clear 明文的数据内容数组。
	 *@return 返回加密后的密文。
	 *@throws PkiException 抛出底层错误。
	 */
	public byte[] encryptUpdate(byte[] clear)
	throws PkiException {
		return encryptUpdate(clear,0,clear.length);
	}

	/**
	 * 加密端（分步）：加密明文数据块。该函数可以分步调用，可以多次将明文数据块加密，但是保存加密后的数据块时需注意保持正确的顺序。
	 *@param clear 明文的数据内容数组。
	 *@param offset 从 clear数组中读数据的起始偏移量。
	 *@param len 加密数据的长度。
	 *@return 返回加密后的密文。
	 *@throws PkiException 抛出底层错误。
	 */
	public byte[] encryptUpdate(byte[] clear,
			int offset,
			int len)
	throws PkiException {
		logger.debug("Enter encryptUpdate(byte[] data,int offset,int length),offset={},length={}",offset,len);
		// Each returned array is appended to the output in the order of the calls, after the
		// header from encryptInit.
		byte[] env=encryptUpdate(hEnvelopedData,clear,offset,len);
		logger.debug("Leave encryptUpdate(byte[] data,int offset,int length)");
		return env;
	}

	/**
	 * 加密端（分步）：加密时调用，结束数字信封。
	 *@return 返回加密后的密文。
	 *@throws PkiException 抛出底层错误。
	 */
	public byte[] encryptFinal()
	throws PkiException {
		logger.debug("Enter encryptFinal()");
		// Closes the envelope; these bytes must be appended after the last encryptUpdate result.
		byte[] env=encryptFinal(hEnvelopedData);
		logger.debug("Leave encryptFinal()");
		return env;
	}

	/**
	 * 解密端: 加入单个解密证书。
	 *@param cert 解密证书{@link Certificate}。
	 *@throws PkiException 抛出底层错误。
	 */
	public void addDecryptCertificate(Certificate cert)
	throws PkiException {
		logger.debug("Enter addDecryptCertificate(Certificate cert)");
		if(cert!=null) cert.log(logger);
		// Repeated calls add further decryption certificates; only the native certificate handle
		// is passed down.
		addDecryptCertificate(hEnvelopedData,cert.hCert);
		logger.debug("Leave addDecryptCertificate(Certificate cert)");
	}
	
	/**
	 * 解密端：加入证书存储，其中的证书可用于本次数字信封解密。
	 *@param store 证书存储。
	 *@throws PkiException 抛出底层错误。
	 */
	public void addStore(CertStore store)
	throws PkiException {
		logger.debug("Enter addStore(CertStore store)");
		// Only the store's native handle is passed, so certificates in it become candidates for
		// the native decryption.
		addStore(hEnvelopedData,store.hStore);
		logger.debug("Leave addStore(CertStore store)");
	}

	/**
	 * 解密端（一次性）：数字信封解密。该函数是完整操作，包括创建解密数字信封相关资源、数字信封解密、结束数字信封解密的所有操作。
	 *@param env 数字信封数据。
	 *@return 返回明文。
	 *@throws PkiException 抛出底层错误。
	 */
	public byte[] decrypt(byte[] env) 
	throws PkiException {
		// Decrypts the whole array as offset 0 and its full length; a null array throws
		// NullPointerException here.
		return decrypt(env,0,env.length);
	}
	
	/**
	 * 解密端（一次性）：数字信封解密。该函数是完整操作，包括创建解密数字信封相关资源、数字信封解密、结束数字信封解密的所有操作。
	 *@param env 数字信封数据。
	 *@param offset 从 env数组中读数据的起始偏移量。
	 *@param len 数组中读取数据的长度。
	 *@return 返回明文。
	 *@throws PkiException 抛出底层错误。
	 */
	public byte[] decrypt(byte[] env,
			int offset,
			int len)
	throws PkiException {
		logger.debug("Enter decrypt(byte[] env,int offset,int length),offset={},length={}",offset,len);
		// One native call parses the whole envelope and returns all of the plaintext, so no
		// decryptInit or decryptFinal is needed around it.
		byte[] clear=decrypt(hEnvelopedData,env,offset,len);
		logger.debug("Leave decrypt(byte[] env,int offset,int length)");
		return clear;
	}

	/**
	 * 解密端（分步）：调用解密初始化。
	 *@throws PkiException 抛出底层错误。
	 */
	public void decryptInit()
	throws PkiException {
		logger.debug("Enter decryptInit()");
		// Unlike encryptInit this returns nothing, so plaintext only comes from the decryptUpdate
		// calls that follow.
		decryptInit(hEnvelopedData);
		logger.debug("Leave decryptInit()");
	}

	/**
	 * 解密端（分步）：数字信封解密更新。该函数可以分步调用。
	 *@param env 数字信封数据。
	 *@return 返回明文。
	 *@throws PkiException 抛出底层错误。
	 */
	public byte[] decryptUpdate(byte[] env) 
	throws PkiException {
		return decryptUpdate(env,0,env.length);
	}

	/**
	 * 解密端（分步）：数字信封解密更新。该函数可以分步调用。
	 *@param env 数字信封数据。
	 *@param offset 从 env数组中读数据的起始偏移量。
	 *@param len 数组中读取数据的长度。
	 *@return 返回明文。
	 *@throws PkiException 抛出底层错误。
	 */
	public byte[] decryptUpdate(byte[] env,
			int offset,
			int len)
	throws PkiException {
		logger.debug("Enter decryptUpdate(byte[] env,int offset,int length),offset={},length={}",offset,len);
		// Joining the results of successive calls in call order rebuilds the plaintext.
		byte[] clear=decryptUpdate(hEnvelopedData,env,offset,len);
		logger.debug("Leave decryptUpdate(byte[] env,int offset,int length)");
		return clear;
	}

	/**
	 * 解密端（分步）：结束数字信封解密。
	 *@throws PkiException 抛出底层错误。
	 */
	public void decryptFinal()
	throws PkiException {
		logger.debug("Enter decryptFinal()");
		// Returns no bytes, so all plaintext has already been delivered by decryptUpdate.
		decryptFinal(hEnvelopedData);
		logger.debug("Leave decryptFinal()");
	}
	
	/**
	 * 解密端：设置用于数字信封解密的口令。
	 *@param pwd 对应设置的口令
	 *@return 成功返回{@code true}，失败返回{@code false}。
	 */
	public boolean setPwd(String pwd) {
		logger.debug("Enter setPwd(String pwd)");
		byte[] octs=null;
		try {
			// The password goes down as UTF-8 bytes. A null pwd throws NullPointerException here,
			// and the catch turns that into a false return instead of an exception.
			octs=pwd.getBytes("UTF-8");
		}
		catch(Exception e) {
			logger.warn("setPwd(String pwd) catch exception",e);
			logger.debug("Leave setPwd(String pwd),return false");
			return false;
		}
		// The native success flag is returned unchanged.
		boolean b= setPwd(hEnvelopedData,octs);
		logger.debug("Leave setPwd(String pwd),return {}",b);
		return b;
	}

	/**
	 * 解密端：设置解密设备。
	 *@param device 解密设备{@link Device}。
	 *@throws PkiException 抛出底层错误。
	 *
	 */
	public void setDevice(Device device)
	throws PkiException {
		logger.debug("Enter setDevice(Device device)");
		if(device!=null) device.log(logger,true);
		// Logging is skipped for a null device; only the device's native handle is passed down.
		setDevice(hEnvelopedData,device.hDevice);
		logger.debug("Leave setDevice(Device device)");
	}
	
	/**
	 * 解密端：获取解密时使用的证书。
	 *@return 获取的证书，如果没有则为{@code null}。
	 */
	public Certificate getDecryptCertificate() {
		logger.debug("Enter getDecryptCertificate()");
		// A zero handle means no certificate is available and yields null.
		long hCert=getDecryptCertificate(hEnvelopedData);
		if(hCert==0) {
			logger.debug("Leave getDecryptCertificate(),return null");
			return null;
		}
		Certificate cert=null;
		try {
			// The returned Certificate wraps the native handle. If wrapping fails, the handle is
			// freed here so it does not leak, and null is returned.
			cert=new Certificate(hCert);
		}
		catch(Exception e) {
			logger.warn("getDecryptCertificate() catch exception",e);
			logger.debug("Leave getDecryptCertificate(),return null");
			Certificate.freeCert(hCert);
			return null;
		}
		logger.debug("Leave getDecryptCertificate()");
		if(cert!=null) cert.log(logger);
		return cert;
	}
	
	/**
	 * 解密端：判断对象数据是否是{@code ContentInfo}。
	 *@return 如果对象数据是{@code ContentInfo}返回{@code true}，否则返回{@code false}。
	 */
	public boolean isContentInfo() {
		logger.debug("Enter isContentInfo()");
		// The native answer is returned unchanged.
		boolean b=isContentInfo(hEnvelopedData);
		logger.debug("Leave isContentInfo(),return {}",b);
		return b;
	}
}
