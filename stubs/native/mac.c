/*
 * Part of the stand-in for the vendor's native library libBelrerixJCrypto, built on OpenSSL 3.
 * It is not that library (see ../../README.md).
 *
 * mac.c: the natives of net.belrerix.pki.Mac (HMAC); a handle is an EVP_MAC_CTX. Device.newMac
 * makes its handles with mac_new_handle. After mac the handle starts again with the same key.
 */
#include "common.h"
#include "net_belrerix_pki_Mac.h"

#include <stdlib.h>
#include <openssl/core_names.h>

jlong mac_new_handle(int algo, const unsigned char *key, size_t keylen)
{
	static const unsigned char empty[1] = {0};
	const EVP_MD *md = hmac_md_by_id(algo);
	EVP_MAC *mac;
	EVP_MAC_CTX *ctx = NULL;
	OSSL_PARAM params[2];

	if (md == NULL) {
		log_msg(LOG_ERROR, "unknown MAC algorithm 0x%x", algo);
		return 0;
	}
	mac = EVP_MAC_fetch(NULL, "HMAC", NULL);
	if (mac != NULL)
		ctx = EVP_MAC_CTX_new(mac);
	EVP_MAC_free(mac);
	params[0] = OSSL_PARAM_construct_utf8_string(OSSL_MAC_PARAM_DIGEST,
			(char *)EVP_MD_get0_name(md), 0);
	params[1] = OSSL_PARAM_construct_end();
	if (ctx == NULL || !EVP_MAC_init(ctx, key ? key : empty, key ? keylen : 0, params)) {
		log_msg(LOG_ERROR, "HMAC init failed");
		EVP_MAC_CTX_free(ctx);
		ERR_clear_error();
		return 0;
	}
	LOG_HANDLE("new", "Mac", ctx);
	return P2H(ctx);
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Mac_newMac(JNIEnv *env, jclass cls, jint algo,
		jbyteArray key)
{
	size_t len = 0;
	unsigned char *k = jbytes_dup(env, key, &len);
	jlong h;

	(void)cls;
	h = mac_new_handle(algo, k, len);
	if (k != NULL)
		OPENSSL_cleanse(k, len);
	free(k);
	return h;
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_Mac_freeMac(JNIEnv *env, jclass cls, jlong h)
{
	(void)env;
	(void)cls;
	if (h == 0)
		return;
	LOG_HANDLE("free", "Mac", H2P(EVP_MAC_CTX, h));
	EVP_MAC_CTX_free(H2P(EVP_MAC_CTX, h));
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_Mac_update(JNIEnv *env, jclass cls, jlong h,
		jbyteArray data, jint off, jint len)
{
	unsigned char *in;

	(void)cls;
	if (bad_handle(env, h, "MAC"))
		return;
	in = jbytes_range(env, data, off, len);
	if (in == NULL)
		return;
	if (!EVP_MAC_update(H2P(EVP_MAC_CTX, h), in, (size_t)len))
		throw_ossl(env, "MAC update");
	free(in);
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_Mac_mac(JNIEnv *env, jclass cls, jlong h)
{
	EVP_MAC_CTX *ctx = H2P(EVP_MAC_CTX, h);
	unsigned char out[EVP_MAX_MD_SIZE];
	size_t n = 0;

	(void)cls;
	if (bad_handle(env, h, "MAC"))
		return NULL;
	if (!EVP_MAC_final(ctx, out, &n, sizeof(out)) || !EVP_MAC_init(ctx, NULL, 0, NULL)) {
		throw_ossl(env, "MAC final");
		return NULL;
	}
	return to_jbytes(env, out, n);
}

JNIEXPORT jint JNICALL Java_net_belrerix_pki_Mac_getMacLen(JNIEnv *env, jclass cls, jlong h)
{
	(void)cls;
	if (bad_handle(env, h, "MAC"))
		return 0;
	return (jint)EVP_MAC_CTX_get_mac_size(H2P(EVP_MAC_CTX, h));
}
