/*
 * Wraps a native certificate store handle kept in hStore, opened either by location and name or
 * from Pfx data and a password through loadPfx. The certificate count is read once in init and
 * cached, so adds and deletes through this object do not change what getCertificateCount reports.
 * getCertificate wraps each native certificate handle in a Certificate and frees the handle if
 * wrapping fails. close releases the store and resets both fields, and finalize calls close.
 */
package net.belrerix.pki;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * 证书库的封装，可打开证书库并逐个取出证书
 * </p>
 * <p>
 * 该类可以对证书库进行大部分操作，如查找证书个数，获取证书句柄，增加或删除证书
 * </p>
 *
 */
public class CertStore {
	/**
	 * Package-visible handle; zero means the store is closed or was never opened.
	 */
	long hStore = 0;
	/**
	 * -1 marks that no store is open. init sets it and close resets it.
	 */
	private int count = -1;

	// 定义系统常量
	public static final int CURRENT_USER = 0;
	public static final int LOCAL_MACHINE = 1;
	public static final String MY = "my";
	public static final String OTHERS = "others";
	public static final String CA = "ca";
	public static final String ROOT = "root";

	// 打开证书库
	private static native long openStore(int location, byte[] storeName);

	// 获得证书库中证书的个数
	private static native int getStoreCertCount(long hStore);

	// 关闭已经打开的证书库句柄
	private static native void closeStore(long hStore);

	// 获得指定索引值的证书句柄
	private static native long getStoreCert(long hStore, int index);

	// 在证书库中添加证书
	private static native void addStoreCert(long hStore, long hCert);

	// 在证书库中删除指定的证书
	private static native void deleteStoreCert(long hStore, long hCert);

	// 打开Pfx数据
	private static native long loadPfx(byte[] data, byte[] pwd);

	// 受保护变量
	// 声明一个logger对象，用作日志记录
	private final Logger logger = LoggerFactory.getLogger(CertStore.class);

	/**
	 * <p>
	 * 打开证书库
	 * </p>
	 * 
	 * @param type
	 *            证书库位置，CURRENT_USER 或 LOCAL_MACHINE
	 * @param name
	 *            证书库名称，如 MY、OTHERS、CA、ROOT
	 * @throws PkiException
	 */
	public CertStore(int type, String name) throws PkiException {
		logger.debug("Enter CertStore(int type,String name),type={},name={}",
				type, name);
		byte[] octs;
		try {
			octs = name.getBytes("UTF-8");
		} catch (Exception e) {
			logger.error("CertStore(int type,String name) throw exception",
					e);
			logger.debug("Leave CertStore(int type,String name)");
			throw new PkiException("Bad name Encode");
		}
		// The local hStore shadows the field until init stores it. A zero handle throws
		// JniException, so the field is never set on failure.
		long hStore = openStore(type, octs);
		if (hStore == 0) {
			logger.debug("Leave CertStore(int type,String name),openStore return null");
			throw new JniException("Open Store Fail");
		}
		init(hStore);
		logger.debug("Leave CertStore(int type,String name)");
	}

	private CertStore(long hStore) {
		init(hStore);
	}

	private void init(long hStore) {
		this.hStore = hStore;
		// The count is cached only here; later addCertificate or deleteCertificate calls do not
		// refresh it.
		count = getStoreCertCount(hStore);
	}

	/**
	 * <p>
	 * 关闭证书库，释放证书库句柄
	 * </p>
	 * 证书库使用完之后在finally关闭
	 */
	public void close() {
		logger.debug("Enter close()");
		if (hStore != 0) {
			closeStore(hStore);
			hStore = 0;
			// After close, getCertificateCount returns -1 and any later native call receives a
			// zero handle.
			count = -1;
		}
		logger.debug("Leave close()");
	}

	/**
	 * <p>
	 * 证书库中,一共有几张证书
	 * </p>
	 * 
	 * @return 证书的个数
	 */
	public int getCertificateCount() {
		logger.debug("Enter getCertificateCount()");
		logger.debug("Leave getCertificateCount(),return {}", count);
		return count;
	}

	/**
	 * <p>
	 * 根据索引值从证书库中取出具体的证书
	 * </p>
	 * 
	 * @param index
	 *            证书在证书库中索引位置
	 * @return 证书，出错时返回null
	 */
	public Certificate getCertificate(int index) {
		logger.debug("Enter getCertificate(int index),index={}", index);
		// index is passed to native code without a range check. A zero handle from the lookup
		// becomes null.
		long hCert = getStoreCert(hStore, index);
		if (hCert == 0) {
			logger.debug("Leave getCertificate(int index),return null");
			return null;
		}

		try {
			Certificate cert = new Certificate(hCert);
			logger.debug("Leave getCertificate(int index)");
			return cert;
		} catch (Exception e) {
			logger.debug("getCertificate(int index) catch exception", e);
			logger.debug("Leave getCertificate(int index),return null");
			// Frees the native certificate handle when the Certificate wrapper was not created,
			// since nothing else owns it.
			Certificate.freeCert(hCert);
			return null;
		}
	}

	/**
	 * <p>
	 * 将证书写入该证书库
	 * </p>
	 * 
	 * @param cert
	 *            待写入的证书
	 * @throws PkiException
	 */
	public void addCertificate(Certificate cert) throws PkiException {
		logger.debug("Enter addCertificate(Certificate cert)");
		// Passes the certificate's native handle directly. The cached count is left unchanged.
		addStoreCert(hStore, cert.hCert);
		logger.debug("Leave addCertificate(Certificate cert)");
	}

	/**
	 * <p>
	 * 将证书从该证书库删除
	 * </p>
	 * 
	 * @param cert
	 *            待删除的证书
	 * @throws PkiException
	 */
	public void deleteCertificate(Certificate cert) throws PkiException {
		logger.debug("Enter deleteCertificate(Certificate cert)");
		deleteStoreCert(hStore, cert.hCert);
		logger.debug("Leave deleteCertificate(Certificate cert)");
	}

	/**
	 * <p>
	 * 根据Pfx数据和密码来打开数据，然后取得Pfx中包含多个证书句柄的证书库句柄。
	 * </p>
	 * 
	 * @param data
	 *            Pfx数据
	 * @param pwd
	 *            访问密码，可为null
	 * @return PFX数据对应的证书库句柄。如果出错则返回null。可以通过CertStore.getCertificateCount()
	 *         方法获得其包含的证书数量。
	 */
	public static CertStore loadPfx(byte[] data, String pwd) {
		Logger logger = LoggerFactory.getLogger(CertStore.class);
		if (logger.isDebugEnabled()) {
			if (pwd == null)
				logger.debug("Enter loadPfx(byte[]data,String pwd),no pwd");
			else if (pwd.length() == 0)
				logger.debug("Enter loadPfx(byte[]data,String pwd),pwd is empty");
			else
				logger.debug("Enter loadPfx(byte[]data,String pwd),has pwd");
		}
		byte[] octs;
		// A null password reaches native code as null, while an empty password becomes a
		// zero-length array.
		if (pwd == null)
			octs = null;
		else {
			try {
				octs = pwd.getBytes("UTF-8");
			} catch (Exception e) {
				logger.error("loadPfx(byte[]data,String pwd) throw exception",
						e);
				logger.debug("Leave loadPfx(byte[]data,String pwd),return null");
				return null;
			}
		}

		long hStore = loadPfx(data, octs);
		if (hStore == 0) {
			logger.debug("Leave loadPfx(byte[]data,String pwd),return null");
			return null;
		}
		try {
			// If wrapping fails, the native store opened from the Pfx is closed after the catch
			// block and null is returned.
			CertStore store = new CertStore(hStore);
			logger.debug("Leave loadPfx(byte[]data,String pwd)");
			return store;
		} catch (Exception e) {
			logger.error("loadPfx(byte[]data,String pwd) throw exception", e);
		}
		logger.debug("Leave loadPfx(byte[]data,String pwd),return null");
		closeStore(hStore);
		return null;
	}

	/**
	 * <p>
	 * 析构方法
	 * </p>
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			synchronized (this) {
				// close does nothing once hStore is zero, so finalizing after an explicit close
				// has no effect.
				close();
			}
		} finally {
			super.finalize();
		}
	}

	static {
		// 导入动态链接库
		System.loadLibrary("BelrerixJCrypto");
	}
}
