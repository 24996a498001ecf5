/*
 * Part of the stand-in for the vendor's native library libBelrerixJCrypto, built on OpenSSL 3.
 * It is not that library: it does the real cryptography with libcrypto (see ../../README.md).
 *
 * util.c: the natives of net.belrerix.pki.Util.
 */
#include "common.h"
#include "net_belrerix_pki_Util.h"

/* ==== DER strings, SM2 ciphertext, log settings (part 1) ==== */

#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>
#include <openssl/bn.h>

/* Util's EXTENSION_TYPE_* codes (1..13) and the universal tags they stand for. */
static const int der_string_tags[] = {
	-1, V_ASN1_OCTET_STRING, V_ASN1_OBJECT, V_ASN1_UTF8STRING, V_ASN1_NUMERICSTRING,
	V_ASN1_PRINTABLESTRING, V_ASN1_T61STRING, V_ASN1_VIDEOTEXSTRING, V_ASN1_IA5STRING,
	V_ASN1_GRAPHICSTRING, V_ASN1_VISIBLESTRING, V_ASN1_GENERALSTRING, V_ASN1_UNIVERSALSTRING,
	V_ASN1_BMPSTRING,
};

/* The content octets of a primitive universal DER value (an OID as dotted text). */
JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_Util_decodeDERStringEncode(JNIEnv *env,
		jclass cls, jint type, jbyteArray data)
{
	size_t len = 0;
	unsigned char *der;
	const unsigned char *p;
	long clen = 0;
	int tag = 0, xclass = 0, ret;
	jbyteArray r = NULL;

	(void)cls;
	if (type < 1 || type > 13) {
		throw_pki(env, "bad DER string type %d", type);
		return NULL;
	}
	der = jbytes_dup(env, data, &len);
	if (der == NULL) {
		throw_pki(env, "null data");
		return NULL;
	}
	p = der;
	ret = ASN1_get_object(&p, &clen, &tag, &xclass, (long)len);
	if (ret != 0 || xclass != V_ASN1_UNIVERSAL
			|| p + clen != der + len) {
		ERR_clear_error();
		throw_pki(env, "bad DER value");
	} else if (tag != der_string_tags[type]) {
		throw_pki(env, "DER tag %d does not match type %d", tag, type);
	} else if (tag == V_ASN1_OBJECT) {
		const unsigned char *q = der;
		ASN1_OBJECT *obj = d2i_ASN1_OBJECT(NULL, &q, (long)len);
		char *txt = obj ? obj_to_text(obj) : NULL;

		if (txt == NULL)
			throw_ossl(env, "bad OID");
		else
			r = str_to_jbytes(env, txt);
		free(txt);
		ASN1_OBJECT_free(obj);
	} else {
		r = to_jbytes(env, p, (size_t)clen);
	}
	free(der);
	return r;
}

/* Bytes of one coordinate for a Device.ECC_CURVE_* id, 0 when unknown. */
static int curve_coord_len(int curve)
{
	static const int lens[] = {0, 24, 28, 32, 48, 66, 0, 32};

	return curve >= 1 && curve <= 7 ? lens[curve] : 0;
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_Util_SM2CipherToDER(JNIEnv *env, jclass cls,
		jint gfType, jint align, jbyteArray cipher)
{
	int n = curve_coord_len(gfType);
	const EVP_MD *md = md_by_id(align);
	int hlen = md ? EVP_MD_get_size(md) : 0;
	size_t len = 0, dlen;
	unsigned char *in, *der;
	jbyteArray r = NULL;

	(void)cls;
	if (n == 0 || md == NULL) {
		throw_pki(env, "bad curve %d or hash 0x%x", gfType, align);
		return NULL;
	}
	in = jbytes_dup(env, cipher, &len);
	if (in == NULL || len < (size_t)(1 + 2 * n + hlen) || in[0] != 0x04)
		throw_pki(env, "bad SM2 ciphertext");
	else if ((der = sm2_raw_to_der(in, len, n, hlen, &dlen)) == NULL)
		throw_pki(env, "SM2 ciphertext encoding");
	else {
		r = to_jbytes(env, der, dlen);
		OPENSSL_free(der);
	}
	free(in);
	return r;
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_Util_SM2CipherFromDER(JNIEnv *env, jclass cls,
		jint gfType, jbyteArray der)
{
	int n = curve_coord_len(gfType);
	size_t len = 0, outlen;
	unsigned char *in, *out;
	jbyteArray r = NULL;

	(void)cls;
	if (n == 0) {
		throw_pki(env, "bad curve %d", gfType);
		return NULL;
	}
	in = jbytes_dup(env, der, &len);
	if ((out = sm2_der_to_raw(in, len, n, &outlen)) == NULL)
		throw_pki(env, "bad SM2 ciphertext DER");
	else {
		r = to_jbytes(env, out, outlen);
		OPENSSL_free(out);
	}
	free(in);
	return r;
}

#define LOG_MODE_FILE 1
#define LOG_MODE_CONSOLE 2

/* Level 0 turns the log off; 1 (debug) .. 5 (fatal). A log file must be writable. */
static int log_configure(JNIEnv *env, int level, const char *file)
{
	FILE *f;

	if (level < 0 || level > LOG_FATAL) {
		throw_pki(env, "bad log level %d", level);
		return 0;
	}
	if (level > 0 && file != NULL) {
		if (*file == 0 || (f = fopen(file, "a")) == NULL) {
			throw_pki(env, "cannot open log file '%s'", file);
			return 0;
		}
		fclose(f);
	}
	log_set(level, file);
	return 1;
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_Util_setLogConfigParam(JNIEnv *env, jclass cls,
		jint level, jint mode, jbyteArray param)
{
	char *path = jstr_dup(env, param);

	(void)cls;
	if (mode == LOG_MODE_FILE)
		log_configure(env, level, path ? path : "");
	else if (mode == LOG_MODE_CONSOLE)
		log_configure(env, level, NULL);
	else
		throw_pki(env, "bad log mode %d", mode);
	free(path);
}

static char *trim(char *s)
{
	char *e = s + strlen(s);

	while (isspace((unsigned char)*s))
		s++;
	while (e > s && isspace((unsigned char)e[-1]))
		*--e = 0;
	return s;
}

/* Lines "level=N" (default 4, error) and "file=PATH" (none: console); '#' starts a comment. */
JNIEXPORT void JNICALL Java_net_belrerix_pki_Util_setLogConfigFile(JNIEnv *env, jclass cls,
		jbyteArray configFileName)
{
	char *name = jstr_dup(env, configFileName), line[1024], *file = NULL, *eq, *key, *val, *end;
	FILE *f = name ? fopen(name, "r") : NULL;
	int level = LOG_ERROR, ok = 1;

	(void)cls;
	if (f == NULL) {
		throw_pki(env, "cannot read log config file '%s'", name ? name : "");
		free(name);
		return;
	}
	while (ok && fgets(line, sizeof(line), f) != NULL) {
		key = trim(line);
		if (*key == 0 || *key == '#')
			continue;
		eq = strchr(key, '=');
		if (eq == NULL) {
			ok = 0;
			break;
		}
		*eq = 0;
		key = trim(key);
		val = trim(eq + 1);
		if (strcmp(key, "level") == 0) {
			level = (int)strtol(val, &end, 10);
			ok = *val != 0 && *end == 0;
		} else if (strcmp(key, "file") == 0) {
			free(file);
			file = strdup(val);
		} else {
			ok = 0;
		}
	}
	fclose(f);
	if (!ok)
		throw_pki(env, "bad line in log config file '%s'", name);
	else
		log_configure(env, level, file);
	free(file);
	free(name);
}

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
