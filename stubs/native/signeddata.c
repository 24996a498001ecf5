/*
 * Part of the stand-in for the vendor's native library libBelrerixJCrypto, built on OpenSSL 3.
 * It is not that library: it does the real cryptography with libcrypto (see ../../README.md).
 *
 * signeddata.c: the natives of net.belrerix.pki.SignedData (OpenSSL CMS).
 */
#include "common.h"
#include "net_belrerix_pki_SignedData.h"

/* ==== signing, verifying, co-signing, countersigning (part 5) ==== */
#include <stdlib.h>
#include <string.h>
#include <openssl/cms.h>
#include <openssl/ess.h>

/* Selectors of SignedData.get/set*Attribute (the time-stamp ones 12, 15..18 are part 6's). */
#define SD_SIGNER_COUNT 1
#define SD_DETACHED 2
#define SD_SIGN_ALGO 3
#define SD_USE_SIGNINGTIME 4
#define SD_HAS_CONTENT_INFO 5
#define SD_USE_KEYID 6
#define SD_INCLUDE_CERT 7
#define SD_KEEP_TBS 8
#define SD_USE_SIGNINGCERT 9
#define SD_SIGNINGCERT_HASH 10
#define SD_SIGNINGTIME 11
#define SD_CONTENT_OID 13
#define SD_VERIFY_VALIDITY 14
#define SD_COUNTERSIGNATURE_COUNT 19
#define SD_USE_PKCS7 25

#define SD_INCLUDE_NONE 1
#define SD_INCLUDE_SELF 2
#define SD_INCLUDE_CERTPATH 3
#define SD_INCLUDE_CERTPATHWITHROOT 4

/* A signer set by setSignCertificate, with its options. */
typedef struct {
	X509 *cert;
	kp_rec *kp;                /* NULL when no key pair was found (then it can only verify) */
	int algo;                  /* Signature.* id; 0: the key's default */
	int use_time;              /* signingTime attribute */
	int use_keyid;             /* subjectKeyIdentifier as signer id */
	int use_signcert;          /* ESS signingCertificateV2 attribute */
	int signcert_hash;         /* its Hash.* id */
} sd_signer;

/*
 * The SignedData handle, for part 6 (time stamps) too: sd_of(env, h) gives it. `cms` is the package
 * read by verify (or made by coSign/countersign), its signers CMS_get0_SignerInfos(cms) in index
 * order (sd_pkg_signer); `buf` holds the content signInit/signUpdate collected. Helpers below:
 * sd_make (a signed CMS_ContentInfo from content and the settings), sd_encode (writes a package,
 * with or without the ContentInfo wrapper), sd_find_cert (the certificate a SignerInfo names),
 * sd_verify_pkg (reads and verifies a package into `cms`).
 */
typedef struct {
	int sign;                  /* newSignedData(sign) */
	dev_rec *dev;              /* setDevice, or NULL: the stand-in's devices */
	sd_signer defaults;        /* per-signer options set with index -1 */
	sd_signer *signers;
	int nsigners;
	int detached, content_info, include_cert, keep_tbs, use_pkcs7, verify_validity;
	char *content_oid;         /* NULL: id-data */
	STACK_OF(X509) *certs;     /* addCertificate */
	/* streaming */
	BIO *buf;                  /* content (signing, detached verifying) or package (verifying) */
	unsigned char *sig;        /* detachedVerifyInit's package */
	size_t siglen;
	int stream_state;          /* verifyUpdate: 0 incomplete, 1 verified, 2 failed */
	char why[256];             /* why the last verification failed */
	/* the package read */
	CMS_ContentInfo *cms;
	int cms_wrapped;           /* it had the ContentInfo wrapper */
	int verified;
	unsigned char *tbs;        /* its content, when known (attached, or detached with keepTbs) */
	size_t tbslen;
} sd_rec;

static sd_rec *sd_of(JNIEnv *env, jlong h)
{
	return bad_handle(env, h, "SignedData") ? NULL : H2P(sd_rec, h);
}

static void sd_signer_clear(sd_signer *s)
{
	X509_free(s->cert);
	kp_unref(s->kp);
}

static void sd_set_package(sd_rec *sd, CMS_ContentInfo *cms, int wrapped)
{
	CMS_ContentInfo_free(sd->cms);
	sd->cms = cms;
	sd->cms_wrapped = wrapped;
	sd->verified = 0;
	free(sd->tbs);
	sd->tbs = NULL;
	sd->tbslen = 0;
}

static jbyteArray sd_empty(JNIEnv *env)
{
	return (*env)->NewByteArray(env, 0);
}

/* ---- DER: the ContentInfo wrapper, SignerInfos ---- */

static const unsigned char OID_SIGNED_DATA[] = {0x06, 0x09, 0x2a, 0x86, 0x48, 0x86, 0xf7, 0x0d, 0x01, 0x07, 0x02};
static const unsigned char OID_DATA[] = {0x06, 0x09, 0x2a, 0x86, 0x48, 0x86, 0xf7, 0x0d, 0x01, 0x07, 0x01};

/* Reads a header: *hl its length, *cl the content length (-1: indefinite).
 * 0 ok, 1 more bytes needed, -1 bad. */
static int der_hdr(const unsigned char *p, size_t n, size_t *hl, long *cl)
{
	size_t i, k;

	if (n < 2)
		return 1;
	if ((p[0] & 0x1f) == 0x1f)
		return -1;
	if (p[1] < 0x80 || p[1] == 0x80) {
		*hl = 2;
		*cl = p[1] == 0x80 ? -1 : p[1];
		return 0;
	}
	k = p[1] & 0x7f;
	if (k > 4)
		return -1;
	if (n < 2 + k)
		return 1;
	*cl = 0;
	for (i = 0; i < k; i++)
		*cl = (*cl << 8) | p[2 + i];
	*hl = 2 + k;
	return 0;
}

/* Writes a header (out NULL: only counts); returns its length. */
static size_t der_put_hdr(unsigned char *out, int tag, size_t len)
{
	size_t n = 0, k;

	if (len < 0x80) {
		if (out) {
			out[0] = (unsigned char)tag;
			out[1] = (unsigned char)len;
		}
		return 2;
	}
	for (k = len; k > 0; k >>= 8)
		n++;
	if (out) {
		out[0] = (unsigned char)tag;
		out[1] = (unsigned char)(0x80 | n);
		for (k = 0; k < n; k++)
			out[2 + k] = (unsigned char)(len >> (8 * (n - 1 - k)));
	}
	return 2 + n;
}

/* The element at p (n bytes): its whole length, or 0 when bad or indefinite. */
static size_t der_elem(const unsigned char *p, size_t n)
{
	size_t hl;
	long cl;

	if (der_hdr(p, n, &hl, &cl) != 0 || cl < 0 || hl + (size_t)cl > n)
		return 0;
	return hl + (size_t)cl;
}

/* The content of the ContentInfo in der: where the SignedData starts and its length. */
static int der_unwrap(const unsigned char *der, size_t n, const unsigned char **in, size_t *inlen)
{
	size_t hl, e;
	long cl;

	if (der_hdr(der, n, &hl, &cl) != 0 || cl < 0)
		return 0;
	der += hl;
	n -= hl;
	if ((e = der_elem(der, n)) == 0 || der[0] != 0x06)
		return 0;
	der += e;
	n -= e;
	if (der_hdr(der, n, &hl, &cl) != 0 || der[0] != 0xa0 || cl < 0 || hl + (size_t)cl > n)
		return 0;
	*in = der + hl;
	*inlen = (size_t)cl;
	return 1;
}

/* A ContentInfo (signedData) around a SignedData; malloc'd. */
static unsigned char *der_wrap(const unsigned char *sd, size_t n, size_t *outlen)
{
	size_t inner = der_put_hdr(NULL, 0xa0, n) + n;
	size_t body = sizeof(OID_SIGNED_DATA) + inner;
	size_t total = der_put_hdr(NULL, 0x30, body) + body;
	unsigned char *out = malloc(total), *p = out;

	if (out == NULL)
		return NULL;
	p += der_put_hdr(p, 0x30, body);
	memcpy(p, OID_SIGNED_DATA, sizeof(OID_SIGNED_DATA));
	p += sizeof(OID_SIGNED_DATA);
	p += der_put_hdr(p, 0xa0, n);
	memcpy(p, sd, n);
	*outlen = total;
	return out;
}

/* The first SignerInfo of a ContentInfo (signedData) in DER: the first element of the second SET
 * (digestAlgorithms, then signerInfos) in the SignedData. */
static int der_first_signerinfo(const unsigned char *der, size_t n, const unsigned char **si, size_t *silen)
{
	const unsigned char *p;
	size_t len, hl, e;
	long cl;
	int sets = 0;

	if (!der_unwrap(der, n, &p, &len) || der_hdr(p, len, &hl, &cl) != 0 || cl < 0)
		return 0;
	p += hl;
	len = (size_t)cl;
	while (len > 0 && (e = der_elem(p, len)) != 0) {
		if (p[0] == 0x31 && ++sets == 2) {
			der_hdr(p, len, &hl, &cl);
			*si = p + hl;
			*silen = der_elem(p + hl, (size_t)cl);
			return *silen > 0;
		}
		p += e;
		len -= e;
	}
	return 0;
}

/* A SignedData around one SignerInfo (DER) and its certificates, parsed: how countersignatures
 * are read with the CMS functions. */
static CMS_ContentInfo *sd_wrap_signerinfo(const unsigned char *si, size_t silen)
{
	static const unsigned char head[] = {0x02, 0x01, 0x01, 0x31, 0x00, 0x30, 0x0b};
	size_t body = sizeof(head) + sizeof(OID_DATA) + der_put_hdr(NULL, 0x31, silen) + silen;
	size_t total = der_put_hdr(NULL, 0x30, body) + body, cilen;
	unsigned char *sd = malloc(total), *p = sd, *ci;
	const unsigned char *q;
	CMS_ContentInfo *cms = NULL;

	if (sd == NULL)
		return NULL;
	p += der_put_hdr(p, 0x30, body);
	memcpy(p, head, sizeof(head));
	p += sizeof(head);
	memcpy(p, OID_DATA, sizeof(OID_DATA));
	p += sizeof(OID_DATA);
	p += der_put_hdr(p, 0x31, silen);
	memcpy(p, si, silen);
	ci = der_wrap(sd, total, &cilen);
	if (ci != NULL) {
		q = ci;
		cms = d2i_CMS_ContentInfo(NULL, &q, (long)cilen);
	}
	free(ci);
	free(sd);
	return cms;
}

/* Reads a package: a ContentInfo, or a bare SignedData. Throws and gives NULL when unreadable. */
static CMS_ContentInfo *sd_parse(JNIEnv *env, const unsigned char *der, size_t n, int *wrapped)
{
	CMS_ContentInfo *cms = NULL;
	const unsigned char *p = der;
	unsigned char *ci = NULL;
	size_t hl, cilen;
	long cl;

	if (der_hdr(der, n, &hl, &cl) == 0 && der[0] == 0x30 && n > hl) {
		*wrapped = der[hl] == 0x06;
		if (*wrapped) {
			cms = d2i_CMS_ContentInfo(NULL, &p, (long)n);
		} else if ((ci = der_wrap(der, n, &cilen)) != NULL) {
			p = ci;
			cms = d2i_CMS_ContentInfo(NULL, &p, (long)cilen);
			free(ci);
		}
	}
	if (cms != NULL && OBJ_obj2nid(CMS_get0_type(cms)) != NID_pkcs7_signed) {
		CMS_ContentInfo_free(cms);
		cms = NULL;
	}
	if (cms == NULL)
		throw_ossl(env, "not a SignedData package");
	return cms;
}

/* Writes a package out, with or without the ContentInfo wrapper. */
static jbyteArray sd_encode(JNIEnv *env, CMS_ContentInfo *cms, int wrapped)
{
	unsigned char *der = NULL;
	const unsigned char *p;
	size_t len;
	int n = i2d_CMS_ContentInfo(cms, &der);
	jbyteArray out = NULL;

	if (n <= 0) {
		throw_ossl(env, "encoding the package");
		return NULL;
	}
	if (wrapped)
		out = to_jbytes(env, der, (size_t)n);
	else if (der_unwrap(der, (size_t)n, &p, &len))
		out = to_jbytes(env, p, len);
	else
		throw_pki(env, "encoding the package");
	OPENSSL_free(der);
	return out;
}

/* ---- algorithms, keys, certificates ---- */

static int sd_default_algo(EVP_PKEY *pk)
{
	if (pkey_algo(pk) == KEY_RSA)
		return 4;              /* SHA256WITHRSA */
	if (pkey_is_sm2(pk))
		return 25;             /* SM3WITHSM2 */
	return pkey_algo(pk) == KEY_ECC ? 18 : 0; /* ECDSAWITHSHA256 */
}

/* The digest for a signer's algorithm (algo 0: the key's default); throws when it does not fit. */
static const EVP_MD *sd_md_for(JNIEnv *env, int algo, EVP_PKEY *pk)
{
	const sig_algo *a = sig_algo_by_id(algo ? algo : sd_default_algo(pk));
	int sm2 = pkey_is_sm2(pk);

	if (a == NULL || a->hash == 0 || a->hash == HASH_MD5SHA1 || a->key_algo != pkey_algo(pk) ||
			(a->key_algo == KEY_ECC && a->sm2 != sm2) || (sm2 && a->hash != HASH_SM3)) {
		throw_pki(env, "signature algorithm %d does not fit the key or CMS", algo);
		return NULL;
	}
	return md_by_id(a->hash);
}

/* The Signature.* id of a SignerInfo in a package. */
static int sd_algo_of(CMS_SignerInfo *si)
{
	X509_ALGOR *dig, *sig;
	X509 *x = NULL;
	int hash, pknid = NID_undef, dnid, snid, key, sm2, id;
	const sig_algo *a;

	CMS_SignerInfo_get0_algs(si, NULL, &x, &dig, &sig);
	hash = md_id_by_nid(OBJ_obj2nid(dig->algorithm));
	snid = OBJ_obj2nid(sig->algorithm);
	if (!OBJ_find_sigid_algs(snid, &dnid, &pknid))
		pknid = snid;
	sm2 = pknid == NID_sm2 || (x != NULL && pkey_is_sm2(X509_get0_pubkey(x)));
	key = pknid == NID_rsaEncryption ? KEY_RSA : pknid == NID_X9_62_id_ecPublicKey || sm2 ? KEY_ECC : 0;
	for (id = 1; id <= 32; id++) {
		if ((id >= 7 && id <= 12) || id == 21 || id == 24 || id == 32)
			continue;      /* no NOHASHID forms in CMS */
		a = sig_algo_by_id(id);
		if (a != NULL && a->key_algo == key && a->hash == hash && a->sm2 == sm2)
			return id;
	}
	return 0;
}

/* A public key for SM2 work (an EC key on the SM2 curve becomes an SM2 key); new reference. */
static EVP_PKEY *sd_pub(X509 *x)
{
	EVP_PKEY *pk = X509_get0_pubkey(x);
	unsigned char *der = NULL;
	int n;

	if (pk == NULL)
		return NULL;
	if (!pkey_is_sm2(pk) || EVP_PKEY_is_a(pk, "SM2")) {
		EVP_PKEY_up_ref(pk);
		return pk;
	}
	n = i2d_PUBKEY(pk, &der);
	pk = n > 0 ? pkey_from_public_der(der, (size_t)n) : NULL;
	OPENSSL_free(der);
	return pk;
}

static int sd_valid_now(X509 *x)
{
	return X509_cmp_current_time(X509_get0_notBefore(x)) < 0 &&
		X509_cmp_current_time(X509_get0_notAfter(x)) > 0;
}

/* The signed attributes as their DER SET, sorted (signing) or as they stand (verifying). */
static int der_cmp(const void *a, const void *b)
{
	const unsigned char *const *x = a, *const *y = b;
	size_t lx = der_elem(*x, 1 << 30), ly = der_elem(*y, 1 << 30);
	int c = memcmp(*x, *y, lx < ly ? lx : ly);

	return c != 0 ? c : (lx > ly) - (lx < ly);
}

static unsigned char *sd_attrs_der(CMS_SignerInfo *si, int sort, size_t *outlen)
{
	int n = CMS_signed_get_attr_count(si), i;
	unsigned char **enc, *out = NULL, *p;
	size_t total = 0;

	if (n <= 0 || (enc = calloc((size_t)n, sizeof(*enc))) == NULL)
		return NULL;
	for (i = 0; i < n; i++) {
		int l = i2d_X509_ATTRIBUTE(CMS_signed_get_attr(si, i), &enc[i]);
		if (l <= 0)
			goto done;
		total += (size_t)l;
	}
	if (sort)
		qsort(enc, (size_t)n, sizeof(*enc), der_cmp);
	*outlen = der_put_hdr(NULL, 0x31, total) + total;
	if ((out = malloc(*outlen)) == NULL)
		goto done;
	p = out + der_put_hdr(out, 0x31, total);
	for (i = 0; i < n; i++) {
		size_t l = der_elem(enc[i], total);
		memcpy(p, enc[i], l);
		p += l;
	}
done:
	for (i = 0; i < n; i++)
		OPENSSL_free(enc[i]);
	free(enc);
	return out;
}

/* A DigestSign/DigestVerify context; SM2 gets its default id. */
static EVP_MD_CTX *sd_md_ctx(EVP_PKEY *pk, const EVP_MD *md, int sign)
{
	EVP_MD_CTX *mctx = EVP_MD_CTX_new();
	EVP_PKEY_CTX *pctx = NULL;
	int ok;

	if (mctx == NULL)
		return NULL;
	ok = sign ? EVP_DigestSignInit_ex(mctx, &pctx, EVP_MD_get0_name(md), NULL, NULL, pk, NULL)
		: EVP_DigestVerifyInit_ex(mctx, &pctx, EVP_MD_get0_name(md), NULL, NULL, pk, NULL);
	if (ok > 0 && pkey_is_sm2(pk))
		ok = EVP_PKEY_CTX_set1_id(pctx, SM2_DEFAULT_ID, strlen(SM2_DEFAULT_ID));
	if (ok <= 0) {
		EVP_MD_CTX_free(mctx);
		return NULL;
	}
	return mctx;
}

/* Signs a SignerInfo's signed attributes by hand (after changing them, and for SM2's id). */
static int sd_sign_attrs(CMS_SignerInfo *si, EVP_PKEY *pk, const EVP_MD *md)
{
	size_t dl = 0, sl = 0;
	unsigned char *der = sd_attrs_der(si, 1, &dl), *sig = NULL;
	EVP_MD_CTX *mctx = der ? sd_md_ctx(pk, md, 1) : NULL;
	int ok = mctx != NULL && EVP_DigestSign(mctx, NULL, &sl, der, dl) > 0 &&
		(sig = malloc(sl)) != NULL && EVP_DigestSign(mctx, sig, &sl, der, dl) > 0 &&
		ASN1_STRING_set(CMS_SignerInfo_get0_signature(si), sig, (int)sl);

	EVP_MD_CTX_free(mctx);
	free(der);
	free(sig);
	return ok;
}

static int sd_verify_attrs(CMS_SignerInfo *si, EVP_PKEY *pk, const EVP_MD *md)
{
	size_t dl = 0;
	unsigned char *der = sd_attrs_der(si, 0, &dl);
	EVP_MD_CTX *mctx = der && md ? sd_md_ctx(pk, md, 0) : NULL;
	ASN1_OCTET_STRING *sig = CMS_SignerInfo_get0_signature(si);
	int ok = mctx != NULL && EVP_DigestVerify(mctx, sig->data, (size_t)sig->length, der, dl) == 1;

	EVP_MD_CTX_free(mctx);
	free(der);
	ERR_clear_error();
	return ok;
}

static const EVP_MD *sd_si_md(CMS_SignerInfo *si)
{
	X509_ALGOR *dig;

	CMS_SignerInfo_get0_algs(si, NULL, NULL, &dig, NULL);
	return EVP_get_digestbyobj(dig->algorithm);
}

static int sd_add_time(CMS_SignerInfo *si)
{
	ASN1_TIME *t;
	int ok;

	if (CMS_signed_get_attr_by_NID(si, NID_pkcs9_signingTime, -1) >= 0)
		return 1;
	t = X509_gmtime_adj(NULL, 0);
	ok = t != NULL && CMS_signed_add1_attr_by_NID(si, NID_pkcs9_signingTime, t->type, t, -1);
	ASN1_TIME_free(t);
	return ok;
}

/* Adds the messageDigest of data (and the content type, when given), signing time, and signs. */
static int sd_finish_signer(CMS_SignerInfo *si, EVP_PKEY *pk, const EVP_MD *md, const unsigned char *data,
		size_t len, const ASN1_OBJECT *ctype, int use_time)
{
	unsigned char dg[EVP_MAX_MD_SIZE];
	unsigned int dl;

	return EVP_Digest(data, len, dg, &dl, md, NULL) &&
		CMS_signed_add1_attr_by_NID(si, NID_pkcs9_messageDigest, V_ASN1_OCTET_STRING, dg, (int)dl) &&
		(ctype == NULL || CMS_signed_add1_attr_by_NID(si, NID_pkcs9_contentType, V_ASN1_OBJECT, ctype, -1)) &&
		(!use_time || sd_add_time(si)) && sd_sign_attrs(si, pk, md);
}

/* The ESS signingCertificateV2 attribute for the signer certificate. */
static int sd_add_signing_cert(CMS_SignerInfo *si, X509 *x, int hash)
{
	ESS_SIGNING_CERT_V2 *sc = OSSL_ESS_signing_cert_v2_new_init(md_by_id(hash), x, NULL, 1);
	unsigned char *der = NULL;
	int n = sc ? i2d_ESS_SIGNING_CERT_V2(sc, &der) : 0;
	int ok = n > 0 && CMS_signed_add1_attr_by_NID(si, NID_id_smime_aa_signingCertificateV2,
			V_ASN1_SEQUENCE, der, n);

	ESS_SIGNING_CERT_V2_free(sc);
	OPENSSL_free(der);
	return ok;
}

/* The hash of the first ESSCertIDv2 of the attribute (absent: its default SHA256), 0 if none. */
static int sd_signing_cert_hash(CMS_SignerInfo *si)
{
	int i = CMS_signed_get_attr_by_NID(si, NID_id_smime_aa_signingCertificateV2, -1);
	ASN1_TYPE *t;
	const unsigned char *p;
	size_t n, hl, k;
	long cl;
	X509_ALGOR *alg;
	int id;

	if (i < 0)
		return CMS_signed_get_attr_by_NID(si, NID_id_smime_aa_signingCertificate, -1) >= 0 ? HASH_SHA1 : 0;
	t = X509_ATTRIBUTE_get0_type(CMS_signed_get_attr(si, i), 0);
	if (t == NULL || t->type != V_ASN1_SEQUENCE)
		return 0;
	p = t->value.sequence->data;
	n = (size_t)t->value.sequence->length;
	for (k = 0; k < 3; k++) { /* SigningCertificateV2, certs, the first ESSCertIDv2 */
		if (der_hdr(p, n, &hl, &cl) != 0 || p[0] != 0x30 || cl < 0 || hl + (size_t)cl > n)
			return 0;
		p += hl;
		n = (size_t)cl;
	}
	if (n == 0 || p[0] != 0x30)
		return HASH_SHA256;
	alg = d2i_X509_ALGOR(NULL, &p, (long)n);
	id = alg ? md_id_by_nid(OBJ_obj2nid(alg->algorithm)) : 0;
	X509_ALGOR_free(alg);
	return id;
}

/* A signing certificate attribute, when there is one, must name the signer's certificate. */
static int sd_check_signing_cert(CMS_SignerInfo *si, X509 *x)
{
	int i = CMS_signed_get_attr_by_NID(si, NID_id_smime_aa_signingCertificateV2, -1);
	ASN1_TYPE *t;
	const unsigned char *p;
	ESS_SIGNING_CERT_V2 *sc;
	STACK_OF(X509) *chain;
	int ok;

	if (i < 0)
		return 1;
	t = X509_ATTRIBUTE_get0_type(CMS_signed_get_attr(si, i), 0);
	if (t == NULL || t->type != V_ASN1_SEQUENCE)
		return 0;
	p = t->value.sequence->data;
	sc = d2i_ESS_SIGNING_CERT_V2(NULL, &p, t->value.sequence->length);
	chain = sk_X509_new_null();
	sk_X509_push(chain, x);
	ok = sc != NULL && OSSL_ESS_check_signing_certs(NULL, sc, chain, 1) > 0;
	sk_X509_free(chain);
	ESS_SIGNING_CERT_V2_free(sc);
	ERR_clear_error();
	return ok;
}

/* The issuers of x from the ca and root stores (the root itself only with_root). */
static void sd_add_path(CMS_ContentInfo *cms, X509 *x, int with_root)
{
	STACK_OF(X509) *cas = stores_collect("ca"), *roots = stores_collect("root");
	X509 *cur = x, *iss;
	int depth;

	for (depth = 0; depth < 16 && X509_check_issued(cur, cur) != X509_V_OK; depth++) {
		if ((iss = issuer_in(cas, cur)) == NULL && (iss = issuer_in(roots, cur)) == NULL)
			break;
		if (with_root || X509_check_issued(iss, iss) != X509_V_OK)
			CMS_add1_cert(cms, iss);
		cur = iss;
	}
	sk_X509_pop_free(cas, X509_free);
	sk_X509_pop_free(roots, X509_free);
	ERR_clear_error();
}

/* ---- signing ---- */

/* The private key of a signer (device login checked), or NULL after throwing. */
static EVP_PKEY *sd_key(JNIEnv *env, sd_signer *s)
{
	if (s->kp == NULL) {
		throw_pki(env, "no key pair for the signer certificate");
		return NULL;
	}
	return kp_private(env, s->kp);
}

/* Adds a signer to cms (not yet signed: CMS_PARTIAL) with its attributes and certificates. */
static CMS_SignerInfo *sd_add_signer(JNIEnv *env, sd_rec *sd, CMS_ContentInfo *cms, sd_signer *s,
		EVP_PKEY **pkout, const EVP_MD **mdout)
{
	unsigned int fl = CMS_PARTIAL | CMS_BINARY | CMS_NOSMIMECAP;
	EVP_PKEY *pk = sd_key(env, s);
	const EVP_MD *md = pk ? sd_md_for(env, s->algo, pk) : NULL;
	CMS_SignerInfo *si;
	X509_ALGOR *alg;

	if (md == NULL)
		return NULL;
	if (sd->verify_validity && !sd_valid_now(s->cert)) {
		throw_pki(env, "the signer certificate is not valid now");
		return NULL;
	}
	if (s->use_keyid && !sd->use_pkcs7)
		fl |= CMS_USE_KEYID;   /* PKCS#7 knows issuer and serial number only */
	if (sd->include_cert == SD_INCLUDE_NONE)
		fl |= CMS_NOCERTS;
	if (pkey_is_sm2(pk))
		fl |= CMS_KEY_PARAM;
	si = CMS_add1_signer(cms, s->cert, pk, md, fl);
	if (si == NULL) {
		throw_ossl(env, "adding the signer");
		return NULL;
	}
	if (pkey_is_sm2(pk)) { /* OpenSSL 3.0 sets neither the id nor SM2's algorithm identifier */
		EVP_PKEY_CTX_set1_id(CMS_SignerInfo_get0_pkey_ctx(si), SM2_DEFAULT_ID, strlen(SM2_DEFAULT_ID));
		CMS_SignerInfo_get0_algs(si, NULL, NULL, NULL, &alg);
		X509_ALGOR_set0(alg, OBJ_nid2obj(NID_SM2_with_SM3), V_ASN1_UNDEF, NULL);
	}
	if (s->use_signcert && !sd_add_signing_cert(si, s->cert, s->signcert_hash)) {
		throw_ossl(env, "adding the signing certificate attribute");
		return NULL;
	}
	if (sd->include_cert >= SD_INCLUDE_CERTPATH)
		sd_add_path(cms, s->cert, sd->include_cert == SD_INCLUDE_CERTPATHWITHROOT);
	*pkout = pk;
	*mdout = md;
	return si;
}

static void sd_add_extra_certs(sd_rec *sd, CMS_ContentInfo *cms)
{
	int i;

	if (sd->include_cert != SD_INCLUDE_NONE)
		for (i = 0; i < sk_X509_num(sd->certs); i++)
			CMS_add1_cert(cms, sk_X509_value(sd->certs, i));
	ERR_clear_error();
}

/* A signed package over the content by all signers set; NULL after throwing. */
static CMS_ContentInfo *sd_make(JNIEnv *env, sd_rec *sd, const unsigned char *tbs, size_t len)
{
	unsigned int fl = CMS_PARTIAL | CMS_BINARY | (sd->detached ? CMS_DETACHED : 0);
	CMS_ContentInfo *cms;
	CMS_SignerInfo **sis = NULL;
	EVP_PKEY **pks = NULL;
	const EVP_MD **mds = NULL;
	ASN1_OBJECT *oid = NULL;
	BIO *in = NULL;
	int i, ok = 0;

	if (sd->nsigners == 0) {
		throw_pki(env, "no signer certificate set");
		return NULL;
	}
	cms = CMS_sign(NULL, NULL, NULL, NULL, fl);
	sis = calloc((size_t)sd->nsigners, sizeof(*sis));
	pks = calloc((size_t)sd->nsigners, sizeof(*pks));
	mds = calloc((size_t)sd->nsigners, sizeof(*mds));
	if (cms == NULL || sis == NULL || pks == NULL || mds == NULL) {
		throw_ossl(env, "making the package");
		goto done;
	}
	CMS_set_detached(cms, sd->detached);
	if (sd->content_oid != NULL && ((oid = text_to_obj(sd->content_oid)) == NULL ||
			!CMS_set1_eContentType(cms, oid))) {
		throw_ossl(env, "setting the content type");
		goto done;
	}
	for (i = 0; i < sd->nsigners; i++)
		if ((sis[i] = sd_add_signer(env, sd, cms, &sd->signers[i], &pks[i], &mds[i])) == NULL)
			goto done;
	sd_add_extra_certs(sd, cms);
	in = BIO_new_mem_buf(tbs, (int)len);
	if (!CMS_final(cms, in, NULL, fl & ~CMS_PARTIAL)) {
		throw_ossl(env, "signing");
		goto done;
	}
	/* CMS_final always adds a signing time: drop it where it is off, and sign again */
	for (i = 0; i < sd->nsigners; i++) {
		int t = CMS_signed_get_attr_by_NID(sis[i], NID_pkcs9_signingTime, -1);
		if (!sd->signers[i].use_time && t >= 0) {
			X509_ATTRIBUTE_free(CMS_signed_delete_attr(sis[i], t));
			if (!sd_sign_attrs(sis[i], pks[i], mds[i])) {
				throw_ossl(env, "signing");
				goto done;
			}
		}
	}
	ok = 1;
done:
	BIO_free(in);
	ASN1_OBJECT_free(oid);
	free(sis);
	free(pks);
	free(mds);
	if (!ok) {
		CMS_ContentInfo_free(cms);
		cms = NULL;
	}
	return cms;
}

static jbyteArray sd_sign_bytes(JNIEnv *env, sd_rec *sd, const unsigned char *tbs, size_t len)
{
	CMS_ContentInfo *cms = sd_make(env, sd, tbs, len);
	jbyteArray out = cms ? sd_encode(env, cms, sd->content_info) : NULL;

	CMS_ContentInfo_free(cms);
	return out;
}

/* ---- verifying ---- */

/* Certificates for verifying besides the package's: addCertificate's and the signers set. */
static STACK_OF(X509) *sd_known_certs(sd_rec *sd)
{
	STACK_OF(X509) *sk = sk_X509_new_null();
	int i;

	for (i = 0; i < sk_X509_num(sd->certs); i++)
		sk_X509_push(sk, sk_X509_value(sd->certs, i));
	for (i = 0; i < sd->nsigners; i++)
		sk_X509_push(sk, sd->signers[i].cert);
	return sk; /* sk_X509_free: the references stay with sd */
}

/* Checks every signature of cms over the content (dcont NULL: the package's); the content goes to
 * out. 1: verifies; 0: does not (sd->why says why). */
static int sd_check(sd_rec *sd, CMS_ContentInfo *cms, BIO *dcont, BIO *out)
{
	STACK_OF(CMS_SignerInfo) *sis = CMS_get0_SignerInfos(cms);
	STACK_OF(X509) *known = sd_known_certs(sd);
	CMS_SignerInfo *si;
	X509 *x;
	EVP_PKEY *pk;
	int i, ok;
	unsigned long e;

	/* certificates found, content digests checked; signed attributes below (SM2 needs its id) */
	ok = CMS_verify(cms, known, NULL, dcont, out,
			CMS_NO_SIGNER_CERT_VERIFY | CMS_NO_ATTR_VERIFY | CMS_BINARY);
	sk_X509_free(known);
	if (!ok) {
		e = ERR_peek_last_error();
		snprintf(sd->why, sizeof(sd->why), "signature does not verify: %s",
				e ? ERR_reason_error_string(e) : "?");
		ERR_clear_error();
		return 0;
	}
	for (i = 0; i < sk_CMS_SignerInfo_num(sis); i++) {
		si = sk_CMS_SignerInfo_value(sis, i);
		CMS_SignerInfo_get0_algs(si, NULL, &x, NULL, NULL);
		if (sd->verify_validity && !sd_valid_now(x)) {
			snprintf(sd->why, sizeof(sd->why), "signer certificate %d is not valid now", i);
			return 0;
		}
		if (CMS_signed_get_attr_count(si) <= 0)
			continue;
		pk = sd_pub(x);
		ok = pkey_is_sm2(pk) ? sd_verify_attrs(si, pk, sd_si_md(si)) : CMS_SignerInfo_verify(si) > 0;
		EVP_PKEY_free(pk);
		ERR_clear_error();
		if (!ok || !sd_check_signing_cert(si, x)) {
			snprintf(sd->why, sizeof(sd->why), "signature %d does not verify", i);
			return 0;
		}
	}
	return 1;
}

/*
 * Reads and verifies a package; tbs (detached calls) is the content to check it against. The
 * package becomes sd->cms. Returns 1 verifies, 0 does not (sd->why), -1 unreadable (thrown).
 */
static int sd_verify_pkg(JNIEnv *env, sd_rec *sd, const unsigned char *pkg, size_t len,
		const unsigned char *tbs, size_t tbslen)
{
	int wrapped, ok;
	CMS_ContentInfo *cms = sd_parse(env, pkg, len, &wrapped);
	BIO *dcont = NULL, *out;
	char *data;
	long n;

	if (cms == NULL)
		return -1;
	sd_set_package(sd, cms, wrapped);
	if (tbs == NULL && CMS_is_detached(cms)) {
		snprintf(sd->why, sizeof(sd->why), "detached package: verify it with its content");
		return 0;
	}
	if (tbs != NULL)
		dcont = BIO_new_mem_buf(tbs, (int)tbslen);
	out = BIO_new(BIO_s_mem());
	ok = sd_check(sd, cms, dcont, out);
	n = BIO_get_mem_data(out, &data);
	if (ok && (tbs == NULL || sd->keep_tbs) && (sd->tbs = malloc((size_t)n + 1)) != NULL) {
		memcpy(sd->tbs, data, (size_t)n);
		sd->tbslen = (size_t)n;
	}
	sd->verified = ok;
	BIO_free(dcont);
	BIO_free(out);
	return ok;
}

/* The total length of the DER element that starts buf, 0 while incomplete; -1 indefinite. */
static long sd_pkg_complete(const unsigned char *p, size_t n)
{
	size_t hl;
	long cl;
	int r = der_hdr(p, n, &hl, &cl);

	if (r != 0)
		return r < 0 ? -1 : 0;
	if (cl < 0)
		return -1;
	return hl + (size_t)cl <= n ? (long)(hl + (size_t)cl) : 0;
}

/* ---- the package's signers and countersignatures ---- */

static CMS_SignerInfo *sd_pkg_signer(JNIEnv *env, sd_rec *sd, int index)
{
	STACK_OF(CMS_SignerInfo) *sis = sd->cms ? CMS_get0_SignerInfos(sd->cms) : NULL;

	if (sis == NULL || index < 0 || index >= sk_CMS_SignerInfo_num(sis)) {
		throw_pki(env, "no signer %d in the package", index);
		return NULL;
	}
	return sk_CMS_SignerInfo_value(sis, index);
}

/* The i-th countersignature (over all countersignature attributes) as DER, or NULL. */
static ASN1_STRING *sd_countersig_der(CMS_SignerInfo *si, int ci, int *count)
{
	int loc = -1, j, n = 0;
	X509_ATTRIBUTE *a;
	ASN1_TYPE *t;

	while ((loc = CMS_unsigned_get_attr_by_NID(si, NID_pkcs9_countersignature, loc)) >= 0) {
		a = CMS_unsigned_get_attr(si, loc);
		for (j = 0; j < X509_ATTRIBUTE_count(a); j++, n++) {
			t = X509_ATTRIBUTE_get0_type(a, j);
			if (n == ci && t != NULL && t->type == V_ASN1_SEQUENCE)
				return t->value.sequence;
		}
	}
	if (count)
		*count = n;
	return NULL;
}

/* The countersignature ci of signer index, inside a package of its own (*holder, to free). */
static CMS_SignerInfo *sd_countersig(JNIEnv *env, sd_rec *sd, int index, int ci, CMS_ContentInfo **holder)
{
	CMS_SignerInfo *si = sd_pkg_signer(env, sd, index);
	ASN1_STRING *der = si ? sd_countersig_der(si, ci, NULL) : NULL;

	*holder = NULL;
	if (si == NULL)
		return NULL;
	if (der == NULL || (*holder = sd_wrap_signerinfo(der->data, (size_t)der->length)) == NULL) {
		throw_pki(env, "no countersignature %d of signer %d", ci, index);
		return NULL;
	}
	return sk_CMS_SignerInfo_value(CMS_get0_SignerInfos(*holder), 0);
}

/* The certificate (from the package, addCertificate, the signers set) that a SignerInfo names. */
static X509 *sd_find_cert(sd_rec *sd, CMS_SignerInfo *si)
{
	STACK_OF(X509) *pkg = sd->cms ? CMS_get1_certs(sd->cms) : NULL, *known = sd_known_certs(sd);
	X509 *found = NULL;
	int i;

	for (i = 0; i < sk_X509_num(pkg) && found == NULL; i++)
		if (CMS_SignerInfo_cert_cmp(si, sk_X509_value(pkg, i)) == 0)
			found = sk_X509_value(pkg, i);
	for (i = 0; i < sk_X509_num(known) && found == NULL; i++)
		if (CMS_SignerInfo_cert_cmp(si, sk_X509_value(known, i)) == 0)
			found = sk_X509_value(known, i);
	if (found != NULL)
		X509_up_ref(found);
	sk_X509_pop_free(pkg, X509_free);
	sk_X509_free(known);
	return found;
}

/* Whether a package is PKCS#7-compatible: id-data content, signers by issuer and serial. */
static int sd_is_pkcs7(CMS_ContentInfo *cms)
{
	STACK_OF(CMS_SignerInfo) *sis = CMS_get0_SignerInfos(cms);
	ASN1_OCTET_STRING *keyid;
	int i;

	if (OBJ_obj2nid(CMS_get0_eContentType(cms)) != NID_pkcs7_data)
		return 0;
	for (i = 0; i < sk_CMS_SignerInfo_num(sis); i++) {
		keyid = NULL;
		CMS_SignerInfo_get0_signer_id(sk_CMS_SignerInfo_value(sis, i), &keyid, NULL, NULL);
		if (keyid != NULL)
			return 0;
	}
	return 1;
}

/* The key pair for a certificate as Certificate.getKeyPair finds it; pwd logs its device in. */
static int sd_login(JNIEnv *env, dev_rec *dev, jbyteArray pwd)
{
	char *pin;
	int r;

	if (pwd == NULL)
		return 1;
	pin = jstr_dup(env, pwd);
	r = dev_verify_pin(dev, DEV_USER_PWD, pin);
	free(pin);
	if (r == 1)
		return 1;
	throw_pki(env, r < 0 ? "PIN locked" : "wrong PIN");
	return 0;
}

/* The per-signer options that index names: one signer, or (-1) the defaults and all signers. */
static int sd_signer_targets(JNIEnv *env, sd_rec *sd, int index, sd_signer **list, int *n)
{
	if (index == -1) {
		*list = sd->signers;
		*n = sd->nsigners;
		return 1;
	}
	if (index < 0 || index >= sd->nsigners) {
		throw_pki(env, "no signer %d", index);
		return 0;
	}
	*list = &sd->signers[index];
	*n = 1;
	return 1;
}

/* ---- natives ---- */

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_SignedData_newSignedData(JNIEnv *env, jclass cls, jboolean sign)
{
	sd_rec *sd = calloc(1, sizeof(*sd));

	(void)env;
	(void)cls;
	if (sd == NULL || (sd->certs = sk_X509_new_null()) == NULL) {
		free(sd);
		return 0;
	}
	sd->sign = sign;
	sd->defaults.use_time = 1;
	sd->defaults.signcert_hash = HASH_SHA256;
	sd->content_info = 1;
	sd->include_cert = SD_INCLUDE_SELF;
	sd->verify_validity = 1;
	LOG_HANDLE("new", "SignedData", sd);
	return P2H(sd);
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_SignedData_freeSignedData(JNIEnv *env, jclass cls, jlong h)
{
	sd_rec *sd = H2P(sd_rec, h);
	int i;

	(void)env;
	(void)cls;
	if (sd == NULL)
		return;
	LOG_HANDLE("free", "SignedData", sd);
	for (i = 0; i < sd->nsigners; i++)
		sd_signer_clear(&sd->signers[i]);
	free(sd->signers);
	free(sd->content_oid);
	sk_X509_pop_free(sd->certs, X509_free);
	BIO_free(sd->buf);
	free(sd->sig);
	sd_set_package(sd, NULL, 0);
	free(sd);
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_SignedData_setDevice(JNIEnv *env, jclass cls, jlong h, jlong hDevice)
{
	sd_rec *sd = sd_of(env, h);
	dev_rec *dev = sd ? dev_of(env, hDevice) : NULL;

	(void)cls;
	if (dev != NULL)
		sd->dev = dev;
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_SignedData_setSignCertificate(JNIEnv *env, jclass cls, jlong h,
		jlong hCert, jbyteArray pwd)
{
	sd_rec *sd = sd_of(env, h);
	cert_rec *c = sd ? cert_of(env, hCert) : NULL;
	sd_signer *list, *s;
	kp_rec *kp;

	(void)cls;
	if (c == NULL)
		return;
	kp = cert_key_pair(c, sd->dev);
	if (!sd_login(env, kp ? kp->dev : sd->dev ? sd->dev : dev_software(), pwd) ||
			(list = realloc(sd->signers, sizeof(*list) * (size_t)(sd->nsigners + 1))) == NULL) {
		kp_unref(kp);
		return;
	}
	sd->signers = list;
	s = &sd->signers[sd->nsigners++];
	*s = sd->defaults;
	X509_up_ref(c->x);
	s->cert = c->x;
	s->kp = kp;
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_SignedData_getSignCertificate(JNIEnv *env, jclass cls, jlong h,
		jint index)
{
	sd_rec *sd = sd_of(env, h);
	STACK_OF(CMS_SignerInfo) *sis;
	CMS_SignerInfo *si;
	X509 *x = NULL;
	jlong out;

	(void)cls;
	if (sd == NULL)
		return 0;
	if (sd->cms == NULL)
		return index >= 0 && index < sd->nsigners ? cert_new_handle(sd->signers[index].cert) : 0;
	sis = CMS_get0_SignerInfos(sd->cms);
	if (index < 0 || index >= sk_CMS_SignerInfo_num(sis))
		return 0;
	si = sk_CMS_SignerInfo_value(sis, index);
	CMS_SignerInfo_get0_algs(si, NULL, &x, NULL, NULL);
	if (x != NULL)
		return cert_new_handle(x);
	x = sd_find_cert(sd, si);
	out = cert_new_handle(x);
	X509_free(x);
	return out;
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_SignedData_setIntegerAttribute(JNIEnv *env, jclass cls, jlong h,
		jint attr, jint index, jint value)
{
	sd_rec *sd = sd_of(env, h);
	sd_signer *list = NULL;
	int n = 0, i, per_signer = attr == SD_SIGN_ALGO || attr == SD_USE_SIGNINGTIME ||
		attr == SD_USE_KEYID || attr == SD_USE_SIGNINGCERT || attr == SD_SIGNINGCERT_HASH;

	(void)cls;
	if (sd == NULL)
		return;
	if (per_signer && !sd_signer_targets(env, sd, index, &list, &n))
		return;
	if (attr == SD_SIGN_ALGO && value != 0 && sig_algo_by_id(value) == NULL) {
		throw_pki(env, "unknown signature algorithm %d", value);
		return;
	}
	if (attr == SD_SIGNINGCERT_HASH && (md_by_id(value) == NULL || value == HASH_MD5SHA1)) {
		throw_pki(env, "unknown hash algorithm %d", value);
		return;
	}
	for (i = -1; per_signer && i < n; i++) { /* -1: the defaults, when index is -1 */
		sd_signer *s = i < 0 ? (index == -1 ? &sd->defaults : NULL) : &list[i];
		if (s == NULL)
			continue;
		switch (attr) {
		case SD_SIGN_ALGO: s->algo = value; break;
		case SD_USE_SIGNINGTIME: s->use_time = value != 0; break;
		case SD_USE_KEYID: s->use_keyid = value != 0; break;
		case SD_USE_SIGNINGCERT: s->use_signcert = value != 0; break;
		default: s->signcert_hash = value; break;
		}
	}
	switch (attr) {
	case SD_SIGN_ALGO: case SD_USE_SIGNINGTIME: case SD_USE_KEYID: case SD_USE_SIGNINGCERT:
	case SD_SIGNINGCERT_HASH:
		break;
	case SD_DETACHED: sd->detached = value != 0; break;
	case SD_HAS_CONTENT_INFO: sd->content_info = value != 0; break;
	case SD_KEEP_TBS: sd->keep_tbs = value != 0; break;
	case SD_USE_PKCS7: sd->use_pkcs7 = value != 0; break;
	case SD_VERIFY_VALIDITY: sd->verify_validity = value != 0; break;
	case SD_INCLUDE_CERT:
		if (value < SD_INCLUDE_NONE || value > SD_INCLUDE_CERTPATHWITHROOT)
			throw_pki(env, "bad include certificate option %d", value);
		else
			sd->include_cert = value;
		break;
	default: /* part 6 adds its time-stamp selectors; others cannot be set */
		throw_pki(env, "unsupported attribute %d", attr);
	}
}

JNIEXPORT jint JNICALL Java_net_belrerix_pki_SignedData_getIntegerAttribute(JNIEnv *env, jclass cls, jlong h,
		jint attr, jint index)
{
	sd_rec *sd = sd_of(env, h);
	CMS_SignerInfo *si = NULL;
	sd_signer *s = NULL;
	ASN1_OCTET_STRING *keyid = NULL;
	int n, per_signer = attr == SD_SIGN_ALGO || attr == SD_USE_SIGNINGTIME || attr == SD_USE_KEYID ||
		attr == SD_USE_SIGNINGCERT || attr == SD_SIGNINGCERT_HASH || attr == SD_COUNTERSIGNATURE_COUNT;

	(void)cls;
	if (sd == NULL)
		return 0;
	if (per_signer && sd->cms != NULL) {        /* a package read: what it holds */
		if ((si = sd_pkg_signer(env, sd, index)) == NULL)
			return 0;
	} else if (per_signer && attr != SD_COUNTERSIGNATURE_COUNT) { /* else the settings */
		if (index == -1)
			s = &sd->defaults;
		else if (index >= 0 && index < sd->nsigners)
			s = &sd->signers[index];
		else {
			throw_pki(env, "no signer %d", index);
			return 0;
		}
	}
	switch (attr) {
	case SD_SIGNER_COUNT:
		return sd->cms ? sk_CMS_SignerInfo_num(CMS_get0_SignerInfos(sd->cms)) : sd->nsigners;
	case SD_DETACHED:
		return sd->cms ? CMS_is_detached(sd->cms) : sd->detached;
	case SD_HAS_CONTENT_INFO:
		return sd->cms ? sd->cms_wrapped : sd->content_info;
	case SD_USE_PKCS7:
		return sd->cms ? sd_is_pkcs7(sd->cms) : sd->use_pkcs7;
	case SD_INCLUDE_CERT:
		return sd->include_cert;
	case SD_KEEP_TBS:
		return sd->keep_tbs;
	case SD_VERIFY_VALIDITY:
		return sd->verify_validity;
	case SD_SIGN_ALGO:
		if (si)
			return sd_algo_of(si);
		return s->algo ? s->algo : s->cert ? sd_default_algo(X509_get0_pubkey(s->cert)) : 0;
	case SD_USE_SIGNINGTIME:
		return si ? CMS_signed_get_attr_by_NID(si, NID_pkcs9_signingTime, -1) >= 0 : s->use_time;
	case SD_USE_KEYID:
		if (si)
			CMS_SignerInfo_get0_signer_id(si, &keyid, NULL, NULL);
		return si ? keyid != NULL : s->use_keyid;
	case SD_USE_SIGNINGCERT:
		return si ? sd_signing_cert_hash(si) != 0 : s->use_signcert;
	case SD_SIGNINGCERT_HASH:
		return si ? sd_signing_cert_hash(si) : s->signcert_hash;
	case SD_COUNTERSIGNATURE_COUNT:
		n = 0;
		if (si)
			sd_countersig_der(si, -1, &n);
		return n;
	default: { /* the time-stamp selectors: part 6, at the end of this file */
		extern jint sd_ts_integer(JNIEnv *env, sd_rec *sd, jint attr, jint index);
		return sd_ts_integer(env, sd, attr, index);
	}
	}
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_SignedData_getStringAttribute(JNIEnv *env, jclass cls,
		jlong h, jint attr, jint index)
{
	sd_rec *sd = sd_of(env, h);
	CMS_SignerInfo *si;
	ASN1_TYPE *t;
	char *txt;
	jbyteArray out;
	int loc;

	(void)cls;
	if (sd == NULL)
		return NULL;
	switch (attr) {
	case SD_CONTENT_OID:
		if (sd->cms == NULL)
			return str_to_jbytes(env, sd->content_oid ? sd->content_oid : "1.2.840.113549.1.7.1");
		txt = obj_to_text(CMS_get0_eContentType(sd->cms));
		out = str_to_jbytes(env, txt);
		free(txt);
		return out;
	case SD_SIGNINGTIME:
		if ((si = sd_pkg_signer(env, sd, index)) == NULL)
			return NULL;
		loc = CMS_signed_get_attr_by_NID(si, NID_pkcs9_signingTime, -1);
		t = loc >= 0 ? X509_ATTRIBUTE_get0_type(CMS_signed_get_attr(si, loc), 0) : NULL;
		if (t == NULL || (t->type != V_ASN1_UTCTIME && t->type != V_ASN1_GENERALIZEDTIME)) {
			throw_pki(env, "signer %d has no signing time", index);
			return NULL;
		}
		return asn1time_to_jbytes(env, t->value.utctime);
	default: { /* the time-stamp selectors: part 6, at the end of this file */
		extern jbyteArray sd_ts_string(JNIEnv *env, sd_rec *sd, jint attr, jint index);
		return sd_ts_string(env, sd, attr, index);
	}
	}
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_SignedData_setStringAttribute(JNIEnv *env, jclass cls, jlong h,
		jint attr, jint index, jbyteArray value)
{
	sd_rec *sd = sd_of(env, h);
	char *oid;
	ASN1_OBJECT *obj;

	(void)cls;
	(void)index;
	if (sd == NULL)
		return;
	if (attr != SD_CONTENT_OID) {
		throw_pki(env, "unsupported attribute %d", attr);
		return;
	}
	oid = jstr_dup(env, value);
	obj = oid ? text_to_obj(oid) : NULL;
	if (obj == NULL) {
		free(oid);
		throw_pki(env, "bad content OID");
		return;
	}
	ASN1_OBJECT_free(obj);
	free(sd->content_oid);
	sd->content_oid = oid;
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_SignedData_addCert(JNIEnv *env, jclass cls, jlong h, jlong hCert)
{
	sd_rec *sd = sd_of(env, h);
	cert_rec *c = sd ? cert_of(env, hCert) : NULL;

	(void)cls;
	if (c != NULL && X509_up_ref(c->x))
		sk_X509_push(sd->certs, c->x);
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_SignedData_sign(JNIEnv *env, jclass cls, jlong h,
		jbyteArray tbs, jint offset, jint length)
{
	sd_rec *sd = sd_of(env, h);
	unsigned char *data = sd ? jbytes_range(env, tbs, offset, length) : NULL;
	jbyteArray out = data ? sd_sign_bytes(env, sd, data, (size_t)length) : NULL;

	(void)cls;
	free(data);
	return out;
}

/* Streaming: the content is collected and the whole package comes from signFinal. */
JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_SignedData_signInit(JNIEnv *env, jclass cls, jlong h)
{
	sd_rec *sd = sd_of(env, h);

	(void)cls;
	if (sd == NULL)
		return NULL;
	if (sd->nsigners == 0) {
		throw_pki(env, "no signer certificate set");
		return NULL;
	}
	BIO_free(sd->buf);
	sd->buf = BIO_new(BIO_s_mem());
	return sd_empty(env);
}

static int sd_append(JNIEnv *env, sd_rec *sd, jbyteArray a, jint off, jint len, const char *init)
{
	unsigned char *data;

	if (sd->buf == NULL) {
		throw_pki(env, "%s was not called", init);
		return 0;
	}
	if ((data = jbytes_range(env, a, off, len)) == NULL)
		return 0;
	BIO_write(sd->buf, data, len);
	free(data);
	return 1;
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_SignedData_signUpdate(JNIEnv *env, jclass cls, jlong h,
		jbyteArray tbs, jint offset, jint length)
{
	sd_rec *sd = sd_of(env, h);

	(void)cls;
	return sd && sd_append(env, sd, tbs, offset, length, "signInit") ? sd_empty(env) : NULL;
}

static jbyteArray sd_sign_ts(JNIEnv *env, sd_rec *sd, const unsigned char *tbs, size_t len,
		jbyteArray tsa);

/* Signs the content gathered since signInit; with_ts: each signature time-stamped by tsa. */
static jbyteArray sd_sign_gathered(JNIEnv *env, jlong h, int with_ts, jbyteArray tsa)
{
	sd_rec *sd = sd_of(env, h);
	char *data;
	long n;
	jbyteArray out;

	if (sd == NULL)
		return NULL;
	if (sd->buf == NULL) {
		throw_pki(env, "signInit was not called");
		return NULL;
	}
	n = BIO_get_mem_data(sd->buf, &data);
	out = with_ts ? sd_sign_ts(env, sd, (unsigned char *)data, (size_t)n, tsa)
			: sd_sign_bytes(env, sd, (unsigned char *)data, (size_t)n);
	BIO_free(sd->buf);
	sd->buf = NULL;
	return out;
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_SignedData_signFinal(JNIEnv *env, jclass cls, jlong h)
{
	(void)cls;
	return sd_sign_gathered(env, h, 0, NULL);
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_SignedData_verify(JNIEnv *env, jclass cls, jlong h,
		jbyteArray signature, jint offset, jint length)
{
	sd_rec *sd = sd_of(env, h);
	unsigned char *pkg = sd ? jbytes_range(env, signature, offset, length) : NULL;
	int r = pkg ? sd_verify_pkg(env, sd, pkg, (size_t)length, NULL, 0) : -1;

	(void)cls;
	free(pkg);
	if (r == 0)
		throw_pki(env, "%s", sd->why);
	return r == 1 ? to_jbytes(env, sd->tbs ? sd->tbs : (unsigned char *)"", sd->tbslen) : NULL;
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_SignedData_verifyInit(JNIEnv *env, jclass cls, jlong h)
{
	sd_rec *sd = sd_of(env, h);

	(void)cls;
	if (sd == NULL)
		return;
	BIO_free(sd->buf);
	sd->buf = BIO_new(BIO_s_mem());
	sd->stream_state = 0;
}

/* The content comes from the update that completes the package. */
JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_SignedData_verifyUpdate(JNIEnv *env, jclass cls, jlong h,
		jbyteArray signature, jint offset, jint length)
{
	sd_rec *sd = sd_of(env, h);
	char *data;
	long n, total;
	int r;
	CMS_ContentInfo *probe;
	const unsigned char *p;

	(void)cls;
	if (sd == NULL || !sd_append(env, sd, signature, offset, length, "verifyInit"))
		return NULL;
	if (sd->stream_state != 0)
		return sd_empty(env);
	n = BIO_get_mem_data(sd->buf, &data);
	total = sd_pkg_complete((unsigned char *)data, (size_t)n);
	if (total < 0) { /* indefinite length: complete when it parses */
		p = (unsigned char *)data;
		probe = d2i_CMS_ContentInfo(NULL, &p, n);
		ERR_clear_error();
		total = probe ? (long)(p - (unsigned char *)data) : 0;
		CMS_ContentInfo_free(probe);
	}
	if (total == 0)
		return sd_empty(env);
	r = sd_verify_pkg(env, sd, (unsigned char *)data, (size_t)total, NULL, 0);
	if (r < 0)
		return NULL;
	sd->stream_state = r == 1 ? 1 : 2;
	return r == 1 ? to_jbytes(env, sd->tbs ? sd->tbs : (unsigned char *)"", sd->tbslen) : sd_empty(env);
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_SignedData_verifyFinal(JNIEnv *env, jclass cls, jlong h)
{
	sd_rec *sd = sd_of(env, h);

	(void)cls;
	if (sd == NULL)
		return;
	if (sd->buf == NULL)
		throw_pki(env, "verifyInit was not called");
	else if (sd->stream_state == 0)
		throw_pki(env, "incomplete package");
	else if (sd->stream_state == 2)
		throw_pki(env, "%s", sd->why);
	BIO_free(sd->buf);
	sd->buf = NULL;
}

JNIEXPORT jboolean JNICALL Java_net_belrerix_pki_SignedData_detachedVerify(JNIEnv *env, jclass cls, jlong h,
		jbyteArray tbs, jint offset, jint length, jbyteArray signature)
{
	sd_rec *sd = sd_of(env, h);
	unsigned char *data = sd ? jbytes_range(env, tbs, offset, length) : NULL, *pkg = NULL;
	size_t pl = 0;
	int r = -1;

	(void)cls;
	if (data != NULL && (pkg = jbytes_dup(env, signature, &pl)) == NULL)
		throw_pki(env, "null signature");
	if (pkg != NULL)
		r = sd_verify_pkg(env, sd, pkg, pl, data, (size_t)length);
	if (r == 0)
		log_msg(LOG_INFO, "detachedVerify: %s", sd->why);
	free(data);
	free(pkg);
	return r == 1;
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_SignedData_detachedVerifyInit(JNIEnv *env, jclass cls, jlong h,
		jbyteArray signature, jint offset, jint length)
{
	sd_rec *sd = sd_of(env, h);
	unsigned char *pkg = sd ? jbytes_range(env, signature, offset, length) : NULL;
	int wrapped;
	CMS_ContentInfo *cms = pkg ? sd_parse(env, pkg, (size_t)length, &wrapped) : NULL;

	(void)cls;
	if (cms == NULL) {
		free(pkg);
		return;
	}
	CMS_ContentInfo_free(cms);
	free(sd->sig);
	sd->sig = pkg;
	sd->siglen = (size_t)length;
	BIO_free(sd->buf);
	sd->buf = BIO_new(BIO_s_mem());
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_SignedData_detachedVerifyUpdate(JNIEnv *env, jclass cls, jlong h,
		jbyteArray tbs, jint offset, jint length)
{
	sd_rec *sd = sd_of(env, h);

	(void)cls;
	if (sd != NULL && sd->sig == NULL)
		throw_pki(env, "detachedVerifyInit was not called");
	else if (sd != NULL)
		sd_append(env, sd, tbs, offset, length, "detachedVerifyInit");
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_SignedData_detachedVerifyFinal(JNIEnv *env, jclass cls, jlong h)
{
	sd_rec *sd = sd_of(env, h);
	char *data;
	long n;
	int r;

	(void)cls;
	if (sd == NULL)
		return;
	if (sd->sig == NULL || sd->buf == NULL) {
		throw_pki(env, "detachedVerifyInit was not called");
		return;
	}
	n = BIO_get_mem_data(sd->buf, &data);
	r = sd_verify_pkg(env, sd, sd->sig, sd->siglen, (unsigned char *)(n > 0 ? data : ""), (size_t)n);
	if (r == 0)
		throw_pki(env, "%s", sd->why);
	free(sd->sig);
	sd->sig = NULL;
	BIO_free(sd->buf);
	sd->buf = NULL;
}

/* A package made from sd->cms becomes the package read (so that its signers can be asked). */
static jbyteArray sd_output_package(JNIEnv *env, sd_rec *sd, CMS_ContentInfo *cms)
{
	jbyteArray out = sd_encode(env, cms, sd->cms_wrapped);
	unsigned char *der = NULL;
	const unsigned char *p;
	int n = out ? i2d_CMS_ContentInfo(cms, &der) : 0;
	CMS_ContentInfo *again;
	unsigned char *keep = sd->tbs;
	size_t keeplen = sd->tbslen;
	int wrapped = sd->cms_wrapped;

	p = der;
	if (n > 0 && (again = d2i_CMS_ContentInfo(NULL, &p, n)) != NULL) {
		sd->tbs = NULL;
		sd_set_package(sd, again, wrapped);
		sd->tbs = keep;
		sd->tbslen = keeplen;
		sd->verified = 1;
	}
	OPENSSL_free(der);
	return out;
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_SignedData_coSign(JNIEnv *env, jclass cls, jlong h)
{
	sd_rec *sd = sd_of(env, h);
	unsigned char *der = NULL;
	const unsigned char *p;
	CMS_ContentInfo *cms = NULL;
	CMS_SignerInfo *si;
	EVP_PKEY *pk;
	const EVP_MD *md;
	jbyteArray out = NULL;
	int i, n;

	(void)cls;
	if (sd == NULL)
		return NULL;
	if (sd->cms == NULL || !sd->verified) {
		throw_pki(env, "no verified package to co-sign");
		return NULL;
	}
	if (sd->tbs == NULL) {
		throw_pki(env, "the content of the detached package was not kept (keepTbs)");
		return NULL;
	}
	if (sd->nsigners == 0) {
		throw_pki(env, "no signer certificate set");
		return NULL;
	}
	n = i2d_CMS_ContentInfo(sd->cms, &der);
	p = der;
	if (n <= 0 || (cms = d2i_CMS_ContentInfo(NULL, &p, n)) == NULL) {
		throw_ossl(env, "copying the package");
		goto done;
	}
	for (i = 0; i < sd->nsigners; i++) {
		if ((si = sd_add_signer(env, sd, cms, &sd->signers[i], &pk, &md)) == NULL)
			goto done;
		if (!sd_finish_signer(si, pk, md, sd->tbs, sd->tbslen, CMS_get0_eContentType(cms),
				sd->signers[i].use_time)) {
			throw_ossl(env, "co-signing");
			goto done;
		}
	}
	sd_add_extra_certs(sd, cms);
	out = sd_output_package(env, sd, cms);
done:
	OPENSSL_free(der);
	CMS_ContentInfo_free(cms);
	return out;
}

/* RFC 5652 countersignature: a SignerInfo over the signature value of signer index. */
JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_SignedData_countersign(JNIEnv *env, jclass cls, jlong h,
		jint index, jint algo, jlong hCert, jbyteArray pwd)
{
	sd_rec *sd = sd_of(env, h);
	CMS_SignerInfo *si = NULL, *csi;
	CMS_ContentInfo *tmp = NULL;
	cert_rec *c = NULL;
	sd_signer s;
	EVP_PKEY *pk = NULL;
	const EVP_MD *md = NULL;
	ASN1_OCTET_STRING *sigval;
	unsigned char *der = NULL;
	const unsigned char *sder;
	size_t slen;
	jbyteArray out = NULL;
	int n;

	(void)cls;
	memset(&s, 0, sizeof(s));
	if (sd == NULL)
		return NULL;
	if (sd->cms == NULL || !sd->verified) {
		throw_pki(env, "no verified package to countersign");
		return NULL;
	}
	if ((si = sd_pkg_signer(env, sd, index)) == NULL)
		return NULL;
	if (hCert != 0) {
		if ((c = cert_of(env, hCert)) == NULL)
			return NULL;
		s.cert = c->x;
		s.kp = cert_key_pair(c, sd->dev);
	} else if (sd->nsigners > 0) {
		s.cert = sd->signers[0].cert;
		s.kp = sd->signers[0].kp;
		if (s.kp != NULL)
			kp_ref(s.kp);
	} else {
		throw_pki(env, "no countersigner certificate");
		return NULL;
	}
	s.algo = algo;
	s.use_keyid = sd->defaults.use_keyid;
	if (!sd_login(env, s.kp ? s.kp->dev : sd->dev ? sd->dev : dev_software(), pwd))
		goto done;
	tmp = CMS_sign(NULL, NULL, NULL, NULL, CMS_PARTIAL | CMS_BINARY | CMS_DETACHED);
	if (tmp == NULL) {
		throw_ossl(env, "countersigning");
		goto done;
	}
	{
		int inc = sd->include_cert;
		sd->include_cert = SD_INCLUDE_NONE; /* its certificate goes into the package itself */
		csi = sd_add_signer(env, sd, tmp, &s, &pk, &md);
		sd->include_cert = inc;
	}
	if (csi == NULL)
		goto done;
	sigval = CMS_SignerInfo_get0_signature(si);
	if (!sd_finish_signer(csi, pk, md, sigval->data, (size_t)sigval->length, NULL, 1) ||
			(n = i2d_CMS_ContentInfo(tmp, &der)) <= 0 ||
			!der_first_signerinfo(der, (size_t)n, &sder, &slen) ||
			!CMS_unsigned_add1_attr_by_NID(si, NID_pkcs9_countersignature, V_ASN1_SEQUENCE, sder, (int)slen)) {
		throw_ossl(env, "countersigning");
		goto done;
	}
	if (sd->include_cert != SD_INCLUDE_NONE)
		CMS_add1_cert(sd->cms, s.cert);
	ERR_clear_error();
	out = sd_output_package(env, sd, sd->cms);
done:
	OPENSSL_free(der);
	CMS_ContentInfo_free(tmp);
	kp_unref(s.kp);
	return out;
}

JNIEXPORT jboolean JNICALL Java_net_belrerix_pki_SignedData_verifyCountersign(JNIEnv *env, jclass cls,
		jlong h, jint index, jint countersignIndex, jlong hCert)
{
	sd_rec *sd = sd_of(env, h);
	cert_rec *c = hCert != 0 ? cert_of(env, hCert) : NULL;
	CMS_ContentInfo *holder = NULL;
	CMS_SignerInfo *csi = NULL, *si;
	ASN1_OCTET_STRING *sigval, *md_attr;
	unsigned char dg[EVP_MAX_MD_SIZE];
	unsigned int dl = 0;
	const EVP_MD *md;
	EVP_PKEY *pk = NULL;
	X509 *x = NULL;
	int ok = 0;

	(void)cls;
	if (sd == NULL || (hCert != 0 && c == NULL))
		return JNI_FALSE;
	if ((csi = sd_countersig(env, sd, index, countersignIndex, &holder)) == NULL)
		return JNI_FALSE;
	si = sd_pkg_signer(env, sd, index);
	x = c ? (X509_up_ref(c->x), c->x) : sd_find_cert(sd, csi);
	md = sd_si_md(csi);
	sigval = CMS_SignerInfo_get0_signature(si);
	md_attr = CMS_signed_get0_data_by_OBJ(csi, OBJ_nid2obj(NID_pkcs9_messageDigest), -3, V_ASN1_OCTET_STRING);
	if (x != NULL && md != NULL && md_attr != NULL && (pk = sd_pub(x)) != NULL &&
			EVP_Digest(sigval->data, (size_t)sigval->length, dg, &dl, md, NULL) &&
			(int)dl == md_attr->length && memcmp(dg, md_attr->data, dl) == 0 &&
			(!sd->verify_validity || sd_valid_now(x)))
		ok = sd_verify_attrs(csi, pk, md);
	ERR_clear_error();
	EVP_PKEY_free(pk);
	X509_free(x);
	CMS_ContentInfo_free(holder);
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_SignedData_getCountersignCert(JNIEnv *env, jclass cls, jlong h,
		jint index, jint countersignIndex)
{
	sd_rec *sd = sd_of(env, h);
	CMS_ContentInfo *holder = NULL;
	CMS_SignerInfo *csi;
	X509 *x;
	jlong out;

	(void)cls;
	if (sd == NULL)
		return 0;
	csi = sd_countersig(env, sd, index, countersignIndex, &holder);
	if (csi == NULL) {         /* Java expects 0, not an exception, for none */
		(*env)->ExceptionClear(env);
		return 0;
	}
	x = sd_find_cert(sd, csi);
	out = cert_new_handle(x);
	X509_free(x);
	CMS_ContentInfo_free(holder);
	return out;
}

/* ==== end of part 5 ==== */

/* ==== time stamps on signatures (part 6) ==== */
/* A time stamp on a signature: the unsigned attribute id-aa-signatureTimeStampToken
 * (1.2.840.113549.1.9.16.2.14) holding an RFC 3161 token over the signature value. */
#define SD_TSATIME 12
#define SD_HAS_TSATIME 15
#define SD_TIMESTAMP_SERIAL_NUMBER 16
#define SD_TIMESTAMP_POLICY 17
#define SD_TIMESTAMP_HASH_ALGO 18

/* The token a SignerInfo carries, or NULL. */
static PKCS7 *sd_ts_token(CMS_SignerInfo *si)
{
	int loc = CMS_unsigned_get_attr_by_NID(si, NID_id_smime_aa_timeStampToken, -1);
	ASN1_TYPE *t = loc >= 0 ? X509_ATTRIBUTE_get0_type(CMS_unsigned_get_attr(si, loc), 0) : NULL;
	const unsigned char *p;

	if (t == NULL || t->type != V_ASN1_SEQUENCE)
		return NULL;
	p = t->value.sequence->data;
	return d2i_PKCS7(NULL, &p, t->value.sequence->length);
}

/* Time-stamps every signature of cms that has no time stamp yet, hashing the signature value
 * with the signer's digest algorithm (SHA256 for one the TSA does not take). 0 after throwing. */
static int sd_ts_add(JNIEnv *env, CMS_ContentInfo *cms, const char *url)
{
	STACK_OF(CMS_SignerInfo) *sis = CMS_get0_SignerInfos(cms);
	CMS_SignerInfo *si;
	ASN1_OCTET_STRING *sig;
	X509_ALGOR *dig;
	PKCS7 *token;
	unsigned char h[EVP_MAX_MD_SIZE], *der;
	unsigned int hl;
	int i, md, n, status, ok;

	for (i = 0; i < sk_CMS_SignerInfo_num(sis); i++) {
		si = sk_CMS_SignerInfo_value(sis, i);
		if (CMS_unsigned_get_attr_by_NID(si, NID_id_smime_aa_timeStampToken, -1) >= 0)
			continue;
		sig = CMS_SignerInfo_get0_signature(si);
		CMS_SignerInfo_get0_algs(si, NULL, NULL, &dig, NULL);
		md = md_id_by_nid(OBJ_obj2nid(dig->algorithm));
		if (md == 0 || md == HASH_MD5)
			md = HASH_SHA256;
		if (!EVP_Digest(ASN1_STRING_get0_data(sig), (size_t)ASN1_STRING_length(sig), h, &hl,
				md_by_id(md), NULL)) {
			throw_ossl(env, "hashing the signature");
			return 0;
		}
		status = ts_fetch(url, md, h, hl, NULL, &token);
		if (token == NULL) {
			throw_pki(env, "no time stamp from %s (status %d)", url, status);
			return 0;
		}
		der = NULL;
		n = i2d_PKCS7(token, &der);
		ok = n > 0 && CMS_unsigned_add1_attr_by_NID(si, NID_id_smime_aa_timeStampToken,
				V_ASN1_SEQUENCE, der, n);
		OPENSSL_free(der);
		PKCS7_free(token);
		if (!ok) {
			throw_ossl(env, "adding the time stamp");
			return 0;
		}
	}
	return 1;
}

/* A package over the content by all signers set, each signature time-stamped by the TSA. */
static jbyteArray sd_sign_ts(JNIEnv *env, sd_rec *sd, const unsigned char *tbs, size_t len,
		jbyteArray tsa)
{
	char *url = jstr_dup(env, tsa);
	CMS_ContentInfo *cms = NULL;
	jbyteArray out = NULL;

	if (url == NULL)
		throw_pki(env, "no TSA");
	else if ((cms = sd_make(env, sd, tbs, len)) != NULL && sd_ts_add(env, cms, url))
		out = sd_encode(env, cms, sd->content_info);
	CMS_ContentInfo_free(cms);
	free(url);
	return out;
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_SignedData_signWithTimeStamp(JNIEnv *env, jclass cls,
		jlong h, jbyteArray tbs, jint offset, jint length, jbyteArray tsa)
{
	sd_rec *sd = sd_of(env, h);
	unsigned char *data = sd ? jbytes_range(env, tbs, offset, length) : NULL;
	jbyteArray out = data ? sd_sign_ts(env, sd, data, (size_t)length, tsa) : NULL;

	(void)cls;
	free(data);
	return out;
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_SignedData_signWithTimeStampFinal(JNIEnv *env,
		jclass cls, jlong h, jbyteArray tsa)
{
	(void)cls;
	return sd_sign_gathered(env, h, 1, tsa);
}

/* The token of signer index of the package read; throws when there is none. */
static PKCS7 *sd_ts_of(JNIEnv *env, sd_rec *sd, int index, CMS_SignerInfo **psi)
{
	CMS_SignerInfo *si = sd_pkg_signer(env, sd, index);
	PKCS7 *token = si ? sd_ts_token(si) : NULL;

	if (si != NULL && token == NULL)
		throw_pki(env, "signer %d has no time stamp", index);
	if (psi != NULL)
		*psi = si;
	return token;
}

/* The time stamp's TSTInfo of signer index; throws when there is none. */
static TS_TST_INFO *sd_ts_info(JNIEnv *env, sd_rec *sd, int index)
{
	PKCS7 *token = sd_ts_of(env, sd, index, NULL);
	TS_TST_INFO *tst = token ? PKCS7_to_TS_TST_INFO(token) : NULL;

	if (token != NULL && tst == NULL)
		throw_pki(env, "bad time stamp on signer %d", index);
	PKCS7_free(token);
	return tst;
}

/* true when the time stamp of signer index verifies with hTsaCert (0: the certificate it
 * carries) and is over that signer's signature value. */
JNIEXPORT jboolean JNICALL Java_net_belrerix_pki_SignedData_verifyWithTimeStamp(JNIEnv *env, jclass cls,
		jlong h, jint index, jlong hTsaCert)
{
	sd_rec *sd = sd_of(env, h);
	cert_rec *c = NULL;
	CMS_SignerInfo *si;
	PKCS7 *token;
	TS_TST_INFO *tst;
	ASN1_OCTET_STRING *sig;
	int ok;

	(void)cls;
	if (sd == NULL || (hTsaCert != 0 && (c = cert_of(env, hTsaCert)) == NULL))
		return JNI_FALSE;
	if ((token = sd_ts_of(env, sd, index, &si)) == NULL)
		return JNI_FALSE;
	tst = PKCS7_to_TS_TST_INFO(token);
	sig = CMS_SignerInfo_get0_signature(si);
	ok = tst != NULL && ts_verify_sig(token, c ? c->x : NULL, NULL) &&
		ts_imprint_matches(tst, ASN1_STRING_get0_data(sig), (size_t)ASN1_STRING_length(sig));
	TS_TST_INFO_free(tst);
	PKCS7_free(token);
	ERR_clear_error();
	return ok ? JNI_TRUE : JNI_FALSE;
}

/* The certificate that signed the time stamp of signer index (as the token carries it), or 0
 * (no throwing: the Java method gives null). */
JNIEXPORT jlong JNICALL Java_net_belrerix_pki_SignedData_getTimeStampTsaCert(JNIEnv *env, jclass cls,
		jlong h, jint index)
{
	sd_rec *sd = H2P(sd_rec, h);
	STACK_OF(CMS_SignerInfo) *sis = sd && sd->cms ? CMS_get0_SignerInfos(sd->cms) : NULL;
	PKCS7 *token = index >= 0 && index < sk_CMS_SignerInfo_num(sis) ?
		sd_ts_token(sk_CMS_SignerInfo_value(sis, index)) : NULL;
	STACK_OF(X509) *signers = token ? PKCS7_get0_signers(token, NULL, 0) : NULL;
	jlong hc = sk_X509_num(signers) == 1 ? cert_new_handle(sk_X509_value(signers, 0)) : 0;

	(void)env;
	(void)cls;
	sk_X509_free(signers);
	PKCS7_free(token);
	ERR_clear_error();
	return hc;
}

/* getIntegerAttribute's time-stamp selectors (part 5's default branch comes here). */
jint sd_ts_integer(JNIEnv *env, sd_rec *sd, jint attr, jint index)
{
	CMS_SignerInfo *si;
	TS_TST_INFO *tst;
	int v;

	switch (attr) {
	case SD_HAS_TSATIME:
		if ((si = sd_pkg_signer(env, sd, index)) == NULL)
			return 0;
		return CMS_unsigned_get_attr_by_NID(si, NID_id_smime_aa_timeStampToken, -1) >= 0;
	case SD_TIMESTAMP_HASH_ALGO:
		if ((tst = sd_ts_info(env, sd, index)) == NULL)
			return 0;
		v = md_id_by_nid(OBJ_obj2nid(
				TS_MSG_IMPRINT_get_algo(TS_TST_INFO_get_msg_imprint(tst))->algorithm));
		TS_TST_INFO_free(tst);
		return v;
	default:
		throw_pki(env, "unsupported attribute %d", attr);
		return 0;
	}
}

/* getStringAttribute's time-stamp selectors (part 5's default branch comes here). */
jbyteArray sd_ts_string(JNIEnv *env, sd_rec *sd, jint attr, jint index)
{
	TS_TST_INFO *tst;
	char *s = NULL;
	jbyteArray out = NULL;

	if (attr != SD_TSATIME && attr != SD_TIMESTAMP_SERIAL_NUMBER && attr != SD_TIMESTAMP_POLICY) {
		throw_pki(env, "unsupported attribute %d", attr);
		return NULL;
	}
	if ((tst = sd_ts_info(env, sd, index)) == NULL)
		return NULL;
	if (attr == SD_TSATIME)
		out = asn1time_to_jbytes(env, TS_TST_INFO_get_time(tst));
	else {
		s = attr == SD_TIMESTAMP_SERIAL_NUMBER ? ts_serial_text(tst) :
			obj_to_text(TS_TST_INFO_get_policy_id(tst));
		out = str_to_jbytes(env, s);
	}
	free(s);
	TS_TST_INFO_free(tst);
	return out;
}

/* ==== end of part 6 ==== */
