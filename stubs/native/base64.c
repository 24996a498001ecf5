/*
 * Part of the stand-in for the vendor's native library libBelrerixJCrypto, built on OpenSSL 3.
 * It is not that library (see ../../README.md).
 *
 * base64.c: the natives of net.belrerix.pki.Base64. Encoding puts a line break after every
 * 64 characters unless ENCODE_NO_NL (no break at the end); decoding skips white space unless
 * DECODE_STRICT, which also wants the padding complete. Any other character outside the
 * alphabet throws. Streaming gives the same as one call.
 */
#include "common.h"
#include "net_belrerix_pki_Base64.h"

#include <stdlib.h>
#include <string.h>

#define ENCODE_NO_NL 1
#define DECODE_STRICT 2

typedef struct {
	int enc;
	int flag;
	unsigned char part[4]; /* encode: up to 2 bytes held back; decode: up to 3 sextets */
	int npart;
	int col;               /* encode: characters on the current line */
	int pad;               /* decode: '=' seen so far */
	int need_pad;          /* decode: '=' the padded group still needs */
} b64_rec;

static const char alphabet[] =
	"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

static int sextet(unsigned char c)
{
	const char *p = c ? strchr(alphabet, c) : NULL;

	return p ? (int)(p - alphabet) : -1;
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Base64_newBase64(JNIEnv *env, jclass cls,
		jboolean enc, jint flag)
{
	b64_rec *b = calloc(1, sizeof(*b));

	(void)env;
	(void)cls;
	if (b == NULL)
		return 0;
	b->enc = enc ? 1 : 0;
	b->flag = flag;
	LOG_HANDLE("new", "Base64", b);
	return P2H(b);
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_Base64_freeBase64(JNIEnv *env, jclass cls, jlong h)
{
	(void)env;
	(void)cls;
	if (h == 0)
		return;
	LOG_HANDLE("free", "Base64", H2P(b64_rec, h));
	free(H2P(b64_rec, h));
}

static void put_char(b64_rec *b, char *out, size_t *n, char c)
{
	if (!(b->flag & ENCODE_NO_NL) && b->col == 64) {
		out[(*n)++] = '\n';
		b->col = 0;
	}
	out[(*n)++] = c;
	b->col++;
}

/* Encodes 1..3 bytes as one group of four characters, '=' filling a short group. */
static void put_group(b64_rec *b, char *out, size_t *n, const unsigned char *in, int len)
{
	unsigned v = (unsigned)in[0] << 16 | (len > 1 ? (unsigned)in[1] << 8 : 0) | (len > 2 ? in[2] : 0);

	put_char(b, out, n, alphabet[v >> 18 & 63]);
	put_char(b, out, n, alphabet[v >> 12 & 63]);
	put_char(b, out, n, len > 1 ? alphabet[v >> 6 & 63] : '=');
	put_char(b, out, n, len > 2 ? alphabet[v & 63] : '=');
}

static jbyteArray encode_update(JNIEnv *env, b64_rec *b, const unsigned char *in, size_t len)
{
	size_t groups = (b->npart + len) / 3, n = 0, i = 0;
	char *out = malloc(groups * 4 + groups * 4 / 64 + 2);
	jbyteArray r;

	if (out == NULL) {
		throw_pki(env, "out of memory");
		return NULL;
	}
	while (i < len) {
		b->part[b->npart++] = in[i++];
		if (b->npart == 3) {
			put_group(b, out, &n, b->part, 3);
			b->npart = 0;
		}
	}
	r = to_jbytes(env, out, n);
	free(out);
	return r;
}

static int decode_fail(JNIEnv *env, const char *why)
{
	throw_pki(env, "Base64 decode: %s", why);
	return -1;
}

/* Decodes one character into out; returns the bytes written or -1 after throwing. */
static int decode_char(JNIEnv *env, b64_rec *b, unsigned char c, unsigned char *out)
{
	int v = sextet(c), k = 0;

	if (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
		if (b->flag & DECODE_STRICT)
			return decode_fail(env, "white space in strict mode");
		return 0;
	}
	if (c == '=') {
		if (b->pad == 0) {
			if (b->npart < 2)
				return decode_fail(env, "misplaced padding");
			b->need_pad = 4 - b->npart;
			out[k++] = (unsigned char)(b->part[0] << 2 | b->part[1] >> 4);
			if (b->npart == 3)
				out[k++] = (unsigned char)(b->part[1] << 4 | b->part[2] >> 2);
			b->npart = 0;
		}
		if (++b->pad > b->need_pad)
			return decode_fail(env, "too much padding");
		return k;
	}
	if (v < 0)
		return decode_fail(env, "character outside the alphabet");
	if (b->pad > 0)
		return decode_fail(env, "data after padding");
	b->part[b->npart++] = (unsigned char)v;
	if (b->npart < 4)
		return 0;
	b->npart = 0;
	out[0] = (unsigned char)(b->part[0] << 2 | b->part[1] >> 4);
	out[1] = (unsigned char)(b->part[1] << 4 | b->part[2] >> 2);
	out[2] = (unsigned char)(b->part[2] << 6 | b->part[3]);
	return 3;
}

static jbyteArray decode_update(JNIEnv *env, b64_rec *b, const unsigned char *in, size_t len)
{
	unsigned char *out = malloc(len + 3);
	size_t n = 0, i;
	jbyteArray r = NULL;
	int k = 0;

	if (out == NULL) {
		throw_pki(env, "out of memory");
		return NULL;
	}
	for (i = 0; i < len && k >= 0; i++) {
		k = decode_char(env, b, in[i], out + n);
		if (k > 0)
			n += (size_t)k;
	}
	if (k >= 0)
		r = to_jbytes(env, out, n);
	free(out);
	return r;
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_Base64_update(JNIEnv *env, jclass cls,
		jlong h, jbyteArray data, jint off, jint len)
{
	unsigned char *in;
	jbyteArray r;

	(void)cls;
	if (bad_handle(env, h, "Base64"))
		return NULL;
	in = jbytes_range(env, data, off, len);
	if (in == NULL)
		return NULL;
	if (H2P(b64_rec, h)->enc)
		r = encode_update(env, H2P(b64_rec, h), in, (size_t)len);
	else
		r = decode_update(env, H2P(b64_rec, h), in, (size_t)len);
	free(in);
	return r;
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_Base64_doFinal(JNIEnv *env, jclass cls, jlong h)
{
	b64_rec *b = H2P(b64_rec, h);
	unsigned char out[8];
	size_t n = 0;
	int strict;

	(void)cls;
	if (bad_handle(env, h, "Base64"))
		return NULL;
	if (b->enc) {
		if (b->npart > 0)
			put_group(b, (char *)out, &n, b->part, b->npart);
	} else {
		strict = b->flag & DECODE_STRICT;
		if (b->npart == 1 || (strict && (b->npart > 0 || b->pad < b->need_pad))) {
			b->npart = b->pad = b->need_pad = 0;
			throw_pki(env, "Base64 decode: incomplete data");
			return NULL;
		}
		if (b->npart >= 2)
			out[n++] = (unsigned char)(b->part[0] << 2 | b->part[1] >> 4);
		if (b->npart == 3)
			out[n++] = (unsigned char)(b->part[1] << 4 | b->part[2] >> 2);
		b->pad = b->need_pad = 0;
	}
	b->npart = 0;
	b->col = 0;
	return to_jbytes(env, out, n);
}
