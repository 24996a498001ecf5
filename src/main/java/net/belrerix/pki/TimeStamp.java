/*
 * Holds a timestamp backed by a native handle and reached in one of two ways. On the request path,
 * the no-argument constructor opens an empty handle and the setters copy the TSA address, hash
 * algorithm, policy and message imprint into it. getResponse then asks native code for a status
 * and, when granted, fills the cached time, serial number, policy, token and TSA certificate. On
 * the verify path, the constructors that take a token check it in native code against an optional
 * TSA certificate and fill the same fields at once. A non-null token marks a usable timestamp, and
 * free or finalize releases the handle and the certificate.
 */
package net.belrerix.pki;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeStamp
{
	/**
	 * The native methods below resolve only once this library is loaded, so it is loaded when the
	 * class initializes.
	 */
	static
	{
		System.loadLibrary("BelrerixJCrypto");
	}
	
	/**
	 * Native timestamp handle, where 0 means none or already freed; the setters and getResponse
	 * pass it on without checking for 0.
	 */
	private long hTimeStamp = 0;
	private String tsaName;
	private URL tsaURL;
	/**
	 * Cached copy of the native hash algorithm code, -1 until it is set or read back; setTsaName
	 * refreshes it from the handle.
	 */
	private int hashAlgo = -1;
	private String policy;
	private byte[] hash;
	/**
	 * Encoded timestamp from native code. Its presence means time, serialNumber and cert are
	 * valid, and it is reset to null whenever filling them fails.
	 */
	private byte[] token;
	private Date time;
	private Certificate cert;
	private String serialNumber;
	/**
	 * Before any response the status reads as a bad response.
	 */
	private int respStatus = RESP_STATUS_BADRESP;
	
	/**
	 * 读取时间戳响应消息BAD
	 */
	public static final int RESP_STATUS_BADRESP = -1;
	
	/**
	 * TSA证书有问题
	 */
	public static final int RESP_STATUS_BADTSACERT = -2;
	
	/**
	 * 生成时间戳成功
	 */
	public static final int RESP_STATUS_GRANTED = 0;
	
	/**
	 * 改变摘要后后生成时间戳
	 */
	public static final int RESP_STATUS_GRANTEDWITHMODS = 1;
	
	/**
	 * 拒绝接受请求
	 */
	public static final int RESP_STATUS_REJECTION = 2;
	
	/**
	 * 没有等待的时间戳请求
	 */
	public static final int RESP_STATUS_WAITING = 3;
	
	/**
	 * 指定证书即将废除的通知
	 */
	public static final int RESP_STATUS_REVOCATIONWARNING = 4;
	
	/**
	 * 指定的证书已经废除
	 */
	public static final int RESP_STATUS_REVOCATIONNOTIFICATION = 5;

	/**
	 * Setters take byte arrays already encoded in Java, and getTime, getSN and getPolicy return
	 * bytes that Java then decodes.
	 */
	private static native long newTimeStamp();
	private static native void freeTimeStamp(long hTimeStamp);
	private static native void setTSA(long hTimeStamp,byte[]tsa);
	private static native int getHashAlgo(long hTimeStamp);
	private static native void setHashAlgo(long hTimeStamp,int algo);
	private static native void setPolicy(long hTimeStamp,byte[]policy);
	private static native void setHashValue(long hTimeStamp,byte[]hashValue);
	private static native int getResp(long hTimeStamp);
	private static native byte[] getHashValue(long hTimeStamp);
	private static native byte[] getTime(long hTimeStamp);
	private static native byte[] getSN(long hTimeStamp);
	private static native long getCert(long hTimeStamp);
	private static native byte[] getToken(long hTimeStamp);
	private static native byte[] getPolicy(long hTimeStamp);
	
	/**
	 * Returns a new handle when the token passes the native check and 0 when it does not; an hCert
	 * of 0 means no TSA certificate was supplied.
	 */
	private static native long VerifyTimeStamp(byte[]timestamp,int offset,int length,long hCert);
	
	private final Logger logger = LoggerFactory.getLogger(TimeStamp.class);
	
	/**
	 * 创建实例
	 * 
	 * @throws PkiException
	 *             初始化异常
	 */
	public TimeStamp() throws PkiException
	{
		logger.debug("Enter TimeStamp()");
		// A zero handle means native allocation failed and the object could never be used, so the
		// constructor throws.
		hTimeStamp = newTimeStamp();
		if(hTimeStamp == 0)
		{
			logger.debug("Leave TimeStamp(),newTimeStamp=0");
			throw new JniException("New TimeStamp Fail");
		}
		logger.debug("Leave TimeStamp()");
	}
	
	/**
	 * 创建实例
	 * 
	 * @param token
	 *            时间戳
	 * @param cert
	 *            TSA证书
	 * @throws PkiException
	 *             初始化异常
	 */
	public TimeStamp(byte[]token,Certificate cert) throws PkiException
	{
		this(token,0,token.length,cert);
	}
	
	/**
	 * 创建实例
	 * 
	 * @param token
	 *            时间戳
	 * @param offset
	 *            数据偏移量
	 * @param length
	 *            数据长度
	 * @param cert
	 *            TSA证书
	 * @throws PkiException
	 *             初始化异常
	 */
	public TimeStamp(byte[]token,int offset,int length,Certificate cert) throws PkiException
	{
		logger.debug("Enter TimeStamp (byte[] token,int offset,int length,Certificate cert),offset={},length={}",offset,length);
		// A null certificate is passed as handle 0, so native code checks the token without a TSA
		// certificate from the caller.
		if(cert != null)
		{
			cert.log(logger);
			hTimeStamp = VerifyTimeStamp(token,offset,length,cert.hCert);
		}else
		{
			hTimeStamp = VerifyTimeStamp(token,offset,length,0);
		}
		if(hTimeStamp == 0)
		{
			logger.debug("Leave TimeStamp (byte[] token,int offset,int length,Certificate cert),VerifyTimeStamp=0");
			throw new JniException("验证时间戳失败");
		}
		// Reaching here means native verification succeeded, so the status is set to granted and
		// every field below is read from the handle now, not later by getResponse.
		respStatus = TimeStamp.RESP_STATUS_GRANTED;
		hashAlgo = getHashAlgo(hTimeStamp);
		hash = getHashValue(hTimeStamp);
		byte[] t = getTime(hTimeStamp);
		time = Util.UTCTimeDecode(t);
		byte[] sn = getSN(hTimeStamp);
		try {
			serialNumber = new String(sn,"UTF-8");
		} catch (UnsupportedEncodingException e1) {
			logger.error("TimeStamp (byte[] token,int offset,int length,Certificate cert) throw exception",e1);
			logger.debug("Leave TimeStamp (byte[] token,int offset,int length,Certificate cert)");
			throw new PkiException("时间戳序列号编码出错");
		}
		byte[] octs = getPolicy(hTimeStamp);
		try {
			policy = new String(octs,"UTF-8");
		} catch (UnsupportedEncodingException e1) {
			logger.error("TimeStamp (byte[] token,int offset,int length,Certificate cert) throw exception",e1);
			logger.debug("Leave TimeStamp (byte[] token,int offset,int length,Certificate cert)");
			throw new PkiException("时间戳策略编码出错");
		}
		this.token = getToken(hTimeStamp);
		// The token is already set at this point; if the certificate cannot be fetched or wrapped,
		// token is cleared again so the accessors keep reporting that there is no timestamp.
		long hCert = getCert(hTimeStamp);
		if(hCert == 0)
		{
			logger.debug("Leave TimeStamp (byte[] token,int offset,int length,Certificate cert),getCert=0");
			token = null;
			throw new PkiException("获取时间戳证书出错");
		}
		try{
			this.cert = new Certificate(hCert);
		}catch(PkiException e)
		{
			logger.error("TimeStamp (byte[] token,int offset,int length,Certificate cert) throw exception",e);
			logger.debug("Leave TimeStamp (byte[] token,int offset,int length,Certificate cert)");
			// Freed directly because no Certificate object took ownership of this handle.
			Certificate.freeCert(hCert);
			token = null;
			throw e;
		}
		logger.debug("Leave TimeStamp (byte[] token,int offset,int length,Certificate cert)");
	}
	
	/**
	 * 释放时间戳对象
	 * 时间戳证书等对象也会随之释放
	 */
	public void free()
	{
		logger.debug("Enter free()");
		// Guarded by the handle, so a second call, such as the one from finalize after an explicit
		// free, does nothing. Clearing token makes getTime, getSerialNumber and getTsaCertificate
		// throw afterwards.
		if(hTimeStamp != 0)
		{
			freeTimeStamp(hTimeStamp);
			hTimeStamp = 0;
			tsaName = null;
			tsaURL = null;
			hashAlgo = -1;
			policy = null;
			hash = null;
			token = null;
			time = null;
			if(cert != null)cert.free();
			cert = null;
		}
		logger.debug("Leave free()");
	}
	
	/**
	 * 获取时间戳服务器
	 * 
	 * @return 时间戳服务器目录名
	 */
	public String getTsaName()
	{
		logger.debug("Enter getTsaName()");
		logger.debug("Leave getTsaName(),return {}",tsaName);
		return tsaName;
	}

	/**
	 * 设置时间戳服务器
	 * 
	 * @param name
	 *            时间戳服务器目录名
	 * @throws PkiException
	 *             参数出错
	 */
	public void setTsaName(String name) throws PkiException
	{
		logger.debug("Enter setTsaName(String name),name={}",name);
		byte[]octs;
		try {
			octs = name.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("setTsaName(String name) throw exception",e);
			logger.debug("Leave setTsaName(String name)");
			throw new PkiException("UTF-8编码出错");
		}
		// setTsaURL writes through the same native setter, so the handle holds whichever of the
		// two ran last, while both Java fields keep their own values.
		setTSA(hTimeStamp,octs);
		tsaName = name;
		// Re-reads the hash algorithm from the handle after the TSA is set, so getHashAlgorithm
		// matches the native state; setTsaURL does not do this.
		hashAlgo = getHashAlgo(hTimeStamp);
		logger.debug("Leave setTsaName(String name),hashAlgo={}",hashAlgo);
	}

	/**
	 * 获取时间戳服务器
	 * 
	 * @return 时间戳服务器地址
	 */
	public URL getTsaURL()
	{
		logger.debug("Enter getTsaURL()");
		logger.debug("Leave getTsaURL(),return {}",tsaURL);
		return tsaURL;
	}

	/**
	 * 设置时间戳服务器
	 * 
	 * @param url
	 *            时间戳服务器地址
	 * @throws PkiException
	 *             参数出错
	 */
	public void setTsaURL(String url) throws PkiException
	{
		try {
			// A malformed string is reported as PkiException instead of MalformedURLException.
			setTsaURL(new URL(url));
		} catch (MalformedURLException e) {
			logger.error("setTsaURL(String url) throw exception",e);
			throw new PkiException("错误的URL");
		}
	}
	
	/**
	 * 设置时间戳服务器
	 * 
	 * @param url
	 *            时间戳服务器地址
	 * @throws PkiException
	 *             参数出错
	 */
	public void setTsaURL(URL url) throws PkiException
	{
		logger.debug("Enter setTsaURL(URL url),url={}",url);
		byte[]octs;
		try {
			octs = url.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("setTsaURL(URL url) throw exception",e);
			logger.debug("Leave setTsaURL(URL url),url={}");
			throw new PkiException("UTF-8编码出错");
		}
		setTSA(hTimeStamp,octs);
		tsaURL = url;
		logger.debug("Leave setTsaURL(URL url),url={}");
	}

	/**
	 * 获取哈希算法
	 * 
	 * @return 哈希算法,返回值参见类MessageDigest常量定义,可能值:
	 *	<li>MessageDigest.MD5</li>
	 *	<li>MessageDigest.SHA1</li>
	 *	<li>MessageDigest.SHA224</li>
	 *	<li>MessageDigest.SHA256</li>
	 *	<li>MessageDigest.SHA384</li>
	 *	<li>MessageDigest.SHA512</li>
	 *	<li>MessageDigest.SM3</li>
	 */
	public int getHashAlgorithm()
	{
		logger.debug("Enter getHashAlgorithm()");
		logger.debug("Leave getHashAlgorithm(),return {}",hashAlgo);
		return hashAlgo;
	}

	/**
	 * 设置哈希算法
	 * 
	 * @param algo
	 *            哈希算法,返回值参见类MessageDigest常量定义,可能值:
	 *	<li>MessageDigest.MD5</li>
	 *	<li>MessageDigest.SHA1</li>
	 *	<li>MessageDigest.SHA224</li>
	 *	<li>MessageDigest.SHA256</li>
	 *	<li>MessageDigest.SHA384</li>
	 *	<li>MessageDigest.SHA512</li>
	 *	<li>MessageDigest.SM3</li>
	 * @throws PkiException
	 *             参数出错
	 */
	public void setHashAlgorithm(int algo) throws PkiException
	{
		logger.debug("Enter setHashAlgorithm(int algo),algo={}",algo);
		// The native setter runs first, so the cached value changes only if that call returns
		// normally.
		setHashAlgo(hTimeStamp,algo);
		hashAlgo = algo;
		logger.debug("Leave setHashAlgorithm(int algo)");
	}
	
	/**
	 * 获取时间戳策略
	 * 
	 * @return 策略
	 */
	public String getPolicy()
	{
		logger.debug("Enter getPolicy()");
		logger.debug("Leave getPolicy(),return {}",policy);
		return policy;
	}

	/**
	 * 设置时间戳策略
	 * 
	 * @param policy
	 *            策略
	 * @throws PkiException
	 *             参数出错
	 */
	public void setPolicy(String policy) throws PkiException
	{
		logger.debug("Enter setPolicy(String policy),policy={}",policy);
		byte[]octs;
		try {
			// Encoded as ASCII here, while a policy read back from a response or a verified token
			// is decoded as UTF-8.
			octs = policy.getBytes("ASCII");
		} catch (UnsupportedEncodingException e1) {
			logger.error("setPolicy(String policy) throw exception",e1);
			logger.debug("Leave setPolicy(String policy)");
			throw new PkiException("ASCII编码出错");
		}
		setPolicy(hTimeStamp,octs);
		this.policy = policy;
		logger.debug("Leave setPolicy(String policy)");
	}
	
	/**
	 * 获取待时间戳的摘要
	 * 
	 * @return 摘要
	 */
	public byte[]getMessageImprint()
	{
		logger.debug("Enter getMessageImprint()");
		logger.debug("Leave getMessageImprint()");
		return hash;
	}

	/**
	 * 设置待时间戳的摘要
	 * 
	 * @param data
	 *            摘要
	 * @param offset
	 *            数据偏移量
	 * @param length
	 *            数据长度
	 * @throws PkiException
	 *             参数出错
	 */
	public void setMessageImprint(byte[]data,int offset,int length) throws PkiException
	{
		logger.debug("Enter setMessageImprint(byte[] data,int offset,int length),offset={},length={}",offset,length);
		// Copies exactly length bytes starting at offset into a new array; for example, offset 2
		// and length 3 take data[2], data[3] and data[4]. A slice out of range throws
		// ArrayIndexOutOfBoundsException before the native call, so the stored hash stays
		// unchanged.
		byte[] hash = new byte[length];
		for(int i=0,j=offset;i<length;i++,j++)hash[i] = data[j];
		setHashValue(hTimeStamp,hash);
		// Keeps the copy that was sent to native code, so later changes to the caller's array do
		// not affect it.
		this.hash = hash;
		logger.debug("Leave setMessageImprint(byte[] data,int offset,int length)");
	}
	
	/**
	 * 设置待时间戳的摘要
	 * 
	 * @param data
	 *            摘要
	 * @throws PkiException
	 *             参数出错
	 */
	public void setMessageImprint(byte[]data) throws PkiException
	{
		setMessageImprint(data,0,data.length);
	}
	
	/**
	 * 获取时间戳
	 * 
	 * @return 时间戳(DER编码)
	 */
	public byte[] getToken() 
	{
		logger.debug("Enter getToken()");
		logger.debug("Leave getToken()");
		return token;
	}
	
	/**
	 * 生成或验证时间戳
	 * 
	 * @return 时间戳请求结果，参见timeStamp常量定义
	 * @throws PkiException
	 *             响应时间戳异常
	 */
	public int getResponse() throws PkiException
	{
		logger.debug("Enter getResponse()");
		// Once a token exists, the stored status is returned without calling native code again.
		// After a status that is not granted, token stays null, so the next call asks native code
		// again.
		if(token != null)
		{
			logger.debug("Leave getResponse(),return {}",respStatus);
			return respStatus;
		}
		respStatus = getResp(hTimeStamp);
		// Only granted and granted-with-mods carry a timestamp; for these, the fields are read in
		// the same order as in the verifying constructor, and any other status is returned with
		// token still null.
		if((respStatus == TimeStamp.RESP_STATUS_GRANTED)
			|| (respStatus == TimeStamp.RESP_STATUS_GRANTEDWITHMODS))
		{
			byte[] t = getTime(hTimeStamp);
			time = Util.UTCTimeDecode(t);
			logger.debug("TimeStamp={}",time);
			byte[] sn = getSN(hTimeStamp);
			try {
				serialNumber = new String(sn,"UTF-8");
			} catch (UnsupportedEncodingException e1) {
				logger.error("getResponse() throw exception",e1);
				logger.debug("Leave getResponse()");
				throw new PkiException("时间戳序列号编码出错");
			}
			byte[] octs = getPolicy(hTimeStamp);
			try {
				policy = new String(octs,"UTF-8");
			} catch (UnsupportedEncodingException e1) {
				logger.error("getResponse() throw exception",e1);
				logger.debug("Leave getResponse()");
				throw new PkiException("时间戳策略编码出错");
			}
			token = getToken(hTimeStamp);
			long hCert = getCert(hTimeStamp);
			if(hCert == 0)
			{
				logger.debug("Leave getResponse(),getCert=0");
				token = null;
				throw new PkiException("获取时间戳证书出错");
			}
			try{
				cert = new Certificate(hCert);
			}catch(PkiException e)
			{
				logger.error("getResponse() throw exception",e);
				logger.debug("Leave getResponse()");
				Certificate.freeCert(hCert);
				token = null;
				throw e;
			}
		}
		logger.debug("Leave getResponse(),return {}",respStatus);
		return respStatus;
	}

	/**
	 * 获取时间戳时间
	 * 
	 * @return 时间戳时间
	 * @throws PkiException
	 *             没有时间戳
	 */
	public Date getTime() throws PkiException
	{
		logger.debug("Enter getTime()");
		if(token == null)
		{
			logger.error("no timestamp token");
			logger.debug("Leave getTime()");
			throw new PkiException("没有时间戳");
		}
		logger.debug("Leave getTime(),return {}",time);
		return time;
	}
	
	/**
	 * 获取时间戳证书
	 * 
	 * @return 时间戳证书
	 * @throws PkiException
	 *             没有时间戳
	 */
	public Certificate getTsaCertificate() throws PkiException
	{
		logger.debug("Enter getTsaCertificate()");
		if(token == null)
		{
			logger.error("no timestamp token");
			logger.debug("Leave getTsaCertificate()");
			throw new PkiException("没有时间戳");
		}
		Certificate tsaCert;
		try{
			// Returns a clone instead of the held certificate, which free releases; if cloning is
			// not supported, the method returns null instead of throwing.
			tsaCert = (Certificate)cert.clone();
		}catch(CloneNotSupportedException e)
		{
			logger.warn("Leave getTsaCertificate(),catch exception,return null",e);
			return null;
		}
		logger.debug("Leave getTsaCertificate()");
		if(tsaCert != null)tsaCert.log(logger);
		return tsaCert;
	}
	
	/**
	 * 获取时间戳序列号
	 * 
	 * @return 时间戳序列号
	 * @throws PkiException
	 *             没有时间戳
	 */
	public String getSerialNumber() throws PkiException
	{
		logger.debug("Enter getSerialNumber()");
		if(token == null)
		{
			logger.error("no timestamp token");
			logger.debug("Leave getSerialNumber()");
			throw new PkiException("没有时间戳");
		}
		logger.debug("Leave getSerialNumber(),return {}",serialNumber);
		return serialNumber;
	}
	
	/**
	 * Calls free at collection so that a forgotten instance still returns its native handle and
	 * certificate; super.finalize runs even if free throws.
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
