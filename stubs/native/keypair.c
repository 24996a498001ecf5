/*
 * Part of the stand-in for the vendor's native library libBelrerixJCrypto, built on OpenSSL 3.
 * It is not that library: it does the real cryptography with libcrypto and keeps one software
 * device and one pseudo device in memory for the life of the process (see ../../README.md).
 *
 * keypair.c: the natives of net.belrerix.pki.KeyPair.
 */
#include "common.h"
#include "net_belrerix_pki_KeyPair.h"

#include <stdlib.h>
#include <string.h>

/* The key pair of h or NULL, without throwing: for natives behind Java methods that declare no
 * exception (they give 0 for a freed handle). */
static kp_rec *kp_peek(jlong h)
{
	return h ? H2P(kp_handle, h)->kp : NULL;
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_KeyPair_freeKeyPair(JNIEnv *env, jclass cls, jlong h)
{
	kp_free_handle(h);
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_KeyPair_dupKeyPair(JNIEnv *env, jclass cls, jlong h)
{
	kp_rec *kp = kp_peek(h);
	return kp ? kp_new_handle(kp) : 0;
}

JNIEXPORT jint JNICALL Java_net_belrerix_pki_KeyPair_getKeyPairType(JNIEnv *env, jclass cls, jlong h)
{
	kp_rec *kp = kp_of(env, h);
	return kp ? kp->type : 0;
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_KeyPair_getKeyPairLabel(JNIEnv *env, jclass cls, jlong h)
{
	kp_rec *kp = kp_of(env, h);
	return kp ? str_to_jbytes(env, kp->label) : NULL;
}

JNIEXPORT jint JNICALL Java_net_belrerix_pki_KeyPair_getKeyPairAlgo(JNIEnv *env, jclass cls, jlong h)
{
	kp_rec *kp = kp_of(env, h);
	return kp ? pkey_algo(kp->pkey) : 0;
}

JNIEXPORT jint JNICALL Java_net_belrerix_pki_KeyPair_getKeyPairBits(JNIEnv *env, jclass cls, jlong h)
{
	kp_rec *kp = kp_of(env, h);
	return kp ? EVP_PKEY_get_bits(kp->pkey) : 0;
}

JNIEXPORT jint JNICALL Java_net_belrerix_pki_KeyPair_getECCKeyPairCurve(JNIEnv *env, jclass cls, jlong h)
{
	kp_rec *kp = kp_peek(h);

	if (kp == NULL)
		return 0;
	return pkey_algo(kp->pkey) == KEY_ECC ? pkey_curve(kp->pkey) : -1;
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_KeyPair_getDevice(JNIEnv *env, jclass cls, jlong h)
{
	kp_rec *kp = kp_peek(h);
	return kp ? dev_new_handle(kp->dev) : 0;
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_KeyPair_getPublicKey(JNIEnv *env, jclass cls, jlong h)
{
	kp_rec *kp = kp_peek(h);
	EVP_PKEY *pub;
	jlong r;

	if (kp == NULL)
		return 0;
	pub = pkey_public_copy(kp->pkey);
	r = pub_new_handle(pub);
	EVP_PKEY_free(pub);
	return r;
}

/* ---------------------------------------------------- the certificates ---- */

JNIEXPORT jint JNICALL Java_net_belrerix_pki_KeyPair_getCertificateCount(JNIEnv *env, jclass cls, jlong h)
{
	kp_rec *kp = kp_peek(h);
	int n;

	if (kp == NULL)
		return 0;
	g_lock();
	n = sk_X509_num(kp->certs);
	g_unlock();
	return n;
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_KeyPair_getCertificate(JNIEnv *env, jclass cls, jlong h, jint index)
{
	kp_rec *kp = kp_peek(h);
	jlong r = 0;

	if (kp == NULL)
		return 0;
	g_lock();
	if (index >= 0 && index < sk_X509_num(kp->certs))
		r = cert_new_handle(sk_X509_value(kp->certs, index));
	g_unlock();
	return r;
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_KeyPair_deleteCertificate(JNIEnv *env, jclass cls, jlong h,
		jint index)
{
	kp_rec *kp = kp_of(env, h);
	X509 *x = NULL;

	if (kp == NULL)
		return;
	g_lock();
	if (index >= 0 && index < sk_X509_num(kp->certs))
		x = sk_X509_delete(kp->certs, index);
	g_unlock();
	if (x == NULL)
		throw_pki(env, "no certificate %d in the key pair", index);
	X509_free(x);
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_KeyPair_updateCertificate(JNIEnv *env, jclass cls, jlong h,
		jlong hCert)
{
	kp_rec *kp = kp_of(env, h);
	cert_rec *c = kp ? cert_of(env, hCert) : NULL;
	int i;

	if (c == NULL)
		return;
	if (!pkey_public_equal(kp->pkey, X509_get0_pubkey(c->x))) {
		throw_pki(env, "the certificate is not the key pair's");
		return;
	}
	X509_up_ref(c->x);
	g_lock();
	for (i = 0; i < sk_X509_num(kp->certs); i++) {
		if (X509_issuer_and_serial_cmp(sk_X509_value(kp->certs, i), c->x) == 0) {
			X509_free(sk_X509_set(kp->certs, i, c->x));
			break;
		}
	}
	if (i == sk_X509_num(kp->certs))
		sk_X509_push(kp->certs, c->x);
	g_unlock();
}

/* ----------------------------------------------------- delete, export ---- */

JNIEXPORT void JNICALL Java_net_belrerix_pki_KeyPair_delete(JNIEnv *env, jclass cls, jlong h)
{
	kp_rec *kp = kp_of(env, h);

	if (kp != NULL)
		kp_remove(kp);
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_KeyPair_export(JNIEnv *env, jclass cls, jlong h)
{
	kp_rec *kp = kp_of(env, h);
	EVP_PKEY *pk = kp ? kp_private(env, kp) : NULL;
	unsigned char *der;
	int len = 0;
	jbyteArray r;

	if (pk == NULL)
		return NULL;
	der = pkey_to_pkcs8(pk, &len);
	if (der == NULL) {
		throw_ossl(env, "export");
		return NULL;
	}
	r = to_jbytes(env, der, (size_t)len);
	OPENSSL_clear_free(der, (size_t)len);
	return r;
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_KeyPair_decrypt(JNIEnv *env, jclass cls, jlong h, jint algo,
		jbyteArray cipher, jint offset, jint len)
{
	kp_rec *kp = kp_of(env, h);
	EVP_PKEY *pk = kp ? kp_private(env, kp) : NULL;
	unsigned char *in, *out;
	size_t outlen = 0;
	jbyteArray r;

	if (pk == NULL || (in = jbytes_range(env, cipher, offset, len)) == NULL)
		return NULL;
	out = pkey_decrypt(env, pk, algo, in, (size_t)len, &outlen);
	free(in);
	if (out == NULL)
		return NULL;
	r = to_jbytes(env, out, outlen);
	OPENSSL_clear_free(out, outlen);
	return r;
}

/* ------------------------------------------------------- findKeyPair ---- */

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_KeyPair_findKeyPair(JNIEnv *env, jclass cls, jint devType,
		jbyteArray sn, jint flag, jbyteArray pwd, jint type, jbyteArray label)
{
	char *s = jstr_dup(env, sn), *l = jstr_dup(env, label), *pin = jstr_dup(env, pwd);
	dev_rec *d = NULL;
	jlong r = 0;
	int i, ok = 1;

	if (devType == -1 || devType == DEV_SOFTWARE_TYPE) {
		if (s == NULL || *s == 0 || strcmp(s, dev_software()->sn) == 0)
			d = dev_software();
		else if (strcmp(s, dev_pseudo()->sn) == 0)
			d = dev_pseudo();
	}
	if (d != NULL && pin != NULL) {
		i = dev_verify_pin(d, DEV_USER_PWD, pin);
		if (i != 1) {
			ok = 0;
			throw_pki(env, i < 0 ? "PIN locked" : "wrong PIN");
		}
	}
	if (d != NULL && ok) {
		g_lock();
		for (i = 0; i < d->nkps && r == 0; i++)
			if (d->kps[i]->type == type && strcmp(d->kps[i]->label, l ? l : "") == 0)
				r = kp_new_handle(d->kps[i]);
		g_unlock();
	}
	free(s);
	free(l);
	if (pin != NULL) {
		OPENSSL_cleanse(pin, strlen(pin));
		free(pin);
	}
	return r;
}
