/*
 * Part of the stand-in for the vendor's native library libBelrerixJCrypto, built on OpenSSL 3.
 * It is not that library: it does the real cryptography with libcrypto (see ../../README.md).
 *
 * envelopeddata.c: the natives of net.belrerix.pki.EnvelopedData (OpenSSL CMS EnvelopedData).
 * Encrypting: the recipients' certificates, RSA (key transport), SM2 (key transport with the
 * sm2encrypt algorithm set by hand) or EC (key agreement, as OpenSSL does it). Decrypting: the
 * key pair is found through the certificates given, the stores given and the key pairs of the
 * device given (else of the software and pseudo devices), by issuer and serial or key id; a key
 * pair with no matching certificate is tried on the package as a last resort.
 */
#include "common.h"
#include "net_belrerix_pki_EnvelopedData.h"

#include <stdlib.h>
#include <string.h>
#include <openssl/cms.h>

#define ALG_DESCBC 1
#define ALG_SSF33CBC 7
#define ALG_SM1CBC 8
#define ALG_SM4CBC 9
#define ALG_DEFAULT 3 /* TDESCBC */
#define SM2_ENCRYPT_OID "1.2.156.10197.1.301.3" /* GM/T sm2encrypt (sm2-3) */

static const char *cipher_names[] = {NULL, "DES-CBC", "RC2-CBC", "DES-EDE3-CBC", "AES-128-CBC",
	"AES-192-CBC", "AES-256-CBC", NULL, NULL, "SM4-CBC"};

/* the OID and the header of a ContentInfo around an EnvelopedData */
static const unsigned char ENVELOPED_OID[] = {0x06, 0x09, 0x2A, 0x86, 0x48, 0x86, 0xF7, 0x0D, 0x01,
	0x07, 0x03};

typedef struct {
	X509 *x;
	kp_rec *kp;        /* key pair linked to the certificate, or NULL */
} env_cert;

typedef struct {
	int enc;           /* 1: encrypting side, 0: decrypting side */
	/* encrypting */
	int algo;
	int no_ci;
	env_cert *recips;  /* kp unused; keyid flags in rflags */
	int *rflags;
	int nrecips;
	/* both: data of a streaming run */
	unsigned char *buf;
	size_t len, cap;
	int streaming, done;
	/* decrypting */
	env_cert *dcerts;  /* addDecryptCertificate, then the stores' certificates */
	int ndcerts;
	dev_rec *dev;
	X509 *used;        /* the certificate of the last decryption */
	int is_ci;
} env_rec;

static env_rec *env_of(JNIEnv *env, jlong h, int want_enc)
{
	env_rec *e;

	if (bad_handle(env, h, "EnvelopedData"))
		return NULL;
	e = H2P(env_rec, h);
	if (want_enc >= 0 && e->enc != want_enc) {
		throw_pki(env, want_enc ? "not an encrypting EnvelopedData" : "not a decrypting EnvelopedData");
		return NULL;
	}
	return e;
}

static int buf_add(env_rec *e, const unsigned char *p, size_t n)
{
	if (e->len + n + 1 > e->cap) {
		size_t cap = (e->len + n) * 2 + 256;
		unsigned char *nb = realloc(e->buf, cap);
		if (nb == NULL)
			return 0;
		e->buf = nb;
		e->cap = cap;
	}
	if (n > 0)
		memcpy(e->buf + e->len, p, n);
	e->len += n;
	return 1;
}

static void buf_reset(env_rec *e)
{
	free(e->buf);
	e->buf = NULL;
	e->len = e->cap = 0;
	e->done = 0;
}

static int cert_add(env_cert **list, int *n, X509 *x, kp_rec *kp)
{
	env_cert *nl = realloc(*list, sizeof(**list) * (size_t)(*n + 1));

	if (nl == NULL)
		return 0;
	*list = nl;
	X509_up_ref(x);
	if (kp != NULL)
		kp_ref(kp);
	nl[*n].x = x;
	nl[*n].kp = kp;
	(*n)++;
	return 1;
}

static void certs_free(env_cert *list, int n)
{
	int i;

	for (i = 0; i < n; i++) {
		X509_free(list[i].x);
		kp_unref(list[i].kp);
	}
	free(list);
}

/* ------------------------------------------------------------ BER bits ---- */

/* Length of the complete BER element at p: 0 when more bytes are needed, -1 when not BER. */
static long ber_len(const unsigned char *p, size_t n)
{
	size_t i = 1, hl, off;
	unsigned long len = 0;
	int k, j;
	long c;

	if (n < 2)
		return 0;
	if ((p[0] & 0x1f) == 0x1f) {
		while (i < n && (p[i] & 0x80))
			i++;
		i++;
	}
	if (i >= n)
		return 0;
	if (p[i] == 0x80) { /* indefinite: elements up to 00 00 */
		if (!(p[0] & 0x20))
			return -1;
		for (off = i + 1;; off += (size_t)c) {
			if (n - off < 2)
				return 0;
			if (p[off] == 0 && p[off + 1] == 0)
				return (long)(off + 2);
			if ((c = ber_len(p + off, n - off)) <= 0)
				return c;
		}
	}
	if (p[i] < 0x80) {
		len = p[i];
		hl = i + 1;
	} else {
		k = p[i] & 0x7f;
		if (k > 4)
			return -1;
		if (i + 1 + (size_t)k > n)
			return 0;
		for (j = 0; j < k; j++)
			len = len << 8 | p[i + 1 + j];
		hl = i + 1 + (size_t)k;
	}
	return hl + len <= n ? (long)(hl + len) : 0;
}

/* Length of a BER header (tag 1 byte), 0 when bad. */
static size_t hdr_len(const unsigned char *p, size_t n)
{
	size_t h;

	if (n < 2)
		return 0;
	h = p[1] < 0x80 || p[1] == 0x80 ? 2 : 2 + (size_t)(p[1] & 0x7f);
	return h <= n ? h : 0;
}

static size_t put_len(unsigned char *o, size_t len)
{
	if (len < 0x80) {
		o[0] = (unsigned char)len;
		return 1;
	}
	if (len < 0x100) {
		o[0] = 0x81;
		o[1] = (unsigned char)len;
		return 2;
	}
	if (len < 0x10000) {
		o[0] = 0x82;
		o[1] = (unsigned char)(len >> 8);
		o[2] = (unsigned char)len;
		return 3;
	}
	o[0] = 0x84;
	o[1] = (unsigned char)(len >> 24);
	o[2] = (unsigned char)(len >> 16);
	o[3] = (unsigned char)(len >> 8);
	o[4] = (unsigned char)len;
	return 5;
}

/* Reads a ContentInfo, or a bare EnvelopedData (wrapped into one); *is_ci tells which. */
static CMS_ContentInfo *cms_read(const unsigned char *p, size_t n, int *is_ci)
{
	size_t h = hdr_len(p, n), inner, pos = 0;
	unsigned char *w, tmp[8];
	const unsigned char *q;
	CMS_ContentInfo *cms;

	if (h == 0 || h >= n || p[0] != 0x30)
		return NULL;
	*is_ci = p[h] == 0x06;
	if (*is_ci) {
		q = p;
		return d2i_CMS_ContentInfo(NULL, &q, (long)n);
	}
	w = malloc(n + 32);
	if (w == NULL)
		return NULL;
	inner = sizeof(ENVELOPED_OID) + 1 + put_len(tmp, n) + n;
	w[pos++] = 0x30;
	pos += put_len(w + pos, inner);
	memcpy(w + pos, ENVELOPED_OID, sizeof(ENVELOPED_OID));
	pos += sizeof(ENVELOPED_OID);
	w[pos++] = 0xA0;
	pos += put_len(w + pos, n);
	memcpy(w + pos, p, n);
	q = w;
	cms = d2i_CMS_ContentInfo(NULL, &q, (long)(pos + n));
	free(w);
	return cms;
}

/* ----------------------------------------------------------- encrypting ---- */

static jbyteArray env_encrypt(JNIEnv *env, env_rec *e, const unsigned char *clear, size_t len)
{
	const EVP_CIPHER *cipher = EVP_get_cipherbyname(cipher_names[e->algo]);
	CMS_ContentInfo *cms = NULL;
	CMS_RecipientInfo *ri;
	X509_ALGOR *alg;
	BIO *in = NULL;
	unsigned char *der = NULL;
	size_t h1, h2, h3;
	jbyteArray out = NULL;
	int i, n, sm2;

	if (e->nrecips == 0) {
		throw_pki(env, "no recipient certificate");
		return NULL;
	}
	if (cipher == NULL) {
		throw_ossl(env, "cipher not available");
		return NULL;
	}
	cms = CMS_encrypt(NULL, NULL, cipher, CMS_BINARY | CMS_PARTIAL);
	if (cms == NULL)
		goto err;
	for (i = 0; i < e->nrecips; i++) {
		sm2 = pkey_is_sm2(X509_get0_pubkey(e->recips[i].x));
		ri = CMS_add1_recipient_cert(cms, e->recips[i].x,
				(unsigned)e->rflags[i] | (sm2 ? CMS_KEY_PARAM : 0));
		if (ri == NULL)
			goto err;
		if (sm2) { /* OpenSSL 3.0 leaves the algorithm empty for SM2 */
			if (CMS_RecipientInfo_ktri_get0_algs(ri, NULL, NULL, &alg) <= 0 ||
					!X509_ALGOR_set0(alg, OBJ_txt2obj(SM2_ENCRYPT_OID, 1), V_ASN1_UNDEF, NULL))
				goto err;
		}
	}
	in = BIO_new_mem_buf(clear, (int)len);
	if (in == NULL || !CMS_final(cms, in, NULL, CMS_BINARY))
		goto err;
	n = i2d_CMS_ContentInfo(cms, &der);
	if (n <= 0)
		goto err;
	if (!e->no_ci) {
		out = to_jbytes(env, der, (size_t)n);
	} else { /* the EnvelopedData inside: after the SEQUENCE, OID and [0] headers */
		h1 = hdr_len(der, (size_t)n);
		h2 = h1 + 2 + der[h1 + 1];
		h3 = hdr_len(der + h2, (size_t)n - h2);
		out = to_jbytes(env, der + h2 + h3, (size_t)n - h2 - h3);
	}
	OPENSSL_free(der);
	BIO_free(in);
	CMS_ContentInfo_free(cms);
	return out;
err:
	throw_ossl(env, "envelope encrypt failed");
	BIO_free(in);
	CMS_ContentInfo_free(cms);
	return NULL;
}

/* ----------------------------------------------------------- decrypting ---- */

/* 1 when a recipient of the package names the certificate. */
static int recipient_is(CMS_ContentInfo *cms, X509 *x)
{
	STACK_OF(CMS_RecipientInfo) *ris = CMS_get0_RecipientInfos(cms);
	STACK_OF(CMS_RecipientEncryptedKey) *reks;
	CMS_RecipientInfo *ri;
	int i, j;

	for (i = 0; i < sk_CMS_RecipientInfo_num(ris); i++) {
		ri = sk_CMS_RecipientInfo_value(ris, i);
		if (CMS_RecipientInfo_type(ri) == CMS_RECIPINFO_TRANS) {
			if (CMS_RecipientInfo_ktri_cert_cmp(ri, x) == 0)
				return 1;
		} else if (CMS_RecipientInfo_type(ri) == CMS_RECIPINFO_AGREE) {
			reks = CMS_RecipientInfo_kari_get0_reks(ri);
			for (j = 0; j < sk_CMS_RecipientEncryptedKey_num(reks); j++)
				if (CMS_RecipientEncryptedKey_cert_cmp(sk_CMS_RecipientEncryptedKey_value(reks, j), x) == 0)
					return 1;
		}
	}
	return 0;
}

/* Decrypts the content with the key (cert NULL: tries every recipient strictly). */
static BIO *try_decrypt(CMS_ContentInfo *cms, EVP_PKEY *pk, X509 *x)
{
	BIO *out = BIO_new(BIO_s_mem());

	if (x == NULL)
		CMS_decrypt(cms, NULL, NULL, NULL, NULL, CMS_DEBUG_DECRYPT); /* no random key on failure */
	if (out != NULL && CMS_decrypt_set1_pkey_and_peer(cms, pk, x, NULL) > 0 &&
			CMS_decrypt(cms, NULL, NULL, NULL, out, CMS_BINARY) > 0)
		return out;
	BIO_free(out);
	return NULL;
}

static void devices_of(env_rec *e, dev_rec **devs, int *n)
{
	*n = 0;
	if (e->dev != NULL) {
		devs[(*n)++] = e->dev;
	} else {
		devs[(*n)++] = dev_software();
		devs[(*n)++] = dev_pseudo();
	}
}

static jbyteArray env_decrypt(JNIEnv *env, env_rec *e, const unsigned char *p, size_t n)
{
	CMS_ContentInfo *cms;
	dev_rec *devs[2];
	kp_rec *kp = NULL, **kps = NULL;
	X509 *x = NULL;
	EVP_PKEY *pk;
	BIO *out = NULL;
	BUF_MEM *bm;
	jbyteArray res;
	int i, j, nd, nk = 0, matched = 0, nologin = 0;

	X509_free(e->used);
	e->used = NULL;
	cms = cms_read(p, n, &e->is_ci);
	if (cms == NULL || OBJ_obj2nid(CMS_get0_type(cms)) != NID_pkcs7_enveloped) {
		CMS_ContentInfo_free(cms);
		throw_ossl(env, "not an EnvelopedData package");
		return NULL;
	}
	/* the key pairs of the device(s): a snapshot, referenced */
	devices_of(e, devs, &nd);
	g_lock();
	for (i = 0; i < nd; i++) {
		kp_rec **nl = realloc(kps, sizeof(*kps) * (size_t)(nk + devs[i]->nkps + 1));
		if (nl == NULL)
			break;
		kps = nl;
		for (j = 0; j < devs[i]->nkps; j++) {
			kps[nk] = devs[i]->kps[j];
			kps[nk++]->refs++;
		}
	}
	g_unlock();

	/* certificates given, then the containers' certificates */
	for (i = 0; i < e->ndcerts && !matched; i++) {
		if (!recipient_is(cms, e->dcerts[i].x))
			continue;
		x = e->dcerts[i].x;
		if (e->dcerts[i].kp != NULL && (e->dev == NULL || e->dcerts[i].kp->dev == e->dev)) {
			kp = e->dcerts[i].kp;
			kp_ref(kp);
		} else {
			kp = kp_find_for_cert(x, e->dev);
		}
		matched = kp != NULL;
	}
	for (i = 0; i < nk && !matched; i++)
		for (j = 0; j < sk_X509_num(kps[i]->certs) && !matched; j++)
			if (recipient_is(cms, sk_X509_value(kps[i]->certs, j))) {
				x = sk_X509_value(kps[i]->certs, j);
				kp = kps[i];
				kp_ref(kp);
				matched = 1;
			}
	if (matched) {
		if ((pk = kp_private(env, kp)) != NULL && (out = try_decrypt(cms, pk, x)) == NULL)
			throw_ossl(env, "envelope decrypt failed");
		kp_unref(kp);
	} else { /* last resort: every key pair of the device(s) that may be used now */
		for (i = 0; i < nk && out == NULL; i++) {
			if (!kps[i]->dev->pseudo && !kps[i]->dev->logged_in) {
				nologin = 1;
				continue;
			}
			if ((out = try_decrypt(cms, kps[i]->pkey, NULL)) != NULL)
				x = sk_X509_num(kps[i]->certs) > 0 ? sk_X509_value(kps[i]->certs, 0) : NULL;
		}
		ERR_clear_error();
		if (out == NULL)
			throw_pki(env, nologin ? "no key for the recipients (device not logged in)"
					: "no key for the recipients of the package");
	}
	for (i = 0; i < nk; i++)
		kp_unref(kps[i]);
	free(kps);
	CMS_ContentInfo_free(cms);
	if (out == NULL)
		return NULL;
	if (x != NULL) {
		X509_up_ref(x);
		e->used = x;
	}
	BIO_get_mem_ptr(out, &bm);
	res = to_jbytes(env, bm->length > 0 ? bm->data : "", bm->length);
	BIO_free(out);
	return res;
}

/* ---------------------------------------------------------------- JNI ---- */

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_EnvelopedData_newEnvelopedData(JNIEnv *env, jclass cls,
		jboolean enc)
{
	env_rec *e = calloc(1, sizeof(*e));

	(void)env;
	(void)cls;
	if (e == NULL)
		return 0;
	e->enc = enc ? 1 : 0;
	e->algo = ALG_DEFAULT;
	LOG_HANDLE("new", "EnvelopedData", e);
	return P2H(e);
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_EnvelopedData_freeEnvelopedData(JNIEnv *env, jclass cls,
		jlong h)
{
	env_rec *e = H2P(env_rec, h);

	(void)env;
	(void)cls;
	if (e == NULL)
		return;
	LOG_HANDLE("free", "EnvelopedData", e);
	certs_free(e->recips, e->nrecips);
	free(e->rflags);
	certs_free(e->dcerts, e->ndcerts);
	X509_free(e->used);
	free(e->buf);
	free(e);
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_EnvelopedData_setEncryptAlgorithm(JNIEnv *env, jclass cls,
		jlong h, jint algo)
{
	env_rec *e = env_of(env, h, 1);

	(void)cls;
	if (e == NULL)
		return;
	if (algo == ALG_SSF33CBC || algo == ALG_SM1CBC)
		throw_pki(env, "algorithm %d is not available in the stand-in", (int)algo);
	else if (algo < ALG_DESCBC || algo > ALG_SM4CBC)
		throw_pki(env, "unknown envelope algorithm %d", (int)algo);
	else
		e->algo = algo;
}

JNIEXPORT jint JNICALL Java_net_belrerix_pki_EnvelopedData_getEncryptAlgorithm(JNIEnv *env, jclass cls,
		jlong h)
{
	env_rec *e = env_of(env, h, -1);

	(void)cls;
	return e == NULL ? 0 : e->algo;
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_EnvelopedData_addCertificate(JNIEnv *env, jclass cls,
		jlong h, jlong hCert, jboolean useKeyId)
{
	env_rec *e = env_of(env, h, 1);
	cert_rec *c;
	int *nf;

	(void)cls;
	if (e == NULL || (c = cert_of(env, hCert)) == NULL)
		return;
	if (useKeyId && X509_get0_subject_key_id(c->x) == NULL) {
		throw_pki(env, "certificate has no subject key identifier");
		return;
	}
	nf = realloc(e->rflags, sizeof(int) * (size_t)(e->nrecips + 1));
	if (nf == NULL)
		return;
	e->rflags = nf;
	nf[e->nrecips] = useKeyId ? CMS_USE_KEYID : 0;
	cert_add(&e->recips, &e->nrecips, c->x, NULL);
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_EnvelopedData_setNoContentInfo(JNIEnv *env, jclass cls,
		jlong h)
{
	env_rec *e = env_of(env, h, 1);

	(void)cls;
	if (e != NULL)
		e->no_ci = 1;
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_EnvelopedData_encrypt(JNIEnv *env, jclass cls,
		jlong h, jbyteArray clear, jint off, jint len)
{
	env_rec *e = env_of(env, h, 1);
	unsigned char *p;
	jbyteArray out;

	(void)cls;
	if (e == NULL || (p = jbytes_range(env, clear, off, len)) == NULL)
		return NULL;
	out = env_encrypt(env, e, p, (size_t)len);
	free(p);
	return out;
}

/* Streaming: the clear text is gathered and the whole package comes from encryptFinal. */
JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_EnvelopedData_encryptInit(JNIEnv *env, jclass cls,
		jlong h)
{
	env_rec *e = env_of(env, h, 1);

	(void)cls;
	if (e == NULL)
		return NULL;
	if (e->nrecips == 0) {
		throw_pki(env, "no recipient certificate");
		return NULL;
	}
	buf_reset(e);
	e->streaming = 1;
	return to_jbytes(env, "", 0);
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_EnvelopedData_encryptUpdate(JNIEnv *env, jclass cls,
		jlong h, jbyteArray clear, jint off, jint len)
{
	env_rec *e = env_of(env, h, 1);
	unsigned char *p;
	int ok;

	(void)cls;
	if (e == NULL)
		return NULL;
	if (!e->streaming) {
		throw_pki(env, "encryptInit not called");
		return NULL;
	}
	if ((p = jbytes_range(env, clear, off, len)) == NULL)
		return NULL;
	ok = buf_add(e, p, (size_t)len);
	free(p);
	if (!ok) {
		throw_pki(env, "out of memory");
		return NULL;
	}
	return to_jbytes(env, "", 0);
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_EnvelopedData_encryptFinal(JNIEnv *env, jclass cls,
		jlong h)
{
	env_rec *e = env_of(env, h, 1);
	jbyteArray out;

	(void)cls;
	if (e == NULL)
		return NULL;
	if (!e->streaming) {
		throw_pki(env, "encryptInit not called");
		return NULL;
	}
	out = env_encrypt(env, e, e->buf != NULL ? e->buf : (const unsigned char *)"", e->len);
	buf_reset(e);
	e->streaming = 0;
	return out;
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_EnvelopedData_addDecryptCertificate(JNIEnv *env,
		jclass cls, jlong h, jlong hCert)
{
	env_rec *e = env_of(env, h, 0);
	cert_rec *c;

	(void)cls;
	if (e != NULL && (c = cert_of(env, hCert)) != NULL)
		cert_add(&e->dcerts, &e->ndcerts, c->x, c->kp);
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_EnvelopedData_addStore(JNIEnv *env, jclass cls, jlong h,
		jlong hStore)
{
	env_rec *e = env_of(env, h, 0);
	store_rec *st;
	int i;

	(void)cls;
	if (e == NULL || (st = store_of(env, hStore)) == NULL)
		return;
	g_lock();
	for (i = 0; i < sk_X509_num(st->certs); i++)
		cert_add(&e->dcerts, &e->ndcerts, sk_X509_value(st->certs, i), NULL);
	g_unlock();
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_EnvelopedData_decrypt(JNIEnv *env, jclass cls,
		jlong h, jbyteArray data, jint off, jint len)
{
	env_rec *e = env_of(env, h, 0);
	unsigned char *p;
	jbyteArray out;

	(void)cls;
	if (e == NULL || (p = jbytes_range(env, data, off, len)) == NULL)
		return NULL;
	out = env_decrypt(env, e, p, (size_t)len);
	free(p);
	return out;
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_EnvelopedData_decryptInit(JNIEnv *env, jclass cls,
		jlong h)
{
	env_rec *e = env_of(env, h, 0);

	(void)cls;
	if (e == NULL)
		return;
	buf_reset(e);
	e->streaming = 1;
}

/* Gathers the package; the clear text comes from the call that completes it. */
JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_EnvelopedData_decryptUpdate(JNIEnv *env, jclass cls,
		jlong h, jbyteArray data, jint off, jint len)
{
	env_rec *e = env_of(env, h, 0);
	unsigned char *p;
	jbyteArray out;
	long whole;
	int ok;

	(void)cls;
	if (e == NULL)
		return NULL;
	if (!e->streaming) {
		throw_pki(env, "decryptInit not called");
		return NULL;
	}
	if ((p = jbytes_range(env, data, off, len)) == NULL)
		return NULL;
	ok = e->done || buf_add(e, p, (size_t)len);
	free(p);
	if (!ok) {
		throw_pki(env, "out of memory");
		return NULL;
	}
	if (e->done || (whole = ber_len(e->buf, e->len)) == 0)
		return to_jbytes(env, "", 0);
	if (whole < 0) {
		throw_pki(env, "not an EnvelopedData package");
		return NULL;
	}
	out = env_decrypt(env, e, e->buf, (size_t)whole);
	e->done = out != NULL;
	return out;
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_EnvelopedData_decryptFinal(JNIEnv *env, jclass cls,
		jlong h)
{
	env_rec *e = env_of(env, h, 0);
	int done;

	(void)cls;
	if (e == NULL)
		return;
	done = e->streaming && e->done;
	buf_reset(e);
	e->streaming = 0;
	if (!done)
		throw_pki(env, "incomplete EnvelopedData package");
}

JNIEXPORT jboolean JNICALL Java_net_belrerix_pki_EnvelopedData_setPwd(JNIEnv *env, jclass cls, jlong h,
		jbyteArray pwd)
{
	env_rec *e = env_of(env, h, 0);
	char *pin;
	int ok;

	(void)cls;
	if (e == NULL)
		return JNI_FALSE;
	pin = jstr_dup(env, pwd);
	ok = dev_verify_pin(e->dev != NULL ? e->dev : dev_software(), DEV_USER_PWD, pin);
	free(pin);
	return ok == 1 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_EnvelopedData_getDecryptCertificate(JNIEnv *env,
		jclass cls, jlong h)
{
	env_rec *e = env_of(env, h, -1);

	(void)cls;
	return e == NULL || e->used == NULL ? 0 : cert_new_handle(e->used);
}

JNIEXPORT jboolean JNICALL Java_net_belrerix_pki_EnvelopedData_isContentInfo(JNIEnv *env, jclass cls,
		jlong h)
{
	env_rec *e = env_of(env, h, -1);

	(void)cls;
	return e != NULL && e->is_ci ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_EnvelopedData_setDevice(JNIEnv *env, jclass cls, jlong h,
		jlong hDevice)
{
	env_rec *e = env_of(env, h, 0);
	dev_rec *d;

	(void)cls;
	if (e != NULL && (d = dev_of(env, hDevice)) != NULL)
		e->dev = d;
}
