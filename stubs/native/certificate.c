/*
 * Part of the stand-in for the vendor's native library libBelrerixJCrypto, built on OpenSSL 3.
 * It is not that library: it does the real cryptography with libcrypto (see ../../README.md).
 *
 * certificate.c: the natives of net.belrerix.pki.Certificate.
 */
#include "common.h"
#include "net_belrerix_pki_Certificate.h"

/* ==== reading, attributes, key pairs, defaults (part 3) ==== */

/* ==== end of part 3 ==== */

/* ==== verifyCert, buildCertPath, verifyWithCrl, verifyWithOcsp (part 4) ==== */

/* ==== end of part 4 ==== */
