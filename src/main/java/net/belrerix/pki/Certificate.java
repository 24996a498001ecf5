/*
 * Wraps a certificate held by the native BelrerixJCrypto library behind a long handle, and gives
 * Java access to its parsing, attribute queries, key lookup, default-certificate store and
 * revocation checks. Every constructor passes its handle to init, which caches the version, key
 * usage, DER and PEM, and only then stores the handle. The DER, PEM, version and key-usage
 * getters, thumbprints and the X509Certificate conversion read those cached copies; all other
 * queries call native code with the handle each time. After a verify call reports revocation,
 * revtime is decoded from revtimevalue, and getRevokeInfo later returns it together with reason.
 * The handle is released by free, or by finalize if free was never called; free zeroes the handle,
 * so a second release does nothing.
 */
package net.belrerix.pki;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 证书
 */
public  class Certificate implements Cloneable
{
	/**
	 * Native certificate handle; 0 means not yet initialized, init failed, or already freed. It is
	 * package-private, so verifyWithOcsp can pass another instance's handle straight to native
	 * code.
	 */
	long hCert;
	/**
	 * DER bytes cached by init. derEncode returns this same array, so a caller who changes it also
	 * changes later derEncode, computeThumbprint and toX509Certificate results.
	 */
	private byte[] der;
	/**
	 * PEM text cached by init and decoded as ASCII; log writes this text.
	 */
	private String pem;
	/**
	 * Version read once by init; compare it with the CERT_VERSION_* values (V1 is 0, V3 is 2).
	 */
	private int version;
	/**
	 * Key-usage bitmask read once by init; test it with the KEYUSAGE_* bits, e.g. (ku &
	 * KEYUSAGE_KEYCERTSIGN) != 0 for a CA signing key.
	 */
	private int ku;
	/**
	 * Set only when a verify method reports a revoked status. Nothing resets it, so it stays null
	 * until the first revoked result and keeps that value through later unrevoked results.
	 */
	private Date revtime;
	/**
	 * Handed out by getRevokeInfo and logged after a revoked result. No Java statement in this
	 * class assigns it, so it holds its default 0 until something else writes it.
	 */
	private int reason;
	/**
	 * Encoded revocation time, which the verify methods pass to Util.UTCTimeDecode after a revoked
	 * status. Like reason, no Java statement in this class assigns it.
	 */
	private byte[] revtimevalue;
	
	//属性
	
	/**
	* @brief 证书版本号,返回{@link Certificate#CERT_VERSION_V1}、{@link Certificate#CERT_VERSION_V2}或{@link Certificate#CERT_VERSION_V3}。为整数属性
	*/
	public final static int ATTRIBUTE_VERSION = 2;			
	
	public final static int ATTRIBUTE_SIGNALGO = 3;			//!< 证书的签名算法，返回{@link PKI#ALGO_SHA1RSA}，{@link PKI#ALGO_MD5RSA}，{@link PKI#ALGO_SHA1ECDSA}或{@link PKI#ALGO_SHA256ECDSA}。为整数属性
	
	/**
	* @brief 证书的公钥算法，返回{@link PKI#ALGO_RSA_SIGN}，{@link PKI#ALGO_RSA_ENCRYPT}，{@link PKI#ALGO_EC_SIGN}或{@link PKI#ALGO_EC_AGREEMENT}。为整数属性
	*/
	public final static int ATTRIBUTE_PUBKEYALGO = 4;		
	
	public final static int ATTRIBUTE_PUBKEYBITS = 5;		//!< 证书的公钥长度，返回{@link KeyPair#EC_CURVE_P256}、{@link KeyPair#RSA_BITS_1024}……。为整数属性
	
	//有效值：KEYUSAGE_DIGITALSIGNATURE、KEYUSAGE_NONREPUDIATION、...
	/**
	* @brief 证书的密钥用法。为整数属性
	*/
	public final static int ATTRIBUTE_KEYUSAGE = 6;			
	
	/**
	* @brief 证书是否有私钥。为整数属性
	*/
	public final static int ATTRIBUTE_HAS_PRIVKEY = 7;
	
	/**
	* @brief 证书颁发者。为字符串属性
	*/
	public final static int ATTRIBUTE_ISSUER = 8;

	/**
	* @brief 证书颁发者展示名称。为字符串属性
	*/
	public final static int ATTRIBUTE_ISSUER_DISPLAY_NAME = 9;

	/**
	* @brief 证书颁发者的C(国家)。为字符串属性
	*/
	public final static int ATTRIBUTE_ISSUER_C = 10;
	
	/**
	* @brief 证书颁发者的O(组织名)。为字符串属性
	*/
	public final static int ATTRIBUTE_ISSUER_O = 11;
	
	/**
	* @brief 证书颁发者的OU(组织单位名)。为字符串属性
	*/
	public final static int ATTRIBUTE_ISSUER_OU = 12;
	
	/**
	* @brief 证书颁发者的CN(对象名)。为字符串属性
	*/
	public final static int ATTRIBUTE_ISSUER_CN = 13;
	
	/**
	* @brief 证书颁发者的e-mail。为字符串属性
	*/
	public final static int ATTRIBUTE_ISSUER_EMAIL = 14;

	/**
	* @brief 证书使用者。为字符串属性
	*/
	public final static int ATTRIBUTE_SUBJECT = 15;
	
	/**
	* @brief 证书使用者显示名称。为字符串属性
	*/
	public final static int ATTRIBUTE_SUBJECT_DISPLAY_NAME = 16;
	
	/**
	* @brief 证书使用者的C(国家)。为字符串属性
	*/
	public final static int ATTRIBUTE_SUBJECT_C = 17;
	
	/**
	* @brief 证书使用者的O(组织名)。为字符串属性
	*/
	public final static int ATTRIBUTE_SUBJECT_O = 18;
	
	/**
	* @brief 证书使用者的OU(组织单位名)。为字符串属性
	*/
	public final static int ATTRIBUTE_SUBJECT_OU = 19;	
	
	/**
	* @brief 证书使用者的CN(对象名)。为字符串属性
	*/
	public final static int ATTRIBUTE_SUBJECT_CN = 20;
	
	/**
	* @brief 证书使用者的e-mail。为字符串属性
	*/
	public final static int ATTRIBUTE_SUBJECT_EMAIL = 21;
		
	/**
	* @brief  友好名。为字符串属性
	*/
	public final static int ATTRIBUTE_EX_FRIENDLY_NAME = 22;

	/**
	* @brief 姓名。为字符串属性
	*/
	public final static int ATTRIBUTE_EX_NAME = 23;

	/**
	* @brief 组织名。为字符串属性
	*/
	public final static int ATTRIBUTE_EX_ORGANIZATION = 24;
	
	/**
	* @brief 部门名。为字符串属性
	*/
	public final static int ATTRIBUTE_EX_DEPARTMENT = 25;

	/**
	* @brief Email地址。为字符串属性
	*/
	public final static int ATTRIBUTE_EX_EMAIL = 26;

	/**
	* @brief 判断用户调用{@link Certificate#getKeyPair}时是不是需要传入用户密码。一般情况下不需要关心此属性。为整数属性
	*/
	public final static int ATTRIBUTE_GET_KEYPAIR_HADNLE_NEED_PWD = 27;

	/**
	* @brief 前一证书的指纹
	*/
	public final static int ATTRIBUTE_PREVCERT_THUMBPRINT = 29;

	/**
	* @brief 证书有效期的开始时间
	*/
	public final static int ATTRIBUTE_VALIDITY_START = 30;

	/**
	* @brief 证书有效期的结束时间
	*/
	public final static int ATTRIBUTE_VALIDITY_END = 31;

	/**
	* @brief 证书的序列号。为字符串属性
	*/
	public final static int ATTRIBUTE_SN_DEC = 32;

	/**
	* @brief 十六进制证书的序列号。为字符串属性
	*/
	public final static int ATTRIBUTE_SN_HEX = 33;

	/**
	* @brief 是否在证书有效期内。为整数属性
	*/
	public final static int ATTRIBUTE_IN_VALIDITY = 34;

	/**
	* @brief 判断用户私钥是否在CSP内。为整数属性
	*/
	public final static int ATTRIBUTE_PRIVATE_ISCSP = 35;

	/**
	* @brief  用户主体名。为字符串属性
	*/
	public final static int ATTRIBUTE_UPN = 36;

	/**
	* @brief 证书颁发者的ST(省份名)。为字符串属性
	*/
	public final static int ATTRIBUTE_ISSUER_ST = 37;

	/**
	* @brief 证书颁发者的L(地区名)。为字符串属性
	*/
	public final static int ATTRIBUTE_ISSUER_L = 38;

	/**
	* @brief 证书使用者的ST(省份名)。为字符串属性
	*/
	public final static int ATTRIBUTE_SUBJECT_ST = 39;

	/**
	* @brief 证书使用者的L(地区名)。为字符串属性
	*/
	public final static int ATTRIBUTE_SUBJECT_L = 40;
	
	/**
	* @brief 签名服务器的设备型号。为字符串属性
	*/
	public final static int ATTRIBUTE_EX_DEVICE_TYPE = 41;
	
	/**
	* @brief 签名服务器的设备序列号。为字符串属性
	*/
	public final static int ATTRIBUTE_EX_DEVICE_SN = 42;	
	
	/**
	* @brief 证书公钥的椭圆曲线。为整数属性
	*/
	public final static int ATTRIBUTE_PUBKEY_ECCCURVE = 43;
	
	/**
	* @brief  证书用途
	*/	
	public final static int PURPOSE_ENCRYPT = 0x0001;		//!< 加密用
	public final static int PURPOSE_SIGN = 0x0002;			//!< 签名用
	public final static int PURPOSE_KEYAGREEMENT = 0x0004;	//!< 密钥协商用
	/**
	 * Carries the same low bit 0x0002 as PURPOSE_SIGN plus a high bit, so a test of purpose &
	 * PURPOSE_SIGN is also true for this value.
	 */
	public final static int PURPOSE_VERIFY_OLD_DATA = 0x10000002;
	
	/**
	* @brief  证书版本
	*/		
	public final static int CERT_VERSION_V1 = 0;			//!< X.509V1证书
	public final static int CERT_VERSION_V2 = 1;			//!< X.509V2证书
	public final static int CERT_VERSION_V3 = 2;			//!< X.509V3证书
	
	/**
	* @brief  搜索标志
	*/		
	public final static int SEARCH_KEYPAIR_FLAG_DEVICE = 0x10000000;		//!< 检查证书能否在设备上直接找到密钥对
	/**
	 * The three search flags are distinct bits and can be ORed into one value, e.g.
	 * SEARCH_KEYPAIR_FLAG_DEVICE | SEARCH_KEYPAIR_FLAG_CURRENT_USER = 0x50000000.
	 */
	public final static int SEARCH_KEYPAIR_FLAG_LOCAL_MACHINE = 0x20000000;	//!< 在"我的本机证书"中查找
	public final static int SEARCH_KEYPAIR_FLAG_CURRENT_USER = 0x40000000;	//!< 在"我的当前用户证书"中查找
	
	
	/**
	* @brief  证书状态
	*/	
	public final static int CERT_STATUS_UNREVOKED = 1;		//!< 证书未吊销
	
	/**
	 * Unrevoked is 1, revoked is 0 and the other two are negative, so compare a status with these
	 * constants. Treating every nonzero result as good would also accept -1 and -2.
	 */
	public final static int STATUS_UNDETERMINED = -1;		//!< 证书状态不确定
	public final static int STATUS_REVOKED = 0;				//!< 证书已吊销
	public final static int STATUS_CA_REVOKED = -2;			//!< CA证书已吊销
	
	/**
	* @brief  验证标志
	*/	
	public final static int STATUS_VERIFY_FLAG_VERIFY_REVOKE = 0x0001;		//!< 验证证书和证书颁发者吊销状态
	/**
	 * The verify flags are separate bits meant to be ORed, e.g. VERIFY_REVOKE | ONLINE |
	 * VERIFY_OCSP = 0x0013.
	 */
	public final static int STATUS_VERIFY_FLAG_ONLINE = 0x0002;				//!< 验证时进行吊销检查，需要联网并在证书中包含CRLDP字段或AIA字段
	public final static int STATUS_VERIFY_FLAG_VERIFY_CACERT_REVOKE = 0x0004;	//!< 验证CA证书吊销状态
	public final static int STATUS_VERIFY_FLAG_VERIFY_OCSP = 0x0010;		//!< 要求使用OCSP验证证书，需要联网并在证书中包含AIA字段
	public final static int STATUS_VERIFY_FLAG_VERIFY_CRL = 0x0020;			//!< 要求只使用CRL验证证书，需要联网并在证书中包含CRLDP字段
	
	/**
	* @brief  密钥用法
	* @see Certificate#ATTRIBUTE_KEYUSAGE
	*/	
	public final static int KEYUSAGE_DIGITALSIGNATURE = 0x0001;		//!< 数字签名
	public final static int KEYUSAGE_NONREPUDIATION = 0x0002; //!< 不可抵赖
	/**
	 * Has the same value as KEYUSAGE_NONREPUDIATION, so testing ku with either name gives the same
	 * answer.
	 */
	public final static int KEYUSAGE_CONTENTCOMMITMENT  = 0x0002;                         
	public final static int KEYUSAGE_KEYENCIPHERMENT = 0x0004; //!< 密钥保护
	public final static int KEYUSAGE_DATAENCIPHERMENT = 0x0008; //!< 数据加密
	public final static int KEYUSAGE_KEYAGREEMENT = 0x0010; //!< 密钥协商
	public final static int KEYUSAGE_KEYCERTSIGN = 0x0020; //!< 证书签名
	public final static int KEYUSAGE_CRLSIGN = 0x0040; //!< 吊销信息签名
	public final static int KEYUSAGE_ENCIPHERONLY = 0x0080; //!< 仅用于加密
	public final static int KEYUSAGE_DECIPHERONLY = 0x0100; //!< 仅用于解密
	
	//impl
	static
	{
		// Loaded in the static initializer so that every native method below is bound before first
		// use. If the library is not on java.library.path, UnsatisfiedLinkError is thrown when the
		// class is initialized, and the class is unusable.
		System.loadLibrary("BelrerixJCrypto");
	}
	//new
	private static native long newCert(byte[] data,int offset,int length);

	//free
	static native void freeCert(
		long hCert
		);

	//derEncode
	private static native byte[] getDEREncode(long hCert);

	//pemEncode
	private static native byte[] getPEMEncode(long hCert);

    //clone
	private static native long dupCert(long hCert);

	//getAttribute
	private static native byte[] getStringAttribute(long hCert,int attr);

	//getIntegerAttribute
	private static native long getIntegerAttribute(long hCert,int attr);

	//setAttribute
	private static native void setStringAttribute(long hCert,int attr,byte[] sval);

	//getExtension
	private static native byte[] findExtension(long hCert,byte[] oid);

	//hasExtension
	private static native boolean hasExtension(long hCert,byte[] oid);

	//isExtensionCrical
	private static native boolean isExtensionCrical(long hCert,byte[] oid);

	//getPubKey
	private static native long getPublicKey(long hCert,int purpose);
	
	/**
	 * flag is the caller's purpose, possibly with the store bit added; the Java wrapper treats 0
	 * as "no default certificate".
	 */
	private static native long getDefaultCertificate(int flag);
	/**
	 * Returns nothing and reports failure through PkiException, which setDefaultCertificate lets
	 * propagate unchanged.
	 */
	private static native void setDefault(long hCert,int purpose)
		throws PkiException;

	//getKeyPair
	private static native long getKeyPair(long hCert,int flag,int purpose,byte[] pwd);

	//verify
	private native int verifyCert(int flag,byte[] verifyTime);

	//buildCertPath
	private static native long[] buildCertPath(long hCert);

	//verifyWithCrl
	private native int verifyWithCrl(byte[] CRL,byte[] verifyTime);

	//verifyWithOcsp
	private native int verifyWithOcsp(byte[] ocspUrl,long OcspCert);
	
	//setKeypair
	private native void setKeypair(long hCert,long keypair);

	/**
	 * Per-instance logger; the static getDefaultCertificate cannot reach it and builds its own.
	 */
	private final Logger logger = LoggerFactory.getLogger(Certificate.class);
	
	/**
	* @brief 构造函数
	* @param hCert 证书句柄
	* @return 无
	*/
	Certificate(long hCert)
		throws PkiException
	{
		// Adopts a handle that native code has already produced. If init throws, the handle is not
		// adopted, so clone, getDefaultCertificate and buildCertPath free it in their own catch
		// blocks.
		if (hCert == 0)
			throw new PkiException("Bad Cert Encode");
		
		init(hCert);
	}

	/**
	* @brief 构造函数
	* @param data 证书编码,可为DER编码,也可以为PEM编码
	* @param offset 证书编码在data中的偏移量，如果data为PEM证书请设置为0
	* @param length 证书编码的长度，如果data为PEM证书请设置为data的长度
	* @return 无
	*/
	public Certificate(byte[] data,int offset,int length)
		throws PkiException
	{
		logger.debug("Enter Certificate(byte[] data,int offset,int length),offset={},length={}",offset,length);
		
		// Parsing happens here; ownership passes to this object only after init has stored the
		// handle.
		long hCert = newCert(data,offset,length);
		if( hCert == 0)
		{
			logger.debug("Leave Certificate(byte[] data,int length),newCert return null");
			throw new PkiException("Bad Cert Encode");
		}
		try
		{
			init(hCert);
		}
		catch(PkiException e)
		{
			// init never stored the handle, and nothing else references it. Freeing it here is the
			// only way it gets released before the exception leaves the constructor.
			Certificate.freeCert(hCert);
			throw e;
		}
		logger.debug("Leave Certificate(byte[] data,int length)");
	}

	/**
	* @brief 构造函数
	* @param data 证书编码,可为DER编码,也可以为PEM编码
	* @return 无
	*/
	public Certificate(byte[] data)
		throws PkiException
	{
		// data.length is evaluated first, so a null data throws NullPointerException rather than
		// PkiException.
		this(data,0,data.length);
	}

		/**
	* @brief 构造函数
	* @param data 证书的PEM编码
	* @return 无
	*/
	public Certificate(String data)
		throws PkiException
	{
		logger.debug("Enter Certificate(String data),data={}",data);
		
		byte[] octs;
		try
		{
			// PEM is plain ASCII text, so these bytes are the same ones the byte[] constructor
			// would take. A null data throws NullPointerException here, and the catch below turns
			// it into PkiException.
			octs = data.getBytes("ASCII");
		}
		catch(Exception e)
		{
			logger.error("Certificate(String data) throw exception",e);
			logger.debug("Leave Certificate(String data)");
			throw new PkiException("Bad Cert Encode");
		}		
		// Follows the same steps as the byte[] constructor: parse, reject a 0 handle, and free the
		// handle if init fails.
		long hCert = newCert(octs,0,octs.length);
		if( hCert == 0)
		{
			logger.debug("Leave Certificate(String data),newCert return null");
			throw new PkiException("Bad Cert Encode");
		}
		try
		{
			init(hCert);
		}
		catch(PkiException e)
		{
			Certificate.freeCert(hCert);
			throw e;
		}
		logger.debug("Leave Certificate(String data)");
	}	

	/**
	* @brief 构造函数
	* @param cert 用java.security.cert包中的方法{@link java.security.cert.CertificateFactory#generateCertificate(java.io.InputStream)}生成的X509Certificate证书
	* @return 无
	* @see java.security.cert.CertificateFactory#generateCertificate
	*/
	public Certificate(X509Certificate cert)
		throws PkiException
	{
		logger.debug("Enter Certificate(X509Certificate cert)");
		
        byte[] octs;
        try
        {
        	// getEncoded gives the DER form. Any failure here, including a null cert, becomes
        	// PkiException("Bad Cert").
        	octs = cert.getEncoded();

         } 
         catch(Exception e)
         {
        	logger.error("Certificate(X509Certificate cert) throw exception",e);
			logger.debug("Leave Certificate(X509Certificate cert)");
        	throw new PkiException("Bad Cert");
         }
		long hCert = newCert(octs,0,octs.length);
		if( hCert == 0)
		{
			logger.debug("Leave Certificate(X509Certificate cert),newCert return null");
			throw new PkiException("Bad Cert Encode");
		}
		try
		{
			init(hCert);
		}
		catch(PkiException e)
		{
			Certificate.freeCert(hCert);
			throw e;
		}
		logger.debug("Leave Certificate(X509Certificate cert)");
	}	

	/**
	 * Reads version, DER, PEM and key usage through the handle in that order; the first failure
	 * stops the rest.
	 */
	private void init(long hCert)
		throws PkiException
	{
		//getVersion
		try
		{
			// version and ku are cached once, so getVersion and getKeyUsage return them without a
			// native call, even after free.
			version=(int)getIntegerAttribute(hCert,ATTRIBUTE_VERSION);
			
			//derEncode
			der = getDEREncode(hCert);
			
			//pemEncode
			try
			{
				// The PEM bytes are decoded as ASCII. An encoding failure is reported as a
				// PkiException like the native failures.
				pem = new String(getPEMEncode(hCert),"ASCII");
			}
			catch(Exception e)
			{
				logger.error("init(long hCert) throw exception",e);
				throw new PkiException("PEM Encode Fail");
			}
			
			//获取keyUsage标志
			ku=(int)getIntegerAttribute(hCert,ATTRIBUTE_KEYUSAGE);
		}
		catch(PkiException e)
		{
			logger.error("init(long hCert) throw exception",e);
			// The handle is not freed here because this object never takes ownership of it on
			// failure: the caller still owns it and frees it, as the constructors and clone do.
			throw e;
		}
		// hCert is assigned only after every read succeeds. A failed init therefore leaves this
		// object with handle 0, and the caller frees the native handle just once.
		this.hCert = hCert;
	}
	
	/**
	* @brief 释放用户实例句柄
	* @return 无
	*/
	public void free()
	{
		logger.debug("Enter free()");
		
		// Zeroing after the native free makes repeated calls do nothing, including the call from
		// finalize. The cached der, pem, version and ku stay readable afterwards, while
		// handle-based methods pass 0 to native code.
		if( hCert != 0)
		{
			Certificate.freeCert(hCert);
			hCert = 0;
		}
		logger.debug("Leave free()");
	}
	
	/**
	* @brief 克隆当前对象,需要用户调用{@link Certificate#free()}释放
	* @return 返回当前对象的新复制对象
	*/
	public Object clone()
		throws CloneNotSupportedException
	{
		logger.debug("Enter clone()");
		
		// Duplicates the native certificate instead of calling super.clone, so the copy owns a
		// separate handle and must be freed on its own. Sharing one handle would mean freeing
		// either object releases the other's certificate too.
		long hCert = dupCert(this.hCert);
		if(hCert==0)
		{
			logger.error("Leave clone(),dupCert fail");
			throw new CloneNotSupportedException("dupCert fail");
		}
		try
		{
			// If this constructor throws, it has not adopted hCert, so the catch frees the
			// duplicate before throwing CloneNotSupportedException.
			Certificate cert = new Certificate(hCert);
			logger.debug("Leave clone()");		
			return cert;
		}
		catch(Exception e)
		{
			logger.error("catch clone() exception",e);
			Certificate.freeCert(hCert);
			throw new CloneNotSupportedException("new Certificate fail");
		}
	}


	/**
	* @brief 返回DER编码的证书
	* @return 返回DER编码的证书
	*/
	public byte[] derEncode()
	{
		logger.debug("Enter derEncode()");
		logger.debug("Leave derEncode()");
		
		// Returns the cached array itself, not a copy.
		return der;
	}

	/**
	* @brief 返回PEM编码的证书
	* @return 返回PEM编码的证书
	*/
	public String pemEncode()
	{
		logger.debug("Enter pemEncode()");
		logger.debug("Leave pemEncode(),return {}",pem);
		
		return pem;
	}
	

	/**
	* @brief 取证书版本
	* @return 返回{@link Certificate#ATTRIBUTE_VERSION}属性的值
	*/
	public int getVersion()
	{
		logger.debug("Enter getVersion()");
		logger.debug("Leave getVersion(),version={}",version);
		
		return version;
	}

	/**
	* @brief 返回证书签名算法
	* @return 返回{@link Certificate#ATTRIBUTE_SIGNALGO}属性的值
	*/
	public int getSignAlgorithm()
		throws PkiException		
	{
		logger.debug("Enter getSignAlgorithm()");
		
		// Unlike version and key usage, this is fetched natively on every call; the long attribute
		// is narrowed to int.
		int algo = (int)getIntegerAttribute(ATTRIBUTE_SIGNALGO);
		
		logger.debug("Leave getSignAlgorithm(),algo={}",algo);
		
		return algo;
	}

	/**
	* @brief 返回证书公钥算法
	* @return 返回{@link Certificate#ATTRIBUTE_PUBKEYALGO}属性的值
	*/
	public int getPublicKeyAlgorithm()
		throws PkiException
	{
		logger.debug("Enter getPublicKeyAlgorithm()");
		
		int algo = (int)getIntegerAttribute(ATTRIBUTE_PUBKEYALGO);
		
		logger.debug("Leave getPublicKeyAlgorithm(),algo={}",algo);
		
		return algo;
	}

	/**
	* @brief 返回证书公钥长度
	* @return 返回{@link Certificate#ATTRIBUTE_PUBKEYBITS}属性的值
	*/
	public int getPublicKeyBits()
	 	throws PkiException
	{
		logger.debug("Enter getPublicKeyBits()");
		
		int bits = (int)getIntegerAttribute(ATTRIBUTE_PUBKEYBITS);
		
		logger.debug("Leave getPublicKeyBits(),bits={}",bits);
		
		return bits;
	}
	
	/**
	* @brief 返回证书公钥的椭圆曲线
	* @return 返回{@link Certificate#ATTRIBUTE_PUBKEY_ECCCURVE}属性的值
	*/
	public int getPublicKeyEccCurve()
	 	throws PkiException
	{
			logger.debug("Enter getPublicKeyEccCurve()");
		
		int curve = (int)getIntegerAttribute(ATTRIBUTE_PUBKEY_ECCCURVE);
		
		logger.debug("Leave getPublicKeyEccCurve(),curve={}",curve);
		
		return curve;	
	}

	/**
	* @brief 返回证书公钥密钥用法
	* @return 返回{@link Certificate#ATTRIBUTE_KEYUSAGE}属性的值
	*/
	public int getKeyUsage()
	{
		logger.debug("Enter getKeyUsage()");
		logger.debug("Leave getKeyUsage(),KeyUsage={}",ku);
		
		return ku;
	}

	/**
	* @brief 判断证书是否有私钥
	* @return 如果证书包含私钥,则返回true,否则返回false
	*/
	public boolean hasPrivateKey()
	{
		logger.debug("Enter hasPrivateKey()");
		
		try
		{
			// Any nonzero value counts as having a private key. A PkiException is logged and
			// turned into false, so false also covers a failed lookup.
			long value = getIntegerAttribute(ATTRIBUTE_HAS_PRIVKEY);
			if( value == 0)	
			{
				logger.debug("Leave hasPrivateKey(),return false");
				return false;
			}
			logger.debug("Leave hasPrivateKey(),return true");			
			return true;
		}
		catch(PkiException e)
		{
			logger.warn("catch hasPrivateKey() exception",e);
			logger.debug("Leave hasPrivateKey(),return false");
			return false;		
		}
	}

	/**
	* @brief 返回证书签发者
	* @return 返回{@link Certificate#ATTRIBUTE_ISSUER}属性的值
	*/
	public String getIssuer()
		throws PkiException
	{
		logger.debug("Enter getIssuer()");
		
		String value = getAttribute(ATTRIBUTE_ISSUER);
		
		logger.debug("Leave getIssuer(),return {}",value);
		
		return value;
	}

	/**
	* @brief 返回证书持有者
	* @return 返回{@link Certificate#ATTRIBUTE_SUBJECT}属性的值
	*/
	public String getSubject()
		throws PkiException
	{
		logger.debug("Enter getSubject()");
		
		String value = getAttribute(ATTRIBUTE_SUBJECT);
		
		logger.debug("Leave getSubject(),return {}",value);
		
		return value;
	}

	/**
	* @brief 返回证书数字类型属性值
	* @param id 属性标识
	* @return id属性对应的值
	*/
	public long getIntegerAttribute(int id)
		throws PkiException
	{
		logger.debug("Enter getIntegerAttribute(int id),id={}",id);
		
		// Calls the static native overload of the same name with this object's handle, which is 0
		// after free.
		long value = getIntegerAttribute(hCert,id);
		
		logger.debug("Leave getIntegerAttribute(int id),return {}",value);
		
		return value;
	}

	/**
	* @brief 返回证书字符串类型属性值
	* @param id 属性标识
	* @return id属性对应的值
	*/
	public String getAttribute(int id)
		throws PkiException
	{
		logger.debug("Enter getIntegerAttribute(int id),id={}",id);
		// The bytes are decoded as UTF-8, the charset setAttribute uses when it sends values.
		byte[] data = getStringAttribute(hCert,id);
		String value;
		try{
			value = new String(data,"UTF-8");
		}catch(Exception e)
		{
			logger.error("getAttribute(int id) throw exception",e);
			logger.debug("Leave getAttribute(int id)");
			throw new PkiException("获取的数据编码不对");
		}
		logger.debug("Leave getAttribute(int id),return {}",value);
		return value;
	}

	/**
	* @brief 设置证书字符串类型属性值
	* @param id 属性标识
	* @param attr 属性值
	* @return 无
	*/
	public void setAttribute(int id,String attr)
		throws PkiException
	{
		logger.debug("Enter setAttribute(int id,String attr),id={},attr={}",id,attr);
		
		try{
			// attr is encoded as UTF-8, and a null attr throws NullPointerException. The cached
			// der, pem, version and ku are not refreshed after the write.
			setStringAttribute(hCert,id,attr.getBytes("UTF-8"));
		}
		catch(UnsupportedEncodingException e)
		{
			logger.error("setAttribute(int id,String attr) throw exception",e);
			logger.debug("Leave setAttribute(int id,String attr)");
			throw new PkiException("UTF-8编码出错");
		}
		logger.debug("Leave setAttribute(int id,String attr)");
	}

	/**
	* @brief 返回证书多值类型属性值
	* @param id 属性标识
	* @return id属性对应的值
	*/
	public String[] getMultipleValueAttribute(int id)
		throws PkiException
	{
		logger.debug("Enter getMultipleValueAttribute(int id),id={}",id);
		
		// The raw buffer is split by the static overload below, which expects zero-terminated
		// strings followed by an extra zero byte.
		byte[] buf = getStringAttribute(hCert,id);
		String[] values = getMultipleValueAttribute(buf);
		if(logger.isDebugEnabled())
		{
			logger.debug("Leave getMultipleValueAttribute(int id)",id);
			logger.debug("Return Value: Count={}",values.length);
			for(String item : values)
			{
				logger.debug(item);
			}
			return values;
		}	
		return values;
	}

	/**
	 * First counts the strings, then finds each length, then copies each string's bytes and steps
	 * pos over its terminator. Example: bytes a b 0 c 0 0 give count 2, lengths [2,1] and the
	 * result {"ab","c"}. A buffer with no zero byte yields an empty array, and any bytes after the
	 * last counted zero are ignored.
	 */
	static String[] getMultipleValueAttribute(byte[] buf)
		throws PkiException
	{
        int count=GetStringArrayCount(buf);
        if(count==0)
        	return new String[0];
        int[] lengths=GetStringArrayLengthArray(buf,count);
        int pos=0;
        String[] strArray = new String[count];
        for (int i = 0; i < count; i++)
        {
            // A zero length means an empty string: no bytes are copied, and only its terminator is
            // skipped below.
            if (lengths[i] != 0)
            {
                byte[] data = new byte[lengths[i]];

                for(int j = 0; j < lengths[i];j++)
                	data[j] = buf[pos++];
                try {strArray[i] = new String(data,"UTF-8");}catch(Exception e)
                {
                	throw new PkiException("获取的数据编码不对");
                }
        }
            else
            {
                strArray[i] = "";
            }
            // Skips the terminating zero, so pos lands on the first byte of the next string.
            pos++;
        }
        return strArray;
	}

	/**
	 * Counts zero bytes until two zeros appear in a row. prevch starts nonzero, so a leading zero
	 * counts as one empty string: bytes 0 0 give 1. Without a double zero, every zero up to the
	 * end is counted; an empty buffer gives 0.
	 */
	private static int	GetStringArrayCount(byte[] data)
	{
        byte prevch=1;
        int count=0;
        for (int i = 0; i < data.length; i++)
        {
            byte ch = data[i];
            if (ch == 0)
            {
                if (prevch == 0)
                {
                    return count;
                }
                count++;
            }
            prevch = ch;
        }
        return count;
	}

	/**
	 * Scans each of count strings up to its zero byte; the length is the bytes scanned minus the
	 * terminator. For a b 0 c 0, pos reaches 3, giving 3-0-1=2, then begin is 3 and pos reaches 5,
	 * giving 5-3-1=1. It relies on count from GetStringArrayCount, so at least count zero bytes
	 * exist.
	 */
	private static int[] GetStringArrayLengthArray(byte[] data,int count)
	{
        int pos=0;
        int begin=0;
        byte ch;
        int[] lengths = new int[count];
        for (int i = 0; i < count; i++)
        {
            do
            {
            	ch = data[pos++];
            } while (ch != 0);
            lengths[i] = pos - begin - 1;
            begin = pos;
        }
        return lengths;
	}


	/**
	* @brief 返回证书开始的有效期
	* @return 返回{@link Certificate#ATTRIBUTE_VALIDITY_START}属性的值
	*/
	public Date getValidityStart()
		throws PkiException
	{
		logger.debug("Enter getValidityStart()");
		// Validity dates come back as encoded time bytes, and Util.UTCTimeDecode turns them into a
		// Date; getValidityEnd follows the same path.
		byte[] data = getStringAttribute(hCert,ATTRIBUTE_VALIDITY_START);
		Date date =Util.UTCTimeDecode(data);
		logger.debug("Leave getValidityStart(),return {}",date);
		return date;
	}

	   /**
	* @brief 返回证书结束的有效期
	* @return 返回{@link Certificate#ATTRIBUTE_VALIDITY_END}属性的值
	*/
	public Date getValidityEnd()
		throws PkiException
	{
		logger.debug("Enter getValidityEnd()");
		byte[] data = getStringAttribute(hCert,ATTRIBUTE_VALIDITY_END);
		Date date =Util.UTCTimeDecode(data);
		logger.debug("Leave getValidityEnd(),return {}",date);
		
		return date;
	}

	/**
	* @brief 返回指定OID的扩展项的内容
	* @param oid 扩展项的对象标识
	* @return 扩展项的内容对应的值
	*/
	public byte[] getExtensionValue(String oid)
		throws PkiException
	{
		logger.debug("Enter getExtensionValue(String oid),oid={}",oid);
		byte[] ext = null;
		try{
			// The OID is sent as the ASCII bytes of its dotted text. Only
			// UnsupportedEncodingException is caught, so a null oid throws NullPointerException to
			// the caller.
			ext = findExtension(hCert,oid.getBytes("ASCII"));
		}
		catch(UnsupportedEncodingException e)
		{
			logger.error("getExtensionValue throw exception",e);
			logger.debug("Leave getExtensionValue(String oid)");
			throw new PkiException("OID编码出错");
		}
		logger.debug("Leave getExtensionValue(String oid)");
		return ext;
	}

	/**
	* @brief 判断证书中是否包含指定OID的扩展项
	* @param oid 扩展项的对象标识
	* @return 如果包含true，不包含false
	*/
	public boolean hasExtension(String oid)
	{
		logger.debug("Enter hasExtension(String oid),oid={}",oid);
		try
		{
			// Any exception, including one from a null oid, gives false, so false does not tell
			// absence apart from failure.
			boolean b = hasExtension(hCert,oid.getBytes("ASCII"));
			logger.debug("Leave hasExtension(String oid),return {}",b);
			return b;
		}
		catch(Exception e)
		{
			logger.warn("hasExtension(String oid) catch exception",e);
			logger.debug("Leave hasExtension(String oid),return false");
			return false;
		}		
	}

	/**
	* @brief 判断证书中指定OID的扩展项是否是关键扩展项
	* @param oid 扩展项的对象标识
	* @return 如果是返回true
	*/
	public boolean isExtensionCrical(String oid)
		throws PkiException
	{
		logger.debug("Enter isExtensionCrical(String oid),oid={}",oid);
		boolean b;
		try
		{
			// As in getExtensionValue, a null oid throws NullPointerException, which is not
			// converted to PkiException.
			b = isExtensionCrical(hCert,oid.getBytes("ASCII"));
		}
		catch(UnsupportedEncodingException e)
		{
			logger.error("isExtensionCrical(String oid) throw exception",e);
			logger.debug("Leave isExtensionCrical(String oid)");
			throw new PkiException("OID编码出错");
		}
		logger.debug("Leave isExtensionCrical(String oid),return {}",b);
		return b;
	}
	
	/**
	* @brief 该接口用于判断用户调用{@link Certificate#getKeyPair}时是不是需要传入用户密码。一般情况下不需要用户关心该接口
	* @return 如果需要用户密码,则返回true,否则返回false
	*/
	public boolean needPwd()
	{
		logger.debug("Enter needPwd()");
		try
		{
			// A nonzero attribute means getKeyPair must be given a password; a failed lookup reads
			// as false.
			long value = getIntegerAttribute(ATTRIBUTE_GET_KEYPAIR_HADNLE_NEED_PWD);
			if( value != 0 )
			{
				logger.debug("Leave needPwd(),return true");				
				return true;
			}
			logger.debug("Leave needPwd(),return false");				
			return false;
		}
		catch(Exception e)
		{
			logger.warn("needPwd() catch exception",e);
			logger.debug("Leave needPwd(),return false");
			return false;
		}		
	}

	/**
	* @brief 取证书公钥
	* @param purpose 公钥用途，如{@link Certificate#PURPOSE_ENCRYPT}或{@link Certificate#PURPOSE_SIGN}
	* @return 证书公钥,需要用户调用{@link PublicKey#free()}释放空间，失败返回null
	*/
	public PublicKey getPublicKey(int purpose)
	{
		logger.debug("Enter getPublicKey(int purpose),purpose={}",purpose);
		// A 0 handle means no public key for that purpose, and the caller gets null instead of an
		// exception.
		long hPublicKey = getPublicKey(hCert,purpose);
		if(hPublicKey==0)
		{
			logger.debug("Leave getPublicKey(int purpose),return null");
			return null;
		}
		try
		{
			PublicKey pubkey = new PublicKey(hPublicKey);
			logger.debug("Leave getPublicKey(int purpose)");
			return pubkey;
		}
		catch(Exception e)
		{
			logger.warn("getPublicKey(int purpose) catch exception",e);
			logger.debug("Leave getPublicKey(int purpose),return null");
			// Follows the same rule as Certificate(long): when a wrapper constructor throws, the
			// handle stays with the caller, so it is released here before returning null.
			PublicKey.freePublicKey(hPublicKey);
			return null;
		}
	}

	//取默认证书
	/**
	* @brief 取默认证书
	* @param isCurrentUser 区分从“我的本机证书”还是从“我的当前用户证书”,true为使用“我的当前用户证书”
	* @param purpose 取默认证书的指定用途默认证书
	* @return 默认证书
	*/
	public static Certificate getDefaultCertificate(boolean isCurrentUser,int purpose)
	{
		Logger logger = LoggerFactory.getLogger(Certificate.class);
		logger.debug("Enter getDefaultCertificate (boolean isCurrentUser,int purpose),isCurrentUser={},purpose={}",isCurrentUser,purpose);
		// 0x8000 marks the local machine store
		if( !isCurrentUser) 
			purpose |= 0x8000;
		// Example: PURPOSE_SIGN (0x0002) with isCurrentUser false reaches native code as 0x8002. A
		// 0 handle means no default certificate exists for that purpose in that store.
		long hCert = getDefaultCertificate(purpose);
		if(hCert==0)
		{
			logger.debug("Leave getDefaultCertificate (boolean isCurrentUser,int purpose),return null");
			return null;
		}
		try
		{
			// The returned certificate owns the handle and must be freed by the caller; log writes
			// its PEM at debug level.
			Certificate cert = new Certificate(hCert);
			logger.debug("Leave getDefaultCertificate (boolean isCurrentUser,int purpose)");
			cert.log(logger);
			return cert;
		}
		catch(Exception e)
		{
			logger.warn("getDefaultCertificate (boolean isCurrentUser,int purpose) catch exception",e);
			logger.debug("Leave getDefaultCertificate (boolean isCurrentUser,int purpose),return null");
			Certificate.freeCert(hCert);
			return null;
		}
	}

	//设置默认证书
	/**
	* @brief 设置本证书为默认证书
	* @param isCurrentUser 区分从“我的本机证书”还是从“我的当前用户证书”,true为使用“我的当前用户证书”
	* @param purpose 设置为指定用途的默认证书,设置时如果该证书无相应的密钥用法(KU)将会出错
	*/
	public void setDefaultCertificate(boolean isCurrentUser,int purpose)
		throws PkiException
	{
		logger.debug("Enter setDefaultCertificate (boolean isCurrentUser,int purpose),isCurrentUser={},purpose={}",isCurrentUser,purpose);
		// 0x8000 marks the local machine store
		if( !isCurrentUser) 
			purpose |= 0x8000;
		// purpose already carries the store bit here, e.g. PURPOSE_ENCRYPT with isCurrentUser
		// false arrives as 0x8001.
		Certificate.setDefault(hCert,purpose);
		logger.debug("Leave setDefaultCertificate (boolean isCurrentUser,int purpose)");
	}
	
	/**
	* @brief 根据证书获取对应的keypair结构
	* @param flag 搜索标志，可选值: {@link Certificate#SEARCH_KEYPAIR_FLAG_DEVICE}、{@link Certificate#SEARCH_KEYPAIR_FLAG_LOCAL_MACHINE}、{@link Certificate#SEARCH_KEYPAIR_FLAG_CURRENT_USER}。
		可通过{@link Certificate#ATTRIBUTE_GET_KEYPAIR_HADNLE_NEED_PWD}属性获知该调用是否需要传入用户密码。一般情况下不需要关心此属性。
	* @param purpose 密钥用途,如{@link Certificate#PURPOSE_ENCRYPT}或{@link Certificate#PURPOSE_SIGN}
	* @param pwd 私钥保护密码，如果私钥没有保护，请设置为null，否则设置为用户密码
	* @return 对应的密钥对，失败返回null
	*/
	public KeyPair getKeyPair(int flag,int purpose,String pwd)
	{
		if(logger.isDebugEnabled())
		{
			// Only whether a password was given is logged, never its value; null and empty both
			// log as "no pwd".
			if( pwd == null || pwd.length()==0)
				logger.debug("Enter getKeyPair(int flag,int purpose,String pwd),flag={},purpose={},no pwd",flag,purpose);
			else
				logger.debug("Enter getKeyPair(int flag,int purpose,String pwd),flag={},purpose={},has pwd",flag,purpose);			
		}
		byte[] octs;
		try
		{	
			// A null pwd stays null, meaning an unprotected key, while an empty string becomes a
			// zero-length array, so the two reach native code as different arguments.
			octs = pwd==null?null:pwd.getBytes("UTF-8");
		}
		catch(UnsupportedEncodingException e)
		{
			logger.warn("getKeyPair(int flag,int purpose,String pwd) catch exception",e);
			logger.debug("Leave getKeyPair(int flag,int purpose,String pwd),return null");
			return null;
		}
		// A 0 handle means no key pair was obtained for this flag and purpose, and null is
		// returned.
		long hKeyPair = getKeyPair(hCert,flag,purpose,octs);
		if( hKeyPair == 0) 
		{
			logger.debug("Leave getKeyPair(int flag,int purpose,String pwd),return null");	
			return null;
		}
		try
		{
			KeyPair keypair = new KeyPair(hKeyPair);
			logger.debug("Leave getKeyPair(int flag,int purpose,String pwd)");	
			if(keypair!=null)
				keypair.log(logger);
			return keypair;
		}
		catch(Exception e)
		{
			logger.warn("getKeyPair(int flag,int purpose,String pwd) catch exception",e);
			logger.debug("Leave getKeyPair(int flag,int purpose,String pwd),return null");
			// Same rule as in getPublicKey: the handle is released here when wrapping fails.
			KeyPair.freeKeyPair(hKeyPair);
			return null;		
		}
	}

	/**
	* @brief 验证证书
	* @param flag 验证标志,类型为int，取值如下:
	*	
	*		<br/>{@link Certificate#STATUS_VERIFY_FLAG_VERIFY_REVOKE}:同时验证证书和颁发者的吊销状态  
	*		<br/>{@link Certificate#STATUS_VERIFY_FLAG_ONLINE}:验证时进行吊销检查，需要联网并在证书中包含CRLDP字段或AIA字段  
	*		<br/>{@link Certificate#STATUS_VERIFY_FLAG_VERIFY_OCSP}:要求使用OCSP验证证书，需要联网并在证书中包含AIA字段  
	*		<br/>{@link Certificate#STATUS_VERIFY_FLAG_VERIFY_CRL}:要求只使用CRL验证证书，需要联网并在证书中包含CRLDP字段  
	*
	* @param checkTime 验证时间，可为null
	* @return 证书状态，为{@link Certificate#CERT_STATUS_UNREVOKED}、{@link Certificate#STATUS_REVOKED}、{@link Certificate#STATUS_UNDETERMINED}或{@link Certificate#STATUS_CA_REVOKED}其中之一
	*/
	public int verify(int flag,Date checkTime)
		throws PkiException
	{
		logger.debug("Enter verify (int flag,Date checkTime),flag={},checkTime={}",flag,checkTime);
		byte[] encodedTime;
		// A null checkTime is sent as a null encoded time; otherwise Util.EncodeUTCTime encodes
		// the given Date.
		if( checkTime==null)
			encodedTime = null;
		else
			encodedTime = Util.EncodeUTCTime(checkTime);
		 
		// verifyCert is an instance native, so native code receives this object rather than a
		// handle, unlike the static natives.
		int status = verifyCert(flag,encodedTime);
		// Both REVOKED and CA_REVOKED decode the revocation time here, whereas verifyWithCrl and
		// verifyWithOcsp decode it only for REVOKED.
		if(status==STATUS_REVOKED || status==STATUS_CA_REVOKED)	
		{
			revtime = Util.UTCTimeDecode(revtimevalue);		
			logger.debug("Revoked Time: {},Reason: {}",revtime,reason);
		}
		logger.debug("Leave verify (int flag,Date checkTime),return {}",status);
		return status;
	}

	/**
	* @brief 验证证书
	* @param flag 验证标志,类型为int，取值如下:
	*	
	*		<br/>{@link Certificate#STATUS_VERIFY_FLAG_VERIFY_REVOKE}:同时验证证书和颁发者的吊销状态  
	*		<br/>{@link Certificate#STATUS_VERIFY_FLAG_ONLINE}:验证时进行吊销检查，需要联网并在证书中包含CRLDP字段或AIA字段  
	*		<br/>{@link Certificate#STATUS_VERIFY_FLAG_VERIFY_OCSP}:要求使用OCSP验证证书，需要联网并在证书中包含AIA字段  
	*		<br/>{@link Certificate#STATUS_VERIFY_FLAG_VERIFY_CRL}:要求只使用CRL验证证书，需要联网并在证书中包含CRLDP字段  
	*
	* @return 证书状态，为{@link Certificate#CERT_STATUS_UNREVOKED}、{@link Certificate#STATUS_REVOKED}、{@link Certificate#STATUS_UNDETERMINED}或{@link Certificate#STATUS_CA_REVOKED}其中之一
	*/
	public int verify(int flag)
		throws PkiException
	{
		return verify(flag,null);
	}

	/**
	* @brief 取得证书吊销信息，只在证书被吊销时调用有效
	* @return 返回证书吊销信息
	*/
	public RevokeInfo getRevokeInfo()
	{
		logger.debug("Enter getRevokeInfo()");
		// Returns what the last revoked result left behind. Before any revoked result the time is
		// null and the reason 0, and a later unrevoked result does not clear them.
		RevokeInfo info = new RevokeInfo(revtime,reason);
		logger.debug("Leave getRevokeInfo()");
		return info;
	}

	//build cert path
	/**
	* @brief 构造证书路径
	* @return 成功返回证书路径，失败返回null
	*/
	public Certificate[] buildCertPath()
			throws PkiException
	{
		logger.debug("Enter buildCertPath()");
		// Native code returns one handle per certificate in the path, or null on failure.
		long[] hCerts=buildCertPath(hCert);
		if( hCerts == null)
		{
			logger.debug("Leave buildCertPath(),return null");
			return null;
		}
		// Each element adopts its handle only when its constructor succeeds.
		Certificate[] certs = new Certificate[hCerts.length];
		try
		{
			for(int i = 0;i < hCerts.length;i++)
			{
				certs[i] = new Certificate(hCerts[i]);
				certs[i].log(logger);
			}
			logger.debug("Leave buildCertPath()");
			return certs;
		}
		catch(Exception e)
		{
			logger.warn("buildCertPath() catch exception",e);
			logger.debug("Leave buildCertPath(),return null");
			// Example: with three handles where construction fails at index 1, certs[0] is
			// released through free and handles 1 and 2 through freeCert. Each handle from native
			// code is therefore released exactly once.
			for(int i = 0;i < hCerts.length;i++)
			{
				if(certs[i]!=null)
					certs[i].free();
				else
					Certificate.freeCert(hCerts[i]);
			}
			return null;
		}
	}
	
	//verify
	/**
	* @brief 使用CRL验证证书
	* @param crl CRL的编码
	* @param checkTime 验证时间，可为null
	* @return 证书状态，为{@link Certificate#CERT_STATUS_UNREVOKED}、{@link Certificate#STATUS_REVOKED}或{@link Certificate#STATUS_UNDETERMINED}等
	*/
	public int verifyWithCrl(byte[] crl,Date checkTime)
		throws PkiException
	{
		logger.debug("Enter verifyWithCrl(byte[] crl,Date checkTime),checkTime={}",checkTime);
		byte[] encodedTime;
		if( checkTime == null ) 
			encodedTime=null;
		else
			encodedTime=Util.EncodeUTCTime(checkTime);
		// An instance native like verifyCert; crl is passed through unchecked.
		int status = verifyWithCrl(crl,encodedTime);
		if(status==STATUS_REVOKED)	
		{
			revtime = Util.UTCTimeDecode(revtimevalue);		
			logger.debug("Revoked Time: {},Reason: {}",revtime,reason);
		}
		logger.debug("Leave verifyWithCrl(byte[] crl,Date checkTime),return {}",status);
		return status;
	}
	
	public int verifyWithCrl(byte[] crl)
		throws PkiException
	{
		// The cast is required because the private native verifyWithCrl(byte[],byte[]) also takes
		// two arguments, so a bare null would be ambiguous.
		return verifyWithCrl(crl,(Date)null);
	}
	
	/**
	* @brief 使用OCSP验证证书
	* @param ocspUrl OCSP服务器url
	* @param ocspCert OCSP响应签名证书，可为null
	* @return 证书状态，为{@link Certificate#CERT_STATUS_UNREVOKED}、{@link Certificate#STATUS_REVOKED}或{@link Certificate#STATUS_UNDETERMINED}等
	*/
	public int verifyWithOcsp(String ocspUrl,Certificate ocspCert)
			throws PkiException
	{
		logger.debug("Enter verifyWithOcsp(String ocspUrl,Certificate ocspCert),ocspUrl={}",ocspUrl);
		byte[] url;
		try {
			// Only UnsupportedEncodingException is caught, so a null ocspUrl throws
			// NullPointerException.
			url = ocspUrl.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("verifyWithOcsp(String ocspUrl,Certificate ocspCert) throw exception",e);
			logger.debug("Leave verifyWithOcsp(String ocspUrl,Certificate ocspCert)");
			throw new PkiException("UTF-8编码出错");
		}
		int status;
		if(ocspCert == null)
		{
			logger.debug("No OCSP Cert");
			// Handle 0 tells native code that no responder certificate was supplied.
			status = verifyWithOcsp(url,0);
		}
		else
			status = verifyWithOcsp(url,ocspCert.hCert);
		if(status==STATUS_REVOKED)	
		{
			revtime = Util.UTCTimeDecode(revtimevalue);		
			logger.debug("Revoked Time: {},Reason: {}",revtime,reason);
		}
		logger.debug("Leave verifyWithOcsp(String ocspUrl,Certificate ocspCert),return {}",status);
		return status;
	}

	/**
	* @brief 转换成java.security.cert.X509Certificate证书
	* @return 返回X509Certificate证书，失败返回null
	*/
	public X509Certificate toX509Certificate()
	{
		logger.debug("Enter toX509Certificate()");
		try
		{
			// Rebuilt from the cached DER with the standard X.509 factory on every call, so each
			// call returns a new object and still works after free; any failure gives null.
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			X509Certificate cert = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(der));
			logger.debug("Leave toX509Certificate()");
			return cert;
		}
		catch(Exception e)
		{
			logger.warn("toX509Certificate() catch exception",e);
			logger.debug("Leave toX509Certificate(),return null");
			return null;
		}	
	}

	/**
	 * Returns the first value of a possibly multi-valued DN attribute, e.g. only the first of
	 * several OU entries. It gives null when the lookup throws PkiException or yields no values.
	 */
	private String GetDNItem(int id)
	{
		String[] strs;
		try{
			strs = getMultipleValueAttribute(id);
		}catch(PkiException e)
		{
			return null;
		}
		if(strs.length>0)
			return strs[0];
		else
			return null;
	}

	/**
	* @brief 发证机构的国家代码
	* @return 返回{@link Certificate#ATTRIBUTE_ISSUER_C}属性的值
	*/
	public String getIssuerC()
	{
		logger.debug("Enter getIssuerC()");
		// All the issuer and subject DN getters go through GetDNItem, so they return null rather
		// than throw.
		String value = GetDNItem(ATTRIBUTE_ISSUER_C);
		logger.debug("Leave getIssuerC(),return {}",value);
		return value;
	}

	/**
	* @brief 判断发证机构的省(州)名
	* @return 返回{@link Certificate#ATTRIBUTE_ISSUER_ST}属性的值
	*/
	public String getIssuerST()
	{
		logger.debug("Enter getIssuerST()");
		String value = GetDNItem(ATTRIBUTE_ISSUER_ST);
		logger.debug("Leave getIssuerST(),return {}",value);
		return value;
	}

	/**
	* @brief 判断发证机构的城市名
	* @return 返回{@link Certificate#ATTRIBUTE_ISSUER_L}属性的值
	*/
	public String getIssuerL()
	{
		logger.debug("Enter getIssuerL()");
		String value = GetDNItem(ATTRIBUTE_ISSUER_L);
		logger.debug("Leave getIssuerL(),return {}",value);
		return value;
	}

	/**
	* @brief 发证机构组织名称
	* @return 返回{@link Certificate#ATTRIBUTE_ISSUER_O}属性的值
	*/
	public String getIssuerO()
	{
		logger.debug("Enter getIssuerO()");
		String value = GetDNItem(ATTRIBUTE_ISSUER_O);
		logger.debug("Leave getIssuerO(),return {}",value);
		return value;
	}

	/**
	* @brief 发证机构组织单位名称
	* @return 返回{@link Certificate#ATTRIBUTE_ISSUER_OU}属性的值
	*/
	public String getIssuerOU()
	{
		logger.debug("Enter getIssuerOU()");
		String value = GetDNItem(ATTRIBUTE_ISSUER_OU);
		logger.debug("Leave getIssuerOU(),return {}",value);
		return value;
	}

	/**
	* @brief 发证机构通用名称
	* @return 返回{@link Certificate#ATTRIBUTE_ISSUER_CN}属性的值
	*/
	public String getIssuerCN()
	{
		logger.debug("Enter getIssuerCN()");
		String value = GetDNItem(ATTRIBUTE_ISSUER_CN);
		logger.debug("Leave getIssuerCN(),return {}",value );
		return value;
	}

	/**
	* @brief 发证机构电子邮件地址
	* @return 返回{@link Certificate#ATTRIBUTE_ISSUER_EMAIL}属性的值
	*/
	public String getIssuerEmail()
	{
		logger.debug("Enter getIssuerEmail()");
		String value = GetDNItem(ATTRIBUTE_ISSUER_EMAIL);
		logger.debug("Leave getIssuerEmail(),return {}",value );
		return value;
	}

	/**
	* @brief 证书使用者所在国家或地区代码
	* @return 返回{@link Certificate#ATTRIBUTE_SUBJECT_C}属性的值
	*/
	public String getSubjectC()
	{
		logger.debug("Enter getSubjectC()");
		String value = GetDNItem(ATTRIBUTE_SUBJECT_C);
		logger.debug("Leave getSubjectC(),return {}",value );
		return value;
	}

	/**
	* @brief 判断证书使用者所在省(州)名称
	* @return 返回{@link Certificate#ATTRIBUTE_SUBJECT_ST}属性的值
	*/
	public String getSubjectST()
	{
		logger.debug("Enter getSubjectST()");
		String value = GetDNItem(ATTRIBUTE_SUBJECT_ST);
		logger.debug("Leave getSubjectST(),return {}",value );
		return value;
	}

	/**
	* @brief 判断证书使用者所在城市(地区)名称
	* @return 返回{@link Certificate#ATTRIBUTE_SUBJECT_L}属性的值
	*/
	public String getSubjectL()
	{
		logger.debug("Enter getSubjectL()");
		String value = GetDNItem(ATTRIBUTE_SUBJECT_L);
		logger.debug("Leave getSubjectL(),return {}",value );
		return value;
	}

	/**
	* @brief 证书使用者组织名称
	* @return 返回{@link Certificate#ATTRIBUTE_SUBJECT_O}属性的值
	*/
	public String getSubjectO()
	{
		logger.debug("Enter getSubjectO()");
		String value = GetDNItem(ATTRIBUTE_SUBJECT_O);
		logger.debug("Leave getSubjectO(),return {}",value );
		return value;
	}

	/**
	* @brief 证书使用者组织单位名称
	* @return 返回{@link Certificate#ATTRIBUTE_SUBJECT_OU}属性的值
	*/
	public String getSubjectOU()
	{
		logger.debug("Enter getSubjectOU()");
		String value = GetDNItem(ATTRIBUTE_SUBJECT_OU);
		logger.debug("Leave getSubjectOU(),return {}",value );
		return value;
	}

	/**
	* @brief 证书使用者通用名称
	* @return 返回{@link Certificate#ATTRIBUTE_SUBJECT_CN}属性的值
	*/
	public String getSubjectCN()
	{
		logger.debug("Enter getSubjectCN()");
		String value = GetDNItem(ATTRIBUTE_SUBJECT_CN);
		logger.debug("Leave getSubjectCN(),return {}",value );
		return value;
	}

	/**
	* @brief 证书使用者电子邮件地址
	* @return 返回{@link Certificate#ATTRIBUTE_SUBJECT_EMAIL}属性的值
	*/
	public String getSubjectEmail()
	{
		logger.debug("Enter getSubjectEmail()");
		String value = GetDNItem(ATTRIBUTE_SUBJECT_EMAIL);
		logger.debug("Leave getSubjectEmail(),return {}",value );
		return value;
	}

	/**
	* @brief 取证书序列号
	* @return 返回{@link Certificate#ATTRIBUTE_SN_HEX}属性的值
	*/
	public String getSerialNumber()
			throws PkiException
	{
		logger.debug("Enter getSerialNumber()");
		// Returns the hex form of the serial number; ATTRIBUTE_SN_DEC through getAttribute gives
		// the decimal form.
		String value = getAttribute(ATTRIBUTE_SN_HEX);
		logger.debug("Leave getSerialNumber(),return {}",value );
		return value;	
	}

	/**
	* @brief 判断证书是否在有效期内
	* @return 返回{@link Certificate#ATTRIBUTE_IN_VALIDITY}属性的值
	*/
	public boolean isInValidity()
	{
		logger.debug("Enter isInValidity()");
		try
		{
			// A nonzero value means the certificate is within its validity period; any exception
			// reads as false.
			long value = getIntegerAttribute(ATTRIBUTE_IN_VALIDITY);
			if( value != 0)
			{
				logger.debug("Leave isInValidity(),return true");
				return true;
			}
			logger.debug("Leave isInValidity(),return false");							
			return false;
		}
		catch(Exception e)
		{
			logger.warn("isInValidity() catch exception",e);
			logger.debug("Leave isInValidity(),return false");							
			return false;
		}
	}
	
	/**
	 * @brief 计算并返回指定算法的证书指纹
	 * @param algo 哈希算法,例如:
	 * 
	 * 		<br/>{@link PKI#ALGO_SHA1}:SHA1算法
	 * 		<br/>{@link PKI#ALGO_SHA256}:SHA256算法
	 * @return 返回计算得到的证书指纹
	*/
	public byte[] computeThumbprint(
			int algo
			)throws PkiException
	{
		logger.debug("Enter computeThumbprint(int algo),alog={}",algo);
		
		Hash hash = null;
		try
		{
			// Hashes the cached DER, so it still works after free. If the Hash constructor throws,
			// hash stays null and the finally block skips it; otherwise the Hash is freed even
			// when update or doFinal throws.
			hash = new Hash(algo);
			hash.update(der);
			byte[] value = hash.doFinal();
			logger.debug("Leave computeThumbprint(int algo)");
			return value;
		}
		finally
		{
			if( hash != null)
				hash.free();
		}	
	}
	
	/**
	 * @brief 将密钥对关联到证书
	 * @param keypair 密钥对
	 * @return 无返回值
	 */
	public void setKeyPair(KeyPair keypair) throws
			PkiException
	{
		logger.debug("Enter setKeyPair(KeyPair keypair)");
		
		if (keypair == null)
		{
			logger.debug("Leave setKeyPair(KeyPair keypair),keypair=null");
			throw new PkiException("KeyPair is null");
		}
		// An instance native given keypair's handle directly, so keypair must not be freed before
		// this call.
		setKeypair(hCert,keypair.hKeyPair);
		logger.debug("Leave setKeyPair(KeyPair keypair)");
	}
	
	void log(Logger logger)
	{
		// Writes the full PEM at debug level; getDefaultCertificate and buildCertPath call it
		// right after wrapping a handle.
		logger.debug(pem);
	}

	/**
	 * @brief 释放证书句柄
	 * @exception Throwable 如果发生错误则抛出异常
	 */
	protected void finalize()
			throws Throwable
	{
		try
		{
			// Releases the handle if the owner never called free; free's zero check makes this a
			// no-op after an explicit free. super.finalize still runs in the finally block if free
			// throws.
			synchronized( this )
			{
				free();			
			}
		}
		finally
		{
			super.finalize();
		}
	}
}
