/*
 * Wraps a native signing library so that one object either signs or verifies with a fixed
 * algorithm code. The KeyPair constructor sets signing mode and the PublicKey constructor sets
 * verifying mode. Each constructor clones its key and opens one native context from it, and isSign
 * decides which context and key later calls use. Data is streamed through update and finished with
 * sign or verify, while signHash and verifyHash work on a digest the caller has already computed,
 * using the held key directly. free, or finalize at collection, releases the context and the
 * cloned key.
 */
package net.belrerix.pki;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 该类提供PKI签名和验证签名的API。
 *
 */
public class Signature
{
	/**
	 * The native methods below resolve only once this library is loaded, so it is loaded when the
	 * class initializes, before any constructor can run.
	 */
	static
	{
		System.loadLibrary("BelrerixJCrypto");
	}
	
	/**
	 * Algorithm code chosen at construction, one of the constants below; free resets it to -1, so
	 * getAlgorithm reports -1 once the object is released.
	 */
	private int algo = -1;
	/**
	 * Fixed by the constructor: true means hSign and keyPair are in use, false means hVerify and
	 * pubKey are; a call meant for the other mode throws PkiException.
	 */
	private boolean isSign = true;
	/**
	 * Native context handles, where 0 means not opened or already freed; each public method checks
	 * for 0 before passing a handle to native code.
	 */
	private long hSign = 0;
	private long hVerify = 0;
	/**
	 * Clones owned by this object and freed along with the native context; the key the caller
	 * passed in is not freed here.
	 */
	private KeyPair keyPair = null;
	private PublicKey pubKey = null;
	
	/**
	 * MD5withRSA
	 */
	public static final int MD5WITHRSA = 1;

	/**
	 * SHA1withRSA
	 */
	public static final int SHA1WITHRSA = 2;

	/**
	 * SHA224withRSA
	 */
	public static final int SHA224WITHRSA = 3;

	/**
	 * SHA256withRSA
	 */
	public static final int SHA256WITHRSA = 4;

	/**
	 * SHA384withRSA
	 */
	public static final int SHA384WITHRSA = 5;

	/**
	 * SHA512withRSA
	 */
	public static final int SHA512WITHRSA = 6;

	/**
	 * MD5
	 */
	public static final int MD5WITHRSA_NOHASHID = 7;

	/**
	 * SHA1
	 */	
	public static final int SHA1WITHRSA_NOHASHID = 8;

	/**
	 * SHA224
	 */
	public static final int SHA224WITHRSA_NOHASHID = 9;

	/**
	 * SHA256
	 */
	public static final int SHA256WITHRSA_NOHASHID = 10;

	/**
	 * SHA384
	 */
	public static final int SHA384WITHRSA_NOHASHID = 11;

	/**
	 * SHA512
	 */
	public static final int SHA512WITHRSA_NOHASHID = 12;

	/**
	 * SHA1withDSA
	 */	
	public static final int DSAWITHSHA1 = 13;

	/**
	 * SHA224withDSA
	 */
	public static final int DSAWITHSHA224 = 14;

	/**
	 * SHA256withDSA
	 */
	public static final int DSAWITHSHA256 = 15;
	
	/**
	 * SHA1withECDSA
	 */
	public static final int ECDSAWITHSHA1 = 16;
	
	/**
	 * SHA224withECDSA
	 */
	public static final int ECDSAWITHSHA224 = 17;
	
	/**
	 * SHA256withECDSA
	 */
	public static final int ECDSAWITHSHA256 = 18;
	
	/**
	 * SHA384withECDSA
	 */
	public static final int ECDSAWITHSHA384 = 19;
	
	/**
	 * SHA512withECDSA
	 */
	public static final int ECDSAWITHSHA512 = 20;

	/**
	 * SSL_RSA
	 */
	public static final int SSL_RSA = 21;

	/**
	 * SM3withECDSA
	 */
	public static final int ECDSAWITHSM3 = 23;

	/**
	 * SM3withRSA_NoHashID
	 */
	public static final int SM3WITHRSA_NOHASHID = 24;

	/**
	 * SM3WITHSM2
	 */
	public static final int SM3WITHSM2 = 25;

	/**
	 * SHA1WITHSM2
	 */
	public static final int SHA1WITHSM2 = 26;

	/**
	 * SHA224WITHSM2
	 */
	public static final int SHA224WITHSM2 = 27;

	/**
	 * SHA256WITHSM2
	 */
	public static final int SHA256WITHSM2 = 28;

	/**
	 * SHA384WITHSM2
	 */
	public static final int SHA384WITHSM2 = 29;

	/**
	 * SHA512WITHSM2
	 */
	public static final int SHA512WITHSM2 = 30;

	/**
	 * SM3withRSA_HashID
	 */
	public static final int SM3WITHRSA = 31;

	/**
	 * RSASSA_PKCS1_V1_5
	 */
	public static final int RSASSA_PKCS1_V1_5 = 32;
	
	/**
	 * Native entry points take raw handles as longs; the keyPair and pubKey arguments are the
	 * hKeyPair and hPublicKey handles of the cloned key objects.
	 */
	private static native long NewSign(int algo,long keyPair);
	private static native long NewVerify(int algo,long pubKey);
	private static native void SignUpdate(long hSign,byte[]data,int offset,int length);
	private static native void VerifyUpdate(long hVerify,byte[]data,int offset,int length);
	private static native byte[] SignFinal(long hSign);
	private static native byte[] SignHash(int algo,long keyPair,byte[]hash);
	private static native boolean VerifyFinal(long hVerify,byte[]signature);
	private static native boolean VerifyHash(int algo,long pubKey,byte[]hash,byte[]signature);

	private static native void freeSign(long hSign);
	private static native void freeVerify(long hVerify);

	private final Logger logger = LoggerFactory.getLogger(Signature.class);
	
	/**
	 * 创建实例
	 * 
	 * @param algo
	 *            签名验证算法
	 * @param pubKey
	 *            验证签名公钥
	 * @throws PkiException
	 *             初始化异常
	 */
	public Signature(int algo,PublicKey pubKey) throws PkiException
	{
		logger.debug("Enter Signature(int algo,PublicKey pubKey),algo={}",algo);
		this.isSign = false;
		this.algo = algo;
		try{
			// Cloning gives this object its own key to free later; a clone failure becomes a
			// PkiException before any native context exists.
			this.pubKey = (PublicKey)pubKey.clone();
		}catch(CloneNotSupportedException e)
		{
			logger.debug("Leave Signature(int algo,PublicKey pubKey),pubKey.clone Fail",e);
			throw new PkiException("PublicKey clone fail");
		}
		try{
			hVerify = NewVerify(algo,this.pubKey.hPublicKey);
			if (hVerify == 0){
				logger.error("NewVerify Fail");
				throw new JniException("NewVerify fail");
			}
			logger.debug("Leave Signature(int algo,PublicKey pubKey)");
		}catch(PkiException e)
		{
			// On a PkiException the cloned key is freed and cleared before the exception is
			// rethrown, so a failed construction leaves no key held by the half-built object.
			logger.error("Signature(int algo,PublicKey pubKey) throw exception",e);
			logger.debug("Leave Signature(int algo,PublicKey pubKey)");
			if(this.pubKey != null)
			{
				this.pubKey.free();
				this.pubKey = null;
			}
			throw e;
		}
	}

	/**
	 * 创建实例
	 * 
	 * @param algo
	 *            签名算法
	 * @param keyPair
	 *            签名公私钥对
	 * @throws PkiException
	 *             初始化异常
	 */
	public Signature(int algo,KeyPair keyPair) throws PkiException
	{
		logger.debug("Enter Signature(int algo,KeyPair keyPair),algo={}",algo);
		if(keyPair != null)keyPair.log(logger);
		this.isSign = true;
		this.algo = algo;
		try{
			this.keyPair = (KeyPair)keyPair.clone();
		}catch(CloneNotSupportedException e)
		{
			logger.error("Leave Signature(int algo,KeyPair keyPair),keyPair.clone Fail",e);
			throw new PkiException("keyPair clone fail");
		}
		try{
			// Mirrors the verifying constructor: the native signing context is built from the
			// algorithm code and the cloned key pair's handle, and a zero result is treated as
			// failure.
			hSign = NewSign(algo,this.keyPair.hKeyPair);
			if(hSign == 0){
				logger.error("NewSign Fail");
				throw new JniException("NewSign fail");
			}
			logger.debug("Leave Signature(int algo,KeyPair keyPair)");
		}catch(PkiException e)
		{
			logger.error("Signature(int algo,KeyPair keyPair) throw exception",e);
			logger.debug("Leave Signature(int algo,KeyPair keyPair)");
			if(this.keyPair != null){
				this.keyPair.free();
				this.keyPair = null;
			}
			throw e;
		}
	}
	
	/**
	 * 释放签名对象
	 * 初始化的密钥等对象也会随之释放
	 */
	public void free()
	{
		logger.debug("Enter free()");
		// Only the current mode's resources can be set, so only that branch releases anything.
		// Zeroing each handle and nulling each key makes repeated calls, including the one from
		// finalize, do nothing further.
		if(isSign)
		{
			if(hSign != 0)
			{
				freeSign(hSign);
				hSign = 0;
			}
			if(keyPair != null){
				keyPair.free();
				keyPair = null;
			}
		}else{
			if(hVerify != 0)
			{
				freeVerify(hVerify);
				hVerify = 0;
			}
			if(pubKey != null)
			{
				pubKey.free();
				pubKey = null;
			}
		}
		algo = -1;
		logger.debug("Leave free()");
	}

	/**
	 * 获取签名、验证签名算法
	 * 
	 * @return 返回值见本类的常量定义
	 */
	public int getAlgorithm()
	{
		logger.debug("Enter getAlgorithm()");
		logger.debug("Leave getAlgorithm(),return {}",algo);
		return algo;
	}
	
	/**
	 * 更新签名、验证签名摘要
	 * 
	 * @param data
	 *            原文
	 * @param offset
	 *            数据偏移量
	 * @param length
	 *            数据长度
	 * @throws PkiException
	 *             更新异常
	 */
	public void update(byte[]data,int offset,int length) throws PkiException
	{
		logger.debug("Enter update(byte[]data,int offset,int length),offset={},length={}",offset,length);
		// Each call feeds one more slice into the open native context of the current mode; offset
		// and length are handed to the native call as given.
		if(isSign)
		{
			if(hSign == 0)throw new PkiException("没有初始化签名");
			SignUpdate(hSign,data,offset,length);
		}else{
			if(hVerify == 0)throw new PkiException("没有初始化验证签名");
			VerifyUpdate(hVerify,data,offset,length);
		}
		logger.debug("Leave update(byte[]data,int offset,int length)");
	}
	
	/**
	 * 更新签名、验证签名摘要
	 * 
	 * @param data
	 *            原文
	 * @throws PkiException
	 *             更新异常
	 */
	public void update(byte[]data) throws PkiException
	{
		update(data,0,data.length);
	}
	
	/**
	 * 签名结束
	 * 
	 * @return 数字签名数据
	 * @throws PkiException
	 *             数字签名异常
	 */
	public byte[] sign() throws PkiException
	{
		logger.debug("Enter sign()");
		if(!isSign)throw new PkiException("不是进行签名");
		if(hSign == 0)throw new PkiException("没有初始化签名");
		// Completes the digest built up by earlier update calls on hSign and returns the signature
		// bytes produced by native code.
		byte[]signature = SignFinal(hSign);
		logger.debug("Leave sign()");
		return signature;
	}
	
	/**
	 * 签名摘要
	 * 
	 * @param hash
	 *            摘要数据
	 * @return 数字签名数据
	 * @throws PkiException
	 *             签名异常
	 */
	public byte[] signHash(byte[]hash) throws PkiException
	{
		logger.debug("Enter signHash(byte[] hash),hashLen={}",hash.length);
		if(!isSign)throw new PkiException("不是进行签名");
		if(keyPair == null)throw new PkiException("没有初始化签名");
		// Signs a digest the caller already computed in a single call, bypassing hSign and any
		// data fed through update; this is why keyPair is checked here instead of hSign.
		byte[]signature = SignHash(algo,keyPair.hKeyPair,hash);
		logger.debug("Leave signHash(byte[] hash)");
		return signature;
	}
	
	/**
	 * 验证签名
	 * 
	 * @param signature
	 *            签名
	 * @return 验证结果
	 * @throws PkiException
	 *             验证签名异常
	 */
	public boolean verify(byte[] signature) throws PkiException
	{
		logger.debug("Enter verify(byte[] signature),signatureLen={}",signature.length);
		if(isSign)throw new PkiException("不是进行验证签名");
		if(hVerify == 0)throw new PkiException("没有初始化验证签名");
		// Checks the signature against the data built up on hVerify by earlier update calls, and
		// returns the boolean outcome from native code.
		boolean ret = VerifyFinal(hVerify,signature);
		logger.debug("Leave verify(byte[] signature),return {}",ret);
		return ret;
	}

	/**
	 * 验证摘要签名
	 * 
	 * @param hash
	 *            摘要数据
	 * @param signature
	 *            签名
	 * @return 验证结果
	 * @throws PkiException
	 *             验证签名异常
	 */
	public boolean verifyHash(byte[] hash,byte[] signature) throws PkiException
	{
		logger.debug("Enter verifyHash(byte[] hash,byte[] signature),hashLen={},signatureLen={}",hash.length,signature.length);
		if(isSign)throw new PkiException("不是进行验证签名");
		if(pubKey == null)throw new PkiException("没有初始化验证签名");
		// Like signHash, this uses only the algorithm code and the cloned public key's handle,
		// independent of hVerify and of any update calls.
		boolean ret = VerifyHash(algo,pubKey.hPublicKey,hash,signature);
		logger.debug("Leave verifyHash(byte[] hash,byte[] signature),retrun {}",ret);
		return ret;
	}

	/**
	 * Calls free at collection so that an instance the caller never freed still returns its native
	 * resources; super.finalize runs even if free throws.
	 */
	protected void finalize() throws java.lang.Throwable {
		try {
			synchronized (this) {
				free();
			}
		} finally {
			super.finalize();
		}
	}	
}
