/*
 * Part of the stand-in for the vendor's native library libBelrerixJCrypto, built on OpenSSL 3.
 * It is not that library: it does the real cryptography with libcrypto (see ../../README.md).
 *
 * timestamp.c: the natives of net.belrerix.pki.TimeStamp, RFC 3161 time stamps: a request to
 * a TSA over HTTP POST, or a token read back and checked.
 */
#include "common.h"
#include "net_belrerix_pki_TimeStamp.h"

#include <stdlib.h>
#include <string.h>

typedef struct {
	char *tsa;                 /* URL (setTsaURL / setTsaName) */
	int md;                    /* Hash.* id of the imprint */
	char *policy;              /* dotted OID or NULL */
	unsigned char *imprint;
	size_t imprint_len;
	PKCS7 *token;              /* a granted or read-back token */
	TS_TST_INFO *tst;          /* its TSTInfo */
	X509 *cert;                /* the TSA certificate that signed it */
} ts_rec;

static ts_rec *ts_of(JNIEnv *env, jlong h)
{
	if (bad_handle(env, h, "time stamp"))
		return NULL;
	return H2P(ts_rec, h);
}

static void ts_clear_token(ts_rec *t)
{
	PKCS7_free(t->token);
	TS_TST_INFO_free(t->tst);
	X509_free(t->cert);
	t->token = NULL;
	t->tst = NULL;
	t->cert = NULL;
}

static void ts_free(ts_rec *t)
{
	if (t == NULL)
		return;
	ts_clear_token(t);
	free(t->tsa);
	free(t->policy);
	free(t->imprint);
	free(t);
}

/* Takes the token: its TSTInfo and the certificate that signed it (cert, or the one it carries). */
static int ts_take_token(ts_rec *t, PKCS7 *token, X509 *cert)
{
	X509 *signer = NULL;
	TS_TST_INFO *tst = PKCS7_to_TS_TST_INFO(token);

	if (tst == NULL || !ts_verify_sig(token, cert, &signer)) {
		TS_TST_INFO_free(tst);
		PKCS7_free(token);
		ERR_clear_error();
		return 0;
	}
	ts_clear_token(t);
	t->token = token;
	t->tst = tst;
	t->cert = signer;
	return 1;
}

/* The granted token's TSTInfo; throws when there is none. */
static TS_TST_INFO *ts_tst(JNIEnv *env, jlong h)
{
	ts_rec *t = ts_of(env, h);

	if (t == NULL)
		return NULL;
	if (t->tst == NULL)
		throw_pki(env, "no time stamp");
	return t->tst;
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_TimeStamp_newTimeStamp(JNIEnv *env, jclass cls)
{
	ts_rec *t = calloc(1, sizeof(*t));

	(void)env;
	(void)cls;
	if (t == NULL)
		return 0;
	t->md = HASH_SHA256;
	LOG_HANDLE("new", "TimeStamp", t);
	return P2H(t);
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_TimeStamp_freeTimeStamp(JNIEnv *env, jclass cls, jlong h)
{
	(void)env;
	(void)cls;
	if (h == 0)
		return;
	LOG_HANDLE("free", "TimeStamp", H2P(ts_rec, h));
	ts_free(H2P(ts_rec, h));
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_TimeStamp_setTSA(JNIEnv *env, jclass cls, jlong h,
		jbyteArray tsa)
{
	ts_rec *t = ts_of(env, h);

	(void)cls;
	if (t == NULL)
		return;
	if (tsa == NULL) {
		throw_pki(env, "no TSA");
		return;
	}
	free(t->tsa);
	t->tsa = jstr_dup(env, tsa);
}

JNIEXPORT jint JNICALL Java_net_belrerix_pki_TimeStamp_getHashAlgo(JNIEnv *env, jclass cls, jlong h)
{
	ts_rec *t = ts_of(env, h);

	(void)cls;
	if (t == NULL)
		return 0;
	if (t->tst != NULL)
		return md_id_by_nid(OBJ_obj2nid(
				TS_MSG_IMPRINT_get_algo(TS_TST_INFO_get_msg_imprint(t->tst))->algorithm));
	return t->md;
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_TimeStamp_setHashAlgo(JNIEnv *env, jclass cls, jlong h,
		jint algo)
{
	ts_rec *t = ts_of(env, h);

	(void)cls;
	if (t == NULL)
		return;
	if (md_by_id(algo) == NULL || algo == HASH_MD5SHA1) {
		throw_pki(env, "unknown hash algorithm %d", algo);
		return;
	}
	t->md = algo;
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_TimeStamp_setPolicy(JNIEnv *env, jclass cls, jlong h,
		jbyteArray policy)
{
	ts_rec *t = ts_of(env, h);
	char *p;
	ASN1_OBJECT *obj;

	(void)cls;
	if (t == NULL)
		return;
	p = jstr_dup(env, policy);
	if (p != NULL && *p != 0) {
		if ((obj = OBJ_txt2obj(p, 1)) == NULL) {
			ERR_clear_error();
			free(p);
			throw_pki(env, "bad policy OID");
			return;
		}
		ASN1_OBJECT_free(obj);
	} else {
		free(p);
		p = NULL; /* no policy: the TSA's default */
	}
	free(t->policy);
	t->policy = p;
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_TimeStamp_setHashValue(JNIEnv *env, jclass cls, jlong h,
		jbyteArray value)
{
	ts_rec *t = ts_of(env, h);

	(void)cls;
	if (t == NULL)
		return;
	if (value == NULL) {
		throw_pki(env, "no message imprint");
		return;
	}
	free(t->imprint);
	t->imprint = jbytes_dup(env, value, &t->imprint_len);
}

JNIEXPORT jint JNICALL Java_net_belrerix_pki_TimeStamp_getResp(JNIEnv *env, jclass cls, jlong h)
{
	ts_rec *t = ts_of(env, h);
	PKCS7 *token = NULL;
	int status;

	(void)cls;
	if (t == NULL)
		return TS_STATUS_BADRESP;
	if (t->tsa == NULL || t->imprint == NULL) {
		throw_pki(env, t->tsa == NULL ? "no TSA set" : "no message imprint set");
		return TS_STATUS_BADRESP;
	}
	ts_clear_token(t);
	status = ts_fetch(t->tsa, t->md, t->imprint, t->imprint_len, t->policy, &token);
	if (token != NULL && !ts_take_token(t, token, NULL))
		status = TS_STATUS_BADTSACERT;
	return status;
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_TimeStamp_getHashValue(JNIEnv *env, jclass cls,
		jlong h)
{
	ts_rec *t = ts_of(env, h);
	ASN1_OCTET_STRING *msg;

	(void)cls;
	if (t == NULL)
		return NULL;
	if (t->tst == NULL)
		return to_jbytes(env, t->imprint, t->imprint_len);
	msg = TS_MSG_IMPRINT_get_msg(TS_TST_INFO_get_msg_imprint(t->tst));
	return to_jbytes(env, ASN1_STRING_get0_data(msg), (size_t)ASN1_STRING_length(msg));
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_TimeStamp_getTime(JNIEnv *env, jclass cls, jlong h)
{
	TS_TST_INFO *tst = ts_tst(env, h);

	(void)cls;
	return tst == NULL ? NULL : asn1time_to_jbytes(env, TS_TST_INFO_get_time(tst));
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_TimeStamp_getSN(JNIEnv *env, jclass cls, jlong h)
{
	TS_TST_INFO *tst = ts_tst(env, h);
	char *s;
	jbyteArray a;

	(void)cls;
	if (tst == NULL)
		return NULL;
	s = ts_serial_text(tst);
	a = str_to_jbytes(env, s);
	free(s);
	return a;
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_TimeStamp_getCert(JNIEnv *env, jclass cls, jlong h)
{
	ts_rec *t = ts_of(env, h);

	(void)cls;
	return t == NULL ? 0 : cert_new_handle(t->cert);
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_TimeStamp_getToken(JNIEnv *env, jclass cls, jlong h)
{
	ts_rec *t = ts_of(env, h);
	unsigned char *der = NULL;
	int n;
	jbyteArray a;

	(void)cls;
	if (t == NULL || ts_tst(env, h) == NULL)
		return NULL;
	if ((n = i2d_PKCS7(t->token, &der)) <= 0) {
		throw_ossl(env, "cannot encode the token");
		return NULL;
	}
	a = to_jbytes(env, der, (size_t)n);
	OPENSSL_free(der);
	return a;
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_TimeStamp_getPolicy(JNIEnv *env, jclass cls, jlong h)
{
	TS_TST_INFO *tst = ts_tst(env, h);
	char *s;
	jbyteArray a;

	(void)cls;
	if (tst == NULL)
		return NULL;
	s = obj_to_text(TS_TST_INFO_get_policy_id(tst));
	a = str_to_jbytes(env, s);
	free(s);
	return a;
}

/* A token (or a whole TimeStampResp) read back: its signature must verify with hCert, or with
 * the certificate it carries when hCert is 0. Returns 0 when it does not. */
JNIEXPORT jlong JNICALL Java_net_belrerix_pki_TimeStamp_VerifyTimeStamp(JNIEnv *env, jclass cls,
		jbyteArray token, jint off, jint len, jlong hCert)
{
	unsigned char *der = jbytes_range(env, token, off, len);
	const unsigned char *p = der;
	PKCS7 *p7;
	TS_RESP *resp;
	ts_rec *t;

	(void)cls;
	if (der == NULL)
		return 0;
	p7 = d2i_PKCS7(NULL, &p, len);
	if (p7 == NULL) {
		p = der;
		if ((resp = d2i_TS_RESP(NULL, &p, len)) != NULL && TS_RESP_get_token(resp) != NULL)
			p7 = PKCS7_dup(TS_RESP_get_token(resp));
		TS_RESP_free(resp);
	}
	free(der);
	ERR_clear_error();
	if (p7 == NULL || (t = calloc(1, sizeof(*t))) == NULL) {
		PKCS7_free(p7);
		log_msg(LOG_ERROR, "time stamp token cannot be read");
		return 0;
	}
	if (!ts_take_token(t, p7, hCert != 0 ? H2P(cert_rec, hCert)->x : NULL)) {
		ts_free(t);
		log_msg(LOG_ERROR, "time stamp token does not verify");
		return 0;
	}
	t->md = HASH_SHA256;
	LOG_HANDLE("new", "TimeStamp", t);
	return P2H(t);
}
