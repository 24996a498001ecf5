package net.belrerix.pki;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Base64编码或解码
 * </p>
 * 该类采用算法为Base64的编码或解码，本类提供编码解码的方法主要是基于Base64来实现，提供了两种编码解码的实现方法。<br>
 * 第一种用一个静态的encode或者decode方法来实现编码和解码，第二种方法用实例化对象的方型来实现编码和解码
 */
public class Base64 {
	/**
	 * Native handle of the codec; 0 means not created or already released, and free() resets it to
	 * 0 so a second free is a no-op.
	 */
	private long hBase64;

	// 私有变量，声明一个logger对象，用作日志记录
	private final Logger logger = LoggerFactory.getLogger(Base64.class);

	private static native long newBase64(boolean enc, int flag);

	private static native void freeBase64(long hBase64);

	private static native byte[] update(long hBase64, byte[] data, int offset,
			int length);

	private static native byte[] doFinal(long hBase64);

	/**
	 * 编码时不插入换行
	 */
	public static final int ENCODE_NO_NL = 1;
	/**
	 * 严格解码模式
	 */
	public static final int DECODE_STRICT = 2;

	/**
	 * <p>
	 * 构造方法
	 * </p>
	 * 
	 * @param enc
	 *            true编码，false解码
	 * @param flag
	 *            编码或者解码的标志 :ENCODE_NO_NL 或者 DECODE_STRICT
	 * @throws PkiException
	 * 
	 */
	public Base64(boolean enc, int flag) throws PkiException {
		logger.debug("Enter Base64(boolean enc,int flag),enc={},flag={}", enc,
				flag);
		// The native side signals failure with a 0 handle, so a 0 is turned into an exception here
		// rather than leaving an unusable object.
		hBase64 = newBase64(enc, flag);
		if (hBase64 == 0) {
			logger.debug("Leave Base64(boolean enc,int flag),newBase64 return null");
			throw new PkiException("New Base64 Fail");
		}
		logger.debug("Leave Base64(boolean enc,int flag)");
	}

	/**
	 *
	 * <p>
	 * 释放Base64对象(SDK)
	 * </p>
	 * 
	 */
	public void free() {
		logger.debug("Enter free()");
		if (hBase64 != 0) {
			freeBase64(hBase64);
			hBase64 = 0;
		}
		logger.debug("Leave free()");
	}

	/**
	 * <p>
	 * 编解码数据
	 * </p>
	 * 
	 * @param data
	 *            待处理的数据
	 * @param offset
	 *            指定从数据的那个位置开始处理
	 * @param length
	 *            待处理数据的长度
	 * @return 处理后的数据
	 * @throws PkiException
	 */
	public byte[] update(byte[] data, int offset, int length)
			throws PkiException {
		logger.debug(
				"Enter update(byte[] data,int offset,int length),offest={},length={}",
				offset, length);
		// Output may be shorter than the input slice, since bytes that do not yet form a full
		// group are held natively until doFinal().
		byte[] out = update(hBase64, data, offset, length);
		logger.debug("Level update(byte[] data,int offset,int length)");
		return out;
	}

	/**
	 * <p>
	 * 对data中的数据进行编解码 (SDK)
	 * </p>
	 * 
	 * @param data
	 *            待编解码的数据
	 * @return 处理后的数据
	 * @throws PkiException
	 */
	public byte[] update(byte[] data) throws PkiException {
		return update(data, 0, data.length);
	}

	/**
	 * <p>
	 * 对剩余数据编解码
	 * </p>
	 * 
	 * @return 返回编码或者解码后的数据
	 * @throws PkiException
	 */
	public byte[] doFinal() throws PkiException {
		logger.debug("Enter doFinal()");
		// Flushes whatever update() held back; callers must join this result after all update()
		// output.
		byte[] out = doFinal(hBase64);
		logger.debug("Level doFinal()");
		return out;
	}

	/**
	 * <p>
	 * 对数据进行Base64编码
	 * </p>
	 * 该方法逐次从data中取出参数offset开始的连续length个字节的数据进行编码
	 * 
	 * @param flag
	 *            编码标志，是否“没有返回”
	 * @param data
	 *            待编码的数据
	 * @param offset
	 *            data的偏移位置
	 * @param length
	 *            data中的数据长度
	 * @return Base64的编码串
	 * @throws PkiException
	 */
	public static String encode(int flag, byte[] data, int offset, int length)
			throws PkiException {
		// A fresh codec is used per call so state from earlier input cannot leak into this result.
		Base64 b64 = new Base64(true, flag);
		byte[] buf = b64.update(data, offset, length);
		byte[] rem = b64.doFinal();
		// Released before the string conversion so the native handle is freed even if the
		// conversion throws.
		b64.free();
		try {
			// Base64 output is pure ASCII, so decoding the two parts separately and concatenating
			// equals decoding the joined bytes.
			if (rem.length > 0)
				return new String(buf, "ASCII") + new String(rem, "ASCII");
			else
				return new String(buf, "ASCII");
		} catch (Exception e) {
			throw new PkiException("Base64 Encode Fail");
		}
	}

	/**
	 * <p>
	 * 对数据进行Base64编码
	 * </p>
	 * 该方法直接将data中的所有数据进行Base64编码
	 * 
	 * @param flag
	 *            编码标志，是否“没有返回”
	 * @param data
	 *            数据
	 * 
	 * @return Base64编码串
	 * @throws PkiException
	 */
	public static String encode(int flag, byte[] data) throws PkiException {
		return encode(flag, data, 0, data.length);
	}

	/**
	 * <p>
	 * 对Base64的ASCII串进行解码
	 * </p>
	 * 该方法直接对所有的Base64字串进行解码
	 * 
	 * @param flag
	 *            编码标志，是否“严格模式”
	 * @param b64str
	 *            Base64编码串
	 * @return 解码后的数据
	 * @throws PkiException
	 */
	public static byte[] decode(int flag, String b64str) throws PkiException {
		byte[] b64octs;
		try {
			// Non-ASCII characters cannot be valid Base64, so the string is reduced to ASCII bytes
			// first.
			b64octs = b64str.getBytes("ASCII");
		} catch (Exception e) {
			throw new PkiException("Base64 Decode Fail");
		}
		Base64 b64 = new Base64(false, flag);
		byte[] buf, rem;

		// The handle is freed on both paths; a decode error still releases native memory before
		// the exception leaves.
		try {
			buf = b64.update(b64octs);
			rem = b64.doFinal();
		} catch (PkiException e) {
			b64.free();
			throw e;
		}
		b64.free();

		// Skips the copy when doFinal added nothing, e.g. buf of 3 bytes and rem of 0 returns buf
		// itself.
		if (rem.length == 0)
			return buf;
		byte[] data = new byte[buf.length + rem.length];
		for (int i = 0; i < buf.length; i++) {
			data[i] = buf[i];
		}

		for (int i = 0; i < rem.length; i++) {
			data[i + buf.length] = rem[i];
		}

		return data;
	}

	/**
	 *
	 * <p>
	 * 调用free函数
	 * </p>
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			// Shares the monitor with any caller that synchronizes on this object, so release does
			// not overlap with such a caller.
			synchronized (this) {
				free();
			}
		} finally {
			super.finalize();
		}
	}

	static {
		System.loadLibrary("BelrerixJCrypto");
	}
}
