/*
 * Wraps a native symmetric cipher from the BelrerixJCrypto library in a stateful Java object that
 * holds an algorithm code, a key source and mode parameters, and produces output through a native
 * handle. The key comes from one of three sources: a plaintext key set with setKey and used alone,
 * the same plaintext key together with a cloned device, or a cloned key pair with a
 * public-key-encrypted key, in which case setKey is refused. Callers set the parameters first,
 * then call init to build the handle in hCipher, then call update any number of times and finally
 * doFinal; update and doFinal fail until init has succeeded. free releases the handle and the
 * cloned device or key pair and resets the parameters, and finalize calls it as a fallback.
 */
package net.belrerix.pki;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Cipher {
	/**
	 * This is the object's own clone of the device that was passed in; init hands its hDevice to
	 * the native constructors and free releases it.
	 */
	Device device  = null;
    private int algo; //算法
    
    private byte[] key;
    
    private byte[] iv;//同时为CTRInitalCounter
    /**
     * Only setCtrParam sets this, and init refuses the CTR algorithms while it is false.
     */
    private boolean useCTR = false;
    private int countBits = -1; //只有在CTR模式才使用到
    private int effBits = -1; //只用在RC2算法
    private int padding = PADDING_NONE;//初始化使用padding为无
    /**
     * Native cipher handle, where 0 means none has been built yet or it has been released; update
     * and doFinal check for 0 before using it.
     */
    private long hCipher = 0l;
    /**
     * When this is non-null, init builds the cipher from this key pair's handle with pubKeyEncAlgo
     * and encKey instead of key.
     */
    private KeyPair keypair = null; //导入密钥方式时使用
    //解密密钥的时候加密密钥时的参数
    private int pubKeyEncAlgo;
    /**
     * Stored as passed without a copy, and read only by the key-pair branches of init.
     */
    private byte[] encKey;

    // 对称加解密算法
    public static final int DES_ECB = 0x00400000;
    public static final int DES_CBC = 0x00800000;
	public static final int TDES_ECB = 0x00C00000;
	public static final int TDES_CBC = 0x01000000;
	public static final int TDES_CTR = 0x01400000;
	public static final int RC4 =      0x01800000;
	public static final int RC2_ECB = 	0x01C00000;
	public static final int RC2_CBC = 	0x02000000;
	public static final int AES_ECB = 	0x02400000;
	public static final int AES_CBC = 	0x02800000;
	public static final int AES_CTR = 	0x02C00000;
	public static final int SSF33_ECB = 	0x03000000;
	public static final int SSF33_CBC = 	0x03400000;
	public static final int SSF33_CTR = 	0x03800000;
	public static final int SM1_ECB = 	0x03C00000;
	public static final int SM1_CBC = 	0x04000000;
	public static final int SM1_CTR = 	0x04400000;

	/**
	 * The SMS4 and SM4 names share the same three values, so every SMS4 check in setKey, setIV,
	 * setCtrParam and init also covers the SM4 constants.
	 */
	public static final int SMS4_ECB =      0x04800000;
	public static final int SMS4_CBC =      0x04C00000;
	public static final int SMS4_CTR =      0x05000000;
	public static final int SM4_ECB = 	0x04800000;
	public static final int SM4_CBC = 	0x04C00000;
	public static final int SM4_CTR = 	0x05000000;

	public static final int PADDING_NONE = 1;
	public static final int PADDING_PKCS5 = 2;
	private final Logger logger = LoggerFactory.getLogger(Cipher.class);

	static {
		// Loaded once when the class is initialised; every native method below depends on it.
		System.loadLibrary("BelrerixJCrypto");
	}
	
	private static native void freeCipher(long hCipher);

	private static native void setPadding(long hCipher,int padding);

	private static native byte[] update(long hCipher,byte[] data,int offset,int length);

	private static native byte[] cipher(long hCipher);
	
	/**
	 * These constructors take a device handle, or 0 when no device is held, together with the
	 * plaintext key; init treats a returned 0 as failure.
	 */
	private static native long newCipher(long hDevice,boolean enc,int algo, byte[] key);
	private static native long newCipher(long hDevice,boolean enc,int algo, byte[]key,byte[] iv);
	private static native long newCipher(long hDevice,boolean enc,int algo,byte[] key,int countBits,byte[] iv);
	private static native long newRC2ECB(long hDevice,boolean enc,int algo,byte[] key,int effBits);
	private static native long newRC2CBC(long hDevice,boolean enc,int algo,byte[]key,int effBits,byte[] iv);
	
	/**
	 * The key-pair variants take the encrypted key and its encryption algorithm in place of a
	 * plaintext key.
	 */
	private static native long newCipher(long hKeyPair,int pubKeyEncAlgo,byte[] encKey,boolean enc,int algo);
	private static native long newCipher(long hKeyPair,int pubKeyEncAlgo,byte[] encKey,boolean enc,int algo,byte[] iv);
	private static native long newCipher(long hKeyPair,int pubKeyEncAlgo,byte[] encKey,boolean enc,int algo,int countBits,byte[] iv);
	private static native long newRC2ECB(long hKeyPair,int pubKeyEncAlgo,byte[] encKey,boolean enc,int algo,int effBits);
	private static native long newRC2CBC(long hKeyPair,int pubKeyEncAlgo,byte[] encKey,boolean enc,int algo,int effBits,byte[] iv);

	/**
	 * Key-import constructor: the key pair is cloned and the clone is what free later releases,
	 * while encKey is stored as given.
	 */
	Cipher(KeyPair keypair,int pubKeyEncAlgo,byte[] encKey,int algo) throws PkiException
	{
		try {
			this.keypair = (KeyPair)keypair.clone();
		} catch (CloneNotSupportedException e) {
			logger.error("keypair clone fail",e);
			throw new PkiException("keypair clone fail");
		}
		// A clone that comes back null is treated the same as a failed clone.
		if (this.keypair == null) {
			throw new PkiException("keypair clone fail");
		}
		this.pubKeyEncAlgo = pubKeyEncAlgo;
		this.encKey = encKey;
		this.algo = algo;
	}

	/**
	 * Software-only constructor: with no device and no key pair, init passes 0 as the device
	 * handle and uses the plaintext key.
	 */
	public Cipher(int algo)
	{
		logger.debug("Enter Cipher(int algo),algo={}",algo);
		device = null;
		this.algo = algo;
		logger.debug("Leave Cipher(int algo)");
	}

	/**
	 * The clone is stored instead of the caller's device, and free later releases that clone.
	 */
	Cipher(Device device,int algo) throws PkiException
	{
		try {
			this.device = (Device) device.clone();
		} catch (CloneNotSupportedException e) {
			throw new PkiException("device clone fail");
		}
		this.algo = algo;
	}

	/**
	 * Releases the cloned device, then the cloned key pair, then the native handle, and clears
	 * each reference so a second call skips them. Setting algo to -1 makes any later init fail as
	 * an unsupported algorithm.
	 */
	public void free()
	{
		logger.debug("Enter free()");
		if(device != null)
    	{
    		device.free();
    		device = null;
    	}
		if(keypair != null) {
			keypair.free();
			keypair = null;
		}
		if (hCipher != 0l) {
			freeCipher(hCipher);
			hCipher  = 0l;
		}
    	algo = -1;
    	key = null;
    	iv=null;
    	useCTR =false;
    	countBits = -1;
    	effBits = -1; 
    	padding = PADDING_NONE;//初始化使用padding为无
		logger.debug("Leave free()");
	}
	
	public int getAlgorithm()
	{
		logger.debug("Enter getAlgorithm()");
		logger.debug("Leave getAlgorithm(),return {}",algo);
		return algo;
	}
	
	/**
	 * The length is checked against algo, so the algorithm must already be fixed by the
	 * constructor. RC2, RC4 and any code not listed accept any length. A null key throws
	 * NullPointerException at the log line, and the array is stored without copying.
	 */
	public void setKey(byte[] key) throws PkiException
	{
		logger.debug("Enter setKey(byte[] key), keyLength={}",key.length);
		if (keypair != null) {
			logger.debug("Leave setKey(byte[] key)");
			throw new PkiException("在使用导入密钥的方式，不能设置明文的密钥");
		}
		if(algo == DES_ECB||algo==DES_CBC)
		{
			if(key.length != 8)
			{
				logger.debug("Leave setKey(byte[] key)");
				throw new PkiException("DES算法的密钥长度必须为8个字节");
			}
		}
		else if(algo == TDES_ECB||algo == TDES_CBC||algo == TDES_CTR)
		{
			if(key.length != 24)
			{
				logger.debug("Leave setKey(byte[] key)");
				throw new PkiException("3DES算法的密钥长度必须为24个字节");
			}
		}
		else if (algo == AES_ECB || algo == AES_CBC || algo == AES_CTR) {
			// For example, a 20-byte AES key matches none of 16, 24 or 32 and is rejected.
			if(key.length != 16&&key.length != 24 && key.length !=32)
			{
				logger.debug("Leave setKey(byte[] key)");
				throw new PkiException("AES算法的密钥长度必须为16、24、32个字节");
			}			
		}
		else if (algo == SSF33_ECB || algo == SSF33_CBC || algo == SSF33_CTR) {
			if(key.length != 16)
			{
				logger.debug("Leave setKey(byte[] key)");
				throw new PkiException("SSF33算法的密钥长度必须为16个字节");
			}	
		}
		else if (algo == SM1_ECB || algo == SM1_CBC || algo == SM1_CTR) {
			if(key.length != 16)
			{
				logger.debug("Leave setKey(byte[] key)");
				throw new PkiException("SM1算法的密钥长度只支持16个字节");
			}	
		}
		else if (algo == SMS4_ECB || algo == SMS4_CBC || algo == SMS4_CTR) {
			if(key.length != 16)
			{
				logger.debug("Leave setKey(byte[] key)");
				throw new PkiException("SMS4算法的密钥长度必须为16个字节");
			}	
		}
		
		
		this.key = key;
		logger.debug("Leave setKey(byte[] key)");
	}
	
	public byte[] getKey()
	{
		logger.debug("Enter getKey()");
		logger.debug("Leave getKey()");
		return key;
	}
	
	/**
	 * Only the CBC algorithms take an IV here: 8 bytes for DES, 3DES and RC2, and 16 bytes for the
	 * others. ECB, CTR and RC4 reach the final else branch and throw, and CTR counters go through
	 * setCtrParam instead.
	 */
	public void setIV(byte[] iv) throws PkiException
	{
		logger.debug("Enter setIV(byte[] iv), ivLength={}",iv.length);
		if(algo == DES_CBC)
		{
			if(iv.length != 8)
			{
				logger.debug("Leave setIV(byte[] iv)");
				throw new PkiException("DES算法的IV长度必须为8个字节");
			}
		}
		else if(algo == TDES_CBC)
		{
			if(iv.length != 8)
			{
				logger.debug("Leave setIV(byte[] iv)");
				throw new PkiException("3DES算法的IV长度必须为8个字节");
			}
		}
		else if(algo == RC2_CBC)
		{
			if(iv.length != 8)
			{
				logger.debug("Leave setIV(byte[] iv)");
				throw new PkiException("RC2算法的IV长度必须为8个字节");
			}
		}
		else if(algo == AES_CBC)//16
		{
			if(iv.length != 16)
			{
				logger.debug("Leave setIV(byte[] iv)");
				throw new PkiException("AES算法的IV长度必须为16个字节");
			}
		}
		else if (algo == SSF33_CBC)//16
		{
			if(iv.length != 16)
			{
				logger.debug("Leave setIV(byte[] iv)");
				throw new PkiException("SSF33算法的IV长度必须为16个字节");
			}
		}
		else if (algo == SM1_CBC)//16
		{
			if(iv.length != 16)
			{
				logger.debug("Leave setIV(byte[] iv)");
				throw new PkiException("SM1算法的IV长度必须为16个字节");
			}
		}
		else if (algo == SMS4_CBC)//16
		{
			if(iv.length != 16)
			{
				logger.debug("Leave setIV(byte[] iv)");
				throw new PkiException("SMS4算法的IV长度必须为16个字节");
			}
		}
		else
		{
			logger.debug("Leave setIV(byte[] iv)");
			throw new PkiException("不是CBC模式不支持IV");
		}
		this.iv = iv;
		logger.debug("Leave setIV(byte[] iv)");
	}
	
	public byte[] getIV()
	{
		logger.debug("Enter getIV()");
		logger.debug("Leave getIV()");
		return iv;
	}
	
	/**
	 * Valid only for the CTR algorithms, where iv is the initial counter block: 8 bytes for 3DES
	 * and 16 for the others. countBits is stored unchecked and passed to the native constructor.
	 * Setting useCTR is what allows init to proceed for these modes.
	 */
	public void setCtrParam(int countBits,byte[] iv) throws PkiException
	{
		logger.debug("Enter setCtrParam(int countBits,byte[] iv),countBits={}, ivLength={}",countBits,iv.length);
		if(algo == TDES_CTR)
		{
			if(iv.length != 8)
			{
				logger.debug("Leave setCtrParam(int countBits,byte[] iv)");
				throw new PkiException("3DES算法的IV长度必须为8个字节");
			}
		}
		else if(algo == AES_CTR)
		{
			if(iv.length != 16)
			{
				logger.debug("Leave setCtrParam(int countBits,byte[] iv)");
				throw new PkiException("AES算法的IV长度必须为16个字节");
			}
		}
		else if (algo == SSF33_CTR)
		{
			if(iv.length != 16)
			{
				logger.debug("Leave setCtrParam(int countBits,byte[] iv)");
				throw new PkiException("SSF33算法的IV长度必须为16个字节");
			}
		}
		else if (algo == SM1_CTR)
		{
			if(iv.length != 16)
			{
				logger.debug("Leave setCtrParam(int countBits,byte[] iv)");
				throw new PkiException("SM1算法的IV长度必须为16个字节");
			}
		}
		else if (algo == SMS4_CTR)
		{
			if(iv.length != 16)
			{
				logger.debug("Leave setCtrParam(int countBits,byte[] iv)");
				throw new PkiException("SMS4算法的IV长度必须为16个字节");
			}
		}
		else
		{
			logger.debug("Leave setCtrParam(int countBits,byte[] iv)");
			throw new PkiException("不是CTR模式");
		}
		useCTR = true;
		this.countBits = countBits;
		this.iv = iv;
		logger.debug("Leave setCtrParam(int countBits,byte[] iv)");
	}
	
	/**
	 * Any value, including a negative one, is stored for RC2; a negative value leaves init
	 * refusing RC2 just as if it had never been set.
	 */
	public void setEffectiveKeyBits(int bits) throws PkiException
	{
		logger.debug("Enter setEffectiveKeyBits(int bits),bits={}",bits);
		if(algo == RC2_ECB || algo == RC2_CBC)
		{
			effBits = bits;
		}
		else
		{
			logger.debug("Leave setEffectiveKeyBits(int bits),algo={},not rc2",algo);
			throw new PkiException("不是RC2算法");
		}
		logger.debug("Leave setEffectiveKeyBits(int bits)");
	}

	/**
	 * Before init, only the field changes; after init, the live handle is updated as well, except
	 * for RC4. The value is not range-checked.
	 */
	public void setPadding(int padding) throws PkiException
	{
		logger.debug("Enter setPadding(int padding),padding={}",padding);
		if (hCipher != 0l && algo != RC4) {
			setPadding(hCipher, padding);
		}
		//对于rc4算法，所有的数据都是可以加密的
		this.padding = padding;
		
		logger.debug("Leave setPadding(int padding)");
	}
	/**
	 * Builds a fresh native handle from the current parameters. Any existing handle is freed
	 * first, so init may be called again, for example to switch between encryption and decryption.
	 * algo selects the branch, and within each branch the key source follows this precedence: key
	 * pair, then device, then none.
	 */
	public void init(boolean enc) throws PkiException
	{	
		logger.debug("Enter init(boolean enc),enc={}",enc);
		if (hCipher != 0l) {
			freeCipher(hCipher);
			hCipher = 0l;
		}
		// RC4 shares this branch because, like the ECB modes, it needs no IV.
		if(algo == DES_ECB||algo==TDES_ECB||algo==AES_ECB||algo== SSF33_ECB||algo == SM1_ECB||algo == SMS4_ECB ||algo == RC4)
		{
			if(keypair != null)//导入密钥形式
			{
				hCipher = newCipher(keypair.hKeyPair,pubKeyEncAlgo, encKey, enc, algo);
			}
			else if (device != null)
			{
				hCipher = newCipher(device.hDevice, enc, algo,key);
			}
			else 
			{
				hCipher = newCipher(0l,enc, algo, key);
			}
		}
		else if(algo == DES_CBC||algo==TDES_CBC||algo==AES_CBC|| algo== SSF33_CBC||algo == SM1_CBC||algo == SMS4_CBC)
		{
			// Only setIV or setCtrParam assign iv, so CBC fails here if neither was called.
			if(iv == null)
			{
				logger.debug("Leave init(boolean enc)");
				throw new PkiException("CBC模式没有设置IV");
			}
			if(keypair != null)//导入密钥形式
			{
				hCipher = newCipher(keypair.hKeyPair, pubKeyEncAlgo,encKey,enc, algo, iv);
			}
			else if (device != null)
			{
				hCipher = newCipher(device.hDevice,enc, algo, key,iv);
			}
			else 
			{
				hCipher = newCipher(0l,enc, algo, key,iv);
			}	
		}
		else if(algo == TDES_CTR||algo==AES_CTR|| algo== SSF33_CTR||algo == SM1_CTR||algo == SMS4_CTR)
		{
			if(!useCTR)
			{
				logger.debug("Leave init(boolean enc)");
				throw new PkiException("CTR模式没有设置参数");
			}
			if(keypair != null)//导入密钥形式
			{
				hCipher = newCipher(keypair.hKeyPair,pubKeyEncAlgo,encKey,enc, algo, countBits,iv);
			}
			else if (device != null)
			{
				hCipher = newCipher(device.hDevice, enc, algo,key, countBits,iv);
			}
			else 
			{
				hCipher = newCipher(0l,enc, algo,key,countBits,iv);
			}	
		}
		else if (algo == RC2_ECB) 
		{
			// effBits starts at -1, so RC2 cannot be initialised until setEffectiveKeyBits has
			// been called; any non-negative value passes this check.
			if(effBits < 0)
			{
				logger.debug("Leave init(boolean enc)");
				throw new PkiException("RC2算法没有设置有效密钥长度");
			}
			if(keypair != null)//导入密钥形式
			{
				hCipher = newRC2ECB(keypair.hKeyPair,pubKeyEncAlgo,encKey, enc, algo, effBits);
			}
			else if (device != null)
			{
				hCipher = newRC2ECB(device.hDevice, enc, algo,key, effBits);
			}
			else 
			{
				hCipher = newRC2ECB(0l, enc, algo, key,effBits);
			}
		}
		else if (algo == RC2_CBC)
		{
			// RC2 in CBC mode needs both the effective bits and an IV, and the effective bits are
			// checked first.
			if(effBits < 0)
			{
				logger.debug("Leave init(boolean enc)");
				throw new PkiException("RC2算法没有设置有效密钥长度");
			}
			if(iv == null)
			{
				logger.debug("Leave init(boolean enc)");
				throw new PkiException("CBC模式没有设置IV");
			}		
			if(keypair != null)//导入密钥形式
			{
				hCipher = newRC2CBC(keypair.hKeyPair,pubKeyEncAlgo,encKey, enc, algo, effBits,iv);
			}
			else if (device != null)
			{
				hCipher = newRC2CBC(device.hDevice, enc, algo, key,effBits,iv);
			}
			else 
			{
				hCipher = newRC2CBC(0l, enc, algo, key,effBits,iv);
			}
		}
		else 
		{	
			logger.debug("Leave init(boolean enc)");
			throw new PkiException("不支持的加密算法");
		}
		// A 0 handle from any branch is reported as a native failure; hCipher stays 0, so update
		// and doFinal keep refusing.
		if (hCipher == 0l) {
			logger.debug("Leave init(boolean enc),Fail");
			throw new JniException("构造加解密句柄失败");
		}
		// Applies the stored padding (none by default), so a setPadding call made before init
		// takes effect here.
		if (algo != RC4) {
			setPadding(hCipher,padding);
		}
		logger.debug("Leave init(boolean enc)");
	}
	
	/**
	 * Passes the given slice to the native handle and returns whatever output it yields for that
	 * input; offset and length are not checked on the Java side.
	 */
	public byte[] update(byte[] data,int offset,int length) throws PkiException
	{
		logger.debug("Enter update(byte[]data,int offset,int length),offset={},length={}",offset,length);
		if(hCipher == 0l)
		{
			logger.debug("Leave update(byte[]data,int offset,int length),hCipher=null");
			throw new PkiException("没有进行初始化");
		}
		byte[] out =  update(hCipher, data, offset, length);
		logger.debug("Leave update(byte[]data,int offset,int length)");
		return out;
	}
	
	/**
	 * Whole-array form: for a 10-byte array this forwards offset 0 and length 10, and a null array
	 * throws NullPointerException.
	 */
	public byte[] update(byte[] data) throws PkiException
	{
		return update(data, 0, data.length);
	}
	
	/**
	 * Asks the native handle for the final output. The handle is not freed here, so free or a new
	 * init is still needed to release it.
	 */
	public byte[] doFinal() throws PkiException
	{
		logger.debug("Enter doFinal()");
		if(hCipher == 0l)
		{
			logger.debug("Leave doFinal(),hCipher=null");
			throw new PkiException("没有进行初始化");
		}
		byte[] out = cipher(hCipher);
		logger.debug("Leave doFinal()");
		return out;
	}
	
	/**
	 * Fallback cleanup when the object is collected: free runs while holding this object's
	 * monitor, and super.finalize runs even if free throws.
	 */
	@Override
	protected void finalize() throws Throwable {
		try
		{
			synchronized (this)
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
