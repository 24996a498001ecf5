/*
 * Computes message digests through a native hash handle. A Hash is created for an algorithm id,
 * fed bytes with update in as many calls as needed, and finished with doFinal. The digest length
 * is read from the handle once at construction and cached. clone duplicates the native state into
 * a second Hash through the package-private constructor, and computeHash runs the whole create,
 * update, finish and free sequence for one array.
 */
package net.belrerix.pki;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * 摘要操作类。封装了一整套摘要操作，支持MD5、SHA1、SHA224、SHA256、SHA384、SHA512、SM3算法。
 */

public class Hash 
implements Cloneable {

    /** 
     * MD5算法。
     */
    public static final int MD5=(1<<12);
    /** 
     * SHA1算法。
     */
	public static final int SHA1=(1<<13);
	/** 
	 * SHA224算法。
	 */
    public static final int SHA224=(3<<12);
	/** 
	 * SHA256算法。
	 */
    public static final int SHA256=(4<<12);
	/** 
	 * SHA384算法。
	 */
    public static final int SHA384=(5<<12);
	/** 
	 * SHA512算法。
	 */
    public static final int SHA512=(6<<12);
	/**
	 * SM3算法。
	 */
    public static final int SM3=(7<<12);

	static {
		// Every native method here is resolved from this library, so it must load before any Hash
		// is created.
		System.loadLibrary("BelrerixJCrypto");
	}

	private static native long newHash(int algo);
	/**
	 * Package-visible, unlike the other native methods; clone uses it to release a duplicated
	 * handle that never got a Hash to hold it.
	 */
	static native void freeHash(long hHash);
	private static native void update(long hHash,
			byte[] data,int offset,int len);
	private static native byte[] digest(long hHash);
	private static native int getHashLen(long hHash);
	private static native long dupHash(long hHash);
	
	/**
	 * The native handle held by this object; free releases it and sets it to zero.
	 */
	private long hHash;
	private int algo;
	/**
	 * Cached at construction from the native handle, so getHashLength never calls native code.
	 */
	private int hashLen;
	private final Logger logger=LoggerFactory.getLogger(Hash.class);
	
	/**
	 * Adopts a handle obtained elsewhere, such as the dupHash result in clone, instead of creating
	 * one.
	 */
	Hash(long hHash,int algo)
	throws PkiException {
		this.hHash=hHash;
		this.algo=algo;
		try {
			init();
		}
		catch(PkiException e) {
			// The caller still owns the handle and frees it, so finalize must not free it too.
			this.hHash=0;
			throw e;
		}
	}

	private void init()
	throws PkiException {
		hashLen=getHashLen(hHash);
	}
	/** 
     * 创建一个摘要对象。
     * @param algo  摘要算法。
     * @throws PkiException 抛出底层错误。
     */
	public Hash(int algo)
	throws PkiException {
		logger.debug("Enter Hash(int algo),algo={}",algo);
		// The algorithm id is not validated here; a zero handle from the native side becomes
		// JniException.
		hHash=newHash(algo);
		if(hHash==0) {
            logger.debug("Leave Hash(int algo),newHash=0");
			throw new JniException("Create Hash Fail");
		}
		// init runs before algo is stored. If init throws, hHash stays set and is released later
		// by free or finalize.
		init();
		this.algo=algo;
        logger.debug("Leave Hash(int algo)");
	}

	/** 
	 * 强制释放摘要对象的内部资源，如果不调用该函数，{@link Hash}会在finalize时由Java自动调用。
	 */
	public void free() {
        logger.debug("Enter free()");
		// The zero check makes a second free, including the one from finalize, do nothing.
		if(hHash!=0) {
			freeHash(hHash);
			hHash=0;
		}
        logger.debug("Leave free()");
	}
	
	@Override
	protected void finalize() 
	throws Throwable {
		try {
			synchronized (this) {
				// The monitor serializes the release with other code synchronized on this object;
				// super.finalize runs in the finally even if free throws.
				free();     //这里会释放资源
			}
		} finally {
			super.finalize();
		}
	}
	/** 
	 * 返回该摘要对象的摘要算法。
	 * @return 返回该摘要对象的摘要算法。
	 */
	public int getAlgorithm() {
        logger.debug("Enter getAlgorithm()");
        logger.debug("Leave getAlgorithm(),return {}",algo);
		return algo;
	}
	/** 
	 * 返回该摘要对象的摘要值的长度。
	 * @return 返回摘要值的长度。
	 */
	public int getHashLength() {
        logger.debug("Enter getHashLength()");
        logger.debug("Leave getHashLength(),return {}",hashLen);
		return hashLen;
	}
	/**
	 * 向摘要中添加数据，该函数可以分步调用。
	 *@param data 数据内容。
	 *@param offset 从数据的起始偏移量。
	 *@param len 数据的长度。
	 *@throws PkiException 抛出底层错误。
	 */
	public void update(byte[] data,
			int offset,
			int len)
	throws PkiException {
        logger.debug("Enter update(byte[]data,int offset,int length),offset={},length={}",offset,len);
		update(hHash,data,offset,len);
        logger.debug("Leave update(byte[]data,int offset,int length)");
	}
	/**
	 * 向摘要中添加数据，该函数可以分步调用。
	 *@param data 数据内容。
	 *@throws PkiException 抛出底层错误。
	 */
	public void update(byte[] data)
	throws PkiException {
		// Feeds the whole array as offset 0 and its full length; a null array throws
		// NullPointerException here.
		update(data,0,data.length);
	}
	/**
	 * 结束摘要计算，输出摘要值。
	 * @return 摘要值。
	 * @throws PkiException 抛出底层错误。
	 */
	public byte[] doFinal()
	throws PkiException {
        logger.debug("Enter doFinal()");
		byte[] hash=digest(hHash);
        logger.debug("Leave doFinal()");
		return hash;
	}

	/** 
	 * 克隆当前摘要对象。使用当前摘要对象在该函数调用前添加的数据创建一个新的完全一样的摘要对象。
     * @return 克隆的摘要对象。
	 * @throws CloneNotSupportedException 出现错误时抛出该异常。
	 */
	@Override
	public Object clone()
	throws CloneNotSupportedException {
        logger.debug("Enter clone()");
		// Per the method's contract, the duplicate carries all the data added so far, so the copy
		// continues from the same point.
		long hHash=dupHash(this.hHash);
		if(hHash==0) {
            logger.error("Leave clone(),dupHash fail");
			throw new CloneNotSupportedException("dupHash fail");
		}
		Hash hash=null;
		try {
			hash=new Hash(hHash,algo);
		}
		catch(Exception e) {
            logger.error("Leave clone(),new Hash fail",e);
			// On failure the new Hash's constructor has already zeroed its own field, so this
			// handle has a single holder and is freed exactly once.
			freeHash(hHash);
			throw new CloneNotSupportedException("new Hash fail");
		}
        logger.debug("Leave clone()");
		return hash;
	}
	/**
	 * 通过指定算法，对数据做散列操作。
	 *@param algo 散列算法。
	 *@param data 待摘要的数据。
	 *@return 返回散列结果。
	 *@throws PkiException 抛出底层错误。
	 */
	public static byte[] computeHash(int algo,
			byte[] data)
	throws PkiException {
		// Stays null if the constructor throws, which tells the finally block there is nothing to
		// free.
		Hash hash=null;
		try {
			hash=new Hash(algo);
			hash.update(data);
			return hash.doFinal();
		}
		finally {
			// Runs on success and when update or doFinal throws; the digest is already in a Java
			// array, so freeing the handle does not affect the returned bytes.
			if(hash!=null) hash.free();
		}
	}
}
