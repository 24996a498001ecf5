/*
 * Part of the stand-in for the vendor's native library libBelrerixJCrypto, built on OpenSSL 3.
 * It is not that library: it does the real cryptography with libcrypto (see ../../README.md).
 *
 * util.c: the natives of net.belrerix.pki.Util.
 */
#include "common.h"
#include "net_belrerix_pki_Util.h"

/* ==== DER strings, SM2 ciphertext, log settings (part 1) ==== */

/* ==== end of part 1 ==== */

/* ==== encodeRSAPrivKey (part 2) ==== */

/* PKCS#1 RSAPrivateKey SEQUENCE { 0, n, e, d, p, q, dP, dQ, qInv } from the eight numbers
 * (Java BigInteger.toByteArray form: big-endian, positive). */
JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_Util_encodeRSAPrivKey(JNIEnv *env, jclass cls, jbyteArray n,
		jbyteArray e, jbyteArray d, jbyteArray p, jbyteArray q, jbyteArray dp, jbyteArray dq, jbyteArray qinv)
{
	jbyteArray nums[8] = {n, e, d, p, q, dp, dq, qinv};
	STACK_OF(ASN1_TYPE) *sk = sk_ASN1_TYPE_new_null();
	unsigned char *der = NULL;
	jbyteArray r = NULL;
	int i, len = 0, ok = sk != NULL;

	for (i = -1; ok && i < 8; i++) {
		size_t l = 0;
		unsigned char *b = i < 0 ? NULL : jbytes_dup(env, nums[i], &l);
		BIGNUM *bn = i < 0 ? BN_new() : b ? BN_bin2bn(b, (int)l, NULL) : NULL;
		ASN1_TYPE *t = ASN1_TYPE_new();
		ASN1_INTEGER *ai = bn ? BN_to_ASN1_INTEGER(bn, NULL) : NULL;

		ok = t != NULL && ai != NULL; /* BN_new() is 0, the version */
		if (ok) {
			ASN1_TYPE_set(t, V_ASN1_INTEGER, ai);
			ok = sk_ASN1_TYPE_push(sk, t) > 0;
		} else {
			ASN1_TYPE_free(t);
			ASN1_INTEGER_free(ai);
		}
		BN_clear_free(bn);
		if (b != NULL) {
			OPENSSL_cleanse(b, l);
			free(b);
		}
	}
	if (ok)
		len = i2d_ASN1_SEQUENCE_ANY(sk, &der);
	if (len > 0)
		r = to_jbytes(env, der, (size_t)len);
	else
		throw_pki(env, "encodeRSAPrivKey: missing or bad number");
	if (der != NULL)
		OPENSSL_clear_free(der, (size_t)len);
	sk_ASN1_TYPE_pop_free(sk, ASN1_TYPE_free);
	return r;
}


/* ==== end of part 2 ==== */
