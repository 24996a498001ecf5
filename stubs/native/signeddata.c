/*
 * Part of the stand-in for the vendor's native library libBelrerixJCrypto, built on OpenSSL 3.
 * It is not that library: it does the real cryptography with libcrypto (see ../../README.md).
 *
 * signeddata.c: the natives of net.belrerix.pki.SignedData (OpenSSL CMS).
 */
#include "common.h"
#include "net_belrerix_pki_SignedData.h"

/* ==== signing, verifying, co-signing, countersigning (part 5) ==== */

/* ==== end of part 5 ==== */

/* ==== time stamps on signatures (part 6) ==== */

/* ==== end of part 6 ==== */
