/*
 * Computes a keyed MAC through a native handle. The public constructor creates the handle for an
 * algorithm and key, update() feeds data in pieces, doFinal() returns the result, and free()
 * releases the handle. computeMac() runs the whole sequence for one buffer and frees the handle in
 * a finally block.
 */
package net.belrerix.pki;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 消息认证码
 */
public class Mac {
	static {
		System.loadLibrary("BelrerixJCrypto");
	}

	/**
	 * 消息认证码算法-HMAC-MD5算法
	 */
	public final static int HMAC_MD5 = 0x00020000;

	/**
	 * 消息认证码算法-HMAC-SHA1算法
	 */
	public final static int HMAC_SHA1 = 0x00040000;

	/**
	 * 消息认证码算法-HMAC-SHA224算法
	 */
	public final static int HMAC_SHA224 = 0x00060000;

	/**
	 * 消息认证码算法-HMAC-SHA256算法
	 */
	public final static int HMAC_SHA256 = 0x00080000;

	/**
	 * 消息认证码算法-HMAC-SHA384算法
	 */
	public final static int HMAC_SHA384 = 0x000A0000;

	/**
	 * 消息认证码算法-HMAC-SHA512算法
	 */
	public final static int HMAC_SHA512 = 0x000C0000;
	/**
	 * 消息认证码算法-HMAC-SM3算法
	 */
	public final static int HMAC_SM3 = 0x00100000;

	/**
	 * MAC系统句柄
	 */
	private long hMac;

	/**
	 * MAC算法
	 */
	private int algo;

	/**
	 * MAC结果长度
	 */
	private int macLength;

	/**
	 * One logger per instance, used only for Enter and Leave tracing.
	 */
	private final Logger logger = LoggerFactory.getLogger(Mac.class);

	private static native long newMac(int algo, byte[] key);

	static native void freeMac(long hMac);

	private static native void update(long hMac, byte[] data, int offset, int length);

	private static native byte[] mac(long hMac);

	private static native int getMacLen(long hMac);

	/**
	 * Wraps an existing handle; the length is read before the handle is stored, so an exception
	 * from getMacLen leaves the handle with the caller.
	 */
	Mac(long hMac, int algo) {
		this.algo = algo;
		this.macLength = getMacLen(hMac);
		this.hMac = hMac;
	}

	/**
	 * 初始化MAC运算
	 *
	 * @param algo MAC算法
	 * @param key  密钥
	 * @throws PkiException
	 */
	public Mac(int algo, byte[] key) throws PkiException {
		logger.debug("Enter Mac(int algo,byte[] key),algo={}", algo);
		hMac = newMac(algo, key);
		// A 0 handle, for example from an unsupported algorithm or an unusable key, is reported as
		// JniException and no object is built.
		if (hMac == 0) {
			logger.debug("Leave Mac(int algo,byte[] key),newMac=0");
			throw new JniException("Create Mac Fail");
		}
		this.algo = algo;
		this.macLength = getMacLen(hMac);
		logger.debug("Leave Mac(int algo,byte[] key)");
	}

	/**
	 * 释放MAC对象
	 */
	public void free() {
		logger.debug("Enter free()");
		if (hMac != 0) {
			freeMac(hMac);
			hMac = 0;
			// After free(), getAlgorithm() reports -1, while getMacLength() still returns the
			// cached length.
			algo = -1;
		}
		logger.debug("Leave free()");
	}

	/**
	 * 获取MAC算法
	 *
	 * @return MAC算法
	 */
	public int getAlgorithm() {
		logger.debug("Enter getAlgorithm()");
		logger.debug("Leave getAlgorithm(),return {}", algo);
		return algo;
	}

	/**
	 * 获取MAC结果长度
	 *
	 * @return MAC结果长度
	 */
	public int getMacLength() {
		logger.debug("Enter getMacLength()");
		logger.debug("Leave getMacLength(),return {}", macLength);
		return macLength;
	}

	/**
	 * 分段计算MAC
	 *
	 * @param data   数据段
	 * @param offset 数据段开始位置
	 * @param length 数据段长度
	 * @throws PkiException
	 */
	public void update(byte[] data, int offset, int length) throws PkiException {
		logger.debug("Enter update(byte[]data,int offset,int length),offset={},length={}",
				offset, length);
		update(hMac, data, offset, length);
		logger.debug("Level update(byte[]data,int offset,int length)");
	}

	/**
	 * 分段计算MAC
	 *
	 * @param data 数据段
	 * @throws PkiException
	 */
	public void update(byte[] data) throws PkiException {
		// Feeds the whole array; a null data throws NullPointerException at data.length.
		update(data, 0, data.length);
	}

	/**
	 * 完成MAC运算
	 *
	 * @return MAC结果
	 * @throws PkiException
	 */
	public byte[] doFinal() throws PkiException {
		logger.debug("Enter doFinal()");
		byte[] data = mac(hMac);
		logger.debug("Leave doFinal()");
		return data;
	}

	/**
	 * MAC运算
	 *
	 * @param algo MAC算法
	 * @param key  密钥
	 * @param data 数据
	 * @return MAC结果
	 * @throws PkiException
	 */
	public static byte[] computeMac(int algo, byte[] key, byte[] data) throws PkiException {
		Mac mac = null;
		try {
			mac = new Mac(algo, key);
			mac.update(data);
			return mac.doFinal();
		} finally {
			// mac is null only when the constructor threw, in which case there is no handle to
			// free.
			if (mac != null)
				mac.free();
		}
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
}
