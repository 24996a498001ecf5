/*
 * Part of the stand-in for the vendor's native library libBelrerixJCrypto, built on OpenSSL 3.
 * It is not that library (see ../../README.md).
 *
 * hash.c: the natives of net.belrerix.pki.Hash; a handle is an EVP_MD_CTX. Device.newHash makes
 * its handles with hash_new_handle. After digest the handle starts a new hash of the same kind.
 */
#include "common.h"
#include "net_belrerix_pki_Hash.h"

#include <stdlib.h>

jlong hash_new_handle(int algo)
{
	const EVP_MD *md = md_by_id(algo);
	EVP_MD_CTX *ctx;

	if (md == NULL) {
		log_msg(LOG_ERROR, "unknown hash algorithm 0x%x", algo);
		return 0;
	}
	ctx = EVP_MD_CTX_new();
	if (ctx == NULL || !EVP_DigestInit_ex(ctx, md, NULL)) {
		EVP_MD_CTX_free(ctx);
		ERR_clear_error();
		return 0;
	}
	LOG_HANDLE("new", "Hash", ctx);
	return P2H(ctx);
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Hash_newHash(JNIEnv *env, jclass cls, jint algo)
{
	(void)env;
	(void)cls;
	return hash_new_handle(algo);
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_Hash_freeHash(JNIEnv *env, jclass cls, jlong h)
{
	(void)env;
	(void)cls;
	if (h == 0)
		return;
	LOG_HANDLE("free", "Hash", H2P(EVP_MD_CTX, h));
	EVP_MD_CTX_free(H2P(EVP_MD_CTX, h));
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_Hash_update(JNIEnv *env, jclass cls, jlong h,
		jbyteArray data, jint off, jint len)
{
	unsigned char *in;

	(void)cls;
	if (bad_handle(env, h, "hash"))
		return;
	in = jbytes_range(env, data, off, len);
	if (in == NULL)
		return;
	if (!EVP_DigestUpdate(H2P(EVP_MD_CTX, h), in, (size_t)len))
		throw_ossl(env, "hash update");
	free(in);
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_Hash_digest(JNIEnv *env, jclass cls, jlong h)
{
	EVP_MD_CTX *ctx = H2P(EVP_MD_CTX, h);
	unsigned char md[EVP_MAX_MD_SIZE];
	unsigned int n = 0;

	(void)cls;
	if (bad_handle(env, h, "hash"))
		return NULL;
	if (!EVP_DigestFinal_ex(ctx, md, &n) || !EVP_DigestInit_ex(ctx, NULL, NULL)) {
		throw_ossl(env, "hash final");
		return NULL;
	}
	return to_jbytes(env, md, n);
}

JNIEXPORT jint JNICALL Java_net_belrerix_pki_Hash_getHashLen(JNIEnv *env, jclass cls, jlong h)
{
	(void)cls;
	if (bad_handle(env, h, "hash"))
		return 0;
	return EVP_MD_CTX_get_size(H2P(EVP_MD_CTX, h));
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Hash_dupHash(JNIEnv *env, jclass cls, jlong h)
{
	EVP_MD_CTX *ctx;

	(void)env;
	(void)cls;
	if (h == 0) /* a handle-returning native gives 0: clone() throws CloneNotSupportedException */
		return 0;
	ctx = EVP_MD_CTX_new();
	if (ctx == NULL || !EVP_MD_CTX_copy_ex(ctx, H2P(EVP_MD_CTX, h))) {
		EVP_MD_CTX_free(ctx);
		ERR_clear_error();
		return 0;
	}
	LOG_HANDLE("new", "Hash", ctx);
	return P2H(ctx);
}
