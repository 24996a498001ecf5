/*
 * Part of the stand-in for the vendor's native library libBelrerixJCrypto, built on OpenSSL 3.
 * It is not that library: it does the real cryptography with libcrypto (see ../../README.md).
 *
 * certificate.c: the natives of net.belrerix.pki.Certificate.
 */
#include "common.h"
#include "net_belrerix_pki_Certificate.h"

/* ==== reading, attributes, key pairs, defaults (part 3) ==== */

#include <stdlib.h>
#include <string.h>
#include <openssl/pem.h>
#include <openssl/bn.h>

/* Certificate.ATTRIBUTE_* ids */
enum {
	CA_VERSION = 2, CA_SIGNALGO = 3, CA_PUBKEYALGO = 4, CA_PUBKEYBITS = 5, CA_KEYUSAGE = 6,
	CA_HAS_PRIVKEY = 7, CA_ISSUER = 8, CA_ISSUER_DISPLAY = 9, CA_ISSUER_C = 10, CA_ISSUER_O = 11,
	CA_ISSUER_OU = 12, CA_ISSUER_CN = 13, CA_ISSUER_EMAIL = 14, CA_SUBJECT = 15,
	CA_SUBJECT_DISPLAY = 16, CA_SUBJECT_C = 17, CA_SUBJECT_O = 18, CA_SUBJECT_OU = 19,
	CA_SUBJECT_CN = 20, CA_SUBJECT_EMAIL = 21, CA_EX_FRIENDLY_NAME = 22, CA_EX_NAME = 23,
	CA_EX_ORGANIZATION = 24, CA_EX_DEPARTMENT = 25, CA_EX_EMAIL = 26, CA_NEED_PWD = 27,
	CA_PREVCERT_THUMBPRINT = 29, CA_VALIDITY_START = 30, CA_VALIDITY_END = 31, CA_SN_DEC = 32,
	CA_SN_HEX = 33, CA_IN_VALIDITY = 34, CA_PRIVATE_ISCSP = 35, CA_UPN = 36, CA_ISSUER_ST = 37,
	CA_ISSUER_L = 38, CA_SUBJECT_ST = 39, CA_SUBJECT_L = 40, CA_EX_DEVICE_TYPE = 41,
	CA_EX_DEVICE_SN = 42, CA_PUBKEY_ECCCURVE = 43
};
#define LOCAL_MACHINE_BIT 0x8000

/* Name part ids: which name (1 issuer, 2 subject) and which NID, 0 when id is no name part. */
static int name_part(int id, int *nid)
{
	static const int map[][3] = {
		{CA_ISSUER_C, 1, NID_countryName}, {CA_ISSUER_ST, 1, NID_stateOrProvinceName},
		{CA_ISSUER_L, 1, NID_localityName}, {CA_ISSUER_O, 1, NID_organizationName},
		{CA_ISSUER_OU, 1, NID_organizationalUnitName}, {CA_ISSUER_CN, 1, NID_commonName},
		{CA_ISSUER_EMAIL, 1, NID_pkcs9_emailAddress},
		{CA_SUBJECT_C, 2, NID_countryName}, {CA_SUBJECT_ST, 2, NID_stateOrProvinceName},
		{CA_SUBJECT_L, 2, NID_localityName}, {CA_SUBJECT_O, 2, NID_organizationName},
		{CA_SUBJECT_OU, 2, NID_organizationalUnitName}, {CA_SUBJECT_CN, 2, NID_commonName},
		{CA_SUBJECT_EMAIL, 2, NID_pkcs9_emailAddress},
	};
	size_t i;

	for (i = 0; i < sizeof(map) / sizeof(map[0]); i++) {
		if (map[i][0] == id) {
			*nid = map[i][2];
			return map[i][1];
		}
	}
	return 0;
}

/* The first value of a name part as UTF-8 (OPENSSL_free), NULL when absent. */
static unsigned char *name_first(const X509_NAME *name, int nid)
{
	int i = X509_NAME_get_index_by_NID(name, nid, -1);
	unsigned char *utf = NULL;

	if (i < 0 || ASN1_STRING_to_UTF8(&utf, X509_NAME_ENTRY_get_data(X509_NAME_get_entry(name, i))) < 0)
		return NULL;
	return utf;
}

/* Display name: CN, else OU, else O, else email, else the whole name. */
static jbyteArray display_name(JNIEnv *env, const X509_NAME *name)
{
	static const int nids[] = {NID_commonName, NID_organizationalUnitName, NID_organizationName,
		NID_pkcs9_emailAddress};
	unsigned char *v;
	char *s;
	jbyteArray a;
	size_t i;

	for (i = 0; i < sizeof(nids) / sizeof(nids[0]); i++) {
		if ((v = name_first(name, nids[i])) != NULL) {
			a = str_to_jbytes(env, (char *)v);
			OPENSSL_free(v);
			return a;
		}
	}
	s = name_to_text(name);
	a = str_to_jbytes(env, s ? s : "");
	free(s);
	return a;
}

/* A single-value attribute: the first value of a subject part, "" when absent. */
static jbyteArray subject_first(JNIEnv *env, X509 *x, int nid)
{
	unsigned char *v = name_first(X509_get_subject_name(x), nid);
	jbyteArray a = str_to_jbytes(env, v ? (char *)v : "");

	OPENSSL_free(v);
	return a;
}

/* The first subjectAltName of a type (GEN_EMAIL, or GEN_OTHERNAME with the given NID). */
static jbyteArray san_value(JNIEnv *env, X509 *x, int type, int other_nid)
{
	GENERAL_NAMES *gens = X509_get_ext_d2i(x, NID_subject_alt_name, NULL, NULL);
	unsigned char *utf = NULL;
	jbyteArray a = NULL;
	int i;

	for (i = 0; gens != NULL && i < sk_GENERAL_NAME_num(gens) && utf == NULL; i++) {
		GENERAL_NAME *g = sk_GENERAL_NAME_value(gens, i);
		if (g->type != type)
			continue;
		if (type == GEN_EMAIL)
			ASN1_STRING_to_UTF8(&utf, g->d.rfc822Name);
		else if (OBJ_obj2nid(g->d.otherName->type_id) == other_nid &&
				g->d.otherName->value->type == V_ASN1_UTF8STRING)
			ASN1_STRING_to_UTF8(&utf, g->d.otherName->value->value.utf8string);
	}
	GENERAL_NAMES_free(gens);
	ERR_clear_error();
	if (utf != NULL) {
		a = str_to_jbytes(env, (char *)utf);
		OPENSSL_free(utf);
	}
	return a;
}

static jbyteArray serial_text(JNIEnv *env, X509 *x, int dec)
{
	BIGNUM *bn = ASN1_INTEGER_to_BN(X509_get0_serialNumber(x), NULL);
	char *s = bn == NULL ? NULL : dec ? BN_bn2dec(bn) : BN_bn2hex(bn);
	jbyteArray a = str_to_jbytes(env, s);

	OPENSSL_free(s);
	BN_free(bn);
	if (a == NULL)
		throw_ossl(env, "bad serial number");
	return a;
}

/* Reads a certificate from DER or PEM. */
static X509 *cert_parse(const unsigned char *p, size_t len)
{
	const unsigned char *q = p;
	X509 *x = d2i_X509(NULL, &q, (long)len);
	BIO *b;

	if (x == NULL) {
		b = BIO_new_mem_buf(p, (int)len);
		x = PEM_read_bio_X509(b, NULL, NULL, NULL);
		BIO_free(b);
	}
	ERR_clear_error();
	return x;
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Certificate_newCert(JNIEnv *env, jclass cls,
		jbyteArray data, jint offset, jint length)
{
	unsigned char *p = jbytes_range(env, data, offset, length);
	X509 *x;
	jlong h;

	(void)cls;
	if (p == NULL)
		return 0;
	x = cert_parse(p, (size_t)length);
	free(p);
	if (x == NULL) {
		log_msg(LOG_ERROR, "not a certificate");
		return 0;
	}
	h = cert_new_handle(x);
	X509_free(x);
	return h;
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_Certificate_freeCert(JNIEnv *env, jclass cls, jlong h)
{
	(void)env;
	(void)cls;
	cert_free_handle(h);
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_Certificate_getDEREncode(JNIEnv *env,
		jclass cls, jlong h)
{
	cert_rec *c = cert_of(env, h);
	unsigned char *der = NULL;
	int n;
	jbyteArray a;

	(void)cls;
	if (c == NULL)
		return NULL;
	if ((n = i2d_X509(c->x, &der)) <= 0) {
		throw_ossl(env, "certificate encoding failed");
		return NULL;
	}
	a = to_jbytes(env, der, (size_t)n);
	OPENSSL_free(der);
	return a;
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_Certificate_getPEMEncode(JNIEnv *env,
		jclass cls, jlong h)
{
	cert_rec *c = cert_of(env, h);
	BIO *b;
	char *data;
	long n;
	jbyteArray a = NULL;

	(void)cls;
	if (c == NULL)
		return NULL;
	b = BIO_new(BIO_s_mem());
	if (PEM_write_bio_X509(b, c->x) && (n = BIO_get_mem_data(b, &data)) > 0)
		a = to_jbytes(env, data, (size_t)n);
	else
		throw_ossl(env, "PEM encoding failed");
	BIO_free(b);
	return a;
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Certificate_dupCert(JNIEnv *env, jclass cls, jlong h)
{
	cert_rec *c = H2P(cert_rec, h), *d;
	jlong nh;

	(void)env;
	(void)cls;
	if (c == NULL)
		return 0; /* Java's clone reports it */
	nh = cert_new_handle(c->x);
	d = H2P(cert_rec, nh);
	if (d != NULL && c->kp != NULL) {
		kp_ref(c->kp);
		d->kp = c->kp;
	}
	return nh;
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_Certificate_getStringAttribute(JNIEnv *env,
		jclass cls, jlong h, jint id)
{
	cert_rec *c = cert_of(env, h);
	X509 *x;
	X509_NAME *name;
	jbyteArray a;
	kp_rec *kp;
	int nid, which, len;
	char buf[32];
	const unsigned char *alias;

	(void)cls;
	if (c == NULL)
		return NULL;
	x = c->x;
	if ((which = name_part(id, &nid)) != 0) {
		name = which == 1 ? X509_get_issuer_name(x) : X509_get_subject_name(x);
		a = name_part_values(env, name, nid);
		return a != NULL ? a : to_jbytes(env, "", 0); /* no values: an empty list */
	}
	switch (id) {
	case CA_ISSUER:
	case CA_SUBJECT: {
		char *s = name_to_text(id == CA_ISSUER ? X509_get_issuer_name(x) : X509_get_subject_name(x));
		a = str_to_jbytes(env, s ? s : "");
		free(s);
		return a;
	}
	case CA_ISSUER_DISPLAY:
		return display_name(env, X509_get_issuer_name(x));
	case CA_SUBJECT_DISPLAY:
		return display_name(env, X509_get_subject_name(x));
	case CA_EX_FRIENDLY_NAME:
		g_lock();
		alias = X509_alias_get0(x, &len);
		a = alias != NULL ? to_jbytes(env, alias, (size_t)len) : NULL;
		g_unlock();
		return a != NULL ? a : display_name(env, X509_get_subject_name(x));
	case CA_EX_NAME:
		return subject_first(env, x, NID_commonName);
	case CA_EX_ORGANIZATION:
		return subject_first(env, x, NID_organizationName);
	case CA_EX_DEPARTMENT:
		return subject_first(env, x, NID_organizationalUnitName);
	case CA_EX_EMAIL:
		if (X509_NAME_get_index_by_NID(X509_get_subject_name(x), NID_pkcs9_emailAddress, -1) < 0 &&
				(a = san_value(env, x, GEN_EMAIL, 0)) != NULL)
			return a;
		return subject_first(env, x, NID_pkcs9_emailAddress);
	case CA_UPN:
		a = san_value(env, x, GEN_OTHERNAME, NID_ms_upn);
		return a != NULL ? a : to_jbytes(env, "", 0);
	case CA_PREVCERT_THUMBPRINT: {
		/* Microsoft's previous-certificate-hash extension, when the certificate has one */
		ASN1_OBJECT *obj = OBJ_txt2obj("1.3.6.1.4.1.311.21.2", 1);
		int i = X509_get_ext_by_OBJ(x, obj, -1);
		ASN1_OCTET_STRING *os = NULL;
		const unsigned char *p;
		char *hex;
		int k, n;

		ASN1_OBJECT_free(obj);
		if (i >= 0) {
			ASN1_OCTET_STRING *v = X509_EXTENSION_get_data(X509_get_ext(x, i));
			p = ASN1_STRING_get0_data(v);
			os = d2i_ASN1_OCTET_STRING(NULL, &p, ASN1_STRING_length(v));
		}
		if (os == NULL) {
			ERR_clear_error();
			return to_jbytes(env, "", 0);
		}
		n = ASN1_STRING_length(os);
		p = ASN1_STRING_get0_data(os);
		if ((hex = malloc((size_t)n * 2 + 1)) != NULL) {
			for (k = 0; k < n; k++)
				sprintf(hex + 2 * k, "%02X", p[k]);
			hex[2 * n] = 0;
		}
		a = str_to_jbytes(env, hex ? hex : "");
		free(hex);
		ASN1_OCTET_STRING_free(os);
		return a;
	}
	case CA_VALIDITY_START:
		return asn1time_to_jbytes(env, X509_get0_notBefore(x));
	case CA_VALIDITY_END:
		return asn1time_to_jbytes(env, X509_get0_notAfter(x));
	case CA_SN_DEC:
		return serial_text(env, x, 1);
	case CA_SN_HEX:
		return serial_text(env, x, 0);
	case CA_EX_DEVICE_TYPE:
	case CA_EX_DEVICE_SN:
		if ((kp = cert_key_pair(c, NULL)) == NULL) {
			throw_pki(env, "no key pair for the certificate");
			return NULL;
		}
		snprintf(buf, sizeof(buf), "%d", kp->dev->type);
		a = str_to_jbytes(env, id == CA_EX_DEVICE_TYPE ? buf : kp->dev->sn);
		kp_unref(kp);
		return a;
	default:
		throw_pki(env, "not a string attribute of a certificate: %d", id);
		return NULL;
	}
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Certificate_getIntegerAttribute(JNIEnv *env,
		jclass cls, jlong h, jint id)
{
	cert_rec *c = cert_of(env, h);
	const sig_algo *sa;
	kp_rec *kp;
	jlong v;

	(void)cls;
	if (c == NULL)
		return 0;
	switch (id) {
	case CA_VERSION:
		return X509_get_version(c->x);
	case CA_SIGNALGO:
		sa = sig_algo_by_nid(X509_get_signature_nid(c->x));
		return sa != NULL ? sa->id : 0;
	case CA_PUBKEYALGO:
		return pkey_algo(X509_get0_pubkey(c->x));
	case CA_PUBKEYBITS:
		return X509_get0_pubkey(c->x) ? EVP_PKEY_get_bits(X509_get0_pubkey(c->x)) : 0;
	case CA_PUBKEY_ECCCURVE:
		return pkey_curve(X509_get0_pubkey(c->x));
	case CA_KEYUSAGE:
		return cert_keyusage_bits(c->x);
	case CA_HAS_PRIVKEY:
	case CA_NEED_PWD:
		kp = cert_key_pair(c, NULL);
		if (kp == NULL)
			return 0;
		v = id == CA_HAS_PRIVKEY ? 1 : !kp->dev->pseudo && !kp->dev->logged_in;
		kp_unref(kp);
		return v;
	case CA_IN_VALIDITY:
		return X509_cmp_current_time(X509_get0_notBefore(c->x)) < 0 &&
				X509_cmp_current_time(X509_get0_notAfter(c->x)) > 0;
	case CA_PRIVATE_ISCSP:
		return 0;
	default:
		throw_pki(env, "not an integer attribute of a certificate: %d", id);
		return 0;
	}
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_Certificate_setStringAttribute(JNIEnv *env,
		jclass cls, jlong h, jint id, jbyteArray val)
{
	cert_rec *c = cert_of(env, h);
	size_t len = 0;
	unsigned char *v;

	(void)cls;
	if (c == NULL)
		return;
	if (id != CA_EX_FRIENDLY_NAME) {
		throw_pki(env, "attribute %d cannot be set", id);
		return;
	}
	v = jbytes_dup(env, val, &len);
	/* kept on the certificate object (the PKCS#12 friendlyName slot), shared by its handles */
	g_lock();
	X509_alias_set1(c->x, v, v ? (int)len : -1);
	g_unlock();
	free(v);
}

/* The extension with the dotted OID; -1 when absent, -2 (thrown) for a bad OID. */
static int ext_index(JNIEnv *env, X509 *x, jbyteArray oid)
{
	char *s = jstr_dup(env, oid);
	ASN1_OBJECT *obj = s ? OBJ_txt2obj(s, 1) : NULL;
	int i;

	free(s);
	if (obj == NULL) {
		ERR_clear_error();
		throw_pki(env, "bad OID");
		return -2;
	}
	i = X509_get_ext_by_OBJ(x, obj, -1);
	ASN1_OBJECT_free(obj);
	return i < 0 ? -1 : i;
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_Certificate_findExtension(JNIEnv *env,
		jclass cls, jlong h, jbyteArray oid)
{
	cert_rec *c = cert_of(env, h);
	ASN1_OCTET_STRING *v;
	int i;

	(void)cls;
	if (c == NULL || (i = ext_index(env, c->x, oid)) < 0)
		return NULL;
	v = X509_EXTENSION_get_data(X509_get_ext(c->x, i));
	return to_jbytes(env, ASN1_STRING_get0_data(v), (size_t)ASN1_STRING_length(v));
}

JNIEXPORT jboolean JNICALL Java_net_belrerix_pki_Certificate_hasExtension(JNIEnv *env,
		jclass cls, jlong h, jbyteArray oid)
{
	cert_rec *c = cert_of(env, h);

	(void)cls;
	return c != NULL && ext_index(env, c->x, oid) >= 0;
}

JNIEXPORT jboolean JNICALL Java_net_belrerix_pki_Certificate_isExtensionCrical(JNIEnv *env,
		jclass cls, jlong h, jbyteArray oid)
{
	cert_rec *c = cert_of(env, h);
	int i;

	(void)cls;
	if (c == NULL || (i = ext_index(env, c->x, oid)) < 0)
		return JNI_FALSE;
	return X509_EXTENSION_get_critical(X509_get_ext(c->x, i)) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Certificate_getPublicKey(JNIEnv *env, jclass cls,
		jlong h, jint purpose)
{
	cert_rec *c = H2P(cert_rec, h);

	/* 0 for a freed certificate too: the Java method declares no exception */
	(void)env;
	(void)cls;
	if (c == NULL || !cert_purpose_allowed(c->x, purpose))
		return 0;
	return pub_new_handle(X509_get0_pubkey(c->x));
}

/* Default certificates: purpose (with the local-machine bit) -> certificate. */
#define MAX_DEFAULTS 16
static struct { int key; X509 *x; } defaults[MAX_DEFAULTS];

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Certificate_getDefaultCertificate(JNIEnv *env,
		jclass cls, jint flag)
{
	jlong h = 0;
	int i;

	(void)env;
	(void)cls;
	g_lock();
	for (i = 0; i < MAX_DEFAULTS; i++)
		if (defaults[i].x != NULL && defaults[i].key == flag)
			h = cert_new_handle(defaults[i].x);
	g_unlock();
	return h;
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_Certificate_setDefault(JNIEnv *env, jclass cls,
		jlong h, jint purpose)
{
	cert_rec *c = cert_of(env, h);
	int i, slot = -1;

	(void)cls;
	if (c == NULL)
		return;
	if (!cert_purpose_allowed(c->x, purpose & ~LOCAL_MACHINE_BIT)) {
		throw_pki(env, "the certificate's key usage does not allow purpose 0x%x", purpose);
		return;
	}
	g_lock();
	for (i = 0; i < MAX_DEFAULTS; i++) {
		if (defaults[i].x != NULL && defaults[i].key == purpose) {
			slot = i;
			break;
		}
		if (defaults[i].x == NULL && slot < 0)
			slot = i;
	}
	if (slot >= 0) {
		X509_up_ref(c->x);
		X509_free(defaults[slot].x);
		defaults[slot].x = c->x;
		defaults[slot].key = purpose;
	}
	g_unlock();
	if (slot < 0)
		throw_pki(env, "too many default certificates");
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Certificate_getKeyPair(JNIEnv *env, jclass cls,
		jlong h, jint flag, jint purpose, jbyteArray pwd)
{
	cert_rec *c = H2P(cert_rec, h); /* 0 for a freed certificate: Java declares no exception */
	kp_rec *kp;
	char *pin;
	int ok = 1;
	jlong kh;

	(void)cls;
	(void)flag;
	(void)purpose;
	if (c == NULL || (kp = cert_key_pair(c, NULL)) == NULL)
		return 0;
	if (pwd != NULL) {
		/* a password logs the key pair's device in, as Device.verifyPwd does */
		pin = jstr_dup(env, pwd);
		ok = dev_verify_pin(kp->dev, DEV_USER_PWD, pin) == 1;
		free(pin);
	}
	kh = ok ? kp_new_handle(kp) : 0;
	if (!ok)
		log_msg(LOG_ERROR, "wrong password for the certificate's key pair");
	kp_unref(kp);
	return kh;
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_Certificate_setKeypair(JNIEnv *env, jobject obj,
		jlong h, jlong hkp)
{
	cert_rec *c = cert_of(env, h);
	kp_rec *kp, *old;

	(void)obj;
	if (c == NULL || (kp = kp_of(env, hkp)) == NULL)
		return;
	if (!pkey_public_equal(kp->pkey, X509_get0_pubkey(c->x))) {
		throw_pki(env, "the key pair does not belong to the certificate");
		return;
	}
	kp_ref(kp);
	g_lock();
	old = c->kp;
	c->kp = kp;
	g_unlock();
	kp_unref(old);
}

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
	/* REVOKE checks the issuer too, CA_REVOKE every CA of the path (never the anchor) */
	for (i = (flag & VFLAG_CA_REVOKE) ? n - 2 : (flag & VFLAG_REVOKE) && n >= 3 ? 1 : 0; i >= 1; i--) {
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
