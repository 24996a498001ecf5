/*
 * Part of the stand-in for the vendor's native library libBelrerixJCrypto, built on OpenSSL 3.
 * It is not that library: it does the real cryptography with libcrypto (see ../../README.md).
 *
 * cipher.c: the natives of net.belrerix.pki.Cipher. DES, 3DES, AES and SM4 in ECB/CBC, RC2
 * ECB/CBC and RC4 are OpenSSL's (DES, RC2 and RC4 from the legacy provider); CTR is made here
 * over the ECB cipher, counting in the low countBits bits of the counter block. SSF33 and SM1
 * exist nowhere here: their handles are 0, which the Java side turns into JniException.
 */
#include "common.h"
#include "net_belrerix_pki_Cipher.h"

#include <stdlib.h>
#include <string.h>
#include <openssl/core_names.h>

#define C_DES_ECB 0x00400000
#define C_DES_CBC 0x00800000
#define C_TDES_ECB 0x00C00000
#define C_TDES_CBC 0x01000000
#define C_TDES_CTR 0x01400000
#define C_RC4 0x01800000
#define C_RC2_ECB 0x01C00000
#define C_RC2_CBC 0x02000000
#define C_AES_ECB 0x02400000
#define C_AES_CBC 0x02800000
#define C_AES_CTR 0x02C00000
#define C_SM4_ECB 0x04800000
#define C_SM4_CBC 0x04C00000
#define C_SM4_CTR 0x05000000
#define PADDING_NONE 1
#define PADDING_PKCS5 2

typedef struct {
	EVP_CIPHER *cipher;    /* for CTR: the ECB cipher */
	EVP_CIPHER_CTX *ctx;
	int enc, ctr, rc2, varkey, padding;
	int effbits, countbits, bs, used;
	unsigned char *key, iv[16], counter[16], stream[16];
	int keylen, ivlen;
} cip;

/* The OpenSSL cipher name of algo for a key of keylen bytes; *ctr 1 for the CTR modes. */
static const char *cipher_name(int algo, int keylen, int *ctr)
{
	*ctr = algo == C_TDES_CTR || algo == C_AES_CTR || algo == C_SM4_CTR;
	switch (algo) {
	case C_DES_ECB: return "DES-ECB";
	case C_DES_CBC: return "DES-CBC";
	case C_TDES_ECB: case C_TDES_CTR: return "DES-EDE3-ECB";
	case C_TDES_CBC: return "DES-EDE3-CBC";
	case C_RC4: return "RC4";
	case C_RC2_ECB: return "RC2-ECB";
	case C_RC2_CBC: return "RC2-CBC";
	case C_SM4_ECB: case C_SM4_CTR: return "SM4-ECB";
	case C_SM4_CBC: return "SM4-CBC";
	case C_AES_ECB: case C_AES_CTR:
		return keylen == 16 ? "AES-128-ECB" : keylen == 24 ? "AES-192-ECB" : keylen == 32 ? "AES-256-ECB" : NULL;
	case C_AES_CBC:
		return keylen == 16 ? "AES-128-CBC" : keylen == 24 ? "AES-192-CBC" : keylen == 32 ? "AES-256-CBC" : NULL;
	default: return NULL; /* SSF33, SM1 and unknown ids */
	}
}

/* (Re)starts c from its key, IV and settings. */
static int cip_start(cip *c)
{
	OSSL_PARAM p[2];
	size_t bits = (size_t)c->effbits;

	if (!EVP_CIPHER_CTX_reset(c->ctx) ||
			!EVP_CipherInit_ex(c->ctx, c->cipher, NULL, NULL, NULL, c->ctr ? 1 : c->enc))
		return 0;
	if (c->varkey && !EVP_CIPHER_CTX_set_key_length(c->ctx, c->keylen))
		return 0;
	if (c->rc2) {
		p[0] = OSSL_PARAM_construct_size_t(OSSL_CIPHER_PARAM_RC2_KEYBITS, &bits);
		p[1] = OSSL_PARAM_construct_end();
		if (!EVP_CIPHER_CTX_set_params(c->ctx, p))
			return 0;
	}
	if (!EVP_CipherInit_ex(c->ctx, NULL, NULL, c->key, c->ctr || c->ivlen == 0 ? NULL : c->iv, -1))
		return 0;
	EVP_CIPHER_CTX_set_padding(c->ctx, !c->ctr && c->padding == PADDING_PKCS5);
	memcpy(c->counter, c->iv, sizeof(c->counter));
	c->used = c->bs;
	return 1;
}

static void cip_free(cip *c)
{
	if (c == NULL)
		return;
	EVP_CIPHER_CTX_free(c->ctx);
	EVP_CIPHER_free(c->cipher);
	OPENSSL_clear_free(c->key, (size_t)c->keylen);
	OPENSSL_cleanse(c, sizeof(*c));
	free(c);
}

/* A cipher handle, 0 when the algorithm, key or IV cannot be used (logged, not thrown). */
static jlong cip_new(int enc, int algo, const unsigned char *key, size_t keylen, int effbits, int countbits,
		const unsigned char *iv, size_t ivlen)
{
	const char *name;
	cip *c;
	int ctr, need_iv;

	name = cipher_name(algo, (int)keylen, &ctr);
	if (name == NULL) {
		log_msg(LOG_ERROR, "cipher 0x%08x is not available here (or a wrong key length)", algo);
		return 0;
	}
	if (key == NULL || keylen == 0 || ivlen > sizeof(c->iv)) {
		log_msg(LOG_ERROR, "cipher 0x%08x: bad key or IV", algo);
		return 0;
	}
	c = calloc(1, sizeof(*c));
	if (c == NULL)
		return 0;
	c->cipher = EVP_CIPHER_fetch(NULL, name, NULL);
	c->ctx = EVP_CIPHER_CTX_new();
	c->enc = enc;
	c->ctr = ctr;
	c->rc2 = algo == C_RC2_ECB || algo == C_RC2_CBC;
	c->varkey = c->rc2 || algo == C_RC4;
	c->padding = PADDING_NONE;
	c->effbits = effbits;
	c->key = OPENSSL_memdup(key, keylen);
	c->keylen = (int)keylen;
	if (iv != NULL)
		memcpy(c->iv, iv, ivlen);
	c->ivlen = (int)ivlen;
	if (c->cipher == NULL || c->ctx == NULL || c->key == NULL) {
		log_msg(LOG_ERROR, "cipher %s not found", name);
		cip_free(c);
		ERR_clear_error();
		return 0;
	}
	c->bs = EVP_CIPHER_get_block_size(c->cipher);
	c->countbits = countbits <= 0 || countbits > c->bs * 8 ? c->bs * 8 : countbits;
	need_iv = ctr ? c->bs : EVP_CIPHER_get_iv_length(c->cipher);
	if ((!c->varkey && (int)keylen != EVP_CIPHER_get_key_length(c->cipher)) || (int)ivlen != need_iv ||
			!cip_start(c)) {
		log_msg(LOG_ERROR, "cipher %s: bad key or IV", name);
		cip_free(c);
		ERR_clear_error();
		return 0;
	}
	LOG_HANDLE("new", "Cipher", c);
	return P2H(c);
}

/* Adds 1 to the low bits of the big-endian counter block. */
static void ctr_inc(unsigned char *ctr, int bs, int bits)
{
	int i, take;
	unsigned mask, v;

	for (i = bs - 1; bits > 0 && i >= 0; i--, bits -= take) {
		take = bits >= 8 ? 8 : bits;
		mask = (1u << take) - 1;
		v = (ctr[i] & mask) + 1;
		ctr[i] = (unsigned char)((ctr[i] & ~mask) | (v & mask));
		if (v <= mask)
			return;
	}
}

static int ctr_update(cip *c, const unsigned char *in, int len, unsigned char *out)
{
	int i, n;

	for (i = 0; i < len; i++) {
		if (c->used == c->bs) {
			if (!EVP_EncryptUpdate(c->ctx, c->stream, &n, c->counter, c->bs) || n != c->bs)
				return 0;
			ctr_inc(c->counter, c->bs, c->countbits);
			c->used = 0;
		}
		out[i] = in[i] ^ c->stream[c->used++];
	}
	return 1;
}

/* ------------------------------------------------------- plain keys ---- */

static jlong plain_cipher(JNIEnv *env, jboolean enc, jint algo, jbyteArray key, int effbits, int countbits,
		jbyteArray iv)
{
	size_t kl = 0, il = 0;
	unsigned char *k = jbytes_dup(env, key, &kl), *v = jbytes_dup(env, iv, &il);
	jlong r = cip_new(enc, algo, k, kl, effbits, countbits, v, il);

	if (k != NULL) {
		OPENSSL_cleanse(k, kl);
		free(k);
	}
	free(v);
	return r;
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Cipher_newCipher__JZI_3B(JNIEnv *env, jclass cls, jlong hDev,
		jboolean enc, jint algo, jbyteArray key)
{
	return plain_cipher(env, enc, algo, key, 0, 0, NULL);
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Cipher_newCipher__JZI_3B_3B(JNIEnv *env, jclass cls, jlong hDev,
		jboolean enc, jint algo, jbyteArray key, jbyteArray iv)
{
	return plain_cipher(env, enc, algo, key, 0, 0, iv);
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Cipher_newCipher__JZI_3BI_3B(JNIEnv *env, jclass cls, jlong hDev,
		jboolean enc, jint algo, jbyteArray key, jint countBits, jbyteArray iv)
{
	return plain_cipher(env, enc, algo, key, 0, countBits, iv);
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Cipher_newRC2ECB__JZI_3BI(JNIEnv *env, jclass cls, jlong hDev,
		jboolean enc, jint algo, jbyteArray key, jint effBits)
{
	return plain_cipher(env, enc, algo, key, effBits, 0, NULL);
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Cipher_newRC2CBC__JZI_3BI_3B(JNIEnv *env, jclass cls, jlong hDev,
		jboolean enc, jint algo, jbyteArray key, jint effBits, jbyteArray iv)
{
	return plain_cipher(env, enc, algo, key, effBits, 0, iv);
}

/* --------------------------------------- keys encrypted for a key pair ---- */

/* The key is encKey decrypted with the key pair (which needs the device logged in). */
static jlong enc_key_cipher(JNIEnv *env, jlong hKp, jint pubAlgo, jbyteArray encKey, jboolean enc, jint algo,
		int effbits, int countbits, jbyteArray iv)
{
	kp_rec *kp = kp_of(env, hKp);
	EVP_PKEY *pk = kp ? kp_private(env, kp) : NULL;
	unsigned char *ek, *k, *v;
	size_t ekl = 0, kl = 0, il = 0;
	jlong r;

	if (pk == NULL)
		return 0;
	if (encKey == NULL) {
		throw_pki(env, "null encrypted key");
		return 0;
	}
	ek = jbytes_dup(env, encKey, &ekl);
	k = pkey_decrypt(env, pk, pubAlgo, ek, ekl, &kl);
	free(ek);
	if (k == NULL)
		return 0;
	v = jbytes_dup(env, iv, &il);
	r = cip_new(enc, algo, k, kl, effbits, countbits, v, il);
	OPENSSL_clear_free(k, kl);
	free(v);
	return r;
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Cipher_newCipher__JI_3BZI(JNIEnv *env, jclass cls, jlong hKp,
		jint pubAlgo, jbyteArray encKey, jboolean enc, jint algo)
{
	return enc_key_cipher(env, hKp, pubAlgo, encKey, enc, algo, 0, 0, NULL);
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Cipher_newCipher__JI_3BZI_3B(JNIEnv *env, jclass cls, jlong hKp,
		jint pubAlgo, jbyteArray encKey, jboolean enc, jint algo, jbyteArray iv)
{
	return enc_key_cipher(env, hKp, pubAlgo, encKey, enc, algo, 0, 0, iv);
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Cipher_newCipher__JI_3BZII_3B(JNIEnv *env, jclass cls, jlong hKp,
		jint pubAlgo, jbyteArray encKey, jboolean enc, jint algo, jint countBits, jbyteArray iv)
{
	return enc_key_cipher(env, hKp, pubAlgo, encKey, enc, algo, 0, countBits, iv);
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Cipher_newRC2ECB__JI_3BZII(JNIEnv *env, jclass cls, jlong hKp,
		jint pubAlgo, jbyteArray encKey, jboolean enc, jint algo, jint effBits)
{
	return enc_key_cipher(env, hKp, pubAlgo, encKey, enc, algo, effBits, 0, NULL);
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Cipher_newRC2CBC__JI_3BZII_3B(JNIEnv *env, jclass cls, jlong hKp,
		jint pubAlgo, jbyteArray encKey, jboolean enc, jint algo, jint effBits, jbyteArray iv)
{
	return enc_key_cipher(env, hKp, pubAlgo, encKey, enc, algo, effBits, 0, iv);
}

/* ------------------------------------------------------------- use ---- */

JNIEXPORT void JNICALL Java_net_belrerix_pki_Cipher_freeCipher(JNIEnv *env, jclass cls, jlong h)
{
	if (h == 0)
		return;
	LOG_HANDLE("free", "Cipher", H2P(cip, h));
	cip_free(H2P(cip, h));
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_Cipher_setPadding(JNIEnv *env, jclass cls, jlong h, jint padding)
{
	cip *c = H2P(cip, h);

	if (bad_handle(env, h, "cipher"))
		return;
	if (padding != PADDING_NONE && padding != PADDING_PKCS5) {
		throw_pki(env, "unknown padding %d", padding);
		return;
	}
	c->padding = padding;
	EVP_CIPHER_CTX_set_padding(c->ctx, !c->ctr && padding == PADDING_PKCS5);
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_Cipher_update(JNIEnv *env, jclass cls, jlong h,
		jbyteArray data, jint off, jint len)
{
	cip *c = H2P(cip, h);
	unsigned char *in, *out;
	int n = 0, ok;
	jbyteArray r = NULL;

	if (bad_handle(env, h, "cipher") || (in = jbytes_range(env, data, off, len)) == NULL)
		return NULL;
	out = malloc((size_t)len + (size_t)c->bs + 1);
	if (out == NULL) {
		free(in);
		throw_pki(env, "out of memory");
		return NULL;
	}
	if (c->ctr) {
		ok = ctr_update(c, in, len, out);
		n = len;
	} else {
		ok = EVP_CipherUpdate(c->ctx, out, &n, in, len);
	}
	if (!ok)
		throw_ossl(env, "cipher update");
	else
		r = to_jbytes(env, out, (size_t)n);
	OPENSSL_cleanse(in, (size_t)len);
	free(in);
	free(out);
	return r;
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_Cipher_cipher(JNIEnv *env, jclass cls, jlong h)
{
	cip *c = H2P(cip, h);
	unsigned char out[64];
	int n = 0, ok;

	if (bad_handle(env, h, "cipher"))
		return NULL;
	ok = c->ctr || EVP_CipherFinal_ex(c->ctx, out, &n);
	ERR_clear_error();
	if (!cip_start(c)) /* ready for the next message with the same key and IV */
		ok = 0;
	if (!ok) {
		throw_pki(env, "cipher final: bad padding or data length");
		return NULL;
	}
	return to_jbytes(env, out, (size_t)n);
}
