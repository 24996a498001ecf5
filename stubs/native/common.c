/*
 * Part of the stand-in for the vendor's native library libBelrerixJCrypto, built on OpenSSL 3.
 * It is not that library: it does the real cryptography with libcrypto and keeps one software
 * device and one pseudo device in memory for the life of the process (see ../../README.md).
 *
 * common.c: throwing, byte arrays, time and names, algorithm tables, keys, the device / key
 * pair / certificate / store records, HTTP and the stand-in's own log.
 */
#include "common.h"

#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/provider.h>
#include <openssl/core_names.h>
#include <openssl/http.h>
#include <openssl/rsa.h>
#include <openssl/ec.h>
#include <openssl/param_build.h>
#include <openssl/asn1t.h>

/* ---------------------------------------------------------------- load ---- */

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	(void)vm;
	(void)reserved;
	OSSL_PROVIDER_load(NULL, "legacy");
	OSSL_PROVIDER_load(NULL, "default");
	return JNI_VERSION_1_6;
}

/* ------------------------------------------------------------- logging ---- */

static pthread_mutex_t log_mutex = PTHREAD_MUTEX_INITIALIZER;
static int log_level_now = 0;
static char *log_file = NULL;

void log_set(int level, const char *file)
{
	pthread_mutex_lock(&log_mutex);
	log_level_now = level;
	free(log_file);
	log_file = file && *file ? strdup(file) : NULL;
	pthread_mutex_unlock(&log_mutex);
}

void log_msg(int level, const char *fmt, ...)
{
	static const char *names[] = {"", "DEBUG", "INFO", "WARN", "ERROR", "FATAL"};
	char when[32];
	time_t now = time(NULL);
	struct tm tm;
	FILE *out;
	va_list ap;

	pthread_mutex_lock(&log_mutex);
	if (log_level_now <= 0 || level < log_level_now || level > LOG_FATAL) {
		pthread_mutex_unlock(&log_mutex);
		return;
	}
	out = log_file ? fopen(log_file, "a") : stdout;
	if (out != NULL) {
		gmtime_r(&now, &tm);
		strftime(when, sizeof(when), "%Y-%m-%d %H:%M:%S", &tm);
		fprintf(out, "%s [%s] ", when, names[level]);
		va_start(ap, fmt);
		vfprintf(out, fmt, ap);
		va_end(ap);
		fputc('\n', out);
		if (out == stdout)
			fflush(out);
		else
			fclose(out);
	}
	pthread_mutex_unlock(&log_mutex);
}

/* ---------------------------------------------------------- exceptions ---- */

void throw_pki(JNIEnv *env, const char *fmt, ...)
{
	char msg[512];
	va_list ap;
	jclass cls;

	va_start(ap, fmt);
	vsnprintf(msg, sizeof(msg), fmt, ap);
	va_end(ap);
	log_msg(LOG_ERROR, "%s", msg);
	if ((*env)->ExceptionCheck(env))
		return;
	cls = (*env)->FindClass(env, "net/belrerix/pki/PkiException");
	if (cls != NULL)
		(*env)->ThrowNew(env, cls, msg);
}

void throw_ossl(JNIEnv *env, const char *what)
{
	char buf[256];
	unsigned long e = ERR_get_error();

	if (e != 0) {
		ERR_error_string_n(e, buf, sizeof(buf));
		ERR_clear_error();
		throw_pki(env, "%s: %s", what, buf);
	} else {
		throw_pki(env, "%s", what);
	}
}

int bad_handle(JNIEnv *env, jlong h, const char *kind)
{
	if (h != 0)
		return 0;
	throw_pki(env, "bad %s handle", kind);
	return 1;
}

/* --------------------------------------------------------- byte arrays ---- */

jbyteArray to_jbytes(JNIEnv *env, const void *data, size_t len)
{
	jbyteArray a;

	if (data == NULL)
		return NULL;
	a = (*env)->NewByteArray(env, (jsize)len);
	if (a != NULL && len > 0)
		(*env)->SetByteArrayRegion(env, a, 0, (jsize)len, (const jbyte *)data);
	return a;
}

jbyteArray str_to_jbytes(JNIEnv *env, const char *s)
{
	return s == NULL ? NULL : to_jbytes(env, s, strlen(s));
}

unsigned char *jbytes_dup(JNIEnv *env, jbyteArray a, size_t *len)
{
	jsize n;
	unsigned char *p;

	if (a == NULL)
		return NULL;
	n = (*env)->GetArrayLength(env, a);
	p = malloc((size_t)n + 1);
	if (p == NULL)
		return NULL;
	(*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *)p);
	p[n] = 0;
	if (len != NULL)
		*len = (size_t)n;
	return p;
}

char *jstr_dup(JNIEnv *env, jbyteArray a)
{
	return (char *)jbytes_dup(env, a, NULL);
}

unsigned char *jbytes_range(JNIEnv *env, jbyteArray a, jint off, jint len)
{
	jsize n;
	unsigned char *p;

	if (a == NULL) {
		throw_pki(env, "null data");
		return NULL;
	}
	n = (*env)->GetArrayLength(env, a);
	if (off < 0 || len < 0 || off > n || len > n - off) {
		throw_pki(env, "offset or length outside the data");
		return NULL;
	}
	p = malloc((size_t)len + 1);
	if (p == NULL) {
		throw_pki(env, "out of memory");
		return NULL;
	}
	(*env)->GetByteArrayRegion(env, a, off, len, (jbyte *)p);
	p[len] = 0;
	return p;
}

jlongArray to_jlongs(JNIEnv *env, const jlong *v, int n)
{
	jlongArray a = (*env)->NewLongArray(env, n);

	if (a != NULL && n > 0)
		(*env)->SetLongArrayRegion(env, a, 0, n, v);
	return a;
}

jbyteArray multi_to_jbytes(JNIEnv *env, const char **vals, int n)
{
	size_t total = 1, pos = 0;
	unsigned char *buf;
	jbyteArray a;
	int i;

	for (i = 0; i < n; i++)
		total += strlen(vals[i]) + 1;
	buf = malloc(total);
	if (buf == NULL)
		return NULL;
	for (i = 0; i < n; i++) {
		size_t l = strlen(vals[i]);
		memcpy(buf + pos, vals[i], l + 1);
		pos += l + 1;
	}
	buf[pos++] = 0;
	a = to_jbytes(env, buf, pos);
	free(buf);
	return a;
}

/* ---------------------------------------------------------------- time ---- */

void asn1time_to_text(const ASN1_TIME *t, char out[16])
{
	struct tm tm;

	memset(&tm, 0, sizeof(tm));
	ASN1_TIME_to_tm(t, &tm);
	strftime(out, 16, "%Y%m%d%H%M%SZ", &tm);
}

jbyteArray asn1time_to_jbytes(JNIEnv *env, const ASN1_TIME *t)
{
	char buf[16];

	if (t == NULL)
		return NULL;
	asn1time_to_text(t, buf);
	return to_jbytes(env, buf, 15);
}

int jbytes_to_time(JNIEnv *env, jbyteArray a, time_t *out)
{
	char buf[16];
	struct tm tm;
	int i;

	if (a == NULL) {
		*out = time(NULL);
		return 0;
	}
	if ((*env)->GetArrayLength(env, a) != 15) {
		throw_pki(env, "bad time");
		return -1;
	}
	(*env)->GetByteArrayRegion(env, a, 0, 15, (jbyte *)buf);
	buf[15] = 0;
	for (i = 0; i < 14; i++) {
		if (buf[i] < '0' || buf[i] > '9') {
			throw_pki(env, "bad time");
			return -1;
		}
	}
	memset(&tm, 0, sizeof(tm));
	sscanf(buf, "%4d%2d%2d%2d%2d%2d", &tm.tm_year, &tm.tm_mon, &tm.tm_mday, &tm.tm_hour,
			&tm.tm_min, &tm.tm_sec);
	tm.tm_year -= 1900;
	tm.tm_mon -= 1;
	*out = timegm(&tm);
	return 0;
}

/* --------------------------------------------------------- names, OIDs ---- */

static char *bio_to_str(BIO *b)
{
	char *data, *s;
	long n = BIO_get_mem_data(b, &data);

	s = malloc((size_t)n + 1);
	if (s != NULL) {
		memcpy(s, data, (size_t)n);
		s[n] = 0;
	}
	return s;
}

char *name_to_text(const X509_NAME *name)
{
	BIO *b = BIO_new(BIO_s_mem());
	char *s;

	X509_NAME_print_ex(b, name, 0, XN_FLAG_RFC2253 & ~ASN1_STRFLGS_ESC_MSB);
	s = bio_to_str(b);
	BIO_free(b);
	return s;
}

jbyteArray name_part_values(JNIEnv *env, const X509_NAME *name, int nid)
{
	const char *vals[64];
	unsigned char *utf[64];
	int n = 0, i = -1, k;
	jbyteArray a;

	while (n < 64 && (i = X509_NAME_get_index_by_NID(name, nid, i)) >= 0) {
		X509_NAME_ENTRY *e = X509_NAME_get_entry(name, i);
		if (ASN1_STRING_to_UTF8(&utf[n], X509_NAME_ENTRY_get_data(e)) < 0)
			continue;
		vals[n] = (const char *)utf[n];
		n++;
	}
	if (n == 0)
		return NULL;
	a = multi_to_jbytes(env, vals, n);
	for (k = 0; k < n; k++)
		OPENSSL_free(utf[k]);
	return a;
}

char *obj_to_text(const ASN1_OBJECT *obj)
{
	char buf[128];

	if (OBJ_obj2txt(buf, sizeof(buf), obj, 1) <= 0)
		return NULL;
	return strdup(buf);
}

ASN1_OBJECT *text_to_obj(const char *oid)
{
	return OBJ_txt2obj(oid, 0);
}

/* ---------------------------------------------------------- algorithms ---- */

const EVP_MD *md_by_id(int id)
{
	switch (id) {
	case HASH_MD5: return EVP_md5();
	case HASH_SHA1: return EVP_sha1();
	case HASH_SHA224: return EVP_sha224();
	case HASH_SHA256: return EVP_sha256();
	case HASH_SHA384: return EVP_sha384();
	case HASH_SHA512: return EVP_sha512();
	case HASH_SM3: return EVP_sm3();
	case HASH_MD5SHA1: return EVP_md5_sha1();
	default: return NULL;
	}
}

int md_id_by_nid(int nid)
{
	switch (nid) {
	case NID_md5: return HASH_MD5;
	case NID_sha1: return HASH_SHA1;
	case NID_sha224: return HASH_SHA224;
	case NID_sha256: return HASH_SHA256;
	case NID_sha384: return HASH_SHA384;
	case NID_sha512: return HASH_SHA512;
	case NID_sm3: return HASH_SM3;
	default: return 0;
	}
}

int md_id(const EVP_MD *md)
{
	return md == NULL ? 0 : md_id_by_nid(EVP_MD_get_type(md));
}

const EVP_MD *hmac_md_by_id(int id)
{
	switch (id) {
	case 0x00020000: return EVP_md5();
	case 0x00040000: return EVP_sha1();
	case 0x00060000: return EVP_sha224();
	case 0x00080000: return EVP_sha256();
	case 0x000A0000: return EVP_sha384();
	case 0x000C0000: return EVP_sha512();
	case 0x00100000: return EVP_sm3();
	default: return NULL;
	}
}

static const sig_algo sig_algos[] = {
	{1, "MD5WITHRSA", KEY_RSA, HASH_MD5, 0, NID_md5WithRSAEncryption},
	{2, "SHA1WITHRSA", KEY_RSA, HASH_SHA1, 0, NID_sha1WithRSAEncryption},
	{3, "SHA224WITHRSA", KEY_RSA, HASH_SHA224, 0, NID_sha224WithRSAEncryption},
	{4, "SHA256WITHRSA", KEY_RSA, HASH_SHA256, 0, NID_sha256WithRSAEncryption},
	{5, "SHA384WITHRSA", KEY_RSA, HASH_SHA384, 0, NID_sha384WithRSAEncryption},
	{6, "SHA512WITHRSA", KEY_RSA, HASH_SHA512, 0, NID_sha512WithRSAEncryption},
	{7, "MD5WITHRSA_NOHASHID", KEY_RSA, HASH_MD5, 0, 0},
	{8, "SHA1WITHRSA_NOHASHID", KEY_RSA, HASH_SHA1, 0, 0},
	{9, "SHA224WITHRSA_NOHASHID", KEY_RSA, HASH_SHA224, 0, 0},
	{10, "SHA256WITHRSA_NOHASHID", KEY_RSA, HASH_SHA256, 0, 0},
	{11, "SHA384WITHRSA_NOHASHID", KEY_RSA, HASH_SHA384, 0, 0},
	{12, "SHA512WITHRSA_NOHASHID", KEY_RSA, HASH_SHA512, 0, 0},
	{16, "ECDSAWITHSHA1", KEY_ECC, HASH_SHA1, 0, NID_ecdsa_with_SHA1},
	{17, "ECDSAWITHSHA224", KEY_ECC, HASH_SHA224, 0, NID_ecdsa_with_SHA224},
	{18, "ECDSAWITHSHA256", KEY_ECC, HASH_SHA256, 0, NID_ecdsa_with_SHA256},
	{19, "ECDSAWITHSHA384", KEY_ECC, HASH_SHA384, 0, NID_ecdsa_with_SHA384},
	{20, "ECDSAWITHSHA512", KEY_ECC, HASH_SHA512, 0, NID_ecdsa_with_SHA512},
	{21, "SSL_RSA", KEY_RSA, HASH_MD5SHA1, 0, 0},
	{23, "ECDSAWITHSM3", KEY_ECC, HASH_SM3, 0, 0},
	{24, "SM3WITHRSA_NOHASHID", KEY_RSA, HASH_SM3, 0, 0},
	{25, "SM3WITHSM2", KEY_ECC, HASH_SM3, 1, NID_SM2_with_SM3},
	{26, "SHA1WITHSM2", KEY_ECC, HASH_SHA1, 1, 0},
	{27, "SHA224WITHSM2", KEY_ECC, HASH_SHA224, 1, 0},
	{28, "SHA256WITHSM2", KEY_ECC, HASH_SHA256, 1, 0},
	{29, "SHA384WITHSM2", KEY_ECC, HASH_SHA384, 1, 0},
	{30, "SHA512WITHSM2", KEY_ECC, HASH_SHA512, 1, 0},
	{31, "SM3WITHRSA", KEY_RSA, HASH_SM3, 0, NID_sm3WithRSAEncryption},
	{32, "RSASSA_PKCS1_V1_5", KEY_RSA, 0, 0, 0},
};

const sig_algo *sig_algo_by_id(int id)
{
	size_t i;

	for (i = 0; i < sizeof(sig_algos) / sizeof(sig_algos[0]); i++)
		if (sig_algos[i].id == id)
			return &sig_algos[i];
	return NULL;
}

const sig_algo *sig_algo_by_nid(int nid)
{
	size_t i;

	for (i = 0; i < sizeof(sig_algos) / sizeof(sig_algos[0]); i++)
		if (nid != 0 && sig_algos[i].sig_nid == nid)
			return &sig_algos[i];
	return NULL;
}

/* ---------------------------------------------------------------- keys ---- */

int pkey_is_sm2(const EVP_PKEY *pk)
{
	char group[64];

	if (pk == NULL)
		return 0;
	if (EVP_PKEY_is_a(pk, "SM2"))
		return 1;
	if (EVP_PKEY_is_a(pk, "EC") &&
			EVP_PKEY_get_utf8_string_param(pk, OSSL_PKEY_PARAM_GROUP_NAME, group, sizeof(group), NULL))
		return strcmp(group, "SM2") == 0;
	return 0;
}

int pkey_algo(const EVP_PKEY *pk)
{
	if (pk == NULL)
		return 0;
	if (EVP_PKEY_is_a(pk, "RSA"))
		return KEY_RSA;
	if (EVP_PKEY_is_a(pk, "EC") || EVP_PKEY_is_a(pk, "SM2"))
		return KEY_ECC;
	return 0;
}

static const char *curve_names[] = {NULL, "P-192", "P-224", "P-256", "P-384", "P-521", NULL, "SM2"};

const char *curve_name(int curve)
{
	return curve >= 1 && curve <= 7 ? curve_names[curve] : NULL;
}

int pkey_curve(const EVP_PKEY *pk)
{
	char group[64];
	int nid, i;

	if (pkey_algo(pk) != KEY_ECC)
		return 0;
	if (pkey_is_sm2(pk))
		return CURVE_SM2;
	if (!EVP_PKEY_get_utf8_string_param(pk, OSSL_PKEY_PARAM_GROUP_NAME, group, sizeof(group), NULL))
		return 0;
	nid = EC_curve_nist2nid(group);
	if (nid == NID_undef)
		nid = OBJ_sn2nid(group);
	for (i = 1; i <= 5; i++)
		if (EC_curve_nist2nid(curve_names[i]) == nid)
			return i;
	return 0;
}

/* An EC key on the SM2 curve becomes an SM2 key, which OpenSSL 3 needs for SM2 work. */
static EVP_PKEY *pkey_fix_sm2(EVP_PKEY *pk)
{
	OSSL_PARAM *params = NULL;
	EVP_PKEY_CTX *ctx;
	EVP_PKEY *out = NULL;
	int sel = EVP_PKEY_KEYPAIR;

	if (pk == NULL || EVP_PKEY_is_a(pk, "SM2") || !pkey_is_sm2(pk))
		return pk;
	if (EVP_PKEY_todata(pk, sel, &params) <= 0) {
		sel = EVP_PKEY_PUBLIC_KEY;
		if (EVP_PKEY_todata(pk, sel, &params) <= 0)
			return pk;
	}
	ctx = EVP_PKEY_CTX_new_from_name(NULL, "SM2", NULL);
	if (ctx != NULL && EVP_PKEY_fromdata_init(ctx) > 0 && EVP_PKEY_fromdata(ctx, &out, sel, params) > 0) {
		EVP_PKEY_free(pk);
		pk = out;
	}
	EVP_PKEY_CTX_free(ctx);
	OSSL_PARAM_free(params);
	return pk;
}

EVP_PKEY *pkey_generate_rsa(int bits)
{
	return EVP_PKEY_Q_keygen(NULL, NULL, "RSA", (size_t)bits);
}

EVP_PKEY *pkey_generate_ec(int curve)
{
	const char *name = curve_name(curve);

	if (name == NULL)
		return NULL;
	if (curve == CURVE_SM2)
		return EVP_PKEY_Q_keygen(NULL, NULL, "SM2");
	return EVP_PKEY_Q_keygen(NULL, NULL, "EC", name);
}

EVP_PKEY *pkey_from_private_der(const unsigned char *der, size_t len)
{
	const unsigned char *p = der;
	EVP_PKEY *pk = d2i_AutoPrivateKey(NULL, &p, (long)len);

	if (pk == NULL) {
		p = der;
		pk = d2i_PrivateKey(EVP_PKEY_EC, NULL, &p, (long)len);
	}
	ERR_clear_error();
	return pkey_fix_sm2(pk);
}

unsigned char *pkey_to_pkcs8(const EVP_PKEY *pk, int *len)
{
	PKCS8_PRIV_KEY_INFO *p8 = EVP_PKEY2PKCS8(pk);
	unsigned char *der = NULL;
	int n;

	if (p8 == NULL)
		return NULL;
	n = i2d_PKCS8_PRIV_KEY_INFO(p8, &der);
	PKCS8_PRIV_KEY_INFO_free(p8);
	if (n <= 0)
		return NULL;
	*len = n;
	return der; /* OPENSSL_free */
}

EVP_PKEY *pkey_from_public_der(const unsigned char *der, size_t len)
{
	const unsigned char *p = der;
	EVP_PKEY *pk = d2i_PUBKEY(NULL, &p, (long)len);

	if (pk == NULL) {
		p = der;
		pk = d2i_PublicKey(EVP_PKEY_RSA, NULL, &p, (long)len);
	}
	ERR_clear_error();
	return pkey_fix_sm2(pk);
}

int pkey_public_equal(const EVP_PKEY *a, const EVP_PKEY *b)
{
	unsigned char *da = NULL, *db = NULL;
	int la, lb, eq;

	if (a == NULL || b == NULL)
		return 0;
	if (EVP_PKEY_eq(a, b) == 1)
		return 1;
	/* An SM2 key and an EC key on the SM2 curve compare by their encoding. */
	la = i2d_PUBKEY((EVP_PKEY *)a, &da);
	lb = i2d_PUBKEY((EVP_PKEY *)b, &db);
	eq = la > 0 && la == lb && memcmp(da, db, (size_t)la) == 0;
	OPENSSL_free(da);
	OPENSSL_free(db);
	ERR_clear_error();
	return eq;
}

EVP_PKEY_CTX *pkey_ctx(EVP_PKEY *pk)
{
	EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new_from_pkey(NULL, pk, NULL);

	if (ctx != NULL && pkey_is_sm2(pk))
		EVP_PKEY_CTX_set1_id(ctx, SM2_DEFAULT_ID, strlen(SM2_DEFAULT_ID));
	return ctx;
}

/* ------------------------------------------------------------- records ---- */

static pthread_mutex_t g_mutex;
static pthread_once_t g_once = PTHREAD_ONCE_INIT;
static dev_rec software_dev, pseudo_dev;

static void g_init(void)
{
	pthread_mutexattr_t a;

	pthread_mutexattr_init(&a);
	pthread_mutexattr_settype(&a, PTHREAD_MUTEX_RECURSIVE);
	pthread_mutex_init(&g_mutex, &a);

	software_dev.type = DEV_SOFTWARE_TYPE;
	software_dev.dclass = DEV_CLASS_BUILDIN;
	software_dev.sn = "STANDIN-SOFT-0001";
	software_dev.label = "Stand-in Software Device";
	strcpy(software_dev.user_pin, DEV_DEFAULT_PIN);
	strcpy(software_dev.so_pin, DEV_DEFAULT_PIN);
	software_dev.user_tries = DEV_MAX_TRIES;
	software_dev.so_tries = DEV_MAX_TRIES;
	pthread_cond_init(&software_dev.lock_cond, NULL);

	pseudo_dev.type = DEV_SOFTWARE_TYPE;
	pseudo_dev.dclass = DEV_CLASS_BUILDIN;
	pseudo_dev.sn = "STANDIN-PSEUDO-0001";
	pseudo_dev.label = "Stand-in Pseudo Device";
	pseudo_dev.pseudo = 1;
	pseudo_dev.logged_in = 1;
	pthread_cond_init(&pseudo_dev.lock_cond, NULL);
}

void g_lock(void)
{
	pthread_once(&g_once, g_init);
	pthread_mutex_lock(&g_mutex);
}

void g_unlock(void)
{
	pthread_mutex_unlock(&g_mutex);
}

dev_rec *dev_software(void)
{
	pthread_once(&g_once, g_init);
	return &software_dev;
}

dev_rec *dev_pseudo(void)
{
	pthread_once(&g_once, g_init);
	return &pseudo_dev;
}

jlong dev_new_handle(dev_rec *dev)
{
	dev_handle *h = malloc(sizeof(*h));

	if (h == NULL)
		return 0;
	h->dev = dev;
	LOG_HANDLE("new", "Device", h);
	return P2H(h);
}

dev_rec *dev_of(JNIEnv *env, jlong h)
{
	if (bad_handle(env, h, "device"))
		return NULL;
	return H2P(dev_handle, h)->dev;
}

void dev_free_handle(jlong h)
{
	if (h == 0)
		return;
	LOG_HANDLE("free", "Device", H2P(dev_handle, h));
	free(H2P(dev_handle, h));
}

int dev_verify_pin(dev_rec *dev, int type, const char *pin)
{
	int *tries = type == DEV_SO_PWD ? &dev->so_tries : &dev->user_tries;
	const char *want = type == DEV_SO_PWD ? dev->so_pin : dev->user_pin;
	int ok;

	if (dev->pseudo)
		return 1;
	g_lock();
	if (*tries <= 0) {
		g_unlock();
		return -1;
	}
	ok = pin != NULL && strcmp(pin, want) == 0;
	if (ok) {
		*tries = DEV_MAX_TRIES;
		if (type == DEV_USER_PWD)
			dev->logged_in = 1;
	} else if (--*tries == 0 && type == DEV_USER_PWD) {
		dev->logged_in = 0; /* a locked user PIN ends the login */
	}
	g_unlock();
	return ok;
}

int dev_check_login(JNIEnv *env, dev_rec *dev)
{
	if (dev->pseudo || dev->logged_in)
		return 1;
	throw_pki(env, "device not logged in");
	return 0;
}

void kp_ref(kp_rec *kp)
{
	g_lock();
	kp->refs++;
	g_unlock();
}

void kp_unref(kp_rec *kp)
{
	int last;

	if (kp == NULL)
		return;
	g_lock();
	last = --kp->refs == 0;
	g_unlock();
	if (!last)
		return;
	EVP_PKEY_free(kp->pkey);
	sk_X509_pop_free(kp->certs, X509_free);
	free(kp->label);
	free(kp);
}

kp_rec *kp_create(dev_rec *dev, int type, const char *label, EVP_PKEY *pkey, int temp)
{
	kp_rec *kp = calloc(1, sizeof(*kp));
	kp_rec **list;

	if (kp == NULL)
		return NULL;
	kp->dev = dev;
	kp->type = type;
	kp->label = strdup(label ? label : "");
	kp->pkey = pkey_fix_sm2(pkey);
	kp->certs = sk_X509_new_null();
	kp->temp = temp;
	kp->refs = 1; /* the device's list, or the caller's for a temp key pair */
	if (!temp) {
		g_lock();
		list = realloc(dev->kps, sizeof(*list) * (size_t)(dev->nkps + 1));
		if (list != NULL) {
			dev->kps = list;
			dev->kps[dev->nkps++] = kp;
		}
		g_unlock();
	}
	return kp;
}

jlong kp_new_handle(kp_rec *kp)
{
	kp_handle *h;

	if (kp == NULL || (h = malloc(sizeof(*h))) == NULL)
		return 0;
	kp_ref(kp);
	h->kp = kp;
	LOG_HANDLE("new", "KeyPair", h);
	return P2H(h);
}

kp_rec *kp_of(JNIEnv *env, jlong h)
{
	if (bad_handle(env, h, "key pair"))
		return NULL;
	return H2P(kp_handle, h)->kp;
}

void kp_free_handle(jlong h)
{
	if (h == 0)
		return;
	LOG_HANDLE("free", "KeyPair", H2P(kp_handle, h));
	kp_unref(H2P(kp_handle, h)->kp);
	free(H2P(kp_handle, h));
}

void kp_remove(kp_rec *kp)
{
	dev_rec *dev = kp->dev;
	int i, found = 0;

	g_lock();
	for (i = 0; i < dev->nkps; i++) {
		if (found)
			dev->kps[i - 1] = dev->kps[i];
		else if (dev->kps[i] == kp)
			found = 1;
	}
	if (found) {
		dev->nkps--;
		kp->temp = 1;
	}
	g_unlock();
	if (found)
		kp_unref(kp);
}

EVP_PKEY *kp_private(JNIEnv *env, kp_rec *kp)
{
	if (!dev_check_login(env, kp->dev))
		return NULL;
	return kp->pkey;
}

kp_rec *kp_find_for_cert(X509 *x, dev_rec *dev)
{
	dev_rec *devs[2];
	EVP_PKEY *pub = X509_get0_pubkey(x);
	kp_rec *found = NULL;
	int d, i, n = 0;

	if (dev != NULL) {
		devs[n++] = dev;
	} else {
		devs[n++] = dev_software();
		devs[n++] = dev_pseudo();
	}
	g_lock();
	for (d = 0; d < n && found == NULL; d++)
		for (i = 0; i < devs[d]->nkps && found == NULL; i++)
			if (pkey_public_equal(devs[d]->kps[i]->pkey, pub))
				found = devs[d]->kps[i];
	if (found != NULL)
		found->refs++;
	g_unlock();
	return found;
}

jlong cert_new_handle(X509 *x)
{
	cert_rec *c;

	if (x == NULL || (c = calloc(1, sizeof(*c))) == NULL)
		return 0;
	X509_up_ref(x);
	c->x = x;
	LOG_HANDLE("new", "Certificate", c);
	return P2H(c);
}

cert_rec *cert_of(JNIEnv *env, jlong h)
{
	if (bad_handle(env, h, "certificate"))
		return NULL;
	return H2P(cert_rec, h);
}

void cert_free_handle(jlong h)
{
	cert_rec *c = H2P(cert_rec, h);

	if (c == NULL)
		return;
	LOG_HANDLE("free", "Certificate", c);
	X509_free(c->x);
	kp_unref(c->kp);
	free(c);
}

kp_rec *cert_key_pair(cert_rec *c, dev_rec *dev)
{
	if (c->kp != NULL && (dev == NULL || c->kp->dev == dev)) {
		kp_ref(c->kp);
		return c->kp;
	}
	return kp_find_for_cert(c->x, dev);
}

jlong pub_new_handle(EVP_PKEY *pk)
{
	if (pk == NULL)
		return 0;
	EVP_PKEY_up_ref(pk);
	LOG_HANDLE("new", "PublicKey", pk);
	return P2H(pk);
}

EVP_PKEY *pub_of(JNIEnv *env, jlong h)
{
	if (bad_handle(env, h, "public key"))
		return NULL;
	return H2P(EVP_PKEY, h);
}

void pub_free_handle(jlong h)
{
	if (h == 0)
		return;
	LOG_HANDLE("free", "PublicKey", H2P(EVP_PKEY, h));
	EVP_PKEY_free(H2P(EVP_PKEY, h));
}

int cert_keyusage_bits(X509 *x)
{
	static const struct { uint32_t ossl; int bit; } map[] = {
		{KU_DIGITAL_SIGNATURE, 0x0001}, {KU_NON_REPUDIATION, 0x0002},
		{KU_KEY_ENCIPHERMENT, 0x0004}, {KU_DATA_ENCIPHERMENT, 0x0008},
		{KU_KEY_AGREEMENT, 0x0010}, {KU_KEY_CERT_SIGN, 0x0020}, {KU_CRL_SIGN, 0x0040},
		{KU_ENCIPHER_ONLY, 0x0080}, {KU_DECIPHER_ONLY, 0x0100},
	};
	uint32_t ku;
	int bits = 0;
	size_t i;

	if (!(X509_get_extension_flags(x) & EXFLAG_KUSAGE))
		return 0;
	ku = X509_get_key_usage(x);
	for (i = 0; i < sizeof(map) / sizeof(map[0]); i++)
		if (ku & map[i].ossl)
			bits |= map[i].bit;
	return bits;
}

int cert_purpose_allowed(X509 *x, int purpose)
{
	int ku;

	if (!(X509_get_extension_flags(x) & EXFLAG_KUSAGE))
		return 1;
	ku = cert_keyusage_bits(x);
	if (purpose == 0x10000002 || purpose == 0x0002)
		return (ku & 0x0003) != 0;
	if (purpose == 0x0001)
		return (ku & 0x000C) != 0;
	if (purpose == 0x0004)
		return (ku & 0x0010) != 0;
	return 0;
}

/* -------------------------------------------------------------- stores ---- */

static const char *store_names[] = {"my", "others", "ca", "root"};
static store_rec stores[2][4];

store_rec *store_global(int location, const char *name)
{
	int i;

	if (location < 0 || location > 1 || name == NULL)
		return NULL;
	for (i = 0; i < 4; i++) {
		if (strcmp(name, store_names[i]) == 0) {
			g_lock();
			if (stores[location][i].certs == NULL)
				stores[location][i].certs = sk_X509_new_null();
			g_unlock();
			return &stores[location][i];
		}
	}
	return NULL;
}

store_rec *store_of(JNIEnv *env, jlong h)
{
	if (bad_handle(env, h, "store"))
		return NULL;
	return H2P(store_handle, h)->st;
}

STACK_OF(X509) *stores_collect(const char *name)
{
	STACK_OF(X509) *out = sk_X509_new_null();
	int loc, i;

	g_lock();
	for (loc = 0; loc < 2; loc++) {
		store_rec *st = store_global(loc, name);
		for (i = 0; st != NULL && i < sk_X509_num(st->certs); i++) {
			X509 *x = sk_X509_value(st->certs, i);
			X509_up_ref(x);
			sk_X509_push(out, x);
		}
	}
	g_unlock();
	return out;
}

/* ---------------------------------------------------------------- HTTP ---- */

/* Reads to the end; a streamed (non-blocking) connection is waited on until the timeout. */
static unsigned char *bio_read_all(BIO *b, size_t *outlen, int timeout)
{
	time_t deadline = time(NULL) + (timeout > 0 ? timeout : 30);
	unsigned char *buf = NULL, *nb;
	size_t cap = 0, len = 0;
	int n;

	for (;;) {
		if (cap - len < 4096) {
			cap = cap ? cap * 2 : 8192;
			nb = realloc(buf, cap);
			if (nb == NULL) {
				free(buf);
				return NULL;
			}
			buf = nb;
		}
		n = BIO_read(b, buf + len, (int)(cap - len));
		if (n <= 0 && BIO_method_type(b) != BIO_TYPE_MEM && BIO_should_retry(b)
				&& BIO_wait(b, deadline, 50) > 0)
			continue;
		if (n <= 0)
			break;
		len += (size_t)n;
	}
	*outlen = len;
	return buf;
}

unsigned char *http_post(const char *url, const char *content_type, const unsigned char *body,
		size_t len, size_t *outlen, int timeout)
{
	char *host = NULL, *port = NULL, *path = NULL;
	int use_ssl = 0;
	BIO *req, *resp = NULL;
	unsigned char *out = NULL;

	if (!OSSL_HTTP_parse_url(url, &use_ssl, NULL, &host, &port, NULL, &path, NULL, NULL)) {
		ERR_clear_error();
		return NULL;
	}
	if (!use_ssl) {
		req = BIO_new_mem_buf(body, (int)len);
		resp = OSSL_HTTP_transfer(NULL, host, port, path, 0, "", NULL, NULL, NULL, NULL, NULL,
				0, NULL, content_type, req, NULL, 0, 16 * 1024 * 1024, timeout, 0);
		BIO_free(req);
	}
	if (resp != NULL) {
		out = bio_read_all(resp, outlen, timeout);
		BIO_free(resp);
	}
	log_msg(LOG_DEBUG, "HTTP POST %s: %s", url, out ? "answered" : "no answer");
	ERR_clear_error();
	OPENSSL_free(host);
	OPENSSL_free(port);
	OPENSSL_free(path);
	return out;
}

unsigned char *http_get(const char *url, size_t *outlen, int timeout)
{
	BIO *resp;
	unsigned char *out = NULL;

	if (strncmp(url, "http://", 7) != 0)
		return NULL;
	resp = OSSL_HTTP_get(url, "", NULL, NULL, NULL, NULL, NULL, 0, NULL, NULL, 0,
			64 * 1024 * 1024, timeout);
	if (resp != NULL) {
		out = bio_read_all(resp, outlen, timeout);
		BIO_free(resp);
	}
	log_msg(LOG_DEBUG, "HTTP GET %s: %s", url, out ? "answered" : "no answer");
	ERR_clear_error();
	return out;
}

/* ==== shared helpers of part 2 (devices, key pairs, public keys, signatures, ciphers) ==== */

EVP_PKEY *pkey_public_copy(EVP_PKEY *pk)
{
	unsigned char *der = NULL;
	int n = i2d_PUBKEY(pk, &der);
	EVP_PKEY *out;

	if (n <= 0) {
		ERR_clear_error();
		return NULL;
	}
	out = pkey_from_public_der(der, (size_t)n);
	OPENSSL_free(der);
	return out;
}

unsigned char *pkey_public_export(EVP_PKEY *pk, int *len)
{
	unsigned char *der = NULL;
	int n;

	if (pkey_algo(pk) == KEY_RSA)
		n = i2d_PublicKey(pk, &der);
	else
		n = i2d_PUBKEY(pk, &der);
	if (n <= 0) {
		ERR_clear_error();
		return NULL;
	}
	*len = n;
	return der;
}

/* GM/T 0009 SM2 ciphertext: SEQUENCE { INTEGER x, INTEGER y, OCTET STRING hash, OCTET STRING c } */
typedef struct {
	ASN1_INTEGER *x;
	ASN1_INTEGER *y;
	ASN1_OCTET_STRING *hash;
	ASN1_OCTET_STRING *c;
} SM2CIPHER_DER;

ASN1_SEQUENCE(SM2CIPHER_DER) = {
	ASN1_SIMPLE(SM2CIPHER_DER, x, ASN1_INTEGER),
	ASN1_SIMPLE(SM2CIPHER_DER, y, ASN1_INTEGER),
	ASN1_SIMPLE(SM2CIPHER_DER, hash, ASN1_OCTET_STRING),
	ASN1_SIMPLE(SM2CIPHER_DER, c, ASN1_OCTET_STRING),
} static_ASN1_SEQUENCE_END(SM2CIPHER_DER)

unsigned char *sm2_raw_to_der(const unsigned char *raw, size_t len, int n, int hashlen, size_t *outlen)
{
	SM2CIPHER_DER *s;
	BIGNUM *x = NULL, *y = NULL;
	unsigned char *der = NULL;
	int dlen = 0;

	if (raw == NULL || len < (size_t)(1 + 2 * n + hashlen) || raw[0] != 0x04)
		return NULL;
	s = (SM2CIPHER_DER *)ASN1_item_new(ASN1_ITEM_rptr(SM2CIPHER_DER));
	x = BN_bin2bn(raw + 1, n, NULL);
	y = BN_bin2bn(raw + 1 + n, n, NULL);
	if (s != NULL && x != NULL && y != NULL && BN_to_ASN1_INTEGER(x, s->x) != NULL
			&& BN_to_ASN1_INTEGER(y, s->y) != NULL
			&& ASN1_OCTET_STRING_set(s->hash, raw + 1 + 2 * n, hashlen)
			&& ASN1_OCTET_STRING_set(s->c, raw + 1 + 2 * n + hashlen, (int)(len - 1 - 2 * n - hashlen)))
		dlen = ASN1_item_i2d((ASN1_VALUE *)s, &der, ASN1_ITEM_rptr(SM2CIPHER_DER));
	ASN1_item_free((ASN1_VALUE *)s, ASN1_ITEM_rptr(SM2CIPHER_DER));
	BN_free(x);
	BN_free(y);
	if (dlen <= 0) {
		OPENSSL_free(der);
		ERR_clear_error();
		return NULL;
	}
	*outlen = (size_t)dlen;
	return der;
}

unsigned char *sm2_der_to_raw(const unsigned char *der, size_t len, int n, size_t *outlen)
{
	const unsigned char *p = der;
	SM2CIPHER_DER *s = NULL;
	BIGNUM *x = NULL, *y = NULL;
	unsigned char *out = NULL;

	if (der != NULL)
		s = (SM2CIPHER_DER *)ASN1_item_d2i(NULL, &p, (long)len, ASN1_ITEM_rptr(SM2CIPHER_DER));
	if (s != NULL) {
		x = ASN1_INTEGER_to_BN(s->x, NULL);
		y = ASN1_INTEGER_to_BN(s->y, NULL);
	}
	if (s != NULL && p == der + len && x != NULL && y != NULL && !BN_is_negative(x)
			&& !BN_is_negative(y) && BN_num_bytes(x) <= n && BN_num_bytes(y) <= n) {
		*outlen = 1 + 2 * (size_t)n + (size_t)s->hash->length + (size_t)s->c->length;
		out = OPENSSL_malloc(*outlen);
		if (out != NULL) {
			out[0] = 0x04;
			BN_bn2binpad(x, out + 1, n);
			BN_bn2binpad(y, out + 1 + n, n);
			memcpy(out + 1 + 2 * n, s->hash->data, (size_t)s->hash->length);
			memcpy(out + 1 + 2 * n + s->hash->length, s->c->data, (size_t)s->c->length);
		}
	}
	BN_free(x);
	BN_free(y);
	ASN1_item_free((ASN1_VALUE *)s, ASN1_ITEM_rptr(SM2CIPHER_DER));
	ERR_clear_error();
	return out;
}

/* Checks that algo fits the key and sets the padding; 0 with an exception when it does not. */
static int pkey_enc_setup(JNIEnv *env, EVP_PKEY *pk, EVP_PKEY_CTX *ctx, int algo)
{
	if (algo == ENC_RSA_PKCS1 || algo == ENC_RSA_RAW) {
		if (pkey_algo(pk) != KEY_RSA) {
			throw_pki(env, "RSA encryption needs an RSA key");
			return 0;
		}
		EVP_PKEY_CTX_set_rsa_padding(ctx, algo == ENC_RSA_RAW ? RSA_NO_PADDING : RSA_PKCS1_PADDING);
		return 1;
	}
	if (algo == ENC_SM2) {
		if (!pkey_is_sm2(pk)) {
			throw_pki(env, "SM2 encryption needs an SM2 key");
			return 0;
		}
		return 1;
	}
	throw_pki(env, "unknown public key encryption algorithm %d", algo);
	return 0;
}

unsigned char *pkey_encrypt(JNIEnv *env, EVP_PKEY *pk, int algo, const unsigned char *in, size_t inlen,
		size_t *outlen)
{
	EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new_from_pkey(NULL, pk, NULL);
	unsigned char *buf = NULL, *padded = NULL, *out = NULL;
	size_t n = 0, ks = (size_t)EVP_PKEY_get_size(pk);

	if (ctx == NULL || EVP_PKEY_encrypt_init(ctx) <= 0) {
		throw_ossl(env, "encrypt");
		goto done;
	}
	if (!pkey_enc_setup(env, pk, ctx, algo))
		goto done;
	if (algo == ENC_RSA_RAW && inlen < ks) { /* the same number, written at the key's size */
		padded = OPENSSL_zalloc(ks);
		memcpy(padded + ks - inlen, in, inlen);
		in = padded;
		inlen = ks;
	}
	if (EVP_PKEY_encrypt(ctx, NULL, &n, in, inlen) <= 0 || (buf = OPENSSL_malloc(n)) == NULL ||
			EVP_PKEY_encrypt(ctx, buf, &n, in, inlen) <= 0) {
		throw_ossl(env, "encrypt");
		goto done;
	}
	if (algo == ENC_SM2) {
		out = sm2_der_to_raw(buf, n, 32, outlen);
		if (out == NULL)
			throw_pki(env, "encrypt: bad SM2 ciphertext");
	} else {
		out = buf;
		buf = NULL;
		*outlen = n;
	}
done:
	OPENSSL_free(buf);
	OPENSSL_free(padded);
	EVP_PKEY_CTX_free(ctx);
	return out;
}

unsigned char *pkey_decrypt(JNIEnv *env, EVP_PKEY *pk, int algo, const unsigned char *in, size_t inlen,
		size_t *outlen)
{
	EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new_from_pkey(NULL, pk, NULL);
	unsigned char *der = NULL, *out = NULL;
	size_t n = 0;

	if (ctx == NULL || EVP_PKEY_decrypt_init(ctx) <= 0) {
		throw_ossl(env, "decrypt");
		goto done;
	}
	if (!pkey_enc_setup(env, pk, ctx, algo))
		goto done;
	if (algo == ENC_SM2) {
		der = sm2_raw_to_der(in, inlen, 32, 32, &inlen);
		if (der == NULL) {
			throw_pki(env, "decrypt: bad SM2 ciphertext");
			goto done;
		}
		in = der;
	}
	if (EVP_PKEY_decrypt(ctx, NULL, &n, in, inlen) <= 0 || (out = OPENSSL_malloc(n + 1)) == NULL ||
			EVP_PKEY_decrypt(ctx, out, &n, in, inlen) <= 0) {
		OPENSSL_free(out);
		out = NULL;
		throw_ossl(env, "decrypt");
		goto done;
	}
	*outlen = n;
done:
	OPENSSL_free(der);
	EVP_PKEY_CTX_free(ctx);
	return out;
}

int sm2_compute_z(EVP_PKEY *pk, const EVP_MD *md, const unsigned char *id, size_t idlen,
		unsigned char *z)
{
	char gname[64];
	EC_GROUP *group = NULL;
	BIGNUM *p = BN_new(), *a = BN_new(), *b = BN_new(), *xg = BN_new(), *yg = BN_new();
	BIGNUM *xa = NULL, *ya = NULL;
	EVP_MD_CTX *mctx = EVP_MD_CTX_new();
	unsigned char buf[6 * 66], entl[2];
	unsigned int zlen = 0;
	int nid, fl, i;

	if (pkey_algo(pk) != KEY_ECC || md == NULL || idlen >= 8192 || mctx == NULL || p == NULL ||
			a == NULL || b == NULL || xg == NULL || yg == NULL)
		goto done;
	if (pkey_is_sm2(pk)) {
		nid = NID_sm2;
	} else {
		if (!EVP_PKEY_get_utf8_string_param(pk, OSSL_PKEY_PARAM_GROUP_NAME, gname, sizeof(gname), NULL))
			goto done;
		nid = OBJ_sn2nid(gname);
		if (nid == NID_undef)
			nid = EC_curve_nist2nid(gname);
	}
	group = EC_GROUP_new_by_curve_name(nid);
	if (group == NULL || !EC_GROUP_get_curve(group, p, a, b, NULL) ||
			!EC_POINT_get_affine_coordinates(group, EC_GROUP_get0_generator(group), xg, yg, NULL) ||
			!EVP_PKEY_get_bn_param(pk, OSSL_PKEY_PARAM_EC_PUB_X, &xa) ||
			!EVP_PKEY_get_bn_param(pk, OSSL_PKEY_PARAM_EC_PUB_Y, &ya))
		goto done;
	fl = (EC_GROUP_get_degree(group) + 7) / 8;
	if (fl > 66)
		goto done;
	BN_bn2binpad(a, buf, fl);
	BN_bn2binpad(b, buf + fl, fl);
	BN_bn2binpad(xg, buf + 2 * fl, fl);
	BN_bn2binpad(yg, buf + 3 * fl, fl);
	BN_bn2binpad(xa, buf + 4 * fl, fl);
	BN_bn2binpad(ya, buf + 5 * fl, fl);
	entl[0] = (unsigned char)((idlen * 8) >> 8);
	entl[1] = (unsigned char)(idlen * 8);
	i = EVP_DigestInit_ex(mctx, md, NULL) && EVP_DigestUpdate(mctx, entl, 2) &&
			(idlen == 0 || EVP_DigestUpdate(mctx, id, idlen)) &&
			EVP_DigestUpdate(mctx, buf, (size_t)(6 * fl)) && EVP_DigestFinal_ex(mctx, z, &zlen);
	if (!i)
		zlen = 0;
done:
	EC_GROUP_free(group);
	BN_free(p);
	BN_free(a);
	BN_free(b);
	BN_free(xg);
	BN_free(yg);
	BN_free(xa);
	BN_free(ya);
	EVP_MD_CTX_free(mctx);
	ERR_clear_error();
	return (int)zlen;
}

/* ==== end of part 2 ==== */

/* ==== shared helpers of part 3 (certificates, stores, requests) ==== */

/* ==== end of part 3 ==== */

/* ==== shared helpers of part 4 (verification and revocation) ==== */

#include <openssl/pem.h>

X509 *issuer_in(STACK_OF(X509) *cands, X509 *x)
{
	int i;

	for (i = 0; i < sk_X509_num(cands); i++) {
		X509 *c = sk_X509_value(cands, i);
		if (X509_check_issued(c, x) == X509_V_OK && X509_verify(x, X509_get0_pubkey(c)) > 0)
			return c;
	}
	ERR_clear_error();
	return NULL;
}

X509_STORE *store_trusting(STACK_OF(X509) *roots, time_t t)
{
	X509_STORE *st = X509_STORE_new();
	int i;

	if (st == NULL)
		return NULL;
	for (i = 0; i < sk_X509_num(roots); i++)
		X509_STORE_add_cert(st, sk_X509_value(roots, i));
	if (t > 0)
		X509_VERIFY_PARAM_set_time(X509_STORE_get0_param(st), t);
	ERR_clear_error();
	return st;
}

/* Revoked at time t (0: now) when the revocation time is not later than t. */
static int rev_set(rev_info *ri, const ASN1_TIME *when, int reason, time_t t)
{
	if (X509_cmp_time(when, t > 0 ? &t : NULL) > 0)
		return REV_GOOD;
	asn1time_to_text(when, ri->time);
	ri->reason = reason < 0 ? 0 : reason;
	return REV_REVOKED;
}

int rev_by_crl(X509 *x, X509 *issuer, X509_CRL *crl, time_t t, rev_info *ri)
{
	X509_REVOKED *rev = NULL;
	ASN1_ENUMERATED *code;
	int reason = 0;

	if (issuer == NULL || X509_NAME_cmp(X509_CRL_get_issuer(crl), X509_get_subject_name(issuer)) != 0
			|| X509_NAME_cmp(X509_CRL_get_issuer(crl), X509_get_issuer_name(x)) != 0
			|| X509_CRL_verify(crl, X509_get0_pubkey(issuer)) <= 0) {
		ERR_clear_error();
		return REV_NONE;
	}
	if (X509_CRL_get0_by_cert(crl, &rev, x) != 1)
		return REV_GOOD;
	code = X509_REVOKED_get_ext_d2i(rev, NID_crl_reason, NULL, NULL);
	if (code != NULL) {
		reason = (int)ASN1_ENUMERATED_get(code);
		ASN1_ENUMERATED_free(code);
	}
	return rev_set(ri, X509_REVOKED_get0_revocationDate(rev), reason, t);
}

int rev_by_ocsp(X509 *x, X509 *issuer, OCSP_BASICRESP *bs, OCSP_REQUEST *req, X509 *ocsp_cert,
		X509_STORE *st, STACK_OF(X509) *untrusted, time_t t, rev_info *ri)
{
	ASN1_GENERALIZEDTIME *revtime = NULL, *thisupd = NULL, *nextupd = NULL;
	OCSP_CERTID *id = NULL;
	int ok, status = -1, reason = -1, r = REV_NONE;

	if (issuer == NULL || (req != NULL && OCSP_check_nonce(req, bs) == 0))
		return REV_NONE;
	if (ocsp_cert != NULL) {
		/* the caller's responder certificate is trusted as it is */
		STACK_OF(X509) *one = sk_X509_new_null();
		sk_X509_push(one, ocsp_cert);
		ok = OCSP_basic_verify(bs, one, st, OCSP_TRUSTOTHER | OCSP_NOINTERN);
		sk_X509_free(one);
	} else {
		ok = OCSP_basic_verify(bs, untrusted, st, 0);
	}
	if (ok > 0 && (id = OCSP_cert_to_id(NULL, x, issuer)) != NULL
			&& OCSP_resp_find_status(bs, id, &status, &reason, &revtime, &thisupd, &nextupd)
			&& (t > 0 || OCSP_check_validity(thisupd, nextupd, 300, -1))) {
		if (status == V_OCSP_CERTSTATUS_GOOD)
			r = REV_GOOD;
		else if (status == V_OCSP_CERTSTATUS_REVOKED)
			r = rev_set(ri, revtime, reason, t);
		else
			r = REV_UNKNOWN;
	}
	OCSP_CERTID_free(id);
	ERR_clear_error();
	return r;
}

int rev_ocsp_online(X509 *x, X509 *issuer, const char *url, X509 *ocsp_cert, X509_STORE *st,
		STACK_OF(X509) *untrusted, time_t t, rev_info *ri)
{
	STACK_OF(OPENSSL_STRING) *urls = url == NULL ? X509_get1_ocsp(x) : NULL;
	int i, n = url != NULL ? 1 : sk_OPENSSL_STRING_num(urls), r = REV_NONE;

	for (i = 0; i < n && (r == REV_NONE || r == REV_UNKNOWN) && issuer != NULL; i++) {
		const char *u = url != NULL ? url : sk_OPENSSL_STRING_value(urls, i);
		OCSP_REQUEST *req = OCSP_REQUEST_new();
		OCSP_CERTID *id = OCSP_cert_to_id(NULL, x, issuer);
		OCSP_RESPONSE *resp = NULL;
		OCSP_BASICRESP *bs = NULL;
		unsigned char *der = NULL, *body;
		const unsigned char *p;
		size_t blen = 0;
		int len, s;

		if (req == NULL || id == NULL || !OCSP_request_add0_id(req, id)) {
			OCSP_CERTID_free(id);
			OCSP_REQUEST_free(req);
			break;
		}
		OCSP_request_add1_nonce(req, NULL, -1);
		len = i2d_OCSP_REQUEST(req, &der);
		body = len > 0 ? http_post(u, "application/ocsp-request", der, (size_t)len, &blen, 5) : NULL;
		p = body;
		if (body != NULL && (resp = d2i_OCSP_RESPONSE(NULL, &p, (long)blen)) != NULL
				&& OCSP_response_status(resp) == OCSP_RESPONSE_STATUS_SUCCESSFUL
				&& (bs = OCSP_response_get1_basic(resp)) != NULL) {
			s = rev_by_ocsp(x, issuer, bs, req, ocsp_cert, st, untrusted, t, ri);
			if (s != REV_NONE)
				r = s;
		}
		OCSP_BASICRESP_free(bs);
		OCSP_RESPONSE_free(resp);
		free(body);
		OPENSSL_free(der);
		OCSP_REQUEST_free(req);
	}
	X509_email_free(urls);
	ERR_clear_error();
	return r;
}

X509_CRL *crl_from_bytes(const unsigned char *der, size_t len)
{
	const unsigned char *p = der;
	X509_CRL *crl = d2i_X509_CRL(NULL, &p, (long)len);
	BIO *b;

	if (crl == NULL && (b = BIO_new_mem_buf(der, (int)len)) != NULL) {
		crl = PEM_read_bio_X509_CRL(b, NULL, NULL, NULL);
		BIO_free(b);
	}
	ERR_clear_error();
	return crl;
}

int rev_crl_online(X509 *x, X509 *issuer, time_t t, rev_info *ri)
{
	STACK_OF(DIST_POINT) *dps = X509_get_ext_d2i(x, NID_crl_distribution_points, NULL, NULL);
	int i, j, r = REV_NONE;

	for (i = 0; i < sk_DIST_POINT_num(dps) && r == REV_NONE; i++) {
		DIST_POINT *dp = sk_DIST_POINT_value(dps, i);
		if (dp->distpoint == NULL || dp->distpoint->type != 0)
			continue;
		for (j = 0; j < sk_GENERAL_NAME_num(dp->distpoint->name.fullname) && r == REV_NONE; j++) {
			GENERAL_NAME *g = sk_GENERAL_NAME_value(dp->distpoint->name.fullname, j);
			unsigned char *body;
			X509_CRL *crl;
			size_t len = 0;

			if (g->type != GEN_URI)
				continue;
			body = http_get((const char *)ASN1_STRING_get0_data(g->d.uniformResourceIdentifier), &len, 5);
			if (body != NULL && (crl = crl_from_bytes(body, len)) != NULL) {
				r = rev_by_crl(x, issuer, crl, t, ri);
				X509_CRL_free(crl);
			}
			free(body);
		}
	}
	sk_DIST_POINT_pop_free(dps, DIST_POINT_free);
	ERR_clear_error();
	return r;
}

void rev_write(JNIEnv *env, jobject obj, const rev_info *ri)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	jfieldID f = (*env)->GetFieldID(env, cls, "revtimevalue", "[B");

	if (f != NULL)
		(*env)->SetObjectField(env, obj, f, to_jbytes(env, ri->time, 15));
	f = (*env)->GetFieldID(env, cls, "reason", "I");
	if (f != NULL)
		(*env)->SetIntField(env, obj, f, ri->reason);
}

/* ==== end of part 4 ==== */

/* ==== shared helpers of part 5 (SignedData) ==== */

/* ==== end of part 5 ==== */

/* ==== shared helpers of part 6 (time stamps) ==== */

int ts_verify_sig(PKCS7 *token, X509 *cert, X509 **signer)
{
	STACK_OF(X509) *certs = NULL, *signers = NULL;
	STACK_OF(PKCS7_SIGNER_INFO) *sis;
	BIO *p7bio = NULL;
	X509 *x;
	char buf[4096];
	int ok = 0;

	if (token == NULL || !PKCS7_type_is_signed(token))
		return 0;
	sis = PKCS7_get_signer_info(token);
	if (sis == NULL || sk_PKCS7_SIGNER_INFO_num(sis) != 1)
		return 0;
	if (cert != NULL && (certs = sk_X509_new_null()) != NULL)
		sk_X509_push(certs, cert);
	signers = PKCS7_get0_signers(token, certs, cert != NULL ? PKCS7_NOINTERN : 0);
	if (signers == NULL || sk_X509_num(signers) != 1)
		goto end;
	x = sk_X509_value(signers, 0);
	if (X509_check_purpose(x, X509_PURPOSE_TIMESTAMP_SIGN, 0) != 1)
		goto end;
	if ((p7bio = PKCS7_dataInit(token, NULL)) == NULL)
		goto end;
	while (BIO_read(p7bio, buf, sizeof(buf)) > 0)
		;
	ok = PKCS7_signatureVerify(p7bio, token, sk_PKCS7_SIGNER_INFO_value(sis, 0), x) > 0;
	if (ok && signer != NULL) {
		X509_up_ref(x);
		*signer = x;
	}
end:
	BIO_free_all(p7bio);
	sk_X509_free(signers);
	sk_X509_free(certs);
	ERR_clear_error();
	return ok;
}

int ts_imprint_matches(const TS_TST_INFO *tst, const unsigned char *data, size_t len)
{
	TS_MSG_IMPRINT *mi = TS_TST_INFO_get_msg_imprint((TS_TST_INFO *)tst);
	ASN1_OCTET_STRING *msg = TS_MSG_IMPRINT_get_msg(mi);
	const EVP_MD *md = md_by_id(md_id_by_nid(OBJ_obj2nid(TS_MSG_IMPRINT_get_algo(mi)->algorithm)));
	unsigned char h[EVP_MAX_MD_SIZE];
	unsigned int hl = 0;

	if (md == NULL || !EVP_Digest(data, len, h, &hl, md, NULL))
		return 0;
	return ASN1_STRING_length(msg) == (int)hl && memcmp(ASN1_STRING_get0_data(msg), h, hl) == 0;
}

char *ts_serial_text(const TS_TST_INFO *tst)
{
	BIGNUM *bn = ASN1_INTEGER_to_BN(TS_TST_INFO_get_serial(tst), NULL);
	char *hex = bn ? BN_bn2hex(bn) : NULL, *s = hex ? strdup(hex) : NULL;

	OPENSSL_free(hex);
	BN_free(bn);
	return s;
}

int ts_fetch(const char *url, int md_id_, const unsigned char *imprint, size_t len,
		const char *policy, PKCS7 **token)
{
	const EVP_MD *md = md_by_id(md_id_);
	TS_REQ *req = TS_REQ_new();
	TS_MSG_IMPRINT *mi = TS_MSG_IMPRINT_new();
	X509_ALGOR *alg = X509_ALGOR_new();
	ASN1_OBJECT *pol = policy != NULL ? OBJ_txt2obj(policy, 0) : NULL;
	BIGNUM *bn = BN_new();
	ASN1_INTEGER *nonce = NULL;
	TS_RESP *resp = NULL;
	TS_VERIFY_CTX *vctx = NULL;
	unsigned char *der = NULL, *body = NULL;
	const unsigned char *p;
	size_t outlen = 0;
	int n, status = TS_STATUS_BADRESP;

	*token = NULL;
	if (md == NULL || req == NULL || mi == NULL || alg == NULL || bn == NULL ||
			(policy != NULL && pol == NULL))
		goto end;
	X509_ALGOR_set0(alg, OBJ_nid2obj(EVP_MD_get_type(md)), V_ASN1_NULL, NULL);
	BN_rand(bn, 64, BN_RAND_TOP_ANY, BN_RAND_BOTTOM_ANY);
	nonce = BN_to_ASN1_INTEGER(bn, NULL);
	if (!TS_REQ_set_version(req, 1) || !TS_MSG_IMPRINT_set_algo(mi, alg) ||
			!TS_MSG_IMPRINT_set_msg(mi, (unsigned char *)imprint, (int)len) ||
			!TS_REQ_set_msg_imprint(req, mi) || nonce == NULL || !TS_REQ_set_nonce(req, nonce) ||
			!TS_REQ_set_cert_req(req, 1) || (pol != NULL && !TS_REQ_set_policy_id(req, pol)))
		goto end;
	if ((n = i2d_TS_REQ(req, &der)) <= 0)
		goto end;
	/* OpenSSL retries a refused connection until the timeout: a TSA nobody runs costs it */
	body = http_post(url, "application/timestamp-query", der, (size_t)n, &outlen, 10);
	p = body;
	if (body == NULL || (resp = d2i_TS_RESP(NULL, &p, (long)outlen)) == NULL)
		goto end;
	status = (int)ASN1_INTEGER_get(TS_STATUS_INFO_get0_status(TS_RESP_get_status_info(resp)));
	if (status < 0 || status > 5)
		status = TS_STATUS_BADRESP;
	if (status != 0 && status != 1)
		goto end;
	/* the request's imprint, nonce and policy; the signature is checked below */
	status = TS_STATUS_BADRESP;
	if ((vctx = TS_REQ_to_TS_VERIFY_CTX(req, NULL)) == NULL)
		goto end;
	TS_VERIFY_CTX_set_flags(vctx, TS_VERIFY_CTX_add_flags(vctx, 0) &
			~(TS_VFY_SIGNATURE | TS_VFY_SIGNER | TS_VFY_TSA_NAME));
	if (TS_RESP_verify_response(vctx, resp) != 1)
		goto end;
	status = TS_STATUS_BADTSACERT;
	if (!ts_verify_sig(TS_RESP_get_token(resp), NULL, NULL))
		goto end;
	*token = PKCS7_dup(TS_RESP_get_token(resp));
	status = *token != NULL ? (int)ASN1_INTEGER_get(TS_STATUS_INFO_get0_status(
			TS_RESP_get_status_info(resp))) : TS_STATUS_BADRESP;
end:
	log_msg(LOG_DEBUG, "time stamp from %s: status %d", url, status);
	TS_VERIFY_CTX_free(vctx);
	TS_RESP_free(resp);
	free(body);
	OPENSSL_free(der);
	ASN1_INTEGER_free(nonce);
	BN_free(bn);
	ASN1_OBJECT_free(pol);
	X509_ALGOR_free(alg);
	TS_MSG_IMPRINT_free(mi);
	TS_REQ_free(req);
	ERR_clear_error();
	return status;
}

/* ==== end of part 6 ==== */

/* ==== shared helpers of part 7 (EnvelopedData) ==== */

/* ==== end of part 7 ==== */
