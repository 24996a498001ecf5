/*
 * Part of the stand-in for the vendor's native library libBelrerixJCrypto, built on OpenSSL 3.
 * It is not that library: it does the real cryptography with libcrypto (see ../../README.md).
 *
 * certreq.c: the natives of net.belrerix.pki.CertReq (PKCS#10 requests).
 */
#include "common.h"
#include "net_belrerix_pki_CertReq.h"

#include <stdlib.h>
#include <string.h>
#include <openssl/pem.h>

/* CertReq.ATTRIBUTE_* ids */
enum {
	RA_VERSION = 1, RA_SIGNALGO = 2, RA_SUBJECT = 3, RA_C = 5, RA_ST = 6, RA_L = 7, RA_O = 8,
	RA_OU = 9, RA_CN = 10, RA_EMAIL = 11, RA_MULTI_OU = 12, RA_MULTI_CN = 13
};

typedef struct {
	X509_REQ *req;
	int is_signed;             /* decoded or signed: has a signature */
} req_rec;

/* The name parts in the order the subject keeps them. */
static const int part_nids[] = {NID_countryName, NID_stateOrProvinceName, NID_localityName,
	NID_organizationName, NID_organizationalUnitName, NID_commonName, NID_pkcs9_emailAddress};
#define NPARTS ((int)(sizeof(part_nids) / sizeof(part_nids[0])))

static int part_nid(int id)
{
	if (id >= RA_C && id <= RA_EMAIL)
		return part_nids[id - RA_C];
	if (id == RA_MULTI_OU)
		return NID_organizationalUnitName;
	if (id == RA_MULTI_CN)
		return NID_commonName;
	return NID_undef;
}

static int part_rank(int nid)
{
	int i;

	for (i = 0; i < NPARTS; i++)
		if (part_nids[i] == nid)
			return i;
	return -1;
}

static req_rec *req_of(JNIEnv *env, jlong h)
{
	return bad_handle(env, h, "certificate request") ? NULL : H2P(req_rec, h);
}

static jlong req_new_handle(X509_REQ *req, int is_signed)
{
	req_rec *r = calloc(1, sizeof(*r));

	if (r == NULL) {
		X509_REQ_free(req);
		return 0;
	}
	r->req = req;
	r->is_signed = is_signed;
	LOG_HANDLE("new", "CertReq", r);
	return P2H(r);
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_CertReq_newCertReq(JNIEnv *env, jclass cls)
{
	X509_REQ *req = X509_REQ_new();

	(void)env;
	(void)cls;
	if (req == NULL)
		return 0;
	X509_REQ_set_version(req, 0);
	return req_new_handle(req, 0);
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_CertReq_decodeCertReq(JNIEnv *env, jclass cls,
		jbyteArray data, jint offset, jint length)
{
	unsigned char *p = jbytes_range(env, data, offset, length);
	const unsigned char *q = p;
	X509_REQ *req;
	BIO *b;

	(void)cls;
	if (p == NULL)
		return 0;
	req = d2i_X509_REQ(NULL, &q, length);
	if (req == NULL) {
		b = BIO_new_mem_buf(p, length);
		req = PEM_read_bio_X509_REQ(b, NULL, NULL, NULL);
		BIO_free(b);
	}
	free(p);
	ERR_clear_error();
	if (req == NULL) {
		log_msg(LOG_ERROR, "not a certificate request");
		return 0;
	}
	return req_new_handle(req, 1);
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_CertReq_freeCertReq(JNIEnv *env, jclass cls, jlong h)
{
	req_rec *r = H2P(req_rec, h);

	(void)env;
	(void)cls;
	if (r == NULL)
		return;
	LOG_HANDLE("free", "CertReq", r);
	X509_REQ_free(r->req);
	free(r);
}

JNIEXPORT jint JNICALL Java_net_belrerix_pki_CertReq_getIntegerAttribute(JNIEnv *env,
		jclass cls, jlong h, jint id)
{
	req_rec *r = req_of(env, h);
	const sig_algo *sa;

	(void)cls;
	if (r == NULL)
		return 0;
	if (id == RA_VERSION)
		return (jint)X509_REQ_get_version(r->req);
	if (id == RA_SIGNALGO) {
		sa = r->is_signed ? sig_algo_by_nid(X509_REQ_get_signature_nid(r->req)) : NULL;
		return sa != NULL ? sa->id : 0;
	}
	throw_pki(env, "not an integer attribute of a request: %d", id);
	return 0;
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_CertReq_getPublicKey(JNIEnv *env, jclass cls, jlong h)
{
	req_rec *r = H2P(req_rec, h); /* 0 for a freed request: Java declares no exception */

	(void)env;
	(void)cls;
	return r != NULL ? pub_new_handle(X509_REQ_get0_pubkey(r->req)) : 0;
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_CertReq_getStringAttribute(JNIEnv *env,
		jclass cls, jlong h, jint id)
{
	req_rec *r = req_of(env, h);
	X509_NAME *name;
	jbyteArray a;
	char *s;
	int nid;

	(void)cls;
	if (r == NULL)
		return NULL;
	name = X509_REQ_get_subject_name(r->req);
	if (id == RA_SUBJECT) {
		s = name_to_text(name);
		a = str_to_jbytes(env, s ? s : "");
		free(s);
		return a;
	}
	if ((nid = part_nid(id)) == NID_undef) {
		throw_pki(env, "not a string attribute of a request: %d", id);
		return NULL;
	}
	/* a name part: every value, in the order of the subject */
	a = name_part_values(env, name, nid);
	if (a == NULL)
		throw_pki(env, "the request's subject has no %s", OBJ_nid2sn(nid));
	return a;
}

/* Puts values (in this order) in place of every entry of nid, at the place of its kind. */
static int name_set_part(X509_NAME *name, int nid, const char **vals, int n)
{
	int i, loc = 0, rank = part_rank(nid);

	while ((i = X509_NAME_get_index_by_NID(name, nid, -1)) >= 0)
		X509_NAME_ENTRY_free(X509_NAME_delete_entry(name, i));
	for (i = 0; i < X509_NAME_entry_count(name); i++) {
		int r = part_rank(OBJ_obj2nid(X509_NAME_ENTRY_get_object(X509_NAME_get_entry(name, i))));
		if (r >= 0 && r <= rank)
			loc = i + 1;
	}
	for (i = 0; i < n; i++)
		if (!X509_NAME_add_entry_by_NID(name, nid, MBSTRING_UTF8, (const unsigned char *)vals[i],
				-1, loc + i, 0))
			return 0;
	return 1;
}

/* Reads a name from text: RFC 2253 ("CN=a,O=b,C=CN", most significant last) or the
 * slash form ("/C=CN/O=b/CN=a"). Escapes with a backslash are taken. */
static X509_NAME *name_from_text(const char *text)
{
	X509_NAME *name = X509_NAME_new();
	char *buf = malloc(strlen(text) + 1), *keys[64], *vals[64];
	int n = 0, slash = text[0] == '/', i;
	const char *p = slash ? text + 1 : text;
	char *o = buf, *start = buf, *eq = NULL;

	if (name == NULL || buf == NULL)
		goto bad;
	for (;; p++) {
		char ch = *p;
		if (ch == '\\' && p[1] != 0) {
			*o++ = *++p;
			continue;
		}
		if (ch == '=' && eq == NULL) {
			*o++ = 0;
			eq = o;
			continue;
		}
		if (ch == 0 || (slash ? ch == '/' : (ch == ',' || ch == '+' || ch == ';'))) {
			*o++ = 0;
			if (eq == NULL || n == 64) {
				if (ch == 0 && eq == NULL && *start == 0 && n > 0)
					break; /* a trailing separator */
				goto bad;
			}
			keys[n] = start;
			vals[n++] = eq;
			start = o;
			eq = NULL;
			if (ch == 0)
				break;
			continue;
		}
		*o++ = ch;
	}
	for (i = 0; i < n; i++) {
		int k = slash ? i : n - 1 - i;
		char *key = keys[k], *v = vals[k], *e;
		while (*key == ' ')
			key++;
		for (e = key + strlen(key); e > key && e[-1] == ' ';)
			*--e = 0;
		while (*v == ' ')
			v++;
		for (e = v + strlen(v); e > v && e[-1] == ' ';)
			*--e = 0;
		if (strcasecmp(key, "E") == 0 || strcasecmp(key, "EMAIL") == 0)
			key = "emailAddress";
		else if (strcasecmp(key, "S") == 0)
			key = "ST";
		if (!X509_NAME_add_entry_by_txt(name, key, MBSTRING_UTF8, (unsigned char *)v, -1, -1, 0))
			goto bad;
	}
	if (n == 0)
		goto bad;
	free(buf);
	return name;
bad:
	free(buf);
	X509_NAME_free(name);
	return NULL;
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_CertReq_setStringAttribute(JNIEnv *env, jclass cls,
		jlong h, jint id, jbyteArray value)
{
	req_rec *r = req_of(env, h);
	size_t len = 0, pos;
	unsigned char *v;
	const char *vals[64];
	X509_NAME *name = NULL;
	int nid, n = 0, ok = 0;

	(void)cls;
	if (r == NULL)
		return;
	if (value == NULL) {
		throw_pki(env, "null value");
		return;
	}
	v = jbytes_dup(env, value, &len);
	if (id == RA_SUBJECT) {
		name = name_from_text((char *)v);
		ok = name != NULL;
	} else if ((nid = part_nid(id)) != NID_undef) {
		name = X509_NAME_dup(X509_REQ_get_subject_name(r->req));
		if (id == RA_MULTI_OU || id == RA_MULTI_CN) {
			/* a multi-value list, written last (parent) value first: the order of the subject */
			for (pos = 0; pos < len && v[pos] != 0 && n < 64; pos += strlen((char *)v + pos) + 1)
				vals[n++] = (char *)v + pos;
		} else {
			vals[n++] = (char *)v;
		}
		ok = name != NULL && n > 0 && name_set_part(name, nid, vals, n);
	} else {
		free(v);
		throw_pki(env, "attribute %d of a request cannot be set", id);
		return;
	}
	/* X509_REQ_set_subject_name marks the request changed, so that it is encoded anew */
	if (ok)
		ok = X509_REQ_set_subject_name(r->req, name);
	X509_NAME_free(name);
	free(v);
	if (!ok)
		throw_ossl(env, "bad subject value");
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_CertReq_setSubjectEncode(JNIEnv *env, jclass cls,
		jlong h, jbyteArray buf)
{
	req_rec *r = req_of(env, h);
	size_t len = 0;
	unsigned char *der;
	const unsigned char *p;
	X509_NAME *name;

	(void)cls;
	if (r == NULL)
		return;
	der = jbytes_dup(env, buf, &len);
	p = der;
	name = der ? d2i_X509_NAME(NULL, &p, (long)len) : NULL;
	if (name == NULL || !X509_REQ_set_subject_name(r->req, name))
		throw_ossl(env, "bad subject encoding");
	X509_NAME_free(name);
	free(der);
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_CertReq_getSubjectEncode(JNIEnv *env,
		jclass cls, jlong h)
{
	req_rec *r = req_of(env, h);
	unsigned char *der = NULL;
	jbyteArray a;
	int n;

	(void)cls;
	if (r == NULL)
		return NULL;
	if ((n = i2d_X509_NAME(X509_REQ_get_subject_name(r->req), &der)) <= 0) {
		throw_ossl(env, "subject encoding failed");
		return NULL;
	}
	a = to_jbytes(env, der, (size_t)n);
	OPENSSL_free(der);
	return a;
}

static jbyteArray req_der(JNIEnv *env, X509_REQ *req)
{
	unsigned char *der = NULL;
	jbyteArray a;
	int n;

	if ((n = i2d_X509_REQ(req, &der)) <= 0) {
		throw_ossl(env, "request encoding failed");
		return NULL;
	}
	a = to_jbytes(env, der, (size_t)n);
	OPENSSL_free(der);
	return a;
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_CertReq_sign(JNIEnv *env, jclass cls,
		jlong h, jlong hkp, jint algo)
{
	req_rec *r = req_of(env, h);
	kp_rec *kp;
	EVP_PKEY *pk;
	const sig_algo *sa = sig_algo_by_id(algo);
	EVP_MD_CTX *mctx;
	EVP_PKEY_CTX *pctx;
	int ok;

	(void)cls;
	if (r == NULL || (kp = kp_of(env, hkp)) == NULL)
		return NULL;
	if (sa == NULL || sa->sig_nid == 0 || sa->key_algo != pkey_algo(kp->pkey) ||
			(sa->key_algo == KEY_ECC && sa->sm2 != pkey_is_sm2(kp->pkey))) {
		throw_pki(env, "signature algorithm %d does not fit the key pair or a request", algo);
		return NULL;
	}
	if ((pk = kp_private(env, kp)) == NULL)
		return NULL;
	if (!X509_REQ_set_pubkey(r->req, pk) || !X509_REQ_set_version(r->req, 0)) {
		throw_ossl(env, "request public key");
		return NULL;
	}
	/* the PKEY_CTX carries SM2's default id for the Z value */
	mctx = EVP_MD_CTX_new();
	pctx = pkey_ctx(pk);
	EVP_MD_CTX_set_pkey_ctx(mctx, pctx);
	ok = EVP_DigestSignInit(mctx, NULL, md_by_id(sa->hash), NULL, pk) > 0 &&
			X509_REQ_sign_ctx(r->req, mctx) > 0;
	EVP_MD_CTX_free(mctx);
	EVP_PKEY_CTX_free(pctx);
	if (!ok) {
		throw_ossl(env, "signing the request failed");
		return NULL;
	}
	r->is_signed = 1;
	return req_der(env, r->req);
}

JNIEXPORT jboolean JNICALL Java_net_belrerix_pki_CertReq_verify(JNIEnv *env, jclass cls, jlong h)
{
	req_rec *r = H2P(req_rec, h); /* false for a freed request: Java declares no exception */
	EVP_PKEY *pk;
	ASN1_OCTET_STRING *id;
	int ok;

	(void)env;
	(void)cls;
	if (r == NULL)
		return JNI_FALSE;
	pk = X509_REQ_get0_pubkey(r->req);
	if (!r->is_signed || pk == NULL) {
		ERR_clear_error();
		return JNI_FALSE;
	}
	if (pkey_is_sm2(pk)) {
		/* SM2's default id; a request that OpenSSL 3.0 signed with no id passes too */
		id = ASN1_OCTET_STRING_new();
		ASN1_OCTET_STRING_set(id, (const unsigned char *)SM2_DEFAULT_ID, strlen(SM2_DEFAULT_ID));
		X509_REQ_set0_distinguishing_id(r->req, id);
		ok = X509_REQ_verify(r->req, pk) > 0;
		X509_REQ_set0_distinguishing_id(r->req, NULL);
		if (!ok)
			ok = X509_REQ_verify(r->req, pk) > 0;
	} else {
		ok = X509_REQ_verify(r->req, pk) > 0;
	}
	ERR_clear_error();
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_CertReq_getEncode(JNIEnv *env, jclass cls,
		jlong h)
{
	req_rec *r = req_of(env, h);

	(void)cls;
	if (r == NULL)
		return NULL;
	if (!r->is_signed) {
		throw_pki(env, "the request is not signed");
		return NULL;
	}
	return req_der(env, r->req);
}
