/*
 * Part of the stand-in for the vendor's native library libBelrerixJCrypto, built on OpenSSL 3.
 * It is not that library: it does the real cryptography with libcrypto (see ../../README.md).
 *
 * certstore.c: the natives of net.belrerix.pki.CertStore. The stores live in memory for the
 * process (common.c); loadPfx gives a store of its own and puts the key on the pseudo device.
 */
#include "common.h"
#include "net_belrerix_pki_CertStore.h"

#include <stdlib.h>
#include <string.h>
#include <openssl/pkcs12.h>

static jlong store_new_handle(store_rec *st, int own)
{
	store_handle *h = malloc(sizeof(*h));

	if (h == NULL)
		return 0;
	h->st = st;
	h->own = own;
	LOG_HANDLE("new", "CertStore", h);
	return P2H(h);
}

/* Index of a certificate equal to x in the store, -1 when none (caller holds g_lock). */
static int store_find(store_rec *st, X509 *x)
{
	int i;

	for (i = 0; i < sk_X509_num(st->certs); i++)
		if (X509_cmp(sk_X509_value(st->certs, i), x) == 0)
			return i;
	return -1;
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_CertStore_openStore(JNIEnv *env, jclass cls,
		jint location, jbyteArray name)
{
	char *s = jstr_dup(env, name);
	store_rec *st = store_global(location, s);

	(void)cls;
	if (st == NULL)
		log_msg(LOG_ERROR, "no certificate store %d/%s", location, s ? s : "(null)");
	free(s);
	return st != NULL ? store_new_handle(st, 0) : 0;
}

JNIEXPORT jint JNICALL Java_net_belrerix_pki_CertStore_getStoreCertCount(JNIEnv *env,
		jclass cls, jlong h)
{
	store_rec *st = store_of(env, h);
	int n;

	(void)cls;
	if (st == NULL)
		return -1;
	g_lock();
	n = sk_X509_num(st->certs);
	g_unlock();
	return n;
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_CertStore_closeStore(JNIEnv *env, jclass cls, jlong h)
{
	store_handle *sh = H2P(store_handle, h);

	(void)env;
	(void)cls;
	if (sh == NULL)
		return;
	LOG_HANDLE("free", "CertStore", sh);
	if (sh->own) {
		sk_X509_pop_free(sh->st->certs, X509_free);
		free(sh->st);
	}
	free(sh);
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_CertStore_getStoreCert(JNIEnv *env, jclass cls,
		jlong h, jint index)
{
	store_rec *st = h != 0 ? H2P(store_handle, h)->st : NULL;
	jlong ch = 0;

	/* 0 for a closed store too: CertStore.getCertificate declares no exception */
	(void)env;
	(void)cls;
	if (st == NULL)
		return 0;
	g_lock();
	if (index >= 0 && index < sk_X509_num(st->certs))
		ch = cert_new_handle(sk_X509_value(st->certs, index));
	g_unlock();
	return ch;
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_CertStore_addStoreCert(JNIEnv *env, jclass cls,
		jlong h, jlong hcert)
{
	store_rec *st = store_of(env, h);
	cert_rec *c;

	(void)cls;
	if (st == NULL || (c = cert_of(env, hcert)) == NULL)
		return;
	g_lock();
	if (store_find(st, c->x) < 0) {
		X509_up_ref(c->x);
		sk_X509_push(st->certs, c->x);
	}
	g_unlock();
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_CertStore_deleteStoreCert(JNIEnv *env, jclass cls,
		jlong h, jlong hcert)
{
	store_rec *st = store_of(env, h);
	cert_rec *c;
	int i;

	(void)cls;
	if (st == NULL || (c = cert_of(env, hcert)) == NULL)
		return;
	g_lock();
	i = store_find(st, c->x);
	if (i >= 0)
		X509_free(sk_X509_delete(st->certs, i));
	g_unlock();
	if (i < 0)
		throw_pki(env, "the certificate is not in the store");
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_CertStore_loadPfx(JNIEnv *env, jclass cls,
		jbyteArray data, jbyteArray pwd)
{
	size_t len = 0;
	unsigned char *der = jbytes_dup(env, data, &len);
	char *pass = jstr_dup(env, pwd);
	const unsigned char *p = der;
	PKCS12 *p12 = der ? d2i_PKCS12(NULL, &p, (long)len) : NULL;
	EVP_PKEY *pk = NULL;
	X509 *x = NULL;
	STACK_OF(X509) *ca = NULL;
	store_rec *st = NULL;
	kp_rec *kp;
	int i;

	(void)cls;
	/* a null password is tried as no password (PKCS12_parse tries NULL and "") */
	if (p12 == NULL || !PKCS12_parse(p12, pass, &pk, &x, &ca)) {
		log_msg(LOG_ERROR, "PKCS#12 data or password not accepted");
		goto done;
	}
	if ((st = calloc(1, sizeof(*st))) == NULL)
		goto done;
	st->certs = sk_X509_new_null();
	if (x != NULL) {
		X509_up_ref(x);
		sk_X509_push(st->certs, x);
	}
	for (i = 0; i < sk_X509_num(ca); i++) {
		X509_up_ref(sk_X509_value(ca, i));
		sk_X509_push(st->certs, sk_X509_value(ca, i));
	}
	if (pk != NULL) {
		/* the key goes onto the pseudo device (once), the matching certificate into its container */
		kp = x != NULL ? kp_find_for_cert(x, dev_pseudo()) : NULL;
		if (kp == NULL) {
			kp = kp_create(dev_pseudo(), 2 /* KeyPair.SIGNATURE */,
					x != NULL && X509_alias_get0(x, NULL) ? (const char *)X509_alias_get0(x, NULL) : "pfx",
					pk, 0);
			pk = NULL;
			if (kp != NULL)
				kp_ref(kp);
		}
		if (kp != NULL && x != NULL && pkey_public_equal(kp->pkey, X509_get0_pubkey(x))) {
			g_lock();
			for (i = 0; i < sk_X509_num(kp->certs); i++)
				if (X509_cmp(sk_X509_value(kp->certs, i), x) == 0)
					break;
			if (i == sk_X509_num(kp->certs)) {
				X509_up_ref(x);
				sk_X509_push(kp->certs, x);
			}
			g_unlock();
		}
		kp_unref(kp);
	}
done:
	ERR_clear_error();
	EVP_PKEY_free(pk);
	X509_free(x);
	sk_X509_pop_free(ca, X509_free);
	PKCS12_free(p12);
	free(der);
	free(pass);
	return st != NULL ? store_new_handle(st, 1) : 0;
}
