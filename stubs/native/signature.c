/*
 * Part of the stand-in for the vendor's native library libBelrerixJCrypto, built on OpenSSL 3.
 * It is not that library: it does the real cryptography with libcrypto (see ../../README.md).
 *
 * signature.c: the natives of net.belrerix.pki.Signature. The data is hashed here (for SM2 after
 * the Z value with the default id) and the hash signed with EVP_PKEY_sign: PKCS#1 v1.5 over the
 * DigestInfo for the RSA algorithms with a hash id, without it for the _NOHASHID ones, SSL_RSA
 * (MD5 and SHA1) and RSASSA_PKCS1_V1_5 (the data itself); ECDSA and SM2 as DER SEQUENCE { r, s }.
 */
#include "common.h"
#include "net_belrerix_pki_Signature.h"

#include <stdlib.h>
#include <string.h>
#include <openssl/rsa.h>
#include <openssl/ec.h>

typedef struct {
	const sig_algo *sa;
	kp_rec *kp;            /* signing: a reference on the key pair */
	EVP_PKEY *pub;         /* verifying */
	EVP_MD_CTX *md;        /* the running hash, NULL for RSASSA_PKCS1_V1_5 */
	unsigned char *buf;    /* RSASSA_PKCS1_V1_5: the data itself */
	size_t len, cap;
} sig_ctx;

/* The algorithm of id when it fits the key, else NULL with an exception. */
static const sig_algo *algo_for_key(JNIEnv *env, int id, EVP_PKEY *pk)
{
	const sig_algo *sa = sig_algo_by_id(id);

	if (sa == NULL) {
		throw_pki(env, "unknown signature algorithm %d", id);
		return NULL;
	}
	if (sa->key_algo != pkey_algo(pk) || (sa->key_algo == KEY_ECC && sa->sm2 != pkey_is_sm2(pk))) {
		throw_pki(env, "signature algorithm %s does not fit the key", sa->name);
		return NULL;
	}
	return sa;
}

/* (Re)starts the hash of c: for SM2 it begins with Z. */
static int sig_start(sig_ctx *c)
{
	EVP_PKEY *pk = c->kp ? c->kp->pkey : c->pub;
	unsigned char z[EVP_MAX_MD_SIZE];
	int zl;

	c->len = 0;
	if (c->sa->hash == 0)
		return 1;
	if (!EVP_DigestInit_ex(c->md, md_by_id(c->sa->hash), NULL))
		return 0;
	if (!c->sa->sm2)
		return 1;
	zl = sm2_compute_z(pk, md_by_id(c->sa->hash), (const unsigned char *)SM2_DEFAULT_ID,
			strlen(SM2_DEFAULT_ID), z);
	return zl > 0 && EVP_DigestUpdate(c->md, z, (size_t)zl);
}

static void sig_free(sig_ctx *c)
{
	if (c == NULL)
		return;
	kp_unref(c->kp);
	EVP_PKEY_free(c->pub);
	EVP_MD_CTX_free(c->md);
	free(c->buf);
	free(c);
}

static jlong sig_new(JNIEnv *env, int algo, kp_rec *kp, EVP_PKEY *pub)
{
	const sig_algo *sa = algo_for_key(env, algo, kp ? kp->pkey : pub);
	sig_ctx *c;

	if (sa == NULL)
		return 0;
	c = calloc(1, sizeof(*c));
	if (c == NULL)
		return 0;
	c->sa = sa;
	if (kp != NULL) {
		kp_ref(kp);
		c->kp = kp;
	} else {
		EVP_PKEY_up_ref(pub);
		c->pub = pub;
	}
	if ((sa->hash != 0 && (c->md = EVP_MD_CTX_new()) == NULL) || !sig_start(c)) {
		sig_free(c);
		throw_ossl(env, "signature init");
		return 0;
	}
	LOG_HANDLE("new", kp ? "Sign" : "Verify", c);
	return P2H(c);
}

static void sig_update(JNIEnv *env, jlong h, jbyteArray data, jint off, jint len)
{
	sig_ctx *c = H2P(sig_ctx, h);
	unsigned char *p, *nb;

	if (bad_handle(env, h, "signature") || (p = jbytes_range(env, data, off, len)) == NULL)
		return;
	if (c->md != NULL) {
		if (!EVP_DigestUpdate(c->md, p, (size_t)len))
			throw_ossl(env, "signature update");
	} else {
		if (c->len + (size_t)len > c->cap) {
			nb = realloc(c->buf, c->len + (size_t)len + 64);
			if (nb == NULL) {
				free(p);
				throw_pki(env, "out of memory");
				return;
			}
			c->buf = nb;
			c->cap = c->len + (size_t)len + 64;
		}
		memcpy(c->buf + c->len, p, (size_t)len);
		c->len += (size_t)len;
	}
	free(p);
}

/* The hash (or data) collected so far into a malloc'd buffer; restarts c. */
static unsigned char *sig_digest(JNIEnv *env, sig_ctx *c, size_t *len)
{
	unsigned char *out;
	unsigned int n = 0;

	if (c->md == NULL) {
		out = c->buf ? c->buf : malloc(1);
		*len = c->len;
		c->buf = NULL;
		c->cap = 0;
	} else {
		out = malloc(EVP_MAX_MD_SIZE);
		if (out == NULL || !EVP_DigestFinal_ex(c->md, out, &n)) {
			free(out);
			throw_ossl(env, "signature hash");
			return NULL;
		}
		*len = n;
	}
	if (!sig_start(c)) {
		free(out);
		throw_ossl(env, "signature restart");
		return NULL;
	}
	return out;
}

/* The RSA algorithms with a hash id sign the DigestInfo of the hash (made here, as OpenSSL 3.0
 * has none for SM3); malloc'd, NULL when sa has no hash id or the hash has a wrong length. */
static unsigned char *digest_info(const sig_algo *sa, const unsigned char *hash, size_t len, size_t *outlen)
{
	const EVP_MD *md = md_by_id(sa->hash);
	X509_SIG *sig = X509_SIG_new();
	X509_ALGOR *alg;
	ASN1_OCTET_STRING *dig;
	unsigned char *der = NULL, *out = NULL;
	int n;

	if (sig == NULL || md == NULL || len != (size_t)EVP_MD_get_size(md)) {
		X509_SIG_free(sig);
		return NULL;
	}
	X509_SIG_getm(sig, &alg, &dig);
	X509_ALGOR_set0(alg, OBJ_nid2obj(EVP_MD_get_type(md)), V_ASN1_NULL, NULL);
	ASN1_OCTET_STRING_set(dig, hash, (int)len);
	n = i2d_X509_SIG(sig, &der);
	X509_SIG_free(sig);
	if (n > 0 && (out = malloc((size_t)n)) != NULL) {
		memcpy(out, der, (size_t)n);
		*outlen = (size_t)n;
	}
	OPENSSL_free(der);
	return out;
}

/* A PKEY_CTX for signing or verifying a hash with sa (RSA: PKCS#1 v1.5 padding). */
static EVP_PKEY_CTX *hash_ctx(EVP_PKEY *pk, const sig_algo *sa, int sign)
{
	EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new_from_pkey(NULL, pk, NULL);

	if (ctx == NULL || (sign ? EVP_PKEY_sign_init(ctx) : EVP_PKEY_verify_init(ctx)) <= 0)
		goto fail;
	if (sa->key_algo == KEY_RSA && EVP_PKEY_CTX_set_rsa_padding(ctx, RSA_PKCS1_PADDING) <= 0)
		goto fail;
	return ctx;
fail:
	EVP_PKEY_CTX_free(ctx);
	return NULL;
}

/* OpenSSL's SM2 signs a 32-byte hash only. The SM2 equations use the hash e as a number modulo
 * the order n, so another length becomes that number (e mod n) in 32 bytes. */
static unsigned char *sm2_fit_hash(const unsigned char *hash, size_t len)
{
	EC_GROUP *g = EC_GROUP_new_by_curve_name(NID_sm2);
	BIGNUM *e = BN_bin2bn(hash, (int)len, NULL);
	BN_CTX *bctx = BN_CTX_new();
	unsigned char *out = malloc(32);

	if (g == NULL || e == NULL || bctx == NULL || out == NULL ||
			!BN_nnmod(e, e, EC_GROUP_get0_order(g), bctx) || BN_bn2binpad(e, out, 32) != 32) {
		free(out);
		out = NULL;
	}
	EC_GROUP_free(g);
	BN_free(e);
	BN_CTX_free(bctx);
	return out;
}

/* What is signed for a hash: the DigestInfo for the RSA algorithms with a hash id, the 32-byte
 * form for SM2, else the hash itself. *di gets what to free; 0 when the hash does not fit. */
static int wrap_hash(JNIEnv *env, const sig_algo *sa, const unsigned char **tbs, size_t *len,
		unsigned char **di)
{
	*di = NULL;
	if (sa->sm2 && *len != 32) {
		*di = sm2_fit_hash(*tbs, *len);
		*len = 32;
		*tbs = *di;
		return *di != NULL;
	}
	if (sa->key_algo != KEY_RSA || sa->sig_nid == 0)
		return 1;
	*di = digest_info(sa, *tbs, *len, len);
	if (*di == NULL) {
		throw_pki(env, "the hash does not fit %s", sa->name);
		return 0;
	}
	*tbs = *di;
	return 1;
}

static jbyteArray sign_hash(JNIEnv *env, const sig_algo *sa, EVP_PKEY *pk, const unsigned char *tbs, size_t len)
{
	EVP_PKEY_CTX *ctx;
	unsigned char *sig = NULL, *di;
	size_t siglen = 0;
	jbyteArray r = NULL;

	if (!wrap_hash(env, sa, &tbs, &len, &di))
		return NULL;
	ctx = hash_ctx(pk, sa, 1);
	if (ctx == NULL || EVP_PKEY_sign(ctx, NULL, &siglen, tbs, len) <= 0 ||
			(sig = malloc(siglen)) == NULL || EVP_PKEY_sign(ctx, sig, &siglen, tbs, len) <= 0)
		throw_ossl(env, "sign");
	else
		r = to_jbytes(env, sig, siglen);
	free(sig);
	free(di);
	EVP_PKEY_CTX_free(ctx);
	return r;
}

static jboolean verify_hash(JNIEnv *env, const sig_algo *sa, EVP_PKEY *pk, const unsigned char *tbs, size_t len,
		jbyteArray signature)
{
	EVP_PKEY_CTX *ctx;
	unsigned char *sig, *di;
	size_t siglen = 0;
	int ok;

	if (signature == NULL) {
		throw_pki(env, "null signature");
		return JNI_FALSE;
	}
	if (!wrap_hash(env, sa, &tbs, &len, &di))
		return JNI_FALSE;
	sig = jbytes_dup(env, signature, &siglen);
	ctx = hash_ctx(pk, sa, 0);
	if (ctx == NULL) {
		free(sig);
		free(di);
		throw_ossl(env, "verify");
		return JNI_FALSE;
	}
	ok = EVP_PKEY_verify(ctx, sig, siglen, tbs, len) == 1;
	ERR_clear_error();
	free(sig);
	free(di);
	EVP_PKEY_CTX_free(ctx);
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Signature_NewSign(JNIEnv *env, jclass cls, jint algo, jlong hKp)
{
	kp_rec *kp = kp_of(env, hKp);
	return kp ? sig_new(env, algo, kp, NULL) : 0;
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Signature_NewVerify(JNIEnv *env, jclass cls, jint algo, jlong hPub)
{
	EVP_PKEY *pub = pub_of(env, hPub);
	return pub ? sig_new(env, algo, NULL, pub) : 0;
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_Signature_SignUpdate(JNIEnv *env, jclass cls, jlong h,
		jbyteArray data, jint off, jint len)
{
	sig_update(env, h, data, off, len);
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_Signature_VerifyUpdate(JNIEnv *env, jclass cls, jlong h,
		jbyteArray data, jint off, jint len)
{
	sig_update(env, h, data, off, len);
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_Signature_SignFinal(JNIEnv *env, jclass cls, jlong h)
{
	sig_ctx *c = H2P(sig_ctx, h);
	EVP_PKEY *pk;
	unsigned char *d;
	size_t len = 0;
	jbyteArray r;

	if (bad_handle(env, h, "signature"))
		return NULL;
	if (c->kp == NULL) {
		throw_pki(env, "not a signing handle");
		return NULL;
	}
	d = sig_digest(env, c, &len);
	if (d == NULL)
		return NULL;
	pk = kp_private(env, c->kp);
	r = pk ? sign_hash(env, c->sa, pk, d, len) : NULL;
	free(d);
	return r;
}

JNIEXPORT jboolean JNICALL Java_net_belrerix_pki_Signature_VerifyFinal(JNIEnv *env, jclass cls, jlong h,
		jbyteArray signature)
{
	sig_ctx *c = H2P(sig_ctx, h);
	unsigned char *d;
	size_t len = 0;
	jboolean r;

	if (bad_handle(env, h, "signature"))
		return JNI_FALSE;
	if (c->pub == NULL) {
		throw_pki(env, "not a verifying handle");
		return JNI_FALSE;
	}
	d = sig_digest(env, c, &len);
	if (d == NULL)
		return JNI_FALSE;
	r = verify_hash(env, c->sa, c->pub, d, len, signature);
	free(d);
	return r;
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_Signature_SignHash(JNIEnv *env, jclass cls, jint algo,
		jlong hKp, jbyteArray hash)
{
	kp_rec *kp = kp_of(env, hKp);
	const sig_algo *sa = kp ? algo_for_key(env, algo, kp->pkey) : NULL;
	EVP_PKEY *pk;
	unsigned char *d;
	size_t len = 0;
	jbyteArray r;

	if (sa == NULL || (pk = kp_private(env, kp)) == NULL)
		return NULL;
	if (hash == NULL) {
		throw_pki(env, "null hash");
		return NULL;
	}
	d = jbytes_dup(env, hash, &len);
	r = sign_hash(env, sa, pk, d, len);
	free(d);
	return r;
}

JNIEXPORT jboolean JNICALL Java_net_belrerix_pki_Signature_VerifyHash(JNIEnv *env, jclass cls, jint algo,
		jlong hPub, jbyteArray hash, jbyteArray signature)
{
	EVP_PKEY *pub = pub_of(env, hPub);
	const sig_algo *sa = pub ? algo_for_key(env, algo, pub) : NULL;
	unsigned char *d;
	size_t len = 0;
	jboolean r;

	if (sa == NULL)
		return JNI_FALSE;
	if (hash == NULL) {
		throw_pki(env, "null hash");
		return JNI_FALSE;
	}
	d = jbytes_dup(env, hash, &len);
	r = verify_hash(env, sa, pub, d, len, signature);
	free(d);
	return r;
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_Signature_freeSign(JNIEnv *env, jclass cls, jlong h)
{
	if (h != 0)
		LOG_HANDLE("free", "Sign", H2P(sig_ctx, h));
	sig_free(H2P(sig_ctx, h));
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_Signature_freeVerify(JNIEnv *env, jclass cls, jlong h)
{
	if (h != 0)
		LOG_HANDLE("free", "Verify", H2P(sig_ctx, h));
	sig_free(H2P(sig_ctx, h));
}
