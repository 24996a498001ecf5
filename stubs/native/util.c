/*
 * Part of the stand-in for the vendor's native library libBelrerixJCrypto, built on OpenSSL 3.
 * It is not that library: it does the real cryptography with libcrypto (see ../../README.md).
 *
 * util.c: the natives of net.belrerix.pki.Util.
 */
#include "common.h"
#include "net_belrerix_pki_Util.h"

/* ==== DER strings, SM2 ciphertext, log settings (part 1) ==== */

/* ==== end of part 1 ==== */

/* ==== encodeRSAPrivKey (part 2) ==== */

/* ==== end of part 2 ==== */
