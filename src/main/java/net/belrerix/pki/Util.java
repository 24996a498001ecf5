/*
 * Static helpers for hex text, fixed-layout time text, DER string decoding, moving RSA keys from a
 * Java KeyStore into a device, native log setup and SM2 ciphertext DER wrapping. Many methods hand
 * their work to native functions, so the static initializer must load the native library before
 * any of them runs. Key import goes from certificate to alias to RSA CRT key. The key components
 * are packed natively and hashed with SHA-256 on a pseudo device to form a label. A key pair
 * already stored under that label is reused; otherwise the packed key is imported under it.
 */
package net.belrerix.pki;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 实用工具类
 */
public class Util {

	//公共常数与变量
	private final static char[] hexTable = new char[] { '0', '1', '2', '3', '4',
			'5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
	/**
	 * Upper-case digit table, used by HexEncode when cap is true; the lower-case table above is
	 * used otherwise, and both map a nibble value 0..15 to its digit by index.
	 */
	private final static char[] HEXTable = new char[] { '0', '1', '2', '3', '4',
			'5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	/**
	 * Type codes understood by the native decoder; getExtType maps the public *_TYPE values onto
	 * some of them, and decodeOctetString passes the octet-string code directly.
	 */
	private static final int EXTENSION_TYPE_OCTETSTRING = 1;
	private static final int EXTENSION_TYPE_OID = 2;
	private static final int EXTENSION_TYPE_UTF8STRING = 3;
	private static final int EXTENSION_TYPE_NUMERICSTRING = 4;
	private static final int EXTENSION_TYPE_PRINTABLESTRING = 5;
	private static final int EXTENSION_TYPE_TELETEXSTRING = 6;
	private static final int EXTENSION_TYPE_VIDEOTEXSTRING = 7;
	private static final int EXTENSION_TYPE_IA5STRING = 8;
	private static final int EXTENSION_TYPE_GRAPHICSTRING = 9;
	private static final int EXTENSION_TYPE_VISIBLESTRING = 10;
	private static final int EXTENSION_TYPE_GENERALSTRING = 11;
	private static final int EXTENSION_TYPE_UNIVERSALSTRING = 12;
	private static final int EXTENSION_TYPE_BMPSTRING = 13;

	/**
	 * OID字符串
	 */
	public static final int OID_TYPE = 1;
	/**
	 * UTF8字符串
	 */
	public static final int UTF8STRING_TYPE = 2;
	/**
	 * Printable字符串
	 */
	public static final int PRINTABLESTRING_TYPE = 3;
	/**
	 * IA5字符串
	 */
	public static final int IA5STRING_TYPE = 4;
	/**
	 * Visible字符串
	 */
	public static final int VISIBLESTRING_TYPE = 5;
	/**
	 * BMPString字符串
	 */
	public static final int BMPSTRING_TYPE = 6;
	
	/**
	 * Passed unchanged as logLevel to the native log configuration by openLog(int, String) and
	 * openLogInConsole.
	 */
	public static final int LOG_LEVEL_DEBUG = 1;
	public static final int LOG_LEVEL_INFO = 2;
	public static final int LOG_LEVEL_WARN = 3;
	public static final int LOG_LEVEL_ERROR = 4;
	public static final int LOG_LEVEL_FATAL = 5;
	
	/**
	 * Mode selector for setLogConfigParam: file mode is sent with a UTF-8 path in configParam,
	 * console mode with a single zero byte.
	 */
	private static final int LOG_MODE_FILE = 1;
	private static final int LOG_MODE_CONSOLE = 2;

	static {
		// Runs once at class initialization; if loading throws, initialization fails and no member
		// of Util can be used, since the natives below all depend on it.
		System.loadLibrary("BelrerixJCrypto");
	}

	// native
	private native static byte[] encodeRSAPrivKey(byte[] byModulus, byte[] byPubExp, byte[] byPriExp, byte[] byPrimeP, byte[] byPrimeQ, byte[] byPrimeExpP, byte[] byPrimeExpQ, byte[] byCrtCoef);

	/**
	 * Takes one of the EXTENSION_TYPE_* codes and returns the decoded content bytes, which callers
	 * turn into a String or return raw.
	 */
	private native static byte[] decodeDERStringEncode(int type, byte[] data);

	/**
	 * Both encodeSM2Cipher overloads pass Hash.SM3 in the align position; the decoding native
	 * takes no such argument.
	 */
	private native static byte[] SM2CipherToDER(int gfType, int align, byte[] cipher);
	private native static byte[] SM2CipherFromDER(int gfType, byte[] der);
	
	/**
	 * configParam carries a UTF-8 file path in file mode or one zero byte in console mode.
	 */
	private native static void setLogConfigParam(int logLevel,int mode, byte[] configParam);
	private native static void setLogConfigFile(byte[] configFileName);

	/**
	 * Only static members exist, so instances are never created.
	 */
	private Util() {
		// private construction function
	}

	/**
	 * 将指定数据转换为HEX编码字符串
	 * 
	 * @param cap
	 *            十六进制编码表，true为大写编码表，false为小写编码表
	 * @param data
	 *            要转换的数据
	 * @param offset
	 *            数据偏移量
	 * @param length
	 *            数据长度
	 * @return 返回HEX编码字符串
	 */
	public static String HexEncode(boolean cap, byte[] data, int offset,
			int length) {
		int i;
		// end is exclusive; no bounds check is made, so offset + length beyond data.length throws
		// ArrayIndexOutOfBoundsException and a negative length throws NegativeArraySizeException.
		int end = offset + length;
		// Two output characters per input byte; length 0 yields an empty string.
		char[] hexData = new char[2 * length];
		// The offset parameter is reset to 0 here and reused as the write index into hexData,
		// moving by 2 per byte while i walks the input.
		for (i = offset, offset = 0; i < end; i++, offset += 2) {
			// 转换高4位
			int tmp = (data[i] >> 4) & 0x0f;
			// 转换低4位
			int tmp1 = data[i] & 0x0f;
			// Example: byte 0xAF is -81, and -81 >> 4 is -6 because the shift keeps the sign;
			// masking with 0x0f gives 10, so the high digit is 'A' or 'a', and the low nibble 15
			// gives 'F' or 'f'.
			if (cap) {
				hexData[offset] = HEXTable[tmp];
				hexData[offset + 1] = HEXTable[tmp1];
			} else {
				hexData[offset] = hexTable[tmp];
				hexData[offset + 1] = hexTable[tmp1];
			}
		}
		return new String(hexData);
	}

	/**
	 * 将指定数据转换为HEX编码字符串
	 * 
	 * @param cap
	 *            十六进制编码表，true为大写编码表，false为小写编码表
	 * @param data
	 *            要转换的数据
	 * @return 返回HEX编码字符串
	 */
	public static String HexEncode(boolean cap, byte[] data) {
		// Encodes the whole array; a null array throws NullPointerException when data.length is
		// read.
		return HexEncode(cap, data, 0, data.length);
	}

	/**
	 * 将指定字符串进行HEX解码
	 * 
	 * @param hexString
	 *            要转换的字符串
	 * @return 返回转换后的字节数组
	 * @throws PkiException
	 */
	public static byte[] HexDecode(String hexString) throws PkiException {
		// Odd lengths are rejected before any allocation; an empty string passes and yields an
		// empty array.
		if (hexString.length() % 2 != 0) {
			throw new PkiException("HexString长度错误");
		}

		int i, ii;

		byte[] data = new byte[hexString.length() / 2];

		char[] hex = hexString.toCharArray();

		// i indexes the output byte and ii the first character of its two-character pair.
		for (i = 0, ii = 0; i < data.length; i++, ii += 2) {
			int tmp = HexDecodeByte(hex[ii]);
			int tmp1 = HexDecodeByte(hex[ii + 1]);

			// Example: "3F" gives 3 << 4 | 15 = 63 = 0x3F; "ff" gives 255, which the byte cast
			// stores as -1.
			data[i] = (byte) ((tmp << 4) | tmp1);
		}
		return data;
	}

	/**
	 * 对Hex字符进行解码
	 * 
	 * @param data
	 *            要转换的字符
	 * @return 返回对应的字节码
	 * @throws PkiException
	 */
	private static int HexDecodeByte(char data) throws PkiException {
		// Digits and both letter cases are accepted; any other character, such as a space or the x
		// of an "0x" prefix, throws.
		switch (data) {
		case '0':
			return 0;
		case '1':
			return 1;
		case '2':
			return 2;
		case '3':
			return 3;
		case '4':
			return 4;
		case '5':
			return 5;
		case '6':
			return 6;
		case '7':
			return 7;
		case '8':
			return 8;
		case '9':
			return 9;
		case 'A':
		case 'a':
			return 10;
		case 'B':
		case 'b':
			return 11;
		case 'C':
		case 'c':
			return 12;
		case 'D':
		case 'd':
			return 13;
		case 'E':
		case 'e':
			return 14;
		case 'F':
		case 'f':
			return 15;
		default:
			throw new PkiException("非法的Hex字符");
		}
	}

	/**
	 * Expects exactly 15 ASCII bytes laid out as YYYYMMDDHHMMSS followed by 'Z', the layout
	 * EncodeUTCTime writes, and reads them as a UTC instant with zero milliseconds.
	 */
	static Date UTCTimeDecode(byte[] data) throws PkiException {

		int length = data.length;
		if (length != 15) {
			throw new PkiException("数据长度不对");
		}

		// Every byte except the last must be an ASCII digit 0x30..0x39, so GetInteger can parse
		// without its own checks.
		for (int i = 0; i < length - 1; i++) {
			if ((data[i] > 0x39) || (data[i] < 0x30)) {
				throw new PkiException("数据长度格式不对");
			}
		}

		// The final byte must be 'Z' (0x5a).
		if (data[length - 1] != 0x5a) {
			throw new PkiException("数据长度格式不对");
		}

		// Fields sit at fixed offsets: year 0..3, month 4..5, day 6..7, hour 8..9, minute 10..11,
		// second 12..13.
		int year = GetInteger(data, 0, 4);
		int month = GetInteger(data, 4, 2);
		int day = GetInteger(data, 6, 2);

		int hour = GetInteger(data, 8, 2);
		int minute = GetInteger(data, 10, 2);
		int second = GetInteger(data, 12, 2);

		Calendar cal = Calendar.getInstance();
		// Setting UTC keeps the fields from being shifted by the default time zone.
		cal.setTimeZone(TimeZone.getTimeZone("UTC"));

		// Calendar months start at 0, so parsed month 7 is set as 6; the default lenient Calendar
		// does not reject values like month 13 but rolls them forward.
		cal.set(year, (month - 1), day, hour, minute, second);
		// getInstance starts from the current time, so without this the result would carry the
		// current milliseconds.
		cal.set(Calendar.MILLISECOND, 0);

		return cal.getTime();
	}

	/**
	 * Produces the 15-byte layout that UTCTimeDecode reads, taking the fields in UTC so the two
	 * round-trip to the second.
	 */
	static byte[] EncodeUTCTime(Date time) throws PkiException {
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone("UTC"));
		cal.setTime(time);

		int year = cal.get(Calendar.YEAR);

		if (year < 0) {
			throw new PkiException("year too small");
		}

		// Four digits are the most the layout holds; a larger year would make %04d print five
		// digits and break the fixed 15-byte length.
		if (year > 9999) {
			throw new PkiException("year too big");
		}

		// Calendar.MONTH is zero-based, so January (0) is written as 01.
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);

		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);

		int second = cal.get(Calendar.SECOND);

		// Zero padding keeps every field at fixed width; for example year 5 and month 3 become
		// "0005" and "03".
		String str = String.format("%04d%02d%02d%02d%02d%02dZ", year, month,
				day, hour, minute, second);

		// Each character is an ASCII digit or 'Z', so the narrowing cast to byte keeps its value.
		byte[] tmp = new byte[str.length()];
		char[] chs = str.toCharArray();
		for (int i = 0; i < tmp.length; i++) {
			tmp[i] = (byte) chs[i];
		}
		return tmp;
	}

	/**
	 * Reads length ASCII digits as a decimal number, most significant first; example: '1','2'
	 * gives (0*10+1)*10+2 = 12. It does no validation of its own.
	 */
	private static int GetInteger(byte[] data, int offset, int length) {
		int ret = 0;
		for (int i = 0; i < length; i++) {
			ret *= 10;
			ret += (data[offset + i] - 0x30);
		}
		return ret;
	}

	/**
	 * 从保存在Java标准密钥库中的密钥中导出加密设备中的密钥对(注:本方法仅支持RSA密钥)
	 * 
	 * @param keystore
	 *            Java标准密钥库
	 * @param alias
	 *            密钥别名
	 * @param password
	 *            密钥保护口令
	 * @return 返回在加密设备中的对象
	 */
	public static KeyPair getKeyPairFromKeyStore(KeyStore keystore,
			String alias, String password) {

		Logger logger = LoggerFactory.getLogger(Util.class);

		logger.debug("Enter getKeyPairFromKeyStore(java.security.KeyStore keystore,String alias,String password),alias={}", alias);

		// A null keystore returns null rather than throwing; a null password throws at toCharArray
		// below and is caught, also giving null.
		if (keystore == null) {
			logger.debug("Leave getKeyPairFromKeyStore(java.security.KeyStore keystore,String alias,String password),keystore=null");
			return null;
		}

		try {

			// A wrong password or unrecoverable key throws here and ends in the catch below, which
			// returns null.
			Key key = keystore.getKey(alias, password.toCharArray());

			if (key == null) {
				logger.debug("Leave getKeyPairFromKeyStore(java.security.KeyStore keystore,String alias,String password),keystore.getKey=null");
				return null;
			}

			// Only RSA private keys that expose CRT components are accepted; any other key type
			// returns null.
			if (key instanceof RSAPrivateCrtKey) {
				// RSA私钥
			} else {
				logger.debug("Leave getKeyPairFromKeyStore(java.security.KeyStore keystore,String alias,String password),unsupport key");
				return null;
			}

			RSAPrivateCrtKey rsaprivkey = (RSAPrivateCrtKey) key;

			BigInteger n = rsaprivkey.getModulus(); /* n */
			BigInteger e = rsaprivkey.getPublicExponent(); /* e */
			BigInteger d = rsaprivkey.getPrivateExponent(); /* d */
			BigInteger p = rsaprivkey.getPrimeP(); /* p */
			BigInteger q = rsaprivkey.getPrimeQ(); /* q */
			BigInteger dP = rsaprivkey.getPrimeExponentP(); /* dP = d mod(p-1) */
			BigInteger dQ = rsaprivkey.getPrimeExponentQ(); /* dQ = d mod(q-1) */
			BigInteger qInv = rsaprivkey.getCrtCoefficient(); /* qInv = q^(-1) mod p */

			// toByteArray gives big-endian two's-complement bytes, which may start with an extra
			// zero byte when the top bit is set; the native packs all eight components and returns
			// null on failure.
			byte[] encode = encodeRSAPrivKey(
					n.toByteArray(),
					e.toByteArray(),
					d.toByteArray(),
					p.toByteArray(),
					q.toByteArray(),
					dP.toByteArray(),
					dQ.toByteArray(),
					qInv.toByteArray());

			if (encode == null) {
				logger.debug("Leave getKeyPairFromKeyStore(java.security.KeyStore keystore,String alias,String password),encodeRSAPrivKey Fail");
				return null;
			}

			// Declared outside the try so the finally block can free whichever of them was
			// created.
			Device device = null;
			Hash hash = null;
			String label = null;

			try {
				// The label is the upper-case hex of SHA-256 over the packed key, 64 characters,
				// so the same key always maps to the same label.
				device = Device.getPseudoDevice();
				hash = device.newHash(Hash.SHA256);
				hash.update(encode);
				label = HexEncode(true, hash.doFinal());

				// Looking up the label first means repeated calls for the same key reuse the
				// stored pair instead of importing it again.
				KeyPair keypair = device.findKeyPair(KeyPair.ENCRYPT, label);
				if (keypair == null) {
					keypair = device.importKeyPair(KeyPair.ENCRYPT, label, encode);
				}

				logger.debug("Leave getKeyPairFromKeyStore(java.security.KeyStore keystore,String alias,String password)");
				return keypair;
			} finally {
				// Runs on every exit from the inner block, including the return above and any
				// exception.
				if (hash != null) {
					hash.free();
				}

				if (device != null) {
					device.free();
				}
			}
		} catch (Exception e) {
			// Every exception is logged at warn and swallowed; callers only ever see null on
			// failure.
			logger.warn("getKeyPairFromKeyStore(java.security.KeyStore keystore,String alias,String password) catch exception", e);
			// ignore
		}

		logger.debug("Leave getKeyPairFromKeyStore(java.security.KeyStore keystore,String alias,String password),return null");
		return null;

	}

	/**
	 * 从保存在Java标准密钥库中的密钥中导出对应证书的私钥对象
	 * （注:本方法仅支持RSA密钥）
	 * 
	 * @param keystore
	 *            Java标准密钥库
	 * @param cert
	 *            证书
	 * @param password
	 *            密钥保护口令
	 * @return 已经导入到加密设备的私钥对象
	 */

	public static KeyPair getKeyPairFromKeyStore(KeyStore keystore, X509Certificate cert, String password) {

		Logger logger = LoggerFactory.getLogger(Util.class);
		logger.debug("Enter getKeyPairFromKeyStore(java.security.KeyStore keystore,java.security.cert.X509Certificate cert,String password)");

		// A null certificate returns null; a null keystore throws at getCertificateAlias and is
		// caught, also giving null.
		if (cert == null) {
			logger.debug("Leave getKeyPairFromKeyStore(java.security.KeyStore keystore,java.security.cert.X509Certificate cert,String password),cert=null");
			return null;
		}

		try {
			// The certificate is hex-encoded only when debug logging is on, so the encoding cost
			// is skipped otherwise.
			if (logger.isDebugEnabled()) {
				logger.debug(HexEncode(true, cert.getEncoded()));
			}

			// getCertificateAlias returns null when no entry holds this certificate.
			String alias = keystore.getCertificateAlias(cert);
			if (alias == null) {
				logger.debug("Leave getKeyPairFromKeyStore(java.security.KeyStore keystore,java.security.cert.X509Certificate cert,String password),keystore.getCertificateAlias=null");
				return null;
			}

			// Delegates with the alias found, so key handling and error rules are those of the
			// alias overload.
			KeyPair keypair = getKeyPairFromKeyStore(keystore, alias, password);

			logger.debug("Leave getKeyPairFromKeyStore(java.security.KeyStore keystore,java.security.cert.X509Certificate cert,String password)");
			return keypair;
		} catch (Exception e) {
			logger.warn("getKeyPairFromKeyStore(java.security.KeyStore keystore,java.security.cert.X509Certificate cert,String password) catch exception", e);
			// ignore
		}

		logger.debug("Leave getKeyPairFromKeyStore(java.security.KeyStore keystore,java.security.cert.X509Certificate cert,String password)");
		return null;

	}

	/**
	 * 从保存在Java标准密钥库中的密钥中导出对应证书的私钥对象
	 * （注:本方法仅支持RSA密钥）
	 * 
	 * @param keystore
	 *            Java标准密钥库
	 * @param cert
	 *            证书
	 * @param password
	 *            密钥保护口令
	 * @return 已经导入到加密设备的私钥对象
	 */
	public static KeyPair getKeyPairFromKeyStore(KeyStore keystore, Certificate cert, String password) {
		// Converts through toX509Certificate and delegates, so only RSA keys are supported here as
		// well.
		if (cert == null) {
			return null;
		}

		return getKeyPairFromKeyStore(keystore, cert.toX509Certificate(), password);
	}

	/**
	 * Maps public codes 1..6 to the native decoder's codes, e.g. BMPSTRING_TYPE 6 to 13; any other
	 * value gives -1, which decodeDERString rejects.
	 */
	private static int getExtType(int type) {

		if (type == Util.OID_TYPE) {
			return EXTENSION_TYPE_OID;
		} else if (type == Util.UTF8STRING_TYPE) {
			return EXTENSION_TYPE_UTF8STRING;
		} else if (type == Util.PRINTABLESTRING_TYPE) {
			return EXTENSION_TYPE_PRINTABLESTRING;
		} else if (type == Util.IA5STRING_TYPE) {
			return EXTENSION_TYPE_IA5STRING;
		} else if (type == Util.VISIBLESTRING_TYPE) {
			return EXTENSION_TYPE_VISIBLESTRING;
		} else if (type == Util.BMPSTRING_TYPE) {
			return EXTENSION_TYPE_BMPSTRING;
		}

		return -1;
	}

	/**
	 * 将DER编码字符解析成字符串
	 * 
	 * @param type
	 *            解码类型，取值见OID_TYPE等*_TYPE字段
	 * @param data
	 *            DER编码字符串
	 * @return 解码后的字符串
	 * @throws PkiException
	 */
	public static String decodeDERString(int type, byte[] data)
			throws PkiException {

		Logger logger = LoggerFactory.getLogger(Util.class);

		if (logger.isDebugEnabled()) {
			logger.debug("Enter decodeDERString(int type,byte[] data),type={},data={}", type, HexEncode(true, data));
		}

		// The type is checked before the native call, so an unknown type throws without touching
		// the data.
		int extType = getExtType(type);
		if (extType < 0) {
			logger.debug("Leave decodeDERString(int type,byte[] data),bad type");
			throw new PkiException("Bad Type");
		}

		byte[] strData = decodeDERStringEncode(extType, data);

		// These types are treated as single-byte ASCII text and built one char per byte.
		if ((type == Util.OID_TYPE) || (type == Util.PRINTABLESTRING_TYPE)
				|| (type == Util.IA5STRING_TYPE)
				|| (type == Util.VISIBLESTRING_TYPE)) {

			char[] chs = new char[strData.length];

			for (int i = 0; i < strData.length; i++) {
				chs[i] = (char) strData[i];
				// A byte of 0x80 or more becomes a char of 0xFF80 or more through sign extension
				// and is rejected here; bytes 0x00..0x7F pass.
				if (chs[i] > 0x127) {
					logger.debug("Leave decodeDERString(int type,byte[] data),bad data,not ascii");
					throw new PkiException("Bad String Value");
				}

			}

			String str = new String(chs);

			logger.debug("Leave decodeDERString(int type,byte[] data),return {}", str);

			return str;

		} else {
			if (type == Util.UTF8STRING_TYPE) {
				try {
					// UTF8STRING content bytes are decoded as UTF-8.
					String utf8 = new String(strData, "UTF-8");
					logger.debug("Leave decodeDERString(int type,byte[] data),return {}", utf8);
					return utf8;
				} catch (Exception e) {
					logger.error("decodeDERString(int type,byte[] data) throw exception", e);
					// ignore
				}

				logger.debug("Leave decodeDERString(int type,byte[] data),input length error");
				throw new PkiException("Bad String Value");
			} else {
				// BMPString

				if (strData.length % 2 != 0) {
					logger.debug("Leave decodeDERString(int type,byte[] data),input length error");
					throw new PkiException("Bad String Value");
				}

				// BMPString content is two bytes per char, big-endian, so odd lengths were
				// rejected above.
				int j = 0;
				char[] chs = new char[strData.length / 2];

				for (int i = 0; i < strData.length; i += 2) {
					// Example: bytes 0x4E, 0x2D give 0x4E2D; a high byte of 0x80 sign-extends to
					// -32768 after the shift, and the 0xffff mask on the next line restores
					// 0x8000.
					int value = strData[i];
					value = value << 8;
					value += strData[i + 1] & 0xff;
					chs[j] = (char) (value & 0xffff);
					j++;
				}

				String bmp = new String(chs);

				logger.debug("Leave decodeDERString(int type,byte[] data),return {}", bmp);

				return bmp;
			}
		}
	}

	/**
	 * 将DER编码字符解析成原始字节数组
	 * 
	 * @param data
	 *            DER编码字符串
	 * @return 解码后的字节数组
	 * @throws PkiException
	 */
	public static byte[] decodeOctetString(byte[] data) throws PkiException {
		Logger logger = LoggerFactory.getLogger(Util.class);

		if (logger.isDebugEnabled()) {
			logger.debug("Enter decodeOctetString(byte[] data),data={}", HexEncode(true, data));
		}

		// The content bytes come back as the native returns them, with no character conversion.
		byte[] octs = decodeDERStringEncode(EXTENSION_TYPE_OCTETSTRING, data);

		if (logger.isDebugEnabled()) {
			logger.debug("Leave decodeOctetString(byte[] data),return {}", HexEncode(true, octs));
		}

		return octs;
	}

	/**
	 * 打开日志文件
	 * 
	 * @param logLevel
	 *            日志输出级别，具体要参看LOG_LEVEL字段
	 * @param fileName
	 *            保存产生日志文件的路径
	 * @throws PkiException
	 */
	public static void openLog(int logLevel,String fileName) throws PkiException {
		
		Logger logger = LoggerFactory.getLogger(Util.class);
		logger.debug("Enter openLog(int type,String fileName),type={},fileName={}", logLevel, fileName);
		
		byte[] oct = null;
		try {
			// The path reaches the native code as UTF-8 bytes; a null fileName throws inside this
			// try and surfaces as PkiException.
			oct = fileName.getBytes("UTF-8");
		} catch (Exception e) {
			logger.error("openLog(int type,String fileName) throw exception", e);
			logger.debug("Leave openLog(int type,String fileName)");
			throw new PkiException("Bad fileName");
		}
		
		// File mode sends the path bytes as configParam.
		setLogConfigParam(logLevel, LOG_MODE_FILE , oct);
		
		logger.debug("Leave openLog(int type,String fileName)");
	}
	
	/**
	 * 控制台输出日志
	 * 
	 * @param logLevel
	 *            日志输出级别，具体要参看LOG_LEVEL字段
	 * @throws PkiException
	 */
	public static void openLogInConsole(int logLevel) throws PkiException {

		Logger logger = LoggerFactory.getLogger(Util.class);
		logger.debug("Enter openLogInConsole(int type),type={}",logLevel);
		
		// Console mode needs no path, so a single zero byte is sent as configParam.
		byte[] oct = new byte[1];
		oct[0] = 0;
		
		setLogConfigParam(logLevel, LOG_MODE_CONSOLE , oct);
		logger.debug("Leave openLogInConsole(int type)");
	}
	
	/**
	 * 使用配置文件修改日志输出方式
	 * 
	 * @param configFileName
	 *            配置文件的绝对路径
	 * @throws PkiException
	 */
	public static void openLog(String configFileName) throws PkiException {
		
		Logger logger = LoggerFactory.getLogger(Util.class);
		logger.debug("Enter openLog(String configFileName),configFileName={}",configFileName);
		
		byte[] oct = null;
		try {
			// As in openLog(int, String), a null name throws inside the try and surfaces as
			// PkiException.
			oct = configFileName.getBytes("UTF-8");
		} catch (Exception e) {
			logger.error("openLog(String configFileName) throw exception", e);
			logger.debug("Level openLog(String configFileName)");
			throw new PkiException("Bad configFileName");
		}
		
		// Unlike the other two, this passes no log level or mode; the native call receives only
		// the config file name.
		setLogConfigFile(oct);
		
		logger.debug("Level openLog(String configFileName)");
	}

	/**
	 * 封装SM2密文
	 * @param cipher 会话密钥密文
	 * @return 返回DER编码密文
	 * @throws PkiException
	 */
	public static byte[] encodeSM2Cipher(byte[] cipher) throws PkiException {
		// Uses Device.ECC_CURVE_SM2 as the curve and Hash.SM3 as the align value.
		return SM2CipherToDER(Device.ECC_CURVE_SM2, Hash.SM3, cipher); 
	}

	/**
	 * 封装SM2密文
	 * @param gfType 曲线
	 * @param cipher 会话密钥密文
	 * @return 返回DER编码密文
	 * @throws PkiException
	 */
	public static byte[] encodeSM2Cipher(int gfType, byte[] cipher) throws PkiException {
		// Same as the overload above, with the curve chosen by the caller.
		return SM2CipherToDER(gfType, Hash.SM3, cipher); 
	}

	/**
	 * 解析SM2密文
	 * @param cipher DER编码密文
	 * @return 返回会话密钥密文
	 * @throws PkiException
	 */
	public static byte[] decodeSM2Cipher(byte[] cipher) throws PkiException {
		// Reverses encodeSM2Cipher on the default SM2 curve.
		return SM2CipherFromDER(Device.ECC_CURVE_SM2, cipher);
	}
	
	/**
	 * 解析SM2密文
	 * @param gfType 曲线
	 * @param cipher DER编码密文
	 * @return 返回会话密钥密文
	 * @throws PkiException
	 */
	public static byte[] decodeSM2Cipher(int gfType, byte[] cipher) throws PkiException {
		// The curve should match the one used when encoding.
		return SM2CipherFromDER(gfType, cipher);
	}
}
