/*
 * Part of the stand-in for the vendor's native library libBelrerixJCrypto, built on OpenSSL 3.
 * It is not that library: it does the real cryptography with libcrypto (see ../../README.md).
 *
 * certverify.c: the natives of net.belrerix.pki.CertVerify: path building from the added
 * certificates, revocation from the added CRLs and OCSP responses (or online), policies.
 */
#include <stdlib.h>
#include <string.h>
#include "common.h"
#include "net_belrerix_pki_CertVerify.h"

#define OPT_USEV1CERT 0x0001
#define OPT_USEALLCACERT 0x0002
#define OPT_IGNOREALLEXT 0x0004
#define OPT_VERIFYEEREVOKE 0x0008
#define OPT_VERIFYCAREVOKE 0x0010
#define OPT_ONLINE_GETCACERT 0x0020
#define OPT_ONLINE_GETREVOKEINFO 0x0040

/* verifyreturn codes that CertVerify.getCertStatus maps */
#define RET_OK 1
#define RET_NO_PATH -12
#define RET_BAD_SIGNATURE -13
#define RET_VALIDITY -14
#define RET_NO_ROOT -28
#define RET_NO_EE_REVOKE_INFO -29
#define RET_NO_CA_REVOKE_INFO -30

typedef struct {
	OCSP_BASICRESP *bs;
	X509 *signer; /* the responder certificate given with it, or NULL */
} ocsp_item;

typedef struct {
	STACK_OF(X509) *roots, *cas;
	STACK_OF(X509_CRL) *crls;
	ocsp_item *ocsps;
	int nocsps;
	int options;
	char *policies;                /* setParam: OIDs separated by commas */
	time_t time;                   /* 0: now */
	STACK_OF(ASN1_OBJECT) *ignore; /* addIgnoreExtension */
	/* the last run */
	STACK_OF(X509) *chain;
	STACK_OF(OPENSSL_STRING) *auth, *user; /* NULL: no policy tree */
} cv_rec;

static cv_rec *cv_of(JNIEnv *env, jlong h)
{
	return bad_handle(env, h, "CertVerify") ? NULL : H2P(cv_rec, h);
}

static void str_free(char *s)
{
	OPENSSL_free(s);
}

static void cv_clear_run(cv_rec *cv)
{
	sk_X509_pop_free(cv->chain, X509_free);
	sk_OPENSSL_STRING_pop_free(cv->auth, str_free);
	sk_OPENSSL_STRING_pop_free(cv->user, str_free);
	cv->chain = NULL;
	cv->auth = cv->user = NULL;
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_CertVerify_newCertVerify(JNIEnv *env, jclass cls)
{
	cv_rec *cv = calloc(1, sizeof(*cv));

	(void)env;
	(void)cls;
	if (cv == NULL)
		return 0;
	cv->roots = sk_X509_new_null();
	cv->cas = sk_X509_new_null();
	cv->crls = sk_X509_CRL_new_null();
	cv->ignore = sk_ASN1_OBJECT_new_null();
	LOG_HANDLE("new", "CertVerify", cv);
	return P2H(cv);
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_CertVerify_freeCertVerify(JNIEnv *env, jclass cls, jlong h)
{
	cv_rec *cv = H2P(cv_rec, h);
	int i;

	(void)env;
	(void)cls;
	if (cv == NULL)
		return;
	LOG_HANDLE("free", "CertVerify", cv);
	cv_clear_run(cv);
	sk_X509_pop_free(cv->roots, X509_free);
	sk_X509_pop_free(cv->cas, X509_free);
	sk_X509_CRL_pop_free(cv->crls, X509_CRL_free);
	for (i = 0; i < cv->nocsps; i++) {
		OCSP_BASICRESP_free(cv->ocsps[i].bs);
		X509_free(cv->ocsps[i].signer);
	}
	free(cv->ocsps);
	free(cv->policies);
	sk_ASN1_OBJECT_pop_free(cv->ignore, ASN1_OBJECT_free);
	free(cv);
}

static void add_cert(JNIEnv *env, jlong h, jlong hCert, int root)
{
	cv_rec *cv = cv_of(env, h);
	cert_rec *c = cv != NULL ? cert_of(env, hCert) : NULL;

	if (c == NULL)
		return;
	X509_up_ref(c->x);
	sk_X509_push(root ? cv->roots : cv->cas, c->x);
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_CertVerify_addRootCert(JNIEnv *env, jclass cls, jlong h,
		jlong hCert)
{
	(void)cls;
	add_cert(env, h, hCert, 1);
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_CertVerify_addCACert(JNIEnv *env, jclass cls, jlong h,
		jlong hCert)
{
	(void)cls;
	add_cert(env, h, hCert, 0);
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_CertVerify_addCRL(JNIEnv *env, jclass cls, jlong h,
		jbyteArray data, jint off, jint len)
{
	cv_rec *cv = cv_of(env, h);
	unsigned char *der = cv != NULL ? jbytes_range(env, data, off, len) : NULL;
	X509_CRL *crl;

	(void)cls;
	if (der == NULL)
		return;
	crl = crl_from_bytes(der, (size_t)len);
	free(der);
	if (crl == NULL)
		throw_pki(env, "bad CRL");
	else
		sk_X509_CRL_push(cv->crls, crl);
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_CertVerify_addOCSP(JNIEnv *env, jclass cls, jlong h,
		jbyteArray data, jint off, jint len, jlong hCert)
{
	cv_rec *cv = cv_of(env, h);
	unsigned char *der = cv != NULL ? jbytes_range(env, data, off, len) : NULL;
	const unsigned char *p = der;
	OCSP_RESPONSE *resp;
	OCSP_BASICRESP *bs = NULL;
	ocsp_item *items;
	cert_rec *c = NULL;

	(void)cls;
	if (der == NULL || (hCert != 0 && (c = cert_of(env, hCert)) == NULL)) {
		free(der);
		return;
	}
	resp = d2i_OCSP_RESPONSE(NULL, &p, len);
	if (resp != NULL && OCSP_response_status(resp) == OCSP_RESPONSE_STATUS_SUCCESSFUL)
		bs = OCSP_response_get1_basic(resp);
	OCSP_RESPONSE_free(resp);
	free(der);
	items = bs != NULL ? realloc(cv->ocsps, sizeof(*items) * (size_t)(cv->nocsps + 1)) : NULL;
	if (items == NULL) {
		OCSP_BASICRESP_free(bs);
		throw_ossl(env, "bad OCSP response");
		return;
	}
	cv->ocsps = items;
	items[cv->nocsps].bs = bs;
	items[cv->nocsps].signer = c != NULL ? c->x : NULL;
	if (c != NULL)
		X509_up_ref(c->x);
	cv->nocsps++;
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_CertVerify_setOption(JNIEnv *env, jclass cls, jlong h,
		jint option)
{
	cv_rec *cv = cv_of(env, h);

	(void)cls;
	if (cv != NULL)
		cv->options = option;
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_CertVerify_setParam(JNIEnv *env, jclass cls, jlong h,
		jbyteArray param)
{
	cv_rec *cv = cv_of(env, h);
	char *s, *tok, *save = NULL, *copy;
	ASN1_OBJECT *o;

	(void)cls;
	if (cv == NULL)
		return;
	s = jstr_dup(env, param);
	if (s == NULL) {
		throw_pki(env, "null param");
		return;
	}
	copy = strdup(s);
	for (tok = strtok_r(copy, ", ", &save); tok != NULL; tok = strtok_r(NULL, ", ", &save)) {
		if ((o = text_to_obj(tok)) == NULL) {
			ERR_clear_error();
			throw_pki(env, "bad policy OID %s", tok);
			free(copy);
			free(s);
			return;
		}
		ASN1_OBJECT_free(o);
	}
	free(copy);
	free(cv->policies);
	cv->policies = s;
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_CertVerify_setVerifyTime(JNIEnv *env, jclass cls, jlong h,
		jbyteArray jtime)
{
	cv_rec *cv = cv_of(env, h);
	time_t t;

	(void)cls;
	if (cv != NULL && jbytes_to_time(env, jtime, &t) == 0)
		cv->time = t;
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_CertVerify_addIgnoreExtension(JNIEnv *env, jclass cls,
		jlong h, jbyteArray joid)
{
	cv_rec *cv = cv_of(env, h);
	char *oid = cv != NULL ? jstr_dup(env, joid) : NULL;
	ASN1_OBJECT *o = oid != NULL ? text_to_obj(oid) : NULL;

	(void)cls;
	free(oid);
	if (cv == NULL)
		return;
	if (o == NULL) {
		ERR_clear_error();
		throw_pki(env, "bad OID");
		return;
	}
	sk_ASN1_OBJECT_push(cv->ignore, o);
}

/* Every critical extension of x that OpenSSL does not handle is one the caller ignores. */
static int unknown_critical_ignored(X509 *x, STACK_OF(ASN1_OBJECT) *ignore)
{
	int i, j, found;

	for (i = 0; i < X509_get_ext_count(x); i++) {
		X509_EXTENSION *e = X509_get_ext(x, i);
		if (!X509_EXTENSION_get_critical(e) || X509_supported_extension(e))
			continue;
		for (found = 0, j = 0; j < sk_ASN1_OBJECT_num(ignore) && !found; j++)
			found = OBJ_cmp(sk_ASN1_OBJECT_value(ignore, j), X509_EXTENSION_get_object(e)) == 0;
		if (!found)
			return 0;
	}
	return 1;
}

static int verify_cb(int ok, X509_STORE_CTX *ctx)
{
	cv_rec *cv = X509_STORE_CTX_get_app_data(ctx);
	X509 *cur = X509_STORE_CTX_get_current_cert(ctx);
	int err = X509_STORE_CTX_get_error(ctx);

	if (ok || cur == NULL)
		return ok;
	if (err == X509_V_ERR_INVALID_CA && (cv->options & OPT_USEV1CERT) && X509_get_version(cur) == 0)
		return 1;
	if (err == X509_V_ERR_UNHANDLED_CRITICAL_EXTENSION && unknown_critical_ignored(cur, cv->ignore))
		return 1;
	return 0;
}

/* Fetches missing issuers from the AIA caIssuers URLs into untrusted. */
static void fetch_issuers(X509 *x, STACK_OF(X509) *roots, STACK_OF(X509) *untrusted)
{
	X509 *cur = x, *next;
	int depth, i;

	for (depth = 0; depth < 8 && issuer_in(roots, cur) == NULL; depth++, cur = next) {
		AUTHORITY_INFO_ACCESS *aia;

		if ((next = issuer_in(untrusted, cur)) != NULL)
			continue;
		aia = X509_get_ext_d2i(cur, NID_info_access, NULL, NULL);
		for (i = 0; i < sk_ACCESS_DESCRIPTION_num(aia) && next == NULL; i++) {
			ACCESS_DESCRIPTION *ad = sk_ACCESS_DESCRIPTION_value(aia, i);
			unsigned char *body;
			const unsigned char *p;
			size_t len = 0;
			X509 *got;

			if (OBJ_obj2nid(ad->method) != NID_ad_ca_issuers || ad->location->type != GEN_URI)
				continue;
			body = http_get((const char *)ASN1_STRING_get0_data(ad->location->d.uniformResourceIdentifier),
					&len, 5);
			p = body;
			got = body != NULL ? d2i_X509(NULL, &p, (long)len) : NULL;
			if (got != NULL && X509_check_issued(got, cur) == X509_V_OK) {
				sk_X509_push(untrusted, got);
				next = got;
			} else {
				X509_free(got);
			}
			free(body);
		}
		AUTHORITY_INFO_ACCESS_free(aia);
		ERR_clear_error();
		if (next == NULL || X509_check_issued(next, next) == X509_V_OK)
			break;
	}
}

/* x's status from the added OCSP responses and CRLs, then online when the options ask. */
static int cv_status(cv_rec *cv, X509 *x, X509 *issuer, X509_STORE *st, STACK_OF(X509) *untrusted,
		rev_info *ri)
{
	int i, r, unknown = 0;

	for (i = 0; i < cv->nocsps; i++) {
		r = rev_by_ocsp(x, issuer, cv->ocsps[i].bs, NULL, cv->ocsps[i].signer, st, untrusted, cv->time, ri);
		if (r == REV_GOOD || r == REV_REVOKED)
			return r;
		unknown |= r == REV_UNKNOWN;
	}
	for (i = 0; i < sk_X509_CRL_num(cv->crls); i++)
		if ((r = rev_by_crl(x, issuer, sk_X509_CRL_value(cv->crls, i), cv->time, ri)) != REV_NONE)
			return r;
	if (cv->options & OPT_ONLINE_GETREVOKEINFO) {
		r = rev_ocsp_online(x, issuer, NULL, NULL, st, untrusted, cv->time, ri);
		if (r == REV_GOOD || r == REV_REVOKED)
			return r;
		unknown |= r == REV_UNKNOWN;
		if ((r = rev_crl_online(x, issuer, cv->time, ri)) != REV_NONE)
			return r;
	}
	return unknown ? REV_UNKNOWN : REV_NONE;
}

static STACK_OF(OPENSSL_STRING) *policy_oids(STACK_OF(X509_POLICY_NODE) *nodes)
{
	STACK_OF(OPENSSL_STRING) *out = sk_OPENSSL_STRING_new_null();
	char buf[128];
	int i;

	for (i = 0; i < sk_X509_POLICY_NODE_num(nodes); i++) {
		const ASN1_OBJECT *o = X509_policy_node_get0_policy(sk_X509_POLICY_NODE_value(nodes, i));
		if (o != NULL && OBJ_obj2txt(buf, sizeof(buf), o, 1) > 0)
			sk_OPENSSL_STRING_push(out, OPENSSL_strdup(buf));
	}
	return out;
}

static int error_code(int err)
{
	switch (err) {
	case X509_V_ERR_UNABLE_TO_GET_ISSUER_CERT:
	case X509_V_ERR_UNABLE_TO_GET_ISSUER_CERT_LOCALLY:
	case X509_V_ERR_UNABLE_TO_VERIFY_LEAF_SIGNATURE:
	case X509_V_ERR_DEPTH_ZERO_SELF_SIGNED_CERT:
	case X509_V_ERR_SELF_SIGNED_CERT_IN_CHAIN:
	case X509_V_ERR_CERT_CHAIN_TOO_LONG:
		return RET_NO_PATH;
	case X509_V_ERR_CERT_NOT_YET_VALID:
	case X509_V_ERR_CERT_HAS_EXPIRED:
		return RET_VALIDITY;
	default:
		return RET_BAD_SIGNATURE;
	}
}

JNIEXPORT jint JNICALL Java_net_belrerix_pki_CertVerify_verify(JNIEnv *env, jobject self, jlong h,
		jlong hCert)
{
	cv_rec *cv = cv_of(env, h);
	cert_rec *c = cv != NULL ? cert_of(env, hCert) : NULL;
	jfieldID fret = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "verifyreturn", "I");
	STACK_OF(X509) *untrusted = NULL, *all;
	X509_STORE *st = NULL;
	X509_STORE_CTX *ctx = NULL;
	X509_VERIFY_PARAM *vp;
	X509_POLICY_TREE *tree;
	rev_info ri;
	int ret = RET_OK, status = 1, undetermined = 0, i, n, r, flags = X509_V_FLAG_POLICY_CHECK;

	if (c == NULL || fret == NULL)
		return -1;
	cv_clear_run(cv);
	if (sk_X509_num(cv->roots) == 0) {
		ret = RET_NO_ROOT;
		goto end;
	}
	untrusted = sk_X509_dup(cv->cas);
	for (i = 0; i < sk_X509_num(untrusted); i++)
		X509_up_ref(sk_X509_value(untrusted, i));
	if (cv->options & OPT_USEALLCACERT) {
		all = stores_collect("ca");
		while (sk_X509_num(all) > 0)
			sk_X509_push(untrusted, sk_X509_shift(all));
		sk_X509_free(all);
	}
	if (cv->options & OPT_ONLINE_GETCACERT)
		fetch_issuers(c->x, cv->roots, untrusted);
	st = store_trusting(cv->roots, cv->time);
	ctx = X509_STORE_CTX_new();
	if (st == NULL || ctx == NULL || !X509_STORE_CTX_init(ctx, st, c->x, untrusted)) {
		throw_ossl(env, "CertVerify: no context");
		ret = -1000;
		goto end;
	}
	vp = X509_STORE_CTX_get0_param(ctx);
	if (cv->options & OPT_IGNOREALLEXT)
		flags |= X509_V_FLAG_IGNORE_CRITICAL;
	if (cv->policies != NULL) {
		char *copy = strdup(cv->policies), *tok, *save = NULL;
		flags |= X509_V_FLAG_EXPLICIT_POLICY;
		for (tok = strtok_r(copy, ", ", &save); tok != NULL; tok = strtok_r(NULL, ", ", &save))
			X509_VERIFY_PARAM_add0_policy(vp, text_to_obj(tok));
		free(copy);
	}
	X509_VERIFY_PARAM_set_flags(vp, flags);
	X509_STORE_CTX_set_app_data(ctx, cv);
	X509_STORE_CTX_set_verify_cb(ctx, verify_cb);
	if (X509_verify_cert(ctx) <= 0) {
		ret = error_code(X509_STORE_CTX_get_error(ctx));
		log_msg(LOG_INFO, "CertVerify: %s", X509_verify_cert_error_string(X509_STORE_CTX_get_error(ctx)));
		if (ret != RET_NO_PATH)
			cv->chain = X509_STORE_CTX_get1_chain(ctx);
		ERR_clear_error();
		goto end;
	}
	cv->chain = X509_STORE_CTX_get1_chain(ctx);
	n = sk_X509_num(cv->chain);
	for (i = 1; i < n && !(cv->options & OPT_USEV1CERT); i++) {
		if (X509_get_version(sk_X509_value(cv->chain, i)) == 0) {
			log_msg(LOG_INFO, "CertVerify: v1 CA certificate in the path");
			ret = RET_BAD_SIGNATURE;
			goto end;
		}
	}
	if ((tree = X509_STORE_CTX_get0_policy_tree(ctx)) != NULL) {
		cv->auth = policy_oids(X509_policy_tree_get0_policies(tree));
		cv->user = policy_oids(X509_policy_tree_get0_user_policies(tree));
	}
	for (i = n - 2; i >= 1; i--) {
		r = cv_status(cv, sk_X509_value(cv->chain, i), sk_X509_value(cv->chain, i + 1), st, untrusted, &ri);
		if (r == REV_REVOKED) {
			status = -2;
			rev_write(env, self, &ri);
			goto end;
		}
		if (r != REV_GOOD && (cv->options & OPT_VERIFYCAREVOKE)) {
			ret = RET_NO_CA_REVOKE_INFO;
			goto end;
		}
		undetermined |= r == REV_UNKNOWN;
	}
	if (n >= 2) {
		r = cv_status(cv, c->x, sk_X509_value(cv->chain, 1), st, untrusted, &ri);
		if (r == REV_REVOKED) {
			status = 0;
			rev_write(env, self, &ri);
			goto end;
		}
		if (r != REV_GOOD && (cv->options & OPT_VERIFYEEREVOKE)) {
			ret = RET_NO_EE_REVOKE_INFO;
			goto end;
		}
		undetermined |= r == REV_UNKNOWN;
	}
	status = undetermined ? -1 : 1;
end:
	if (ret != RET_OK)
		status = -1;
	if (!(*env)->ExceptionCheck(env))
		(*env)->SetIntField(env, self, fret, ret);
	X509_STORE_CTX_free(ctx);
	X509_STORE_free(st);
	sk_X509_pop_free(untrusted, X509_free);
	return status;
}

JNIEXPORT jlongArray JNICALL Java_net_belrerix_pki_CertVerify_getCertPath(JNIEnv *env, jclass cls, jlong h)
{
	cv_rec *cv = cv_of(env, h);
	jlong hs[32];
	int i, n;

	(void)cls;
	if (cv == NULL || cv->chain == NULL)
		return NULL;
	n = sk_X509_num(cv->chain);
	for (i = 0; i < n && i < 32; i++)
		hs[i] = cert_new_handle(sk_X509_value(cv->chain, i));
	return to_jlongs(env, hs, i);
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_CertVerify_getPublicKey(JNIEnv *env, jclass cls, jlong h,
		jint purpose)
{
	cv_rec *cv = cv_of(env, h);
	X509 *ee;

	(void)cls;
	if (cv == NULL || sk_X509_num(cv->chain) < 1)
		return 0;
	ee = sk_X509_value(cv->chain, 0);
	return cert_purpose_allowed(ee, purpose) ? pub_new_handle(X509_get0_pubkey(ee)) : 0;
}

static jobjectArray policy_array(JNIEnv *env, STACK_OF(OPENSSL_STRING) *set)
{
	jclass bytes = (*env)->FindClass(env, "[B");
	jobjectArray out;
	int i;

	if (set == NULL || bytes == NULL)
		return NULL;
	out = (*env)->NewObjectArray(env, sk_OPENSSL_STRING_num(set), bytes, NULL);
	for (i = 0; out != NULL && i < sk_OPENSSL_STRING_num(set); i++)
		(*env)->SetObjectArrayElement(env, out, i, str_to_jbytes(env, sk_OPENSSL_STRING_value(set, i)));
	return out;
}

JNIEXPORT jobjectArray JNICALL Java_net_belrerix_pki_CertVerify_getAuthPolicySet(JNIEnv *env, jclass cls,
		jlong h)
{
	cv_rec *cv = cv_of(env, h);

	(void)cls;
	return cv != NULL ? policy_array(env, cv->auth) : NULL;
}

JNIEXPORT jobjectArray JNICALL Java_net_belrerix_pki_CertVerify_getUserPolicySet(JNIEnv *env, jclass cls,
		jlong h)
{
	cv_rec *cv = cv_of(env, h);

	(void)cls;
	return cv != NULL ? policy_array(env, cv->user) : NULL;
}
