/*
 * Wraps one native crypto-device handle, held in hDevice, and exposes password, secure-data,
 * key-pair, random, hash, MAC and cipher operations by passing that handle to JNI methods from the
 * BelrerixJCrypto library. Instances come from findDevice, getPseudoDevice or clone. Each obtains
 * a native handle, reads type, serial, label and class into fields through init, and frees the
 * handle again if wrapping fails. Most factory methods follow one pattern: a native call returns a
 * handle, zero yields null, and a nonzero handle is wrapped in KeyPair, PublicKey, Hash or Mac,
 * whose release then falls to the caller. free releases the handle once and clears the cached
 * fields, and finalize calls it as a fallback; other operations pass whatever hDevice holds, which
 * is 0 after free.
 */
package net.belrerix.pki;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Class: Device
 * @Description: Device类封装了加密设备的处理方法，支持口令常用操作、密钥对操作、随机数产生、摘要及MAC运算
 */
public class Device implements Cloneable {
    /**
     * Native handle for this object: 0 means none, either before init stores it or after free
     * clears it. It is package-visible, so code in the same package can read it directly.
     */
    long hDevice = 0;
    private int type;
    private String sn;
    private String label;
    private int deviceClass;
    /**
     * Cache for getPwdRetryNumber, -1 until the first non-immediate query. It is one value shared
     * by both password types, so an immediate read returns the count last fetched for whichever
     * type was asked then. free does not reset it.
     */
    private int retryNumber = -1;

    /**
     * Device type codes passed as the type argument of findDevice and compared with getType. free
     * sets the stored type to -1, the same value as ANY_DEVICE.
     */
    public static final int ANY_DEVICE = -1;
    public static final int BUILDIN_SOFTWARE_DEVICE = 0;
    public static final int EKEY_EKPK_DEVICE = 1;
    public static final int EKEY_EKPKXC_V2_DEVICE = 2;
    public static final int EPASS3000_DEVICE = 3;
    public static final int HAIKEY_DEVICE = 4;
    public static final int EPASS3003_DEVICE = 5;
    public static final int EKEY_EKPKXC_V3_DEVICE = 6;
    public static final int MWESKEYE_DEVICE = 7;
    public static final int ETAX_DEVICE = 30;
    public static final int HWETAX_DEVICE = 31;
    public static final int ECCEKEY_CISIP_DEVICE = 32;
    public static final int VAST_DEVICE = 99;
    public static final int SJY05B_DEVICE = 100;
    public static final int SJY03B_DEVICE = 101;
    public static final int SJJ0929_DEVICE = 102;
    public static final int SJJ1011_DEVICE = 103;
    public static final int SJK0810_DEVICE = 104;
    public static final int EKEY_GDCAEKPKXC_V2_DEVICE = 401;
    public static final int EKEY_GDCAEKPKXC_V3_DEVICE = 402;
    public static final int GDCAWATCHKEY_DEVICE = 403;
    public static final int SZCAEPASS3003_DEVICE = 421;

    /**
     * Mode flags for findDevice. SILENT, CACHE_PIN_IN_HANDLE, NOT_CACHE_PIN and CAN_INSTALL_CERT
     * are distinct single bits (1, 2, 4, 256). CACHE_PIN_IN_PROCESS is 0, so combining it with the
     * others by OR adds nothing.
     */
    public static final int DEVICE_FLAG_SILENT = 1;
    public static final int DEVICE_FLAG_CACHE_PIN_IN_PROCESS = 0;
    public static final int DEVICE_FLAG_CACHE_PIN_IN_HANDLE = 2;
    public static final int DEVICE_FLAG_NOT_CACHE_PIN = 4;
    public static final int DEVICE_FLAG_CAN_INSTALL_CERT = 256;

    /**
     * Values the device class can take, read once in init; free sets the stored class to -1, which
     * matches none of them.
     */
    public static final int DEVICE_CLASS_UNKNOWN = 0;
    public static final int DEVICE_CLASS_USB = 1;
    public static final int DEVICE_CLASS_PCI = 2;
    public static final int DEVICE_CLASS_NETWORK = 3;
    public static final int DEVICE_CLASS_COM = 4;
    public static final int DEVICE_CLASS_BUILDIN = 5;
    public static final int DEVICE_CLASS_PCSC = 6;

    /**
     * Password types taken by verifyPwd, changePwd, unlockPwd and getPwdRetryNumber.
     */
    public static final int USER_PWD = 1;
    public static final int SO_PWD = 2;

    /**
     * Curve IDs for the curve argument of generateECCKeyPair and generateTempECCKeyPair.
     */
    public static final int ECC_CURVE_P192 = 1;
    public static final int ECC_CURVE_P224 = 2;
    public static final int ECC_CURVE_P256 = 3;
    public static final int ECC_CURVE_P384 = 4;
    public static final int ECC_CURVE_P521 = 5;
    public static final int ECC_CURVE_WAPI = 6;
    public static final int ECC_CURVE_SM2 = 7;

    /**
     * Per-instance logger; the static factories cannot reach it and create their own logger for
     * the same class.
     */
    private final Logger logger = LoggerFactory.getLogger(Device.class);

    static {
        // Runs once when the class is initialised, before any native method below can be called;
        // if the library cannot be found, System.loadLibrary throws UnsatisfiedLinkError and the
        // class is unusable.
        System.loadLibrary("BelrerixJCrypto");
    }

    /**
     * The static natives take the device handle as an argument, so init can query a handle before
     * it is stored in hDevice.
     */
    private native static int getDeviceType(long hDevice);

    private native static int getDeviceClass(long hDevice);

    private native static byte[] getDeviceSN(long hDevice);

    private native static byte[] getDeviceLabel(long hDevice);

    /**
     * Package-visible, so the factories here can release a handle whose wrapping failed; free uses
     * it for the normal release.
     */
    native static void freeDevice(long hDevice);

    /**
     * Returns a device handle, or 0, which findDevice maps to a null result.
     */
    private native static long findDevice(int type, byte[] sn, int flag);

    private native static boolean isDeviceMustLogin(long hDevice);

    /**
     * These three are instance natives that receive no handle argument and are bound to this
     * object; the public String overloads encode the passwords to bytes before calling them.
     */
    private native boolean verifyPwd(int type, byte[] pwd);

    private native boolean changePwd(int type, byte[] oldPwd, byte[] newPwd);

    private native boolean unlockPwd(int type, byte[] soPwd, byte[] newPwd);

    /**
     * Backs the cached retryNumber field.
     */
    private native static int getPwdRetryNumber(long hDevice, int type);

    /**
     * Produces a second handle for the device; clone treats 0 as failure.
     */
    private native static long dupDeviceHandle(long hDevice);

    private native static void lockDevice(long hDevice);

    private native static void unlockDevice(long hDevice);

    /**
     * Handle behind getPseudoDevice; 0 is treated as no device.
     */
    private native static long getPseudoDeviceHandle();

    private native static void createData(long hDevice, int id, byte[] modedata, int length);

    private native static int readData(long hDevice, int id, byte[] buf, int offset, int length);

    private native static void deleteData(long hDevice, int id);

    private native static void writeData(long hDevice, int id, byte[] buf);

    private native static int getKeyPairCount(long hDevice);

    /**
     * Enumerates by index; a 0 return is treated as no result.
     */
    private native static long getKeyPair(long hDevice, int index);

    private native static long findKeyPair(long hDevice, int type, byte[] oct);

    private native static long importKeyPair(long hDevice, int type, byte[] oct, byte[] keyBolb);

    private native static long importPublicKey(long hDevice, byte[] keyBolb);

    private native static long importSubjectPublicKeyInfo(long hDevice, byte[] keyBolb);

    /**
     * Reached only for positive lengths, because generateRandom(int) handles zero and negative
     * values itself.
     */
    private native static byte[] generateRandom(long hDevice, int length);

    private native static long newHash(long hDevice, int algo);

    private native static long newMac(long hDevice, int algo, byte[] key);

    private native static long generateRSAKeyPair(long hDevice, int keyBits,
                                                  int type, byte[] oct);
    /**
     * temp selects a temporary key, for which the wrapper passes a null label.
     */
    private native static long generateECCKeyPair(long hDevice, int curve,
                                                  boolean temp, int type, byte[] oct);

    private native static long generateTempRSAKeyPair(long hDevice, int bits,
                                                      int type);

    /**
     * The two overloads differ only in the last argument: a KeyPair handle or raw key-pair bytes.
     */
    private native static byte[] encodeEncryptKeyPair(long hDevice,
                                                      int algo, long hPublicKey, long hKeyPair);

    private native static byte[] encodeEncryptKeyPair(long hDevice,
                                                      int algo, long hPublicKey, byte[] keypair);

    /**
     * Package-private, so callers outside the package obtain devices through the static factories.
     * If init throws, the caller still holds the handle and must free it.
     */
    Device(long hDevice) throws PkiException {
        init(hDevice);
    }

    /**
     * Order matters: hDevice is stored last, so a failed init leaves this object without the handle
     * that its caller frees. The serial number is read before the label, so a device with no
     * readable serial fails before any further native query.
     */
    private void init(long hDevice) throws PkiException {
        this.type = getDeviceType(hDevice);
        this.sn = getDeviceSNString(hDevice);
        // getDeviceSNString maps both a null native result and a decoding failure to "", so each
        // of these cases ends in this exception.
        if (this.sn.length() == 0)
            throw new JniException("Bad Device's SerialNumber");
        this.label = getDeviceLabelString(hDevice);
        this.deviceClass = getDeviceClass(hDevice);
        this.hDevice = hDevice;
    }

    private String getDeviceSNString(long hDevice) {
        // The serial is decoded as ASCII, whereas the label below is decoded as UTF-8.
        byte[] sn = getDeviceSN(hDevice);
        if (sn == null)
            return "";
        try {
            return new String(sn, "ASCII");
        } catch (Exception e) {
        }
        return "";
    }

    private String getDeviceLabelString(long hDevice) {
        // A null label from the native side yields an empty label, which, unlike an empty serial,
        // init accepts.
        byte[] label = getDeviceLabel(hDevice);
        if (label == null)
            return "";
        try {
            return new String(label, "UTF-8");
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * 释放内部所有资源
     *
     */
    public void free() {
        logger.debug("Enter free()");
        // The zero check makes repeated calls do nothing, including the one from finalize after an
        // explicit free; clearing hDevice prevents a second freeDevice on the same handle.
        if (hDevice != 0) {
            freeDevice(hDevice);
            hDevice = 0;
            // After free the getters return -1, "", "" and -1, while retryNumber keeps its last
            // value.
            type = -1;
            sn = "";
            label = "";
            deviceClass = -1;
        }
        logger.debug("Leave free()");
    }

    /**
     * 查找设备
     *
     * @param type
     *            设备类型,如ANY_DEVICE 或 BUILDIN_SOFTWARE_DEVICE 或
     *            EKEY_EKPKXC_V2_DEVICE 或 EPASS3000_DEVICE
     *            或 EPASS3003_DEVICE 或 EKEY_EKPKXC_V3_DEVICE 等
     * @param sn
     *            设备序列号
     * @param flag
     *            设置设备的运行模式:DEVICE_FLAG_SILENT, 表示禁用临时对话框的创建（如弹出口令输入框）
     *            DEVICE_FLAG_CACHE_PIN_IN_HANDLE, DEVICE_FLAG_CACHE_PIN_IN_PROCESS,
     *            DEVICE_FLAG_NOT_CACHE_PIN: 不缓存口令
     * @return Device object,失败返回null
     * @notice 调用成功后，返回值是一个Device对象，需要程序开发人员自行调用free()函数释放Device的相关资源
     */
    public static Device findDevice(int type, String sn, int flag) {
        // Static context, so a local logger is used instead of the instance field.
        Logger logger = LoggerFactory.getLogger(Device.class);
        logger.debug("Enter findDevice(int type,String sn,int flag),type={},sn={},flag={}",type,sn,flag);
        try {
            // A null sn throws NullPointerException here, which the outer catch turns into a null
            // return; otherwise the serial reaches the native lookup as ASCII bytes.
            byte[] snoct = sn.getBytes("ASCII");
            long hDevice = findDevice(type, snoct, flag);
            if (hDevice == 0) {
                logger.debug("Leave findDevice(int type,String sn,int flag),return null");
                return null;
            }
            try {
                // On success the Device owns hDevice and the caller must call free. If init fails,
                // the inner catch releases the handle, and the outer catch has no freeDevice, so
                // it is released once.
                Device device = new Device(hDevice);
                logger.debug("Leave findDevice(int type,String sn,int flag)");
                return device;
            } catch (Exception e) {
                logger.warn("findDevice(int type,String sn,int flag) catch exception",e);
                freeDevice(hDevice);
            }
        } catch (Exception e) {
            logger.warn("findDevice(int type,String sn,int flag) catch exception",e);
        }
        logger.debug("Leave findDevice(int type,String sn,int flag),return null");
        return null;
    }

    /**
     * 获取设备类型
     *
     * @return int 设备类型
     */
    public int getType() {
        logger.debug("Enter getType()");
        logger.debug("Leave getType(),return {}",type);
        // Read from the field filled by init, not from the device.
        return this.type;
    }

    /**
     * 获取设备序列号
     *
     * @return String 设备序列号
     */
    public String getSerialNumber() {
        logger.debug("Enter getSerialNumber()");
        logger.debug("Leave getSerialNumber(),return {}",sn);
        return this.sn;
    }

    /**
     * 返回设备标签
     *
     * @return String 设备标签
     */
    public String getLabel() {
        logger.debug("Enter getLabel()");
        logger.debug("Leave getLabel(),return {}",label);
        return this.label;
    }

    /**
     * 获取设备分类
     *
     * @return int,DEVICE_CLASS_UNKNOWN, DEVICE_CLASS_USB, DEVICE_CLASS_PCI
     *         ,DEVICE_CLASS_NETWORK, DEVICE_CLASS_COM, DEVICE_CLASS_BUILDIN,
     *         DEVICE_CLASS_PCSC
     */
    public int getDeviceClass() {
        logger.debug("Enter getDeviceClass()");
        logger.debug("Leave getDeviceClass(),return {}",deviceClass);
        return this.deviceClass;
    }

    /**
     * 判断设备是否必须先验证用户口令
     *
     * @return boolean
     */
    public boolean mustLogin() {
        logger.debug("Enter mustLogin()");
        // Queries the device on each call, unlike the getters above, which return values cached by
        // init.
        boolean b = isDeviceMustLogin(hDevice);
        logger.debug("Leave mustLogin(),return {}",b);
        return b;
    }

    /**
     * 校验口令
     *
     * @param type
     *            取值范围:USER_PWD / SO_PWD
     * @param pwd
     *            口令值
     * @return boolean
     * @throws PkiException
     */
    public boolean verifyPwd(int type, String pwd) throws PkiException {
        logger.debug("Enter verifyPwd(int type,String pwd),type={}",type);
        byte[] oct = null;
        try {
            // String.getBytes replaces characters outside ASCII rather than failing, so this catch
            // is reached by a case such as a null pwd, whose NullPointerException becomes
            // PkiException "bad pwd format".
            oct = pwd.getBytes("ASCII");
        } catch (Exception e) {
            logger.error("verifyPwd(int type,String pwd) throw exception",e);
            logger.debug("Leave verifyPwd(int type,String pwd)");
            throw new PkiException("bad pwd format");
        }
        // Calls the private byte[] overload and returns its result unchanged.
        boolean b = verifyPwd(type, oct);
        logger.debug("Leave verifyPwd(int type,String pwd),return {}",b);
        return b;
    }

    /**
     * 修改设备口令
     *
     * @param type
     *            取值范围:USER_PWD / SO_PWD
     * @param oldPwd
     *            原口令
     * @param newPwd
     *            新口令
     * @return boolean
     * @throws PkiException
     */
    public boolean changePwd(int type, String oldPwd, String newPwd)
            throws PkiException {
        logger.debug("Enter changePwd(int type,String oldPwd,String newPwd),type={}",type);
        byte[] oldPwdOct = null;
        byte[] newPwdOct = null;
        try {
            // Both passwords are encoded before the native call, so a null in either one raises
            // PkiException and the device is not called.
            oldPwdOct = oldPwd.getBytes("ASCII");
            newPwdOct = newPwd.getBytes("ASCII");
        } catch (Exception e) {
            logger.error("changePwd(int type,String oldPwd,String newPwd) throw exception",e);
            logger.debug("Leave changePwd(int type,String oldPwd,String newPwd)");
            throw new PkiException("bad pwd format");
        }
        boolean b = changePwd(type, oldPwdOct, newPwdOct);
        logger.debug("Leave changePwd(int type,String oldPwd,String newPwd),return {}",b);
        return b;
    }

    /**
     * 解锁设备口令,用于解锁用户口令
     *
     * @param type
     *            取值范围:USER_PWD / SO_PWD
     * @param soPwd
     *            SO口令
     * @param newPwd
     *            新口令
     * @return boolean
     * @throws PkiException
     */
    public boolean unlockPwd(int type, String soPwd, String newPwd)
            throws PkiException {
        logger.debug("Enter unlockPwd(int type,String soPwd,String newPwd),type={}",type);
        byte[] soPwdOct = null;
        byte[] newPwdOct = null;
        try {
            // soPwd and newPwd are both encoded before the native call; a null in either raises
            // PkiException with no device call.
            soPwdOct = soPwd.getBytes("ASCII");
            newPwdOct = newPwd.getBytes("ASCII");
        } catch (Exception e) {
            logger.error("unlockPwd(int type,String soPwd,String newPwd) throw exception",e);
            logger.debug("Leave unlockPwd(int type,String soPwd,String newPwd)");
            throw new PkiException("bad pwd format");
        }
        boolean b = unlockPwd(type, soPwdOct, newPwdOct);
        logger.debug("Leave unlockPwd(int type,String soPwd,String newPwd),return {}",b);
        return b;
    }

    /**
     * 获取口令剩余的重试次数
     *
     * @param type
     *            取值范围:USER_PWD / SO_PWD
     * @param immediate
     *            false 表示重新获取一次口令重试次数;true 表示获取上次保存的口令重试次数
     * @return int 返回口令剩余的重试次数
     */
    public int getPwdRetryNumber(int type, boolean immediate) {
        logger.debug("Enter getPwdRetryNumber(int type,boolean immediate),type={},immediate={}",type,immediate);
        // immediate=false refreshes the cache from the device. immediate=true returns the cached
        // value without a device call, which is -1 if no refresh has happened yet. Example:
        // getPwdRetryNumber(USER_PWD, false) returns 5; a following getPwdRetryNumber(SO_PWD,
        // true) also returns 5.
        if (!immediate)
            this.retryNumber = getPwdRetryNumber(hDevice, type);
        logger.debug("Leave getPwdRetryNumber(int type,boolean immediate),return {}",this.retryNumber);
        return this.retryNumber;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        logger.debug("Enter clone()");
        // Object.clone is not used: the copy gets its own duplicated handle and re-reads its
        // fields through init. Its retryNumber therefore starts at -1, and it must be freed
        // separately from the original.
        long newhDevice = dupDeviceHandle(hDevice);
        if (newhDevice == 0) {
            logger.error("Leave clone(),dupDeviceHandle return null");
            throw new CloneNotSupportedException("dupDeviceHandle fail");
        }
        try {
            Device device = new Device(newhDevice);
            logger.debug("Leave clone()");
            return device;
        } catch (Exception e) {
            logger.error("Leave clone(),new Device fail",e);
            // The duplicate handle is released before the exception, so a failed clone leaves no
            // extra handle behind.
            freeDevice(newhDevice);
            throw new CloneNotSupportedException("new Device fail");
        }
    }

    /**
     * 设备锁定
     *
     * @throws PkiException
     */
    public void lock() throws PkiException {
        logger.debug("Enter lock()");
        // This method does not call unlockDevice itself; the caller issues unlock.
        lockDevice(hDevice);
        logger.debug("Leave lock()");
    }

    /**
     * 设备解锁
     *
     * @throws PkiException
     */
    public void unlock() throws PkiException {
        logger.debug("Enter unlock()");
        unlockDevice(hDevice);
        logger.debug("Leave unlock()");
    }

    /**
     * 获取软逻辑设备
     *
     * @return Device 调用成功后，返回值是一个Device对象
     *         ，需要程序开发人员自行调用free()函数释放Device的相关资源
     */
    public static Device getPseudoDevice() {
        Logger logger = LoggerFactory.getLogger(Device.class);
        logger.debug("Enter getPseudoDevice()");
        // Same ownership rule as findDevice: a returned Device must be freed by the caller, and a
        // handle whose wrapping fails is released here before null is returned.
        long newhDevice = getPseudoDeviceHandle();
        if (newhDevice == 0) {
            logger.debug("Leave getPseudoDevice(),return null");
            return null;
        }
        try {
            Device device = new Device(newhDevice);
            logger.debug("Leave getPseudoDevice()");
            return device;
        } catch (Exception e) {
            logger.warn("catch getPseudoDevice() exception",e);
            logger.debug("Leave getPseudoDevice(),return null");
            freeDevice(newhDevice);
            return null;
        }
    }

    /**
     * 创建数据空间
     *
     * @param id
     *            数据空间ID
     * @param mode
     *            权限系数(十六进制字符串)
     * @param length
     *            所要创建的数据空间的初始长度 （字节为单位）
     * @throws PkiException
     */
    public void createData(int id, String mode, int length) throws PkiException {
        logger.debug("Enter createData(int id,String mode,int length),id={},mode={},length={}",id,mode,length);
        // mode is converted by Util.HexDecode before the native call; id and length are passed
        // unchanged.
        byte[] modedata = Util.HexDecode(mode);
        createData(hDevice, id, modedata, length);
        logger.debug("Leave createData(int id,String mode,int length)");
    }

    /**
     * 读取数据
     *
     * @param id
     *            指定要读取的数据空间ID
     * @param buf
     *            一个空间足够大的数组，用于获得读取的数据
     * @param offset
     *            起始的读位置
     * @param length
     *            需要读取的数据长度
     * @return int 读取到的数据长度
     * @throws PkiException
     */
    public int readData(int id, byte[] buf, int offset, int length)
            throws PkiException {
        logger.debug("Enter readData(int id,byte[] buf,int offset,int length),id={},offset={},length={}",id,offset,length);
        // buf, offset and length go to the native call without checks here, and the returned count
        // is passed through.
        int readLen = readData(hDevice, id, buf, offset, length);
        logger.debug("Leave readData(int id,byte[] buf,int offset,int length),return {}",readLen);
        return readLen;
    }

    /**
     * 删除数据空间
     *
     * @param id
     *            需要删除的数据ID
     * @throws PkiException
     */
    public void deleteData(int id) throws PkiException {
        logger.debug("Enter deleteData(int id),id={}",id);
        deleteData(hDevice, id);
        logger.debug("Leave deleteData(int id)");
    }

    /**
     * 写一段数据到安全数据里面
     *
     * @param id
     *            指定要写入的数据空间ID
     * @param buf
     *            存放要写入数据的一个数组或缓冲区
     * @throws PkiException
     */
    public void writeData(int id, byte[] buf) throws PkiException {
        logger.debug("Enter writeData(int id),id={}",id);
        // buf is sent as a whole; there is no offset or length form.
        writeData(hDevice, id, buf);
        logger.debug("Leave writeData(int id)");
    }

    /**
     * 获取设备内部存在的密钥对数目
     *
     * @return int 返回包含密钥对的总个数
     *
     */
    public int getKeyPairCount() {
        logger.debug("Enter getKeyPairCount()");
        // Queried from the device on each call; used with getKeyPair(index) for enumeration.
        int count = getKeyPairCount(hDevice);
        logger.debug("Leave getKeyPairCount(),return {}",count);
        return count;
    }

    /**
     * 枚举获取密钥对
     *
     * @param index
     *            按顺序，依次枚举设备内的密钥对
     * @return KeyPair 调用成功后，返回值是一个KeyPair对象，或null
     *         ，需要程序开发人员自行调用free()函数释放KeyPair的相关资源
     */
    public KeyPair getKeyPair(int index) {
        logger.debug("Enter getKeyPair(int index),index={}",index);
        // A 0 from the native side yields null without an exception.
        long hKeyPair = getKeyPair(hDevice, index);
        if (hKeyPair == 0){
            logger.debug("Leave getKeyPair(int index),retrun null");
            return null;
        }
        try {
            // Once wrapped, freeing falls to the caller; if the KeyPair constructor throws, the
            // handle is released here because nothing else holds it.
            KeyPair keypair = new KeyPair(hKeyPair);
            logger.debug("Leave getKeyPair(int index)");
            if(keypair != null)
            {
                keypair.log(logger);
            }
            return keypair;
        } catch (Exception e) {
            logger.warn("getKeyPair(int index) catch exception",e);
            logger.debug("Leave getKeyPair(int index),retrun null");
            KeyPair.freeKeyPair(hKeyPair);
        }
        return null;
    }

    /**
     * 从设备中查找密钥对
     *
     * @param type
     *            指定密钥对类型
     * @param label
     *            指定密钥对标识
     * @return KeyPair 调用成功后，返回值是一个KeyPair对象，或null
     *         ，需要程序开发人员自行调用free()函数释放KeyPair的相关资源
     */
    public KeyPair findKeyPair(int type, String label) {
        logger.debug("Enter findKeyPair(int type,String label),type={},label={}",type,label);
        byte[] oct = null;
        try {
            // The label is sent as UTF-8 bytes; a null label ends in this catch and a null return
            // rather than an exception.
            oct = label.getBytes("UTF-8");
        } catch (Exception e) {
            logger.warn("findKeyPair(int type,String label) catch exception",e);
            logger.debug("Leave findKeyPair(int type,String label),retrun null");
            return null;
        }
        long hKeyPair = findKeyPair(hDevice, type, oct);
        if (hKeyPair == 0){
            logger.debug("Leave findKeyPair(int type,String label),retrun null");
            return null;
        }
        try {
            KeyPair keypair = new KeyPair(hKeyPair);
            logger.debug("Leave findKeyPair(int type,String label)");
            if(keypair != null)
            {
                keypair.log(logger);
            }
            return keypair;
        } catch (Exception e) {
            logger.warn("findKeyPair(int type,String label) catch exception",e);
            logger.debug("Leave findKeyPair(int type,String label),retrun null");
            KeyPair.freeKeyPair(hKeyPair);
        }
        return null;
    }

    /**
     * RSA 密钥对产生
     *
     * @param keyBits
     *            所要产生的密钥位长度
     * @param type
     *            密钥类型
     * @param label
     *            密钥标识
     * @return KeyPair 调用成功后，返回值是一个KeyPair对象，或null
     *         ，需要程序开发人员自行调用free()函数释放KeyPair的相关资源
     * @throws PkiException
     */

    public KeyPair generateRSAKeyPair(int keyBits, int type, String label) throws PkiException {
        logger.debug("Enter generateRSAKeyPair(int keyBits,int type,String label),keyBits={},type={},label={}",
                keyBits,type,label);
        byte[] oct = null;
        try {
            // Same label rule as findKeyPair: a null label returns null before any key is
            // generated.
            oct = label.getBytes("UTF-8");
        } catch (Exception e) {
            logger.warn("generateRSAKeyPair(int keyBits,int type,String label) catch exception",e);
            logger.debug("Leave generateRSAKeyPair(int keyBits,int type,String label),retrun null");
            return null;
        }
        long hKeyPair = generateRSAKeyPair(hDevice, keyBits, type, oct);
        if (hKeyPair == 0){
            logger.debug("Leave generateRSAKeyPair(int keyBits,int type,String label),retrun null");
            return null;
        }
        try {
            KeyPair keypair = new KeyPair(hKeyPair);
            logger.debug("Leave generateRSAKeyPair(int keyBits,int type,String label)");
            if(keypair != null)
            {
                keypair.log(logger);
            }
            return keypair;
        } catch (Exception e) {
            logger.warn("generateRSAKeyPair(int keyBits,int type,String label) catch exception",e);
            logger.debug("Leave generateRSAKeyPair(int keyBits,int type,String label),retrun null");
            KeyPair.freeKeyPair(hKeyPair);
        }
        return null;
    }

    /**
     * 产生一个临时 RSA 密钥对
     *
     * @param keyBits
     *            产生RSA密钥的位长
     * @return KeyPair 调用成功后，返回值是一个KeyPair对象，或null
     *         ，需要程序开发人员自行调用free()函数释放KeyPair的相关资源
     */
    public KeyPair generateTempRSAKeyPair(int keyBits) throws PkiException {
        logger.debug("Enter generateTempRSAKeyPair(int keyBits),keyBits={}",keyBits);
        // The key type is fixed at ENCRYPT for temporary RSA keys, the same value
        // generateTempECCKeyPair passes.
        long hKeyPair = generateTempRSAKeyPair(hDevice, keyBits, KeyPair.ENCRYPT);
        if (hKeyPair == 0){
            logger.debug("Leave generateTempRSAKeyPair(int keyBits),return null");
            return null;
        }
        try {
            // The temporary key is returned without keypair.log, unlike the persistent keys
            // created above.
            KeyPair keypair = new KeyPair(hKeyPair);
            logger.debug("Leave generateTempRSAKeyPair(int keyBits)");
            return keypair;
        } catch (Exception e) {
            logger.warn("generateTempRSAKeyPair(int keyBits) catch exception",e);
            logger.debug("Leave generateTempRSAKeyPair(int keyBits),return null");
            KeyPair.freeKeyPair(hKeyPair);
        }
        return null;
    }

    /**
     * ECC 密钥对产生
     *
     * @param curve
     *            椭圆曲线ID
     * @param type
     *            密钥类型
     * @param label
     *            密钥标识
     * @return KeyPair 调用成功后，返回值是一个KeyPair对象，或null
     *         ，需要程序开发人员自行调用free()函数释放KeyPair的相关资源
     * @throws PkiException
     */
    public KeyPair generateECCKeyPair(int curve, int type, String label)
            throws PkiException {
        // Delegates with temp=false, so the label is required and encoded.
        return generateECCKeyPair(curve, false, type, label);
    }

    /**
     * 临时 ECC密钥对产生
     *
     * @param curve
     *            椭圆曲线ID
     * @return KeyPair 调用成功后，返回值是一个KeyPair对象，或null
     *         ，需要程序开发人员自行调用free()函数释放KeyPair的相关资源
     * @throws PkiException
     */
    public KeyPair generateTempECCKeyPair(int curve) throws PkiException {
        // Passes temp=true, which makes the four-argument form skip the label, so this empty
        // string is never encoded.
        return generateECCKeyPair(curve, true, KeyPair.ENCRYPT, "");
    }

    /**
     * ECC 密钥对产生
     *
     * @param curve
     *            椭圆曲线ID
     * @param temp
     *            true, 产生临时ECC密钥对;false,产生ECC密钥对
     * @param type
     *            密钥类型
     * @param label
     *            密钥标识(如果temp=true将忽略该参数)
     * @return KeyPair 调用成功后，返回值是一个KeyPair对象，或null
     *         ，需要程序开发人员自行调用free()函数释放KeyPair的相关资源
     * @throws PkiException
     */
    public KeyPair generateECCKeyPair(int curve, boolean temp, int type,
                                      String label) throws PkiException {
        logger.debug("Enter generateECCKeyPair(int curve,boolean temp,int type,String label),curve={},temp={},type={},label={}",
                curve,temp,type,label);
        byte[] oct = null;
        // For temporary keys oct stays null and reaches the native call as null, so label may also
        // be null in that case.
        if (!temp) {
            try {
                oct = label.getBytes("UTF-8");
            } catch (Exception e) {
                logger.warn("generateECCKeyPair(int curve,boolean temp,int type,String label) catch exception",e);
                logger.debug("Leave generateECCKeyPair(int curve,boolean temp,int type,String label),return null");
                return null;
            }
        }
        long hKeyPair = generateECCKeyPair(hDevice, curve, temp, type, oct);
        if (hKeyPair == 0){
            logger.debug("Leave generateECCKeyPair(int curve,boolean temp,int type,String label),return null");
            return null;
        }
        try {
            KeyPair keypair = new KeyPair(hKeyPair);
            logger.debug("Leave generateECCKeyPair(int curve,boolean temp,int type,String label)");
            // Only non-temporary keys are logged, consistent with generateTempRSAKeyPair, which
            // logs none.
            if(!temp) {
                if(keypair != null)
                {
                    keypair.log(logger);
                }
            }
            return keypair;
        } catch (Exception e) {
            logger.warn("generateECCKeyPair(int curve,boolean temp,int type,String label) catch exception",e);
            logger.debug("Leave generateECCKeyPair(int curve,boolean temp,int type,String label),return null");
            KeyPair.freeKeyPair(hKeyPair);
        }
        return null;
    }

    /**
     * 导入密钥对至设备
     *
     * @param type
     *            指定密钥对类型
     * @param label
     *            指定密钥对标识
     * @param keyBolb
     *            密钥对数据
     * @return KeyPair 调用成功后，返回值是一个KeyPair对象，或null
     *         ，需要程序开发人员自行调用free()函数释放KeyPair的相关资源
     */
    public KeyPair importKeyPair(int type, String label, byte[] keyBolb) {
        logger.debug("Enter importKeyPair(int type,String label,byte[] keyBolb),type={},label={}",type,label);
        byte[] oct = null;
        try {
            // A null label returns null before the import, as in findKeyPair.
            oct = label.getBytes("UTF-8");
        } catch (Exception e) {
            logger.warn("importKeyPair(int type,String label,byte[] keyBolb) catch exception",e);
            logger.debug("Leave importKeyPair(int type,String label,byte[] keyBolb),return null");
            return null;
        }
        // keyBolb goes to the native import unchanged; 0 is treated as a failed import and yields
        // null.
        long hKeyPair = importKeyPair(hDevice, type, oct, keyBolb);
        if (hKeyPair == 0){
            logger.debug("Leave importKeyPair(int type,String label,byte[] keyBolb),return null");
            return null;
        }
        try {
            KeyPair keypair = new KeyPair(hKeyPair);
            logger.debug("Leave importKeyPair(int type,String label,byte[] keyBolb)");
            if(keypair != null)
            {
                keypair.log(logger);
            }
            return keypair;
        } catch (Exception e) {
            logger.warn("importKeyPair(int type,String label,byte[] keyBolb) catch exception",e);
            logger.debug("Leave importKeyPair(int type,String label,byte[] keyBolb),return null");
            KeyPair.freeKeyPair(hKeyPair);
        }
        return null;
    }

    /**
     * 导入公钥数据
     *
     * @param keyBolb
     *            公钥数据
     * @return PublicKey 调用成功后，返回值是一个PublicKey对象或null
     *         ，需要程序开发人员自行调用free()函数释放PublicKey的相关资源
     */
    public PublicKey importPublicKey(byte[] keyBolb) {
        logger.debug("Enter importPublicKey (byte[] keyBolb)");
        // A nonzero handle becomes a PublicKey that the caller must free; if wrapping fails,
        // PublicKey.freePublicKey releases it here.
        long hPublicKey = importPublicKey(hDevice, keyBolb);
        if (hPublicKey == 0){
            logger.debug("Leave importPublicKey (byte[] keyBolb),return null");
            return null;
        }
        try {
            PublicKey pubkey = new PublicKey(hPublicKey);
            logger.debug("Leave importPublicKey (byte[] keyBolb)");
            return pubkey;
        } catch (Exception e) {
            logger.warn("importPublicKey (byte[] keyBolb) catch exception",e);
            logger.debug("Leave importPublicKey (byte[] keyBolb),return null");
            PublicKey.freePublicKey(hPublicKey);
        }
        return null;
    }

    /**
     * 导入SubjectPublicKeyInfo格式的公钥数据
     *
     * @param keyBolb
     *            公钥数据
     * @return PublicKey 调用成功后，返回值是一个PublicKey对象或null
     *         ，需要程序开发人员自行调用free()函数释放PublicKey的相关资源
     */
    public PublicKey importSubjectPublicKeyInfo(byte[] keyBolb) {
        logger.debug("Enter importSubjectPublicKeyInfo (byte[] keyBolb)");
        // Same flow as importPublicKey, differing only in the native import used, which takes
        // SubjectPublicKeyInfo data.
        long hPublicKey = importSubjectPublicKeyInfo(hDevice, keyBolb);
        if (hPublicKey == 0){
            logger.debug("Leave importSubjectPublicKeyInfo (byte[] keyBolb),return null");
            return null;
        }
        try {
            PublicKey pubkey = new PublicKey(hPublicKey);
            logger.debug("Leave importSubjectPublicKeyInfo (byte[] keyBolb)");
            return pubkey;
        } catch (Exception e) {
            logger.warn("importSubjectPublicKeyInfo (byte[] keyBolb) catch exception",e);
            logger.debug("Leave importSubjectPublicKeyInfo (byte[] keyBolb),return null");
            PublicKey.freePublicKey(hPublicKey);
        }
        return null;
    }

    /**
     * 随机数产生
     *
     * @param length
     *            所要产生的随机数的字节长度
     * @return byte[] 返回值非空即成功
     * @throws PkiException
     */
    public byte[] generateRandom(int length) throws PkiException {
        logger.debug("Enter generateRandom(int length),length={}",length);
        // Length is checked here: a negative value throws PkiException, zero returns an empty
        // array without touching the device, and only positive lengths reach the native call.
        // Example: generateRandom(0) gives new byte[0]; generateRandom(-1) throws.
        if (length < 0) {
            logger.debug("Leave generateRandom(int length),length<0");
            throw new PkiException("length为负数");
        }
        if (length == 0) {
            logger.debug("Leave generateRandom(int length)");
            return new byte[0];
        }
        byte[] rand = generateRandom(hDevice, length);
        logger.debug("Leave generateRandom(int length)");
        return rand;
    }

    /**
     * 加密密钥对编码:使用对方的公钥加密密钥对后输出
     *
     * @param algo
     *            加密算法ID
     * @param pubKey
     *            通信方的公钥
     * @param keypair
     *            密钥对(对称密钥或私钥)
     * @return byte[] 返回值非空即成功
     * @throws PkiException
     */
    public byte[] encodeEncryptKeyPair(int algo, PublicKey pubKey,
                                        KeyPair keypair) throws PkiException {
        logger.debug("Enter encodeEncryptKeyPair(int algo,PublicKey pubKey,KeyPair keypair),algo={}",algo);
        // Reads the package-visible handles of pubKey and keypair directly, so both must be
        // non-null; this method does not free either object.
        byte[] data = encodeEncryptKeyPair(hDevice, algo, pubKey.hPublicKey,
                keypair.hKeyPair);
        logger.debug("Leave encodeEncryptKeyPair(int algo,PublicKey pubKey,KeyPair keypair)");
        return data;
    }

    /**
     * 加密密钥对编码:使用对方的公钥加密密钥对后输出
     *
     * @param algo
     *            加密算法ID
     * @param pubKey
     *            通信方的公钥
     * @param keypair
     *            密钥对数据
     * @return byte[] 返回值非空即成功
     * @throws PkiException
     */
    public byte[] encodeEncryptKeyPair(int algo, PublicKey pubKey, byte[] keypair)
            throws PkiException {
        logger.debug("Enter encodeEncryptKeyPair(int algo,PublicKey pubKey,byte[] keypair),algo={}",algo);
        // Same as the overload above, with the key pair given as raw bytes instead of a KeyPair
        // handle.
        byte[] data = encodeEncryptKeyPair(hDevice, algo, pubKey.hPublicKey,
                keypair);
        logger.debug("Leave encodeEncryptKeyPair(int algo,PublicKey pubKey,byte[] keypair)");
        return data;
    }

    /**
     * 新建一个Hash对象
     *
     * @param algo
     *            所要产生的 Hash 算法 ID
     * @return Hash 调用成功后，返回值是一个Hash对象，或null
     *         ，需要程序开发人员自行调用free()函数释放Hash的相关资源
     */
    public Hash newHash(int algo) {
        logger.debug("Enter newHash(int algo),algo={}",algo);
        // The algo is stored in the Hash wrapper alongside the handle; if the wrapper fails,
        // Hash.freeHash releases the handle.
        long hHash = newHash(hDevice, algo);
        if (hHash == 0){
            logger.debug("Leave newHash(int algo),return null");
            return null;
        }
        try {
            Hash hash = new Hash(hHash, algo);
            logger.debug("Leave newHash(int algo)");
            return hash;
        } catch (Exception e) {
            logger.warn("newHash(int algo) catch exception",e);
            logger.debug("Leave newHash(int algo),return null");
            Hash.freeHash(hHash);
        }
        return null;
    }

    /**
     * 新建一个Mac对象
     *
     * @param algo
     *            所要产生的 Mac 算法 ID
     * @param key
     *            key值
     * @return Mac 调用成功后，返回值是一个Mac对象，或null
     *         ，需要程序开发人员自行调用free()函数释放Mac的相关资源
     */
    public Mac newMac(int algo, byte[] key) {
        // key must be non-null, because its length is read for this log line before the native
        // call; only the length, not the key, is logged.
        logger.debug("Enter newMac(int algo,byte[] key),algo={},keyLen={}",algo,key.length);
        long hMac = newMac(hDevice, algo, key);
        if (hMac == 0){
            logger.debug("Leave newMac(int algo,byte[] key),return null");
            return null;
        }
        try {
            // Same ownership pattern as newHash, with Mac.freeMac releasing the handle on failure.
            Mac mac = new Mac(hMac, algo);
            logger.debug("Leave newMac(int algo,byte[] key)");
            return mac;
        } catch (Exception e) {
            logger.warn("newMac(int algo,byte[] key) catch exception",e);
            logger.debug("Leave newMac(int algo,byte[] key),return null");
            Mac.freeMac(hMac);
        }
        return null;
    }

    /**
     * 创建Cipher对象
     *
     * @param algo
     *            所要使用的加密算法ID
     * @return Cipher 调用成功后，返回值是一个Cipher对象，或null
     */
    public Cipher newCipher(int algo) {
        logger.debug("Enter newCipher(int algo),algo={}",algo);
        try {
            // Unlike the other factories, no native handle is created here: the Cipher receives
            // this Device and the algo, and any exception from its constructor becomes a null
            // return.
            Cipher cipher = new Cipher(this,algo);
            logger.debug("Leave newCipher(int algo)");
            return cipher;
        } catch (Exception e) {
            logger.warn("newCipher(int algo) catch exception",e);
        }
        logger.debug("Leave newCipher(int algo),return null");
        return null;
    }

    /**
     * Writes type and serial at debug level only; label and class are not logged. A device whose
     * handle is 0 prints "Empty Device" instead, and hasMsgHead adds the heading line first.
     */
    void log(Logger logger,boolean hasMsgHead){
        if (logger.isDebugEnabled()) {
            if(hasMsgHead){
                logger.debug("Device Info:");
            }
            if(hDevice == 0){
                logger.debug("Empty Device");
                return;
            }
            logger.debug("Device Type:{}",this.type);
            logger.debug("Device SerialNumber:{}",this.sn);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // free runs under this object's monitor; because it checks and clears hDevice, a
            // Device already freed by the caller is not released twice.
            synchronized (this) {
                free();
            }
        } finally {
            // In finally, so super.finalize is reached even if free throws.
            super.finalize();
        }
    }
}
