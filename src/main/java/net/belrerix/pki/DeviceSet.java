/*
 * Enumerates cryptographic devices through native handles and keeps them as Java Device objects.
 * Each constructor asks the native layer for a temporary set handle, built from one type, from an
 * array of types, or from USB vendor and product ids. A zero handle is rejected with JniException.
 * Otherwise init copies every usable device into the list, and the set handle is freed in a
 * finally block, so only the per-device handles outlive construction. Callers read the list with
 * count and get, and release devices with free or, failing that, finalize. The static
 * getDeviceInfo methods query the native type catalogue without building a set.
 */
package net.belrerix.pki;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 设备集合，通过指定设备类型获取设备。
 */

public class DeviceSet  {

    static {
        // The native methods below are bound from this library, so it must load before any
        // DeviceSet is used; if loading fails, class initialization fails with it.
        System.loadLibrary("BelrerixJCrypto");
    }

    private static native long newDeviceSet(int type,int flag)
            throws JniException;
    private static native long newDeviceSetByTypeArray(int[] types,int flag)
            throws JniException;
    /**
     * Releases only the set handle; device handles taken through getDevice are held by the Device
     * objects built in init, or freed in init when wrapping fails.
     */
    private static native void freeDeviceSet(long hDeviceSet);
    private static native int getDeviceCount(long hDeviceSet);
    private static native long getDevice(long hDeviceSet,
                                         int index)
            throws JniException;

    private static native long newUsbDeviceSet(int vid,int pid,int flag);
    private static native int[] getAllDeviceType();
    private static native byte[] getDeviceDisplayName(int type);
    private static native boolean isServerType(int type);

    /**
     * Holds only devices that init wrapped successfully; after free empties it, count returns 0
     * and get returns null for every index.
     */
    private ArrayList<Device> list=new ArrayList<Device>();
    private final Logger logger= LoggerFactory.getLogger(DeviceSet.class);

    /**
     * 从指定类型设备构造设备集合。
     * @param type          设备类型。
     * @param flag          认证模式，可以是{@code Device.OFFLINE_AUTHEN}或者{@code Device.CONNECTED_AUTHEN}。
     * @throws PkiException 抛出底层错误。
     */
    public DeviceSet(int type,int flag)
            throws PkiException {
        logger.debug("Enter DeviceSet(int type,int flag),type={},flag={}",type,flag);
        long hDeviceSet=newDeviceSet(type,flag);
        // A zero handle is the native failure signal, so there is no set to read or free.
        if(hDeviceSet==0) {
            logger.error("newDeviceSet Fail,Return null");
            logger.debug("Leave DeviceSet(int type,int flag)");
            throw new JniException("DeviceSet is null");
        }
        // The try/finally frees the set handle even when init throws; Device objects already added
        // to the list keep their own separate handles.
        try {
            init(hDeviceSet);
        } finally {
            freeDeviceSet(hDeviceSet);
        }
        logger.debug("Leave DeviceSet(int type,int flag)");
    }
    /**
     * 从指定类型数组构造设备集合。
     * @param types         设备类型数组，详见{@link Device}。
     * @param flag          认证模式，可以是{@link Device#OFFLINE_AUTHEN}或者{@link Device#CONNECTED_AUTHEN}。
     * @throws PkiException 抛出底层错误。
     */
    public DeviceSet(int[] types,int flag)
            throws PkiException {
        logger.debug("Enter DeviceSet(int[] types,int flag),types={},flag={}",types,flag);
        // Checked before the native call: a null or empty array fails with a plain PkiException
        // rather than JniException.
        if(types==null||types.length==0) {
            logger.error("no types");
            logger.debug("Leave DeviceSet(int[] types,int flag)");
            throw new PkiException("no types");
        }
        long hDeviceSet=newDeviceSetByTypeArray(types,flag);
        if(hDeviceSet==0) {
            logger.error("newDeviceSetByTypeArray Fail,Return null");
            logger.debug("Leave DeviceSet(int[] types,int flag)");
            throw new JniException("DeviceSet is null");
        }
        try {
            init(hDeviceSet);
        } finally {
            freeDeviceSet(hDeviceSet);
        }
        logger.debug("Leave DeviceSet(int[] types,int flag)");
    }

    /**
     * 从指定USB设备编号构造设备集合。
     * @param vid           vid。
     * @param pid           pid。
     * @param flag          认证模式，可以是{@code Device.OFFLINE_AUTHEN}或者{@code Device.CONNECTED_AUTHEN}。
     * @throws PkiException 抛出底层错误。
     */
    public DeviceSet(int vid,int pid,int flag)
            throws PkiException {
        logger.debug("Enter DeviceSet(int vid,int pid,int flag),vid={},pid={},flag={}",vid,pid,flag);
        long hDeviceSet=newUsbDeviceSet(vid,pid,flag);
        if(hDeviceSet==0) {
            logger.error("newDeviceSet Fail,Return null");
            logger.debug("Leave DeviceSet(int vid,int pid,int flag)");
            throw new JniException("DeviceSet is null");
        }
        try {
            init(hDeviceSet);
        } finally {
            freeDeviceSet(hDeviceSet);
        }
        logger.debug("Leave DeviceSet(int vid,int pid,int flag)");
    }

    private void init(long hDeviceSet)
            throws PkiException {
        // The native count is an upper bound on the list size. Example: a count of 3 where index 1
        // yields a zero handle leaves a list of 2, and get(1) then returns what native index 2
        // held.
        int count=getDeviceCount(hDeviceSet);
        for(int i=0;i<count;i++) {
            long hDevice=getDevice(hDeviceSet,i);
            if(hDevice==0) continue;
            Device device=null;
            try {
                device=new Device(hDevice);
            }
            catch(PkiException e) {
                logger.warn("catch init(long hDeviceSet) exception",e);
                // The Device was not built, so nothing else holds this handle; freeing it before
                // skipping keeps the failed entry from leaking.
                Device.freeDevice(hDevice);
                continue;
            }
            list.add(device);
        }
    }

    /** 
     * 释放内部资源，如果不调用该函数，{@link DeviceSet}会在finalize时由Java自动调用。
     */
    public void free() {
        logger.debug("Enter free()");
        // Each Device frees its own native resources. Clearing afterwards makes a second call do
        // nothing, such as the call from finalize after an explicit free.
        for(int i=0;i<list.size();i++) {
            Device device=list.get(i);
            device.free();
        }
        list.clear();
        logger.debug("Leave free()");
    }
    @Override
    protected void finalize()
            throws Throwable {
        try {
            // Synchronizing on this serializes the release with any code holding the object's
            // monitor; super.finalize still runs in the finally if free throws.
            synchronized(this) {
                free();
            }
        }
        finally {
            super.finalize();
        }
    }
    /** 
     * 集合中设备的数量。
     * @return 设备数量。
     */
    public int count() {
        logger.debug("Enter count()");
        int size=list.size();
        logger.debug("Leave count(),count={}",size);
        return size;
    }
    /** 
     * 返回集合中的设备。
     * @param   index 集合的索引。
     * @return 集合中第index位置处的设备对象{@link Device}。
     */
    public Device get(int index) {
        logger.debug("Enter get(int index),index={}",index);
        // Out-of-range indexes return null instead of throwing, including any index on an emptied
        // set.
        if(index<0||index>=list.size()) {
            logger.debug("Leave get(int index),index out of range,return null");
            return null;
        }
        Device device=null;
        try {
            // Hands out a clone rather than the stored element, so the list keeps its own Device
            // for free to release; a failed clone yields null.
            device=(Device)list.get(index).clone();
        }
        catch(CloneNotSupportedException e) {
            logger.warn("Leave get(int index),return null",e);
            return null;
        }
        // The guard avoids calling getType and getSerialNumber unless debug output is on.
        if(logger.isDebugEnabled()) logger.debug("Leave get(int index),device type={},sn={}",device.getType(),device.getSerialNumber());
        return device;
    }
    /** 
     * 获取系统中的设备名称和对应的设备类型。
     * @param onlyServer    {@code true}只包括服务器端设备类型，{@code false}包括客户端设备类型。
     * @return 返回设备名称和设备类型的字典。key-设备类型，value-设备名。
     * @throws PkiException 抛出底层错误。
     */
    public static Map getDeviceInfo(boolean onlyServer)
            throws PkiException {
        Logger logger=LoggerFactory.getLogger(DeviceSet.class);
        logger.debug("Enter getDeviceInfo(boolean onlyServer),onlyServer={}",onlyServer);
        // Null and empty results from the native catalogue are both treated as failure, but both
        // return an empty map, not an exception.
        int[] type=getAllDeviceType();
        if(type==null) {
            logger.warn("getAllDeviceType Fail,return null");
            logger.debug("Leave getDeviceInfo(boolean onlyServer)");
            return new HashMap();
        }
        if(type.length==0) {
            logger.warn("getAllDeviceType Fail,return empty int[]");
            logger.debug("Leave getDeviceInfo(boolean onlyServer)");
            return new HashMap();
        }
        Map map=new HashMap();
        for(int i=0;i<type.length;i++) {
            // With onlyServer true, types that isServerType rejects are skipped; with false every
            // type is kept.
            if(onlyServer&&isServerType(type[i])==false)
                continue;
            byte[] name=getDeviceDisplayName(type[i]);
            try {
                // Display names arrive as raw bytes and are decoded as UTF-8. Java always supports
                // that charset, so the catch only turns the checked exception into a PkiException
                // that names the type.
                String nameStr=new String(name,"UTF-8");
                logger.debug("type={},name={}",type[i],nameStr);
                // Keys are boxed Integer type ids and values are Strings; a type repeated in the
                // native array overwrites its earlier entry.
                map.put(new Integer(type[i]),nameStr);
            }
            catch(UnsupportedEncodingException e) {
                logger.error("getDeviceInfo(boolean onlyServer) throw exception",e);
                logger.debug("Leave getDeviceInfo(boolean onlyServer)");
                throw new PkiException("Bad DisplayName int Type("+type[i]+")");
            }
        }
        logger.debug("Leave getDeviceInfo(boolean onlyServer)");
        return map;
    }
    /** 
     * 等价于{@link #getDeviceInfo(boolean onlyServer) getDeviceInfo(true)}。
     * @return 返回设备名称和设备类型的字典。key-设备类型，value-设备名。
     * @throws PkiException 抛出底层错误。
     */
    public static Map getDeviceInfo()
            throws PkiException {
        // The no-argument form restricts the result to server-side types.
        return getDeviceInfo(true);
    }
}
