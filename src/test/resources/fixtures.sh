#!/bin/sh
# The test suite's one fixture maker: a test PKI made with Debian's openssl command.
# Usage: fixtures.sh OUTDIR CRL_PORT OCSP_PORT  (the ports of the loopback CRL and OCSP servers)
set -e
out=$1; crlport=$2; ocspport=$3
mkdir -p "$out"; cd "$out"
url=http://127.0.0.1
export CADIR=root.d KU=digitalSignature

# openssl ca settings: one directory per CA, extensions per certificate kind
cat > ca.cnf <<CNF
[ ca ]
default_ca = ca_def
[ ca_def ]
dir = \$ENV::CADIR
database = \$dir/index.txt
new_certs_dir = \$dir
serial = \$dir/serial
crlnumber = \$dir/crlnumber
default_md = sha256
default_days = 3650
default_crl_days = 3650
policy = pol_any
unique_subject = no
copy_extensions = none
[ pol_any ]
countryName = optional
stateOrProvinceName = optional
localityName = optional
organizationName = optional
organizationalUnitName = optional
commonName = supplied
emailAddress = optional
[ root_ext ]
basicConstraints = critical,CA:TRUE
keyUsage = critical,keyCertSign,cRLSign
subjectKeyIdentifier = hash
[ ca_ext ]
basicConstraints = critical,CA:TRUE
keyUsage = critical,keyCertSign,cRLSign
subjectKeyIdentifier = hash
authorityKeyIdentifier = keyid
certificatePolicies = 1.2.3.4.5
crlDistributionPoints = URI:$url:$crlport/root.crl
authorityInfoAccess = OCSP;URI:$url:$ocspport
[ ee_ext ]
basicConstraints = critical,CA:FALSE
keyUsage = \$ENV::KU
subjectKeyIdentifier = hash
authorityKeyIdentifier = keyid
subjectAltName = email:user@example.com,DNS:user.example.com,otherName:1.3.6.1.4.1.311.20.2.3;UTF8:user@example.com
certificatePolicies = 1.2.3.4.5
crlDistributionPoints = URI:$url:$crlport/ca.crl
authorityInfoAccess = OCSP;URI:$url:$ocspport
[ ocsp_ext ]
basicConstraints = critical,CA:FALSE
keyUsage = critical,digitalSignature
extendedKeyUsage = OCSPSigning
CNF

key() { # name algorithm-options...
  n=$1; shift
  openssl genpkey "$@" -out "$n.key" 2>/dev/null
}
caset() { # a CA directory for openssl ca
  mkdir -p "$1.d"; : > "$1.d/index.txt"; echo 1000 > "$1.d/serial"; echo 01 > "$1.d/crlnumber"
}
issue() { # issuer name subject ext KU [extra ca options]
  iss=$1; n=$2; subj=$3; ext=$4; ku=$5; shift 5
  openssl req -new -key "$n.key" -subj "$subj" -out "$n.csr" $([ "$n" = sm2 ] && echo -sm3)
  CADIR=$iss.d KU=$ku openssl ca -batch -config ca.cnf -cert "$iss.pem" -keyfile "$iss.key" \
    -in "$n.csr" -out "$n.pem" -extensions "$ext" -notext "$@" 2>/dev/null
  openssl x509 -in "$n.pem" -outform DER -out "$n.der"
}

key root -algorithm RSA -pkeyopt rsa_keygen_bits:2048
caset root
openssl req -new -x509 -key root.key -subj "/C=CN/O=Belrerix Test/CN=Test Root CA" -days 3650 \
  -config ca.cnf -extensions root_ext -out root.pem 2>/dev/null
openssl x509 -in root.pem -outform DER -out root.der

key ca -algorithm RSA -pkeyopt rsa_keygen_bits:2048
issue root ca "/C=CN/O=Belrerix Test/OU=PKI/CN=Test Sub CA" ca_ext x
caset ca

dn="/C=CN/ST=Guangdong/L=Guangzhou/O=Belrerix Test/OU=Dev/OU=QA"
key rsa -algorithm RSA -pkeyopt rsa_keygen_bits:2048
issue ca rsa "$dn/CN=RSA User/emailAddress=rsa@example.com" ee_ext \
  critical,digitalSignature,nonRepudiation,keyEncipherment,dataEncipherment
key ec -algorithm EC -pkeyopt ec_paramgen_curve:P-256
issue ca ec "$dn/CN=EC User" ee_ext critical,digitalSignature,keyAgreement
key sm2 -algorithm EC -pkeyopt ec_paramgen_curve:SM2
issue ca sm2 "$dn/CN=SM2 User" ee_ext critical,digitalSignature,keyEncipherment
key enc -algorithm RSA -pkeyopt rsa_keygen_bits:2048
issue ca enc "$dn/CN=Encrypt Only" ee_ext critical,keyEncipherment
key expired -algorithm RSA -pkeyopt rsa_keygen_bits:2048
issue ca expired "$dn/CN=Expired User" ee_ext critical,digitalSignature \
  -startdate 20200101000000Z -enddate 20210101000000Z

# the end entities' keys as PKCS#8 DER, as Device.importKeyPair takes them
for n in rsa ec sm2 enc expired; do openssl pkey -in $n.key -outform DER -out $n.p8; done

# the RSA user's key and chain in a PKCS#12 file, password p12pass
openssl pkcs12 -export -inkey rsa.key -in rsa.pem -certfile ca.pem -name "RSA User" \
  -passout pass:p12pass -out rsa.p12


# ---- revocation (part 4) ----
# a revoked end entity, a CA revoked by the root with an end entity under it (whose AIA names its
# issuer for OPTION_ONLINE_GETCACERT), a v1 CA with an end entity, an end entity with an unknown
# critical extension, the OCSP signer of the intermediate, the CRLs (DER) and a stored response
cat >> ca.cnf <<CNF
[ sub_ext ]
basicConstraints = critical,CA:FALSE
keyUsage = critical,digitalSignature
authorityKeyIdentifier = keyid
crlDistributionPoints = URI:$url:$crlport/rca.crl
authorityInfoAccess = OCSP;URI:$url:$ocspport,caIssuers;URI:$url:$crlport/rca.der
[ plain_ext ]
basicConstraints = critical,CA:FALSE
[ crit_ext ]
basicConstraints = critical,CA:FALSE
1.2.3.4.99 = critical,ASN1:UTF8String:unknown
CNF
for n in revoked rca rcaee v1ca v1ee crit ocsp; do key $n -algorithm EC -pkeyopt ec_paramgen_curve:P-256; done
issue ca revoked "$dn/CN=Revoked User" ee_ext critical,digitalSignature
issue root rca "/C=CN/O=Belrerix Test/CN=Revoked Sub CA" ca_ext x
caset rca
issue rca rcaee "$dn/CN=Under Revoked CA" sub_ext x
openssl req -new -key v1ca.key -subj "/C=CN/O=Belrerix Test/CN=V1 Sub CA" -out v1ca.csr
CADIR=root.d openssl ca -batch -config ca.cnf -cert root.pem -keyfile root.key -in v1ca.csr \
  -out v1ca.pem -notext 2>/dev/null
openssl x509 -in v1ca.pem -outform DER -out v1ca.der
caset v1ca
issue v1ca v1ee "$dn/CN=Under V1 CA" plain_ext x
issue ca crit "$dn/CN=Critical Ext" crit_ext x
issue ca ocsp "/C=CN/O=Belrerix Test/CN=Test OCSP Signer" ocsp_ext x
revoke() { # issuer cert reason
  CADIR=$1.d openssl ca -config ca.cnf -cert $1.pem -keyfile $1.key -revoke $2.pem -crl_reason $3 2>/dev/null
}
revoke ca revoked keyCompromise
revoke root rca cACompromise
for n in root ca rca; do
  CADIR=$n.d openssl ca -config ca.cnf -cert $n.pem -keyfile $n.key -gencrl -out $n.crl.pem 2>/dev/null
  openssl crl -in $n.crl.pem -outform DER -out $n.crl
done
# OCSP responder files: index ca.d/index.txt, signer ocsp.pem/ocsp.key, CA ca.pem;
# ocsp.resp answers for rsa (good) and revoked
openssl ocsp -issuer ca.pem -cert rsa.pem -cert revoked.pem -no_nonce -reqout ocsp.req
openssl ocsp -index ca.d/index.txt -rsigner ocsp.pem -rkey ocsp.key -CA ca.pem -reqin ocsp.req \
  -respout ocsp.resp 2>/dev/null
