/*
 * Part of the stand-in for the vendor's native library libBelrerixJCrypto, built on OpenSSL 3.
 * It is not that library: it does the real cryptography with libcrypto (see ../../README.md).
 *
 * certificate.c: the natives of net.belrerix.pki.Certificate.
 */
#include "common.h"
#include "net_belrerix_pki_Certificate.h"

/* ==== reading, attributes, key pairs, defaults (part 3) ==== */

/* ==== end of part 3 ==== */

/* ==== verifyCert, buildCertPath, verifyWithCrl, verifyWithOcsp (part 4) ==== */

#define VFLAG_REVOKE 0x0001
#define VFLAG_ONLINE 0x0002
#define VFLAG_CA_REVOKE 0x0004
#define VFLAG_OCSP 0x0010
#define VFLAG_CRL 0x0020

/* The certificate of this Certificate object (hCert), or NULL after throwing. */
static X509 *self_cert(JNIEnv *env, jobject self)
{
	jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "hCert", "J");
	cert_rec *c = f != NULL ? cert_of(env, (*env)->GetLongField(env, self, f)) : NULL;

	return c != NULL ? c->x : NULL;
}

/* The trust anchors (root stores) and the intermediates (ca and others stores). */
static void path_stores(STACK_OF(X509) **roots, STACK_OF(X509) **cas)
{
	STACK_OF(X509) *others = stores_collect("others");

	*roots = stores_collect("root");
	*cas = stores_collect("ca");
	while (sk_X509_num(others) > 0)
		sk_X509_push(*cas, sk_X509_shift(others));
	sk_X509_free(others);
}

/* x's status from its own URLs: OCSP, then the CRL distribution points, as the flag allows. */
static int status_online(X509 *x, X509 *issuer, int flag, X509_STORE *st, STACK_OF(X509) *cas,
		time_t t, rev_info *ri)
{
	int use_ocsp = !(flag & VFLAG_CRL) || (flag & VFLAG_OCSP);
	int use_crl = !(flag & VFLAG_OCSP) || (flag & VFLAG_CRL);
	int r = REV_NONE, c;

	if (!(flag & (VFLAG_ONLINE | VFLAG_OCSP | VFLAG_CRL)))
		return REV_NONE;
	if (use_ocsp)
		r = rev_ocsp_online(x, issuer, NULL, NULL, st, cas, t, ri);
	if (use_crl && r != REV_GOOD && r != REV_REVOKED && (c = rev_crl_online(x, issuer, t, ri)) != REV_NONE)
		r = c;
	return r;
}

JNIEXPORT jint JNICALL Java_net_belrerix_pki_Certificate_verifyCert(JNIEnv *env, jobject self,
		jint flag, jbyteArray jtime)
{
	X509 *x = self_cert(env, self);
	STACK_OF(X509) *roots, *cas, *chain = NULL;
	X509_STORE *st = NULL;
	X509_STORE_CTX *ctx = NULL;
	time_t t = 0;
	rev_info ri;
	int status = 1, undetermined = 0, i, n, r;

	if (x == NULL || (jtime != NULL && jbytes_to_time(env, jtime, &t) < 0))
		return -1;
	path_stores(&roots, &cas);
	st = store_trusting(roots, t);
	ctx = X509_STORE_CTX_new();
	if (st == NULL || ctx == NULL || !X509_STORE_CTX_init(ctx, st, x, cas)) {
		throw_ossl(env, "certificate verify failed");
		goto end;
	}
	if (X509_verify_cert(ctx) <= 0) {
		ERR_clear_error();
		throw_pki(env, "certificate verify failed: %s",
				X509_verify_cert_error_string(X509_STORE_CTX_get_error(ctx)));
		goto end;
	}
	chain = X509_STORE_CTX_get1_chain(ctx);
	n = sk_X509_num(chain);
	for (i = n - 2; i >= 1 && (flag & VFLAG_CA_REVOKE); i--) {
		r = status_online(sk_X509_value(chain, i), sk_X509_value(chain, i + 1), flag, st, cas, t, &ri);
		if (r == REV_REVOKED) {
			status = -2;
			goto revoked;
		}
		undetermined |= r != REV_GOOD;
	}
	if (n >= 2 && (flag & VFLAG_REVOKE)) {
		r = status_online(x, sk_X509_value(chain, 1), flag, st, cas, t, &ri);
		if (r == REV_REVOKED) {
			status = 0;
			goto revoked;
		}
		undetermined |= r != REV_GOOD;
	}
	status = undetermined ? -1 : 1;
	goto end;
revoked:
	rev_write(env, self, &ri);
end:
	sk_X509_pop_free(chain, X509_free);
	X509_STORE_CTX_free(ctx);
	X509_STORE_free(st);
	sk_X509_pop_free(roots, X509_free);
	sk_X509_pop_free(cas, X509_free);
	return status;
}

JNIEXPORT jlongArray JNICALL Java_net_belrerix_pki_Certificate_buildCertPath(JNIEnv *env, jclass cls,
		jlong hCert)
{
	cert_rec *c = cert_of(env, hCert);
	STACK_OF(X509) *roots, *cas;
	X509 *path[16], *cur, *next;
	jlong hs[16];
	jlongArray out = NULL;
	int n = 0, i, done = 0;

	(void)cls;
	if (c == NULL)
		return NULL;
	path_stores(&roots, &cas);
	for (cur = c->x; n < 16; cur = next) {
		path[n++] = cur;
		for (i = 0; i < sk_X509_num(roots) && !done; i++)
			done = X509_cmp(sk_X509_value(roots, i), cur) == 0;
		if (done)
			break;
		next = issuer_in(roots, cur);
		if (next == NULL && (next = issuer_in(cas, cur)) != NULL)
			for (i = 0; i < n; i++)
				if (X509_cmp(path[i], next) == 0)
					next = NULL; /* a loop */
		if (next == NULL)
			break;
	}
	if (done) {
		for (i = 0; i < n; i++)
			hs[i] = cert_new_handle(path[i]);
		out = to_jlongs(env, hs, n);
	}
	sk_X509_pop_free(roots, X509_free);
	sk_X509_pop_free(cas, X509_free);
	return out;
}

/* The issuer of x from the stores (a new reference) or NULL. */
static X509 *store_issuer(X509 *x, STACK_OF(X509) **roots, STACK_OF(X509) **cas)
{
	X509 *iss;

	path_stores(roots, cas);
	iss = issuer_in(*roots, x);
	if (iss == NULL)
		iss = issuer_in(*cas, x);
	if (iss != NULL)
		X509_up_ref(iss);
	return iss;
}

/* The Java status of a revocation answer; writes the time and reason when revoked. */
static jint rev_status(JNIEnv *env, jobject self, int r, const rev_info *ri)
{
	if (r == REV_REVOKED)
		rev_write(env, self, ri);
	return r == REV_GOOD ? 1 : r == REV_REVOKED ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_net_belrerix_pki_Certificate_verifyWithCrl(JNIEnv *env, jobject self,
		jbyteArray jcrl, jbyteArray jtime)
{
	X509 *x = self_cert(env, self), *iss;
	STACK_OF(X509) *roots, *cas;
	unsigned char *der;
	X509_CRL *crl;
	size_t len = 0;
	time_t t = 0;
	rev_info ri;
	int r;

	if (x == NULL || (jtime != NULL && jbytes_to_time(env, jtime, &t) < 0))
		return -1;
	der = jbytes_dup(env, jcrl, &len);
	crl = der != NULL ? crl_from_bytes(der, len) : NULL;
	free(der);
	if (crl == NULL) {
		throw_pki(env, "bad CRL");
		return -1;
	}
	iss = store_issuer(x, &roots, &cas);
	r = rev_by_crl(x, iss, crl, t, &ri);
	X509_free(iss);
	X509_CRL_free(crl);
	sk_X509_pop_free(roots, X509_free);
	sk_X509_pop_free(cas, X509_free);
	return rev_status(env, self, r, &ri);
}

JNIEXPORT jint JNICALL Java_net_belrerix_pki_Certificate_verifyWithOcsp(JNIEnv *env, jobject self,
		jbyteArray jurl, jlong hOcspCert)
{
	X509 *x = self_cert(env, self), *iss;
	STACK_OF(X509) *roots, *cas;
	X509_STORE *st;
	char *url;
	rev_info ri;
	int r;

	if (x == NULL)
		return -1;
	url = jstr_dup(env, jurl);
	if (url == NULL) {
		throw_pki(env, "null OCSP URL");
		return -1;
	}
	iss = store_issuer(x, &roots, &cas);
	st = store_trusting(roots, 0);
	r = rev_ocsp_online(x, iss, url, hOcspCert ? H2P(cert_rec, hOcspCert)->x : NULL, st, cas, 0, &ri);
	X509_STORE_free(st);
	X509_free(iss);
	free(url);
	sk_X509_pop_free(roots, X509_free);
	sk_X509_pop_free(cas, X509_free);
	return rev_status(env, self, r, &ri);
}

/* ==== end of part 4 ==== */
