/*
 * Part of the stand-in for the vendor's native library libBelrerixJCrypto, built on OpenSSL 3.
 * It is not that library: it does the real cryptography with libcrypto (see ../../README.md).
 *
 * publickey.c: the natives of net.belrerix.pki.PublicKey. A public key handle is the EVP_PKEY.
 */
#include "common.h"
#include "net_belrerix_pki_PublicKey.h"

#include <stdlib.h>
#include <string.h>
#include <openssl/core_names.h>
#include <openssl/param_build.h>

JNIEXPORT void JNICALL Java_net_belrerix_pki_PublicKey_freePublicKey(JNIEnv *env, jclass cls, jlong h)
{
	pub_free_handle(h);
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_PublicKey_dupPublicKey(JNIEnv *env, jclass cls, jlong h)
{
	EVP_PKEY *pk = H2P(EVP_PKEY, h); /* no exception: 0 for a freed key */
	return pk ? pub_new_handle(pk) : 0;
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_PublicKey_export(JNIEnv *env, jclass cls, jlong h)
{
	EVP_PKEY *pk = pub_of(env, h);
	unsigned char *der;
	int len = 0;
	jbyteArray r;

	if (pk == NULL)
		return NULL;
	der = pkey_public_export(pk, &len);
	if (der == NULL) {
		throw_ossl(env, "export public key");
		return NULL;
	}
	r = to_jbytes(env, der, (size_t)len);
	OPENSSL_free(der);
	return r;
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_PublicKey_encode(JNIEnv *env, jclass cls, jlong h)
{
	EVP_PKEY *pk = H2P(EVP_PKEY, h); /* no exception: 0 for a freed key */
	unsigned char *der = NULL;
	int len;
	jbyteArray r;

	if (pk == NULL)
		return NULL;
	len = i2d_PUBKEY(pk, &der);
	if (len <= 0) {
		log_msg(LOG_ERROR, "encode public key failed");
		ERR_clear_error();
		return NULL;
	}
	r = to_jbytes(env, der, (size_t)len);
	OPENSSL_free(der);
	return r;
}

JNIEXPORT jint JNICALL Java_net_belrerix_pki_PublicKey_getPublicKeyBits(JNIEnv *env, jclass cls, jlong h)
{
	EVP_PKEY *pk = pub_of(env, h);
	return pk ? EVP_PKEY_get_bits(pk) : 0;
}

JNIEXPORT jint JNICALL Java_net_belrerix_pki_PublicKey_getPublicKeyAlgo(JNIEnv *env, jclass cls, jlong h)
{
	EVP_PKEY *pk = pub_of(env, h);
	return pk ? pkey_algo(pk) : 0;
}

JNIEXPORT jint JNICALL Java_net_belrerix_pki_PublicKey_getECCPublicKeyCurve(JNIEnv *env, jclass cls, jlong h)
{
	EVP_PKEY *pk = H2P(EVP_PKEY, h); /* no exception: 0 for a freed key */

	if (pk == NULL)
		return 0;
	return pkey_algo(pk) == KEY_ECC ? pkey_curve(pk) : -1;
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_PublicKey_encrypt(JNIEnv *env, jclass cls, jlong h, jint algo,
		jbyteArray clear, jint offset, jint len)
{
	EVP_PKEY *pk = pub_of(env, h);
	unsigned char *in, *out;
	size_t outlen = 0;
	jbyteArray r;

	if (pk == NULL || (in = jbytes_range(env, clear, offset, len)) == NULL)
		return NULL;
	out = pkey_encrypt(env, pk, algo, in, (size_t)len, &outlen);
	OPENSSL_cleanse(in, (size_t)len);
	free(in);
	if (out == NULL)
		return NULL;
	r = to_jbytes(env, out, outlen);
	OPENSSL_free(out);
	return r;
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_PublicKey_encodeRSAPublicKey(JNIEnv *env, jclass cls,
		jbyteArray modulus, jbyteArray exponent)
{
	unsigned char *nb = NULL, *eb = NULL, *der = NULL;
	size_t nl = 0, el = 0;
	BIGNUM *n = NULL, *e = NULL;
	OSSL_PARAM_BLD *bld = OSSL_PARAM_BLD_new();
	OSSL_PARAM *params = NULL;
	EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new_from_name(NULL, "RSA", NULL);
	EVP_PKEY *pk = NULL;
	jbyteArray r = NULL;
	int len = 0;

	nb = jbytes_dup(env, modulus, &nl);
	eb = jbytes_dup(env, exponent, &el);
	/* getRSAPublicKey declares no exception: null, which the import turns into a null key */
	if (nb == NULL || eb == NULL || nl == 0 || el == 0) {
		log_msg(LOG_ERROR, "bad RSA public key numbers");
		goto done;
	}
	n = BN_bin2bn(nb, (int)nl, NULL);
	e = BN_bin2bn(eb, (int)el, NULL);
	if (bld == NULL || ctx == NULL || n == NULL || e == NULL ||
			!OSSL_PARAM_BLD_push_BN(bld, OSSL_PKEY_PARAM_RSA_N, n) ||
			!OSSL_PARAM_BLD_push_BN(bld, OSSL_PKEY_PARAM_RSA_E, e) ||
			(params = OSSL_PARAM_BLD_to_param(bld)) == NULL || EVP_PKEY_fromdata_init(ctx) <= 0 ||
			EVP_PKEY_fromdata(ctx, &pk, EVP_PKEY_PUBLIC_KEY, params) <= 0 ||
			(len = i2d_PublicKey(pk, &der)) <= 0) {
		log_msg(LOG_ERROR, "encodeRSAPublicKey failed");
		ERR_clear_error();
		goto done;
	}
	r = to_jbytes(env, der, (size_t)len);
done:
	free(nb);
	free(eb);
	BN_free(n);
	BN_free(e);
	OSSL_PARAM_free(params);
	OSSL_PARAM_BLD_free(bld);
	EVP_PKEY_CTX_free(ctx);
	EVP_PKEY_free(pk);
	OPENSSL_free(der);
	return r;
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_PublicKey_ComputeSM2Z(JNIEnv *env, jclass cls, jlong h,
		jint hashAlgo, jbyteArray id)
{
	EVP_PKEY *pk = pub_of(env, h);
	const EVP_MD *md = md_by_id(hashAlgo);
	unsigned char z[EVP_MAX_MD_SIZE], *idb;
	size_t idlen = 0;
	int zl;

	if (pk == NULL)
		return NULL;
	if (pkey_algo(pk) != KEY_ECC || md == NULL || hashAlgo == HASH_MD5SHA1) {
		throw_pki(env, "ComputeSM2Z needs an ECC key and a known hash");
		return NULL;
	}
	idb = id ? jbytes_dup(env, id, &idlen) : NULL;
	zl = sm2_compute_z(pk, md, idb ? idb : (const unsigned char *)SM2_DEFAULT_ID,
			idb ? idlen : strlen(SM2_DEFAULT_ID), z);
	free(idb);
	if (zl <= 0) {
		throw_pki(env, "ComputeSM2Z failed");
		return NULL;
	}
	return to_jbytes(env, z, (size_t)zl);
}

/* Sets a byte[] field of this to the unsigned big-endian form of bn. */
static void set_bn_field(JNIEnv *env, jobject self, const char *name, const BIGNUM *bn)
{
	jclass cls = (*env)->GetObjectClass(env, self);
	jfieldID f = (*env)->GetFieldID(env, cls, name, "[B");
	unsigned char *buf;
	int n = BN_num_bytes(bn);
	jbyteArray a;

	if (f == NULL || (buf = malloc((size_t)n + 1)) == NULL)
		return;
	BN_bn2bin(bn, buf);
	a = to_jbytes(env, buf, (size_t)n);
	free(buf);
	if (a != NULL)
		(*env)->SetObjectField(env, self, f, a);
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_PublicKey_decodeRSAPublicKey(JNIEnv *env, jobject self,
		jbyteArray encode)
{
	unsigned char *der;
	size_t len = 0;
	EVP_PKEY *pk;
	BIGNUM *n = NULL, *e = NULL;

	der = jbytes_dup(env, encode, &len);
	pk = der ? pkey_from_public_der(der, len) : NULL;
	free(der);
	if (pk == NULL || pkey_algo(pk) != KEY_RSA || !EVP_PKEY_get_bn_param(pk, OSSL_PKEY_PARAM_RSA_N, &n) ||
			!EVP_PKEY_get_bn_param(pk, OSSL_PKEY_PARAM_RSA_E, &e)) {
		throw_ossl(env, "bad RSA public key");
	} else {
		set_bn_field(env, self, "modulus", n);
		set_bn_field(env, self, "publicExponent", e);
	}
	BN_free(n);
	BN_free(e);
	EVP_PKEY_free(pk);
}

JNIEXPORT jint JNICALL Java_net_belrerix_pki_PublicKey_decodeECCPublicKey(JNIEnv *env, jobject self,
		jbyteArray encode)
{
	unsigned char *der;
	size_t len = 0;
	EVP_PKEY *pk;
	BIGNUM *x = NULL, *y = NULL;
	int curve = 0;

	der = jbytes_dup(env, encode, &len);
	pk = der ? pkey_from_public_der(der, len) : NULL;
	free(der);
	if (pk == NULL || pkey_algo(pk) != KEY_ECC || !EVP_PKEY_get_bn_param(pk, OSSL_PKEY_PARAM_EC_PUB_X, &x) ||
			!EVP_PKEY_get_bn_param(pk, OSSL_PKEY_PARAM_EC_PUB_Y, &y)) {
		throw_ossl(env, "bad ECC public key");
	} else {
		set_bn_field(env, self, "x", x);
		set_bn_field(env, self, "y", y);
		curve = pkey_curve(pk);
	}
	BN_free(x);
	BN_free(y);
	EVP_PKEY_free(pk);
	return curve;
}
