/*
 * Wraps a native certificate-verification context, held as a long handle, so Java callers can
 * check a certificate against a chain and revocation data. The native context is created in the
 * constructor. Callers then feed it root and CA certificates, CRLs and OCSP responses, options,
 * parameters, a verify time and extensions to ignore, all before calling verify. After verify
 * returns a status, the built path, a public key, the authority and user policy sets and
 * revocation details can be read from the same context. The handle must be released once through
 * free, and finalize calls free as a fallback.
 */
package net.belrerix.pki;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertVerify {
	static {
		// Loads the native library once per class load, before any native method below can be
		// linked.
		System.loadLibrary("BelrerixJCrypto");
	}
	
	private static native long newCertVerify();
	private static native void freeCertVerify(long hCertVerify);
	private static native void addRootCert(long hCertVerify,long hCert);
	private static native void addCACert(long hCertVerify,long hCert);
	private static native void addCRL(long hCertVerify,byte[] crl,
			int offset,int len);
	private static native void addOCSP(long hCertVerify,byte[] ocsp,
			int offset,int len,long hCert);
	private static native void setOption(long hCertVerify,int option);
	private static native void setParam(long hCertVerify,byte[] param);
	private static native void setVerifyTime(long hCertVerify,byte[] time);
	private static native void addIgnoreExtension(long hCertVerify,byte[] oid);
	/**
	 * Unlike the other natives, this one is an instance method, so the native side receives this
	 * object as well as the handle.
	 */
	private native int verify(long hCertVerify,long hCert);
	private static native long[] getCertPath(long hCertVerify);
	private static native long getPublicKey(long hCertVerify,int purpose);
	private static native byte[][] getAuthPolicySet(long hCertVerify);
	private static native byte[][] getUserPolicySet(long hCertVerify);
	
	/**
	 * The native context handle; 0 means not created or already freed.
	 */
	private long hCertVerify = 0L;
	 /**
	  * Stays null until verify first reports a revoked status, and after that holds the last
	  * decoded revocation time.
	  */
	 private Date revtime;
	 /**
	  * Like revtimevalue, no Java code here assigns this; verify and getRevokeInfo only read it
	  * after the native verify call.
	  */
	 private int reason;
	 private byte revtimevalue[];
	 /**
	  * Reset to -1 at the start of each verify call, then read after the native call as the raw
	  * result code.
	  */
	 private int verifyreturn;
	 private final Logger logger = LoggerFactory.getLogger(CertVerify.class);
	 
	 /**
	  * Each option is a distinct single bit, so OR-ing them works as a combined mask:
	  * OPTION_VERIFYEEREVOKE | OPTION_VERIFYCAREVOKE gives 0x0018.
	  */
	 public final static int OPTION_USEV1CERT		        = 0x0001;
	 public final static int OPTION_USEALLCACERT		    = 0x0002;
	 public final static int OPTION_IGNOREALLEXT	    	= 0x0004;
	 public final static int OPTION_VERIFYEEREVOKE		    = 0x0008;
	 public final static int OPTION_VERIFYCAREVOKE		    = 0x0010;
	 public final static int OPTION_ONLINE_GETCACERT        = 0x0020;
	 public final static int OPTION_ONLINE_GETREVOKEINFO    = 0x0040;
	 public final static int CERT_STATUS_UNREVOKED          = 0x0001;
	 /**
	  * Statuses 1, 0, -1 and -2 come straight from the native status value, while the -1000 range
	  * is produced by getCertStatus from a failing return code.
	  */
	 public final static int STATUS_UNDETERMINED             = -1;
	 public final static int STATUS_REVOKED                  = 0;
	 public final static int STATUS_CA_REVOKED               = -2;
	 public final static int STATUS_OTHER_ERROR              = -1000;
	 public final static int STATUS_BULID_CERTPATH_FAIL      = -1001;
	 public final static int STATUS_VERIFY_CERTPATH_FAIL     = -1002;
	 public final static int STATUS_NOT_IN_VALIDITY          = -1003;
	 public final static int STATUS_NO_ROOTCERT              = -1004;
	 public final static int STATUS_NO_REVOKE_INFO           = -1005;
	 public final static int STATUS_NO_CA_REVOKE_INFO        = -1006;
	
	 public CertVerify() throws PkiException{
		 logger.debug("Enter CertVerify()");
		 // A zero handle means the native allocation failed, so the constructor throws rather than
		 // leave an unusable object.
		 hCertVerify = newCertVerify();
		 if (hCertVerify == 0L){
			 logger.error("Leave CertVerify() fail,newCertVerify return 0");
			 throw new PkiException("newCertVerify fail");
		 }
	 	logger.debug("Leave CertVerify()");
	 }
	 
	 public void free(){
		 logger.debug("Enter free()");
		 // Clearing the handle after freeing makes repeated calls, including the one from
		 // finalize, a no-op rather than a second native free.
		 if (hCertVerify != 0L){
			 freeCertVerify(hCertVerify);
			 hCertVerify = 0L;
		 }
	 	logger.debug("Leave free()");
	 }
	 
	 protected void finalize() throws Throwable {
	 	try {
	 		// Locks this object so the call from finalize cannot interleave with another
	 		// synchronized block on the same object.
	 		synchronized(this){
	 			free();
	 		}
	 	} finally {
	 		super.finalize();
	 	}
	 }
	 
	 public void addRootCert(Certificate cert) throws PkiException{
		 logger.debug("Enter addRootCert(Certificate cert)");
		 if (cert == null){
			 logger.error("Leave addRootCert(Certificate cert) fail,cert is null");
			 throw new PkiException("addRootCert fail,cert is null");
		 }
		 if (logger.isDebugEnabled()){
			 cert.log(logger);
		 }
		 // Passes the wrapper's raw hCert handle, so the Certificate object must not be freed
		 // while this context may still use it.
		 addRootCert(hCertVerify,cert.hCert);
		 logger.debug("Leave addRootCert(Certificate cert)");
	 }
	 
	 public void addCACert(Certificate cert) throws PkiException{
		 logger.debug("Enter addCACert(Certificate cert)");
		 if (cert == null){
			 logger.error("Leave addCACert(Certificate cert) fail,cert is null");
			 throw new PkiException("addCACert fail,cert is null");
		 }
		 if (logger.isDebugEnabled()){
			 cert.log(logger);
		 }
		 addCACert(hCertVerify,cert.hCert);
		 logger.debug("Leave addCACert(Certificate cert)");
	 }
	 
	 public void addCRL(byte[] crl,int offset,int len) throws PkiException{
		 logger.debug("Enter addCRL(byte[] crl,int offset,int len),offset={},len={}",offset,len);
		 addCRL(hCertVerify,crl,offset,len);
		 logger.debug("Leave addCRL(byte[] crl,int offset,int len)");
	 }
	 
	 /**
	  * Uses the whole array; a null array fails with a NullPointerException when its length is
	  * read.
	  */
	 public void addCRL(byte[] crl) throws PkiException{
		 addCRL(crl,0,crl.length);
	 }
	 
	 public void addOCSP(byte[] ocsp,int offset,int len,Certificate ocspCert) throws PkiException{
		logger.debug("addOCSP(byte[] ocsp,int offset,int len,Certificate ocspCert),offset={},len={}",offset,len);
		// With no OCSP signer certificate, the handle 0L is passed in its place.
		if (ocspCert == null){
			addOCSP(hCertVerify,ocsp, offset,len, 0L);
		} else {
			if (logger.isDebugEnabled()){
				ocspCert.log(logger);
			}
			addOCSP(hCertVerify,ocsp, offset,len, ocspCert.hCert);
		}
		logger.debug("addOCSP(byte[] ocsp,int offset,int len,Certificate ocspCert)");
	 }
	 
	 public void addOCSP(byte[] ocsp,int offset,int len) throws PkiException{
		 addOCSP(ocsp, offset, len, null);
	 }
	 
	 public void addOCSP(byte[] ocsp,Certificate ocspCert) throws PkiException{
		 addOCSP(ocsp, 0, ocsp.length, ocspCert);
	 }
	 
	 public void addOCSP(byte[] ocsp) throws PkiException{
		 addOCSP(ocsp, 0, ocsp.length, null);
	 }
	 
	 public void setOption(int option) throws PkiException{
		 logger.debug("Enter setOption(int option),option={}",option);
		 setOption(hCertVerify,option);
		 logger.debug("Leave setOption(int option)");
	 }
	 
	 public void setParam(String param) throws PkiException{
		 logger.debug("Enter setParam(String param),param={}",param);
		 byte[] octs;
		 try {
			octs = param.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.debug("Leave setParam(String param) fail");
			throw new PkiException("param encode utf-8 fail");
		}
		 setParam(hCertVerify,octs);
		 logger.debug("Leave setParam(String param)");
	 }
	 
	 /**
	  * The Date is first encoded with Util.EncodeUTCTime, and those bytes go to the native
	  * context.
	  */
	 public void setVerifyTime(Date time) throws PkiException{
		 logger.debug("Enter setVerifyTime(Date time),time={}",time);
		 byte[] timeOcts = Util.EncodeUTCTime(time);
		 setVerifyTime(hCertVerify,timeOcts);
		 logger.debug("Leave setVerifyTime(Date time)");
	 }
	 
	 /**
	  * The string's ASCII bytes are passed unchanged; the exception from getBytes is turned into a
	  * PkiException.
	  */
	 public void addIgnoreExtension(String oid) throws PkiException{
		 logger.debug("Enter addIgnoreExtension(String oid),oid={}",oid);
		 byte[] octs;
		 try {
			octs = oid.getBytes("ASCII");
		} catch (UnsupportedEncodingException e) {
			logger.debug("Leave addIgnoreExtension(String oid) fail,bad oid");
			throw new PkiException("oid encode ascii fail");
		}
		 addIgnoreExtension(hCertVerify,octs);
		 logger.debug("Leave addIgnoreExtension(String oid)");
	 }
	 
	 public int verify(Certificate cert) throws PkiException{
		 logger.debug("Enter verify(Certificate cert)");
		 verifyreturn = -1;
		 if (cert == null){
			 logger.error("Leave verify(Certificate cert) fail,cert is null");
			 throw new PkiException("verify fail,cert is null");
		 }
		 if (logger.isDebugEnabled()){
			 cert.log(logger);
		 }
		 // Returns the native status, while verifyreturn is read separately to decide whether that
		 // status is used at all.
		 int status = verify(hCertVerify,cert.hCert);
		 logger.debug("verify finish,return value={},status={}", verifyreturn,status);
		 // Example: verifyreturn 1 with status 0 gives STATUS_REVOKED, while verifyreturn -28
		 // gives STATUS_NO_ROOTCERT (-1004) whatever status was.
		 status = getCertStatus(verifyreturn, status);
		 // Only these two statuses decode the revocation time, so after any other result revtime
		 // keeps the value from an earlier call.
		 if (status == STATUS_REVOKED || status == STATUS_CA_REVOKED) {
				this.revtime = Util.UTCTimeDecode(this.revtimevalue);
				logger.debug("Revoked Time: {},Reason: {}", this.revtime, this.reason);
		 }
		 logger.debug("Leave verify(Certificate cert),return {}",status);
		 return status;
	 }
	 
	 /**
	  * Trusts status only when ret is 1. Other known codes map into the -1001 to -1006 range, and
	  * any code not listed, for example -5, becomes STATUS_OTHER_ERROR.
	  */
	 private int getCertStatus(int ret,int status){
		if (ret == 1){
			return status;
		} else {
			switch (ret){
			case -12: return STATUS_BULID_CERTPATH_FAIL;
			case -13: return STATUS_VERIFY_CERTPATH_FAIL;
			case -14: return STATUS_NOT_IN_VALIDITY;
			case -28: return STATUS_NO_ROOTCERT;
			case -29: return STATUS_NO_REVOKE_INFO;
			case -30: return STATUS_NO_CA_REVOKE_INFO;
			default: break;
			}
		}
		return STATUS_OTHER_ERROR;
	 }
	 
	 /**
	  * Builds from whatever revtime and reason hold now, so without an earlier revoked result
	  * revtime is null.
	  */
	 public RevokeInfo getRevokeInfo(){
		 logger.debug("Enter getRevokeInfo()");
	 	 RevokeInfo info = new RevokeInfo(revtime, reason);
		 logger.debug("Leave getRevokeInfo()");
	     return info;
	 }
	 
	 public Certificate[] getCertPath() throws PkiException{
		 logger.debug("Enter getCertPath()");
		 long[] hCerts = getCertPath(hCertVerify);
		 if (hCerts == null){
			 logger.debug("Leave getCertPath(),return null");
			 return null;
		 }
		 // Each long is a native certificate handle, and each is wrapped in a Certificate in the
		 // same order.
		 Certificate[] certs = new Certificate[hCerts.length];
		 try {
			 for (int i = 0 ; i < hCerts.length ; i++){
				 certs[i] = new Certificate(hCerts[i]);
				 certs[i].log(logger);
			 }
		} catch (Exception e) {
			logger.warn("getCertPath() catch exception",e);
			logger.debug("Leave getCertPath(),return null");
			// Cleans up after a failure partway through. Slots already wrapped are freed through
			// their Certificate, and the rest are freed by raw handle, so no handle from the
			// native array is left unreleased before returning null.
			for (int i = 0 ; i < hCerts.length ; i++){
				if (certs[i] != null){
					certs[i].free();
				} else {
					Certificate.freeCert(hCerts[i]);
				}
			}
			return null;
		}
		 logger.debug("Leave getCertPath()");
		 return certs;
	 }
	 
	 public PublicKey getPublicKey(int purpose) throws PkiException{
		 logger.debug("Enter getPublicKey(int purpose),purpose={}",purpose);
		 long hPublicKey = getPublicKey(hCertVerify,purpose);
		 // A zero handle means no key is available for this purpose, which yields null rather than
		 // an exception.
		 if (hPublicKey == 0L){
			 logger.debug("Leave getPublicKey(int purpose),return null");
			 return null;
		 }
		 try {
			PublicKey pubkey = new PublicKey(hPublicKey);
			logger.debug("Leave getPublicKey(int purpose)");
			return pubkey;
		} catch (Exception e) {
			logger.warn("getPublicKey(int purpose) catch exception",e);
			logger.debug("Leave getPublicKey(int purpose),return null");
			// The wrapper was never built, so the raw handle is released directly to avoid leaking
			// it.
			PublicKey.freePublicKey(hPublicKey);
			return null;
		}
	 }
	 
	 public String[] getAuthPolicySet() throws PkiException{
		 logger.debug("Enter getAuthPolicySet()");
		 byte[][] authSet = getAuthPolicySet(hCertVerify);
		 if (authSet == null){
			 logger.debug("Leave getAuthPolicySet(),return null");
			 return null;
		 }
		 String[] policySet = getPolicySet(authSet);
		 logger.debug("Leave getAuthPolicySet()");
		 return policySet;
	 }
	 
	 /**
	  * Decodes each byte array as UTF-8, keeping the order of the input, and an empty input gives
	  * an empty array.
	  */
	 private String[] getPolicySet(byte[][] byteSet) throws PkiException{
		 String[] strSet = new String[byteSet.length];
		 // Advances only after a successful decode, so it matches the loop position until an
		 // exception ends the method.
		 int i = 0;
		 for (byte[] bytePolicy : byteSet){
			 try {
				strSet[i] = new String(bytePolicy, "UTF-8");
				i++;
			} catch (UnsupportedEncodingException e) {
				logger.error("PolictSet {i} oid bad encode",i,e);
				throw new PkiException("bad policy set oid");
			}
		 }		 
		 return strSet;
	 }
	 
	 /**
	  * Works like getAuthPolicySet, reading the user policy set instead and returning null when
	  * the native call does.
	  */
	 public String[] getUserPolicySet() throws PkiException{
		 logger.debug("Enter getUserPolicySet()");
		 byte[][] userSet = getUserPolicySet(hCertVerify);
		 if (userSet == null){
			 logger.debug("Leave getUserPolicySet(),return null");
			 return null;
		 }
		 String[] policySet = getPolicySet(userSet);
		 logger.debug("Leave getUserPolicySet()");
		 return policySet;
	 }
}
