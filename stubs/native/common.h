/*
 * Part of the stand-in for the vendor's native library libBelrerixJCrypto, built on OpenSSL 3.
 * It is not that library: it does the real cryptography with libcrypto and keeps one software
 * device and one pseudo device in memory for the life of the process (see ../../README.md).
 *
 * common.h: what several files of the stand-in share.
 */
#ifndef BELRERIX_STANDIN_COMMON_H
#define BELRERIX_STANDIN_COMMON_H

#include <jni.h>
#include <pthread.h>
#include <stddef.h>
#include <time.h>
#include <openssl/evp.h>
#include <openssl/x509.h>
#include <openssl/x509v3.h>
#include <openssl/err.h>

#define H2P(type, h) ((type *)(intptr_t)(h))
#define P2H(p) ((jlong)(intptr_t)(p))

/* ---- logging (Util.setLogConfigParam / setLogConfigFile) ---- */
#define LOG_DEBUG 1
#define LOG_INFO 2
#define LOG_WARN 3
#define LOG_ERROR 4
#define LOG_FATAL 5
void log_msg(int level, const char *fmt, ...);
void log_set(int level, const char *file); /* file NULL: console; level 0: off */
#define LOG_HANDLE(what, kind, p) log_msg(LOG_DEBUG, "%s %s handle %p", what, kind, (void *)(p))

/* ---- exceptions: every one is logged at error level ---- */
void throw_pki(JNIEnv *env, const char *fmt, ...);   /* net/belrerix/pki/PkiException */
void throw_ossl(JNIEnv *env, const char *what);      /* PkiException with OpenSSL's error text */
/* Throws "bad handle" and returns 1 when h is 0. */
int bad_handle(JNIEnv *env, jlong h, const char *kind);

/* ---- byte arrays ---- */
jbyteArray to_jbytes(JNIEnv *env, const void *data, size_t len);  /* NULL data: returns NULL */
jbyteArray str_to_jbytes(JNIEnv *env, const char *s);              /* NULL s: returns NULL */
/* A malloc'd copy of the array followed by a 0 byte; *len gets its length. NULL for a null array. */
unsigned char *jbytes_dup(JNIEnv *env, jbyteArray a, size_t *len);
char *jstr_dup(JNIEnv *env, jbyteArray a);                          /* NUL-terminated copy or NULL */
/* Copies a[off..off+len); throws and returns NULL when the range is outside the array. */
unsigned char *jbytes_range(JNIEnv *env, jbyteArray a, jint off, jint len);
/* A Java long[] from n handles. */
jlongArray to_jlongs(JNIEnv *env, const jlong *v, int n);
/* Multi-value string: each value ends in 0, the list in one more 0. */
jbyteArray multi_to_jbytes(JNIEnv *env, const char **vals, int n);

/* ---- time: 15 ASCII bytes YYYYMMDDHHMMSSZ, UTC ---- */
jbyteArray asn1time_to_jbytes(JNIEnv *env, const ASN1_TIME *t);
void asn1time_to_text(const ASN1_TIME *t, char out[16]);
/* Reads the 15-byte form; a null array gives the current time. Throws and returns -1 on bad input. */
int jbytes_to_time(JNIEnv *env, jbyteArray a, time_t *out);

/* ---- names and OIDs ---- */
char *name_to_text(const X509_NAME *name);            /* RFC 2253, UTF-8, malloc'd */
jbyteArray name_part_values(JNIEnv *env, const X509_NAME *name, int nid); /* multi-value or NULL */
char *obj_to_text(const ASN1_OBJECT *obj);            /* dotted OID, malloc'd */
ASN1_OBJECT *text_to_obj(const char *oid);            /* dotted or short name */

/* ---- algorithm tables (ids are the Java constants) ---- */
#define HASH_MD5 0x1000
#define HASH_SHA1 0x2000
#define HASH_SHA224 0x3000
#define HASH_SHA256 0x4000
#define HASH_SHA384 0x5000
#define HASH_SHA512 0x6000
#define HASH_SM3 0x7000
#define HASH_MD5SHA1 0x10000 /* internal: MD5 and SHA1 together (SSL_RSA) */
const EVP_MD *md_by_id(int id);      /* Hash.* id, NULL when unknown */
int md_id(const EVP_MD *md);         /* back to the Hash.* id, 0 when none */
int md_id_by_nid(int nid);
const EVP_MD *hmac_md_by_id(int id); /* Mac.HMAC_* id */

/* Signature.* ids: key algorithm (KEY_RSA/KEY_ECC/0 for both), hash id (0: none/raw) */
typedef struct {
	int id;
	const char *name;
	int key_algo;     /* KEY_RSA or KEY_ECC */
	int hash;         /* Hash.* id, 0 for a signature over given data with no hash */
	int sm2;          /* 1: SM2 with the Z value */
	int sig_nid;      /* NID of the signature algorithm OID, 0 when none */
} sig_algo;
const sig_algo *sig_algo_by_id(int id);
const sig_algo *sig_algo_by_nid(int sig_nid);

/* ---- keys ---- */
#define KEY_RSA 1
#define KEY_ECC 4
#define CURVE_P192 1
#define CURVE_P224 2
#define CURVE_P256 3
#define CURVE_P384 4
#define CURVE_P521 5
#define CURVE_SM2 7
#define ENC_RSA_PKCS1 0x10
#define ENC_RSA_RAW 0x30
#define ENC_SM2 0x40
int pkey_algo(const EVP_PKEY *pk);           /* KEY_RSA, KEY_ECC or 0 */
int pkey_curve(const EVP_PKEY *pk);          /* CURVE_* or 0 */
int pkey_is_sm2(const EVP_PKEY *pk);
const char *curve_name(int curve);           /* OpenSSL group name for CURVE_*, NULL if none */
EVP_PKEY *pkey_generate_rsa(int bits);
EVP_PKEY *pkey_generate_ec(int curve);
/* Private key DER: PKCS#8, PKCS#1 RSAPrivateKey or SEC1. */
EVP_PKEY *pkey_from_private_der(const unsigned char *der, size_t len);
/* PKCS#8 DER of a private key, malloc'd. */
unsigned char *pkey_to_pkcs8(const EVP_PKEY *pk, int *len);
/* Public key DER: SubjectPublicKeyInfo, or PKCS#1 RSAPublicKey. */
EVP_PKEY *pkey_from_public_der(const unsigned char *der, size_t len);
int pkey_public_equal(const EVP_PKEY *a, const EVP_PKEY *b);
/* A PKEY_CTX for sign/verify/encrypt with SM2's default id when the key is SM2. */
EVP_PKEY_CTX *pkey_ctx(EVP_PKEY *pk);
#define SM2_DEFAULT_ID "1234567812345678"

/* ---- devices, key pairs, certificates (records kept for the process) ---- */
#define DEV_SOFTWARE_TYPE 0
#define DEV_CLASS_BUILDIN 5
#define DEV_USER_PWD 1
#define DEV_SO_PWD 2
#define DEV_MAX_TRIES 10
#define DEV_DEFAULT_PIN "12345678"

typedef struct kp_rec kp_rec;
typedef struct data_obj {
	int id;
	unsigned char mode[64];
	int mode_len;
	unsigned char *buf;
	int len;
	struct data_obj *next;
} data_obj;

typedef struct dev_rec {
	int type;
	int dclass;
	const char *sn;
	const char *label;
	int pseudo;                /* 1: no PIN, not listed */
	char user_pin[64];
	char so_pin[64];
	int user_tries;
	int so_tries;
	int logged_in;
	int locked;                /* lock()/unlock() */
	pthread_cond_t lock_cond;
	kp_rec **kps;              /* kept key pairs in creation order */
	int nkps;
	data_obj *data;
} dev_rec;

struct kp_rec {
	int refs;
	dev_rec *dev;
	int type;                  /* KeyPair.ENCRYPT / SIGNATURE / KEYAGREEMENT */
	char *label;
	EVP_PKEY *pkey;
	STACK_OF(X509) *certs;     /* the container */
	int temp;                  /* not in the device's list */
};

/* The one global lock of the stand-in's records (recursive). */
void g_lock(void);
void g_unlock(void);

dev_rec *dev_software(void);
dev_rec *dev_pseudo(void);
/* A device handle is a heap struct pointing at a record; freeing it never frees the record. */
typedef struct { dev_rec *dev; } dev_handle;
jlong dev_new_handle(dev_rec *dev);
dev_rec *dev_of(JNIEnv *env, jlong h);        /* throws on 0 */
void dev_free_handle(jlong h);
/* Checks a PIN of the software device (type DEV_USER_PWD / DEV_SO_PWD), counting tries;
 * the right user PIN logs the device in. Returns 1 right, 0 wrong, -1 locked. */
int dev_verify_pin(dev_rec *dev, int type, const char *pin);
/* 1 when the device's private keys may be used now (logged in, or no PIN); else throws. */
int dev_check_login(JNIEnv *env, dev_rec *dev);

/* A key pair handle is a heap struct pointing at a reference-counted record. */
typedef struct { kp_rec *kp; } kp_handle;
/* Makes a record (takes the pkey reference); not temp: appended to dev's list. */
kp_rec *kp_create(dev_rec *dev, int type, const char *label, EVP_PKEY *pkey, int temp);
jlong kp_new_handle(kp_rec *kp);              /* adds a reference */
kp_rec *kp_of(JNIEnv *env, jlong h);          /* throws on 0 */
void kp_free_handle(jlong h);
void kp_ref(kp_rec *kp);
void kp_unref(kp_rec *kp);
void kp_remove(kp_rec *kp);                   /* takes it out of its device's list */
/* The private key for use now: checks the device login, else throws and gives NULL. */
EVP_PKEY *kp_private(JNIEnv *env, kp_rec *kp);
/* The first key pair whose public key is the certificate's: on dev, or (dev NULL) on the
 * software device then the pseudo device. Returns a new reference or NULL. */
kp_rec *kp_find_for_cert(X509 *x, dev_rec *dev);

/* A certificate handle. */
typedef struct {
	X509 *x;
	kp_rec *kp;                /* linked by Certificate.setKeyPair, or NULL */
} cert_rec;
jlong cert_new_handle(X509 *x);               /* takes an X509_up_ref */
cert_rec *cert_of(JNIEnv *env, jlong h);      /* throws on 0 */
void cert_free_handle(jlong h);
/* The key pair for a certificate: the linked one, else kp_find_for_cert (new reference). */
kp_rec *cert_key_pair(cert_rec *c, dev_rec *dev);

/* Key usage and purposes (Certificate.KEYUSAGE_* bits; PURPOSE_*). */
int cert_keyusage_bits(X509 *x);              /* 0 when the extension is absent */
int cert_purpose_allowed(X509 *x, int purpose);

/* A public key handle is the EVP_PKEY itself (dup: EVP_PKEY_up_ref). */
jlong pub_new_handle(EVP_PKEY *pk);           /* takes an EVP_PKEY_up_ref; 0 for NULL */
EVP_PKEY *pub_of(JNIEnv *env, jlong h);       /* throws on 0 */
void pub_free_handle(jlong h);

/* hash.c, mac.c: the handles that Hash/Mac and Device.newHash/newMac use; 0 for an unknown id */
jlong hash_new_handle(int algo);
jlong mac_new_handle(int algo, const unsigned char *key, size_t keylen);

/* ---- certificate stores: in memory, one per location (0, 1) and name ---- */
typedef struct {
	STACK_OF(X509) *certs;
} store_rec;
/* The process's store for a location and name (my, others, ca, root), NULL for another name. */
store_rec *store_global(int location, const char *name);
/* A store handle points at a store record; own: freed with the handle (loadPfx). */
typedef struct { store_rec *st; int own; } store_handle;
store_rec *store_of(JNIEnv *env, jlong h);
/* A new stack (up-referenced) of the certificates in the named store of both locations. */
STACK_OF(X509) *stores_collect(const char *name);

/* ---- HTTP over OpenSSL's client (http only); malloc'd body or NULL ---- */
unsigned char *http_post(const char *url, const char *content_type, const unsigned char *body,
		size_t len, size_t *outlen, int timeout);
unsigned char *http_get(const char *url, size_t *outlen, int timeout);

/* ==== shared helpers of part 2 (devices, key pairs, public keys, signatures, ciphers) ==== */
/* A public-only copy of a key (an SM2 key stays SM2); NULL on failure. */
EVP_PKEY *pkey_public_copy(EVP_PKEY *pk);
/* The export form of a public key: PKCS#1 RSAPublicKey for RSA, SubjectPublicKeyInfo for ECC.
 * OPENSSL_malloc'd, NULL on failure. */
unsigned char *pkey_public_export(EVP_PKEY *pk, int *len);
/* SM2 ciphertext: raw C1||C3||C2 (C1 = 04||X||Y) <-> GM/T 0009 DER
 * SEQUENCE { INTEGER X, INTEGER Y, OCTET STRING C3, OCTET STRING C2 }; n is a coordinate's
 * length (32 for SM2), hashlen C3's. OPENSSL_malloc'd, NULL on bad input. */
unsigned char *sm2_raw_to_der(const unsigned char *raw, size_t len, int n, int hashlen, size_t *outlen);
unsigned char *sm2_der_to_raw(const unsigned char *der, size_t len, int n, size_t *outlen);
/* Public-key encryption / private-key decryption with a KeyPair.*_ENC id (ENC_RSA_PKCS1,
 * ENC_RSA_RAW, ENC_SM2: raw C1||C3||C2). OPENSSL_malloc'd; throws and gives NULL on failure. */
unsigned char *pkey_encrypt(JNIEnv *env, EVP_PKEY *pk, int algo, const unsigned char *in, size_t inlen,
		size_t *outlen);
unsigned char *pkey_decrypt(JNIEnv *env, EVP_PKEY *pk, int algo, const unsigned char *in, size_t inlen,
		size_t *outlen);
/* The SM2 Z value (GM/T 0003: H(ENTL || ID || a || b || xG || yG || xA || yA)) of an EC key with
 * the hash md into z (EVP_MAX_MD_SIZE); returns its length, 0 on failure. */
int sm2_compute_z(EVP_PKEY *pk, const EVP_MD *md, const unsigned char *id, size_t idlen,
		unsigned char *z);

/* ==== end of part 2 ==== */

/* ==== shared helpers of part 3 (certificates, stores, requests) ==== */

/* ==== end of part 3 ==== */

/* ==== shared helpers of part 4 (verification and revocation) ==== */
#include <openssl/ocsp.h>

/* A revocation answer: status REV_GOOD (1), REV_REVOKED (0), REV_UNKNOWN (-1, the source says it
 * does not know) or REV_NONE (-3, no usable information); time and reason when revoked. */
#define REV_GOOD 1
#define REV_REVOKED 0
#define REV_UNKNOWN -1
#define REV_NONE -3
typedef struct {
	int status;
	char time[16];
	int reason;
} rev_info;

/* The issuer of x among cands (name, key id and signature match), borrowed, or NULL. */
X509 *issuer_in(STACK_OF(X509) *cands, X509 *x);
/* A store trusting the given certificates; t > 0: verification time t. */
X509_STORE *store_trusting(STACK_OF(X509) *roots, time_t t);
/* x's status in a CRL at time t; REV_NONE when the CRL is not issuer's or its signature fails. */
int rev_by_crl(X509 *x, X509 *issuer, X509_CRL *crl, time_t t, rev_info *ri);
/* x's status in an OCSP basic response. The signer is trusted when it is ocsp_cert, else its
 * chain must lead from untrusted to st; REV_NONE when it does not verify or has no answer for x.
 * req (may be NULL): the request whose nonce the response must carry. */
int rev_by_ocsp(X509 *x, X509 *issuer, OCSP_BASICRESP *bs, OCSP_REQUEST *req, X509 *ocsp_cert,
		X509_STORE *st, STACK_OF(X509) *untrusted, time_t t, rev_info *ri);
/* Asks the OCSP responder at url (NULL: x's AIA OCSP URLs) about x. */
int rev_ocsp_online(X509 *x, X509 *issuer, const char *url, X509 *ocsp_cert, X509_STORE *st,
		STACK_OF(X509) *untrusted, time_t t, rev_info *ri);
/* Fetches the CRLs of x's CRL distribution points and looks x up. */
int rev_crl_online(X509 *x, X509 *issuer, time_t t, rev_info *ri);
/* Reads a CRL, DER or PEM; NULL for bad data. */
X509_CRL *crl_from_bytes(const unsigned char *der, size_t len);
/* Writes revtimevalue (15-byte time) and reason of a Certificate or CertVerify object. */
void rev_write(JNIEnv *env, jobject obj, const rev_info *ri);

/* ==== end of part 4 ==== */

/* ==== shared helpers of part 5 (SignedData) ==== */

/* ==== end of part 5 ==== */

/* ==== shared helpers of part 6 (time stamps) ==== */
#include <openssl/ts.h>
/* TimeStamp.RESP_STATUS_*: the PKIStatus values 0 (granted) .. 5, and these two. */
#define TS_STATUS_BADRESP -1
#define TS_STATUS_BADTSACERT -2
/* Asks the RFC 3161 TSA at url (HTTP POST) for a token over the imprint, made with the Hash.*
 * id md; policy (dotted OID) may be NULL. A granted answer is checked against the request's
 * imprint and nonce and its signature against the TSA certificate it carries; then *token gets
 * the token. Returns the status: the TSA's PKIStatus, or TS_STATUS_BADRESP (no or bad answer),
 * TS_STATUS_BADTSACERT (signature or certificate of the token wrong). */
int ts_fetch(const char *url, int md, const unsigned char *imprint, size_t len,
		const char *policy, PKCS7 **token);
/* 1 when the token's signature verifies with cert (which must then be its signer), or with the
 * certificate the token carries when cert is NULL; the signer must be a TSA certificate.
 * *signer (when not NULL) gets the signer certificate, up-referenced. */
int ts_verify_sig(PKCS7 *token, X509 *cert, X509 **signer);
/* 1 when the token's message imprint is the hash of data with the imprint's algorithm. */
int ts_imprint_matches(const TS_TST_INFO *tst, const unsigned char *data, size_t len);
/* The token's serial number as upper-case hex text, malloc'd. */
char *ts_serial_text(const TS_TST_INFO *tst);

/* ==== end of part 6 ==== */

/* ==== shared helpers of part 7 (EnvelopedData) ==== */

/* ==== end of part 7 ==== */

#endif
