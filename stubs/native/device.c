/*
 * Part of the stand-in for the vendor's native library libBelrerixJCrypto, built on OpenSSL 3.
 * It is not that library: it does the real cryptography with libcrypto and keeps one software
 * device and one pseudo device in memory for the life of the process (see ../../README.md).
 *
 * device.c: the natives of net.belrerix.pki.Device and net.belrerix.pki.DeviceSet.
 */
#include "common.h"
#include "net_belrerix_pki_Device.h"
#include "net_belrerix_pki_DeviceSet.h"

#include <stdlib.h>
#include <string.h>
#include <openssl/rand.h>

#define DEV_DISPLAY_NAME "Software Device"

/* ------------------------------------------------------------ DeviceSet ---- */

/* A device set handle: the listed devices (the software device or none). */
typedef struct {
	int n;
	dev_rec *devs[1];
} devset;

static jlong devset_new(int with_software)
{
	devset *s = calloc(1, sizeof(*s));

	if (s == NULL)
		return 0;
	if (with_software)
		s->devs[s->n++] = dev_software();
	LOG_HANDLE("new", "DeviceSet", s);
	return P2H(s);
}

static int type_is_software(int type)
{
	return type == -1 || type == DEV_SOFTWARE_TYPE;
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_DeviceSet_newDeviceSet(JNIEnv *env, jclass cls, jint type, jint flag)
{
	return devset_new(type_is_software(type));
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_DeviceSet_newDeviceSetByTypeArray(JNIEnv *env, jclass cls,
		jintArray types, jint flag)
{
	jint *v;
	jsize n, i;
	int any = 0;

	if (types == NULL)
		return 0;
	n = (*env)->GetArrayLength(env, types);
	v = (*env)->GetIntArrayElements(env, types, NULL);
	if (v == NULL)
		return 0;
	for (i = 0; i < n; i++)
		any |= type_is_software(v[i]);
	(*env)->ReleaseIntArrayElements(env, types, v, JNI_ABORT);
	return devset_new(any);
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_DeviceSet_newUsbDeviceSet(JNIEnv *env, jclass cls, jint vid,
		jint pid, jint flag)
{
	return devset_new(0); /* no USB devices in the stand-in */
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_DeviceSet_freeDeviceSet(JNIEnv *env, jclass cls, jlong h)
{
	if (h == 0)
		return;
	LOG_HANDLE("free", "DeviceSet", H2P(devset, h));
	free(H2P(devset, h));
}

JNIEXPORT jint JNICALL Java_net_belrerix_pki_DeviceSet_getDeviceCount(JNIEnv *env, jclass cls, jlong h)
{
	if (bad_handle(env, h, "device set"))
		return 0;
	return H2P(devset, h)->n;
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_DeviceSet_getDevice(JNIEnv *env, jclass cls, jlong h, jint index)
{
	devset *s = H2P(devset, h);

	if (bad_handle(env, h, "device set"))
		return 0;
	if (index < 0 || index >= s->n)
		return 0;
	return dev_new_handle(s->devs[index]);
}

JNIEXPORT jintArray JNICALL Java_net_belrerix_pki_DeviceSet_getAllDeviceType(JNIEnv *env, jclass cls)
{
	jint t = DEV_SOFTWARE_TYPE;
	jintArray a = (*env)->NewIntArray(env, 1);

	if (a != NULL)
		(*env)->SetIntArrayRegion(env, a, 0, 1, &t);
	return a;
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_DeviceSet_getDeviceDisplayName(JNIEnv *env, jclass cls,
		jint type)
{
	if (type != DEV_SOFTWARE_TYPE) {
		throw_pki(env, "unknown device type %d", type);
		return NULL;
	}
	return str_to_jbytes(env, DEV_DISPLAY_NAME);
}

JNIEXPORT jboolean JNICALL Java_net_belrerix_pki_DeviceSet_isServerType(JNIEnv *env, jclass cls, jint type)
{
	return type == DEV_SOFTWARE_TYPE;
}

/* ---------------------------------------------------------- device info ---- */

/* The device of h or NULL, without throwing: for natives behind Java methods that declare no
 * exception (they give 0, false or -1 for a freed handle). */
static dev_rec *dev_peek(jlong h)
{
	return h ? H2P(dev_handle, h)->dev : NULL;
}

JNIEXPORT jint JNICALL Java_net_belrerix_pki_Device_getDeviceType(JNIEnv *env, jclass cls, jlong h)
{
	dev_rec *d = dev_of(env, h);
	return d ? d->type : -1;
}

JNIEXPORT jint JNICALL Java_net_belrerix_pki_Device_getDeviceClass(JNIEnv *env, jclass cls, jlong h)
{
	dev_rec *d = dev_of(env, h);
	return d ? d->dclass : -1;
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_Device_getDeviceSN(JNIEnv *env, jclass cls, jlong h)
{
	dev_rec *d = dev_of(env, h);
	return d ? str_to_jbytes(env, d->sn) : NULL;
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_Device_getDeviceLabel(JNIEnv *env, jclass cls, jlong h)
{
	dev_rec *d = dev_of(env, h);
	return d ? str_to_jbytes(env, d->label) : NULL;
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_Device_freeDevice(JNIEnv *env, jclass cls, jlong h)
{
	dev_free_handle(h);
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Device_findDevice(JNIEnv *env, jclass cls, jint type,
		jbyteArray sn, jint flag)
{
	char *s = jstr_dup(env, sn);
	dev_rec *d = NULL;

	if (type_is_software(type)) {
		if (s == NULL || *s == 0 || strcmp(s, dev_software()->sn) == 0)
			d = dev_software();
		else if (strcmp(s, dev_pseudo()->sn) == 0)
			d = dev_pseudo();
	}
	free(s);
	return d ? dev_new_handle(d) : 0;
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Device_getPseudoDeviceHandle(JNIEnv *env, jclass cls)
{
	return dev_new_handle(dev_pseudo());
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Device_dupDeviceHandle(JNIEnv *env, jclass cls, jlong h)
{
	dev_rec *d = dev_peek(h); /* Java's clone reports a 0 */
	return d ? dev_new_handle(d) : 0;
}

/* ----------------------------------------------------------------- PINs ---- */

JNIEXPORT jboolean JNICALL Java_net_belrerix_pki_Device_isDeviceMustLogin(JNIEnv *env, jclass cls, jlong h)
{
	dev_rec *d = dev_peek(h);
	return d != NULL && !d->pseudo;
}

/* The device of an instance native (the hDevice field of this). */
static dev_rec *this_dev(JNIEnv *env, jobject self)
{
	jclass cls = (*env)->GetObjectClass(env, self);
	jfieldID f = (*env)->GetFieldID(env, cls, "hDevice", "J");

	if (f == NULL)
		return NULL;
	return dev_of(env, (*env)->GetLongField(env, self, f));
}

static int pin_type_ok(JNIEnv *env, int type)
{
	if (type == DEV_USER_PWD || type == DEV_SO_PWD)
		return 1;
	throw_pki(env, "unknown PIN type %d", type);
	return 0;
}

/* dev_verify_pin; throws when the PIN is locked. */
static int check_pin(JNIEnv *env, dev_rec *d, int type, jbyteArray pwd)
{
	char *pin = jstr_dup(env, pwd);
	int r = dev_verify_pin(d, type, pin);

	free(pin);
	if (r < 0)
		throw_pki(env, "PIN locked");
	return r == 1;
}

JNIEXPORT jboolean JNICALL Java_net_belrerix_pki_Device_verifyPwd(JNIEnv *env, jobject self, jint type,
		jbyteArray pwd)
{
	dev_rec *d = this_dev(env, self);

	if (d == NULL || !pin_type_ok(env, type))
		return JNI_FALSE;
	return check_pin(env, d, type, pwd);
}

/* Sets a PIN of the software device (up to 63 bytes). */
static int set_pin(JNIEnv *env, dev_rec *d, int type, jbyteArray pwd)
{
	char *pin = jstr_dup(env, pwd);

	if (pin == NULL || strlen(pin) >= sizeof(d->user_pin)) {
		free(pin);
		throw_pki(env, "bad new PIN");
		return 0;
	}
	g_lock();
	strcpy(type == DEV_SO_PWD ? d->so_pin : d->user_pin, pin);
	if (type == DEV_SO_PWD)
		d->so_tries = DEV_MAX_TRIES;
	else
		d->user_tries = DEV_MAX_TRIES;
	g_unlock();
	free(pin);
	return 1;
}

JNIEXPORT jboolean JNICALL Java_net_belrerix_pki_Device_changePwd(JNIEnv *env, jobject self, jint type,
		jbyteArray oldPwd, jbyteArray newPwd)
{
	dev_rec *d = this_dev(env, self);

	if (d == NULL || !pin_type_ok(env, type))
		return JNI_FALSE;
	if (d->pseudo) {
		throw_pki(env, "the pseudo device has no PIN");
		return JNI_FALSE;
	}
	if (!check_pin(env, d, type, oldPwd))
		return JNI_FALSE;
	return set_pin(env, d, type, newPwd);
}

JNIEXPORT jboolean JNICALL Java_net_belrerix_pki_Device_unlockPwd(JNIEnv *env, jobject self, jint type,
		jbyteArray soPwd, jbyteArray newPwd)
{
	dev_rec *d = this_dev(env, self);

	if (d == NULL || !pin_type_ok(env, type))
		return JNI_FALSE;
	if (d->pseudo) {
		throw_pki(env, "the pseudo device has no PIN");
		return JNI_FALSE;
	}
	if (!check_pin(env, d, DEV_SO_PWD, soPwd))
		return JNI_FALSE;
	return set_pin(env, d, type, newPwd);
}

JNIEXPORT jint JNICALL Java_net_belrerix_pki_Device_getPwdRetryNumber(JNIEnv *env, jclass cls, jlong h, jint type)
{
	dev_rec *d = dev_peek(h);

	if (d == NULL || (type != DEV_USER_PWD && type != DEV_SO_PWD))
		return -1;
	return type == DEV_SO_PWD ? d->so_tries : d->user_tries;
}

/* ----------------------------------------------------------- lock/unlock ---- */

static pthread_mutex_t lock_mutex = PTHREAD_MUTEX_INITIALIZER;

JNIEXPORT void JNICALL Java_net_belrerix_pki_Device_lockDevice(JNIEnv *env, jclass cls, jlong h)
{
	dev_rec *d = dev_of(env, h);

	if (d == NULL)
		return;
	pthread_mutex_lock(&lock_mutex);
	while (d->locked)
		pthread_cond_wait(&d->lock_cond, &lock_mutex);
	d->locked = 1;
	pthread_mutex_unlock(&lock_mutex);
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_Device_unlockDevice(JNIEnv *env, jclass cls, jlong h)
{
	dev_rec *d = dev_of(env, h);
	int was;

	if (d == NULL)
		return;
	pthread_mutex_lock(&lock_mutex);
	was = d->locked;
	d->locked = 0;
	pthread_cond_signal(&d->lock_cond);
	pthread_mutex_unlock(&lock_mutex);
	if (!was)
		throw_pki(env, "device not locked");
}

/* --------------------------------------------------------- data objects ---- */

/* The data object id of dev, or NULL (caller holds g_lock). */
static data_obj *data_find(dev_rec *d, int id)
{
	data_obj *o;

	for (o = d->data; o != NULL; o = o->next)
		if (o->id == id)
			return o;
	return NULL;
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_Device_createData(JNIEnv *env, jclass cls, jlong h, jint id,
		jbyteArray mode, jint length)
{
	dev_rec *d = dev_of(env, h);
	data_obj *o;
	jsize ml;

	if (d == NULL)
		return;
	if (length < 0) {
		throw_pki(env, "bad data length");
		return;
	}
	g_lock();
	if (data_find(d, id) != NULL) {
		g_unlock();
		throw_pki(env, "data object %d exists", id);
		return;
	}
	o = calloc(1, sizeof(*o));
	if (o == NULL || (o->buf = calloc(1, (size_t)length + 1)) == NULL) {
		g_unlock();
		free(o);
		throw_pki(env, "out of memory");
		return;
	}
	o->id = id;
	o->len = length;
	if (mode != NULL) {
		ml = (*env)->GetArrayLength(env, mode);
		o->mode_len = ml > (jsize)sizeof(o->mode) ? (int)sizeof(o->mode) : ml;
		(*env)->GetByteArrayRegion(env, mode, 0, o->mode_len, (jbyte *)o->mode);
	}
	o->next = d->data;
	d->data = o;
	g_unlock();
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_Device_writeData(JNIEnv *env, jclass cls, jlong h, jint id,
		jbyteArray buf)
{
	dev_rec *d = dev_of(env, h);
	data_obj *o;
	jsize n;

	if (d == NULL)
		return;
	if (buf == NULL) {
		throw_pki(env, "null data");
		return;
	}
	n = (*env)->GetArrayLength(env, buf);
	g_lock();
	o = data_find(d, id);
	if (o == NULL || n > o->len) {
		g_unlock();
		if (o == NULL)
			throw_pki(env, "no data object %d", id);
		else
			throw_pki(env, "data longer than data object %d", id);
		return;
	}
	memset(o->buf, 0, (size_t)o->len);
	(*env)->GetByteArrayRegion(env, buf, 0, n, (jbyte *)o->buf);
	g_unlock();
}

JNIEXPORT jint JNICALL Java_net_belrerix_pki_Device_readData(JNIEnv *env, jclass cls, jlong h, jint id,
		jbyteArray buf, jint offset, jint length)
{
	dev_rec *d = dev_of(env, h);
	data_obj *o;
	jsize cap;
	int n;

	if (d == NULL)
		return 0;
	if (buf == NULL) {
		throw_pki(env, "null buffer");
		return 0;
	}
	cap = (*env)->GetArrayLength(env, buf);
	if (offset < 0 || length < 0 || offset > cap || length > cap - offset) {
		throw_pki(env, "offset or length outside the buffer");
		return 0;
	}
	g_lock();
	o = data_find(d, id);
	if (o == NULL) {
		g_unlock();
		throw_pki(env, "no data object %d", id);
		return 0;
	}
	n = length < o->len ? length : o->len;
	(*env)->SetByteArrayRegion(env, buf, offset, n, (const jbyte *)o->buf);
	g_unlock();
	return n;
}

JNIEXPORT void JNICALL Java_net_belrerix_pki_Device_deleteData(JNIEnv *env, jclass cls, jlong h, jint id)
{
	dev_rec *d = dev_of(env, h);
	data_obj **pp, *o = NULL;

	if (d == NULL)
		return;
	g_lock();
	for (pp = &d->data; *pp != NULL; pp = &(*pp)->next) {
		if ((*pp)->id == id) {
			o = *pp;
			*pp = o->next;
			break;
		}
	}
	g_unlock();
	if (o == NULL) {
		throw_pki(env, "no data object %d", id);
		return;
	}
	free(o->buf);
	free(o);
}

/* ------------------------------------------------------------ key pairs ---- */

JNIEXPORT jint JNICALL Java_net_belrerix_pki_Device_getKeyPairCount(JNIEnv *env, jclass cls, jlong h)
{
	dev_rec *d = dev_peek(h);
	return d ? d->nkps : 0;
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Device_getKeyPair(JNIEnv *env, jclass cls, jlong h, jint index)
{
	dev_rec *d = dev_peek(h);
	jlong r = 0;

	if (d == NULL)
		return 0;
	g_lock();
	if (index >= 0 && index < d->nkps)
		r = kp_new_handle(d->kps[index]);
	g_unlock();
	return r;
}

/* A handle on the first key pair of d with this type and label, 0 when none. */
static jlong find_kp(dev_rec *d, int type, const char *label)
{
	jlong r = 0;
	int i;

	g_lock();
	for (i = 0; i < d->nkps && r == 0; i++)
		if (d->kps[i]->type == type && strcmp(d->kps[i]->label, label) == 0)
			r = kp_new_handle(d->kps[i]);
	g_unlock();
	return r;
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Device_findKeyPair(JNIEnv *env, jclass cls, jlong h, jint type,
		jbyteArray label)
{
	dev_rec *d = dev_peek(h);
	char *l;
	jlong r;

	if (d == NULL)
		return 0;
	l = jstr_dup(env, label);
	r = find_kp(d, type, l ? l : "");
	free(l);
	return r;
}

/* Puts a new key (taking its reference) on d and gives a handle on it; 0 for a NULL key. */
static jlong new_kp(JNIEnv *env, dev_rec *d, int type, jbyteArray label, EVP_PKEY *pk, int temp)
{
	char *l = temp ? NULL : jstr_dup(env, label);
	kp_rec *kp;
	jlong r;

	if (pk == NULL) {
		free(l);
		log_msg(LOG_ERROR, "no key made or read");
		ERR_clear_error();
		return 0;
	}
	kp = kp_create(d, type, l, pk, temp);
	free(l);
	if (kp == NULL) {
		EVP_PKEY_free(pk);
		return 0;
	}
	r = kp_new_handle(kp);
	if (temp)
		kp_unref(kp); /* the handle holds the only reference */
	return r;
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Device_generateRSAKeyPair(JNIEnv *env, jclass cls, jlong h,
		jint bits, jint type, jbyteArray label)
{
	dev_rec *d = dev_of(env, h);
	return d ? new_kp(env, d, type, label, pkey_generate_rsa(bits), 0) : 0;
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Device_generateTempRSAKeyPair(JNIEnv *env, jclass cls, jlong h,
		jint bits, jint type)
{
	dev_rec *d = dev_of(env, h);
	return d ? new_kp(env, d, type, NULL, pkey_generate_rsa(bits), 1) : 0;
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Device_generateECCKeyPair(JNIEnv *env, jclass cls, jlong h,
		jint curve, jboolean temp, jint type, jbyteArray label)
{
	dev_rec *d = dev_of(env, h);
	return d ? new_kp(env, d, type, label, pkey_generate_ec(curve), temp) : 0;
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Device_importKeyPair(JNIEnv *env, jclass cls, jlong h, jint type,
		jbyteArray label, jbyteArray blob)
{
	dev_rec *d = dev_peek(h);
	unsigned char *der;
	size_t len = 0;
	EVP_PKEY *pk;

	if (d == NULL)
		return 0;
	der = jbytes_dup(env, blob, &len);
	pk = der ? pkey_from_private_der(der, len) : NULL;
	OPENSSL_cleanse(der, len);
	free(der);
	return new_kp(env, d, type, label, pk, 0);
}

/* A public key handle from a DER public key, 0 when it cannot be read. */
static jlong import_pub(JNIEnv *env, jlong h, jbyteArray blob)
{
	unsigned char *der;
	size_t len = 0;
	EVP_PKEY *pk;
	jlong r;

	if (dev_peek(h) == NULL)
		return 0;
	der = jbytes_dup(env, blob, &len);
	pk = der ? pkey_from_public_der(der, len) : NULL;
	free(der);
	if (pk == NULL)
		log_msg(LOG_ERROR, "bad public key");
	r = pub_new_handle(pk);
	EVP_PKEY_free(pk);
	return r;
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Device_importPublicKey(JNIEnv *env, jclass cls, jlong h,
		jbyteArray blob)
{
	return import_pub(env, h, blob);
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Device_importSubjectPublicKeyInfo(JNIEnv *env, jclass cls, jlong h,
		jbyteArray blob)
{
	return import_pub(env, h, blob);
}

/* ------------------------------------------------- random, hash, MAC ---- */

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_Device_generateRandom(JNIEnv *env, jclass cls, jlong h,
		jint length)
{
	unsigned char *buf;
	jbyteArray a;

	if (dev_of(env, h) == NULL)
		return NULL;
	if (length < 0) {
		throw_pki(env, "negative length");
		return NULL;
	}
	buf = malloc((size_t)length + 1);
	if (buf == NULL || RAND_bytes(buf, length) != 1) {
		free(buf);
		throw_ossl(env, "generateRandom");
		return NULL;
	}
	a = to_jbytes(env, buf, (size_t)length);
	free(buf);
	return a;
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Device_newHash(JNIEnv *env, jclass cls, jlong h, jint algo)
{
	return dev_peek(h) ? hash_new_handle(algo) : 0;
}

JNIEXPORT jlong JNICALL Java_net_belrerix_pki_Device_newMac(JNIEnv *env, jclass cls, jlong h, jint algo,
		jbyteArray key)
{
	unsigned char *k;
	size_t len = 0;
	jlong r;

	if (dev_peek(h) == NULL)
		return 0;
	k = jbytes_dup(env, key, &len);
	r = k ? mac_new_handle(algo, k, len) : 0;
	free(k);
	return r;
}

/* ------------------------------------------------ encodeEncryptKeyPair ---- */

/* Appends a TLV of type and contents to sk (a DER value of its own for V_ASN1_SEQUENCE). */
static int push_value(STACK_OF(ASN1_TYPE) *sk, int type, const unsigned char *data, size_t len)
{
	ASN1_STRING *s = ASN1_STRING_type_new(type);
	ASN1_TYPE *t = ASN1_TYPE_new();

	if (s == NULL || t == NULL || !ASN1_STRING_set(s, data, (int)len)) {
		ASN1_STRING_free(s);
		ASN1_TYPE_free(t);
		return 0;
	}
	if (type == V_ASN1_BIT_STRING) { /* no unused bits */
		s->flags &= ~0x07;
		s->flags |= ASN1_STRING_FLAG_BITS_LEFT;
	}
	ASN1_TYPE_set(t, type, s);
	return sk_ASN1_TYPE_push(sk, t) > 0;
}

/* The GM/T 0009 SM2EnvelopedKey layout (NATIVE.md) of the private key pk for the public key pub. */
static jbyteArray enveloped_key(JNIEnv *env, int algo, EVP_PKEY *pub, EVP_PKEY *pk)
{
	unsigned char symkey[16], *enckey = NULL, *p8 = NULL, *pubder = NULL, *encp8 = NULL;
	unsigned char *alg = NULL, *out = NULL;
	size_t enclen = 0;
	int p8len = 0, publen = 0, alglen, n, outlen = 0, ok = 0;
	X509_ALGOR *algor = X509_ALGOR_new();
	EVP_CIPHER_CTX *cctx = EVP_CIPHER_CTX_new();
	STACK_OF(ASN1_TYPE) *sk = sk_ASN1_TYPE_new_null();
	jbyteArray r = NULL;

	if (RAND_bytes(symkey, sizeof(symkey)) != 1 || algor == NULL || cctx == NULL || sk == NULL) {
		throw_ossl(env, "encodeEncryptKeyPair");
		goto done;
	}
	enckey = pkey_encrypt(env, pub, algo, symkey, sizeof(symkey), &enclen);
	if (enckey == NULL)
		goto done;
	p8 = pkey_to_pkcs8(pk, &p8len);
	pubder = pkey_public_export(pk, &publen);
	encp8 = p8 ? OPENSSL_malloc((size_t)p8len + 32) : NULL;
	X509_ALGOR_set0(algor, OBJ_nid2obj(NID_sm4_ecb), V_ASN1_UNDEF, NULL);
	alglen = i2d_X509_ALGOR(algor, &alg);
	if (pubder == NULL || encp8 == NULL || alglen <= 0 ||
			!EVP_EncryptInit_ex(cctx, EVP_sm4_ecb(), NULL, symkey, NULL) ||
			!EVP_EncryptUpdate(cctx, encp8, &n, p8, p8len) ||
			!EVP_EncryptFinal_ex(cctx, encp8 + n, &outlen)) {
		throw_ossl(env, "encodeEncryptKeyPair");
		goto done;
	}
	outlen += n;
	ok = push_value(sk, V_ASN1_SEQUENCE, alg, (size_t)alglen) &&
			push_value(sk, V_ASN1_OCTET_STRING, enckey, enclen) &&
			push_value(sk, V_ASN1_BIT_STRING, pubder, (size_t)publen) &&
			push_value(sk, V_ASN1_BIT_STRING, encp8, (size_t)outlen);
	n = ok ? i2d_ASN1_SEQUENCE_ANY(sk, &out) : 0;
	if (n <= 0)
		throw_ossl(env, "encodeEncryptKeyPair");
	else
		r = to_jbytes(env, out, (size_t)n);
done:
	OPENSSL_cleanse(symkey, sizeof(symkey));
	if (p8 != NULL)
		OPENSSL_clear_free(p8, (size_t)p8len);
	OPENSSL_free(enckey);
	OPENSSL_free(pubder);
	OPENSSL_free(encp8);
	OPENSSL_free(alg);
	OPENSSL_free(out);
	X509_ALGOR_free(algor);
	EVP_CIPHER_CTX_free(cctx);
	sk_ASN1_TYPE_pop_free(sk, ASN1_TYPE_free);
	return r;
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_Device_encodeEncryptKeyPair__JIJJ(JNIEnv *env, jclass cls,
		jlong h, jint algo, jlong hPub, jlong hKp)
{
	EVP_PKEY *pub, *pk;
	kp_rec *kp;

	if (dev_of(env, h) == NULL || (pub = pub_of(env, hPub)) == NULL || (kp = kp_of(env, hKp)) == NULL)
		return NULL;
	pk = kp_private(env, kp);
	return pk ? enveloped_key(env, algo, pub, pk) : NULL;
}

JNIEXPORT jbyteArray JNICALL Java_net_belrerix_pki_Device_encodeEncryptKeyPair__JIJ_3B(JNIEnv *env, jclass cls,
		jlong h, jint algo, jlong hPub, jbyteArray blob)
{
	EVP_PKEY *pub, *pk;
	unsigned char *der;
	size_t len = 0;
	jbyteArray r;

	if (dev_of(env, h) == NULL || (pub = pub_of(env, hPub)) == NULL)
		return NULL;
	der = jbytes_dup(env, blob, &len);
	pk = der ? pkey_from_private_der(der, len) : NULL;
	if (der != NULL) {
		OPENSSL_cleanse(der, len);
		free(der);
	}
	if (pk == NULL) {
		throw_pki(env, "bad private key");
		return NULL;
	}
	r = enveloped_key(env, algo, pub, pk);
	EVP_PKEY_free(pk);
	return r;
}
