#!/usr/bin/env python3
"""Stand-in time-stamp authority (TSA) for the tests and the example.

This is NOT a real time-stamp authority: a real TSA is a server that cannot be had here.
It is a small RFC 3161 server over HTTP on a loopback port, in Python 3's standard library
only. Each request (POST, application/timestamp-query) is handed to Debian's
`openssl ts -reply`, signed with a TSA key and certificate made when it starts (a self-signed
test CA and a TSA certificate it issues, extendedKeyUsage critical timeStamping), and the
answer goes back as application/timestamp-reply.

Policies: DEFAULT_POLICY (given when the request names none) and OTHER_POLICY; a request for
any other policy gets status "rejection". Digests: sha1, sha224, sha256, sha384, sha512, sm3.

Usage: python3 stubs/tsa/tsa.py PORT [WORKDIR]
WORKDIR (default: a fresh temporary directory) receives tsa.cnf, tsaca.pem, tsa.pem, tsa.key
and the serial file. It prints "TSA ready on port PORT" once it listens on 127.0.0.1:PORT.
"""
import http.server
import os
import subprocess
import sys
import tempfile
import threading

DEFAULT_POLICY = "1.2.3.4.1"
OTHER_POLICY = "1.2.3.4.2"

CONFIG = """\
[ tsa ]
default_tsa = tsa_def
[ tsa_def ]
dir = {dir}
serial = $dir/tsaserial
signer_cert = $dir/tsa.pem
certs = $dir/tsaca.pem
signer_key = $dir/tsa.key
signer_digest = sha256
default_policy = {default}
other_policies = {other}
digests = sha1, sha224, sha256, sha384, sha512, sm3
accuracy = secs:1
ordering = no
tsa_name = yes
ess_cert_id_chain = no
ess_cert_id_alg = sha256
[ req ]
distinguished_name = dn
[ dn ]
[ ca_ext ]
basicConstraints = critical,CA:TRUE
keyUsage = critical,keyCertSign,cRLSign
subjectKeyIdentifier = hash
[ tsa_ext ]
basicConstraints = critical,CA:FALSE
keyUsage = critical,digitalSignature,nonRepudiation
extendedKeyUsage = critical,timeStamping
subjectKeyIdentifier = hash
authorityKeyIdentifier = keyid
"""


def openssl(*args):
    subprocess.run(("openssl",) + args, check=True, stdout=subprocess.DEVNULL,
                   stderr=subprocess.PIPE)


def make_tsa(workdir):
    """The config, a test CA and the TSA's key and certificate."""
    cnf = os.path.join(workdir, "tsa.cnf")
    with open(cnf, "w") as f:
        f.write(CONFIG.format(dir=workdir, default=DEFAULT_POLICY, other=OTHER_POLICY))
    with open(os.path.join(workdir, "tsaserial"), "w") as f:
        f.write("01\n")
    p = lambda n: os.path.join(workdir, n)
    openssl("req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", p("tsaca.key"),
            "-out", p("tsaca.pem"), "-days", "3650", "-subj", "/O=Stand-in TSA/CN=Stand-in TSA CA",
            "-config", cnf, "-extensions", "ca_ext")
    openssl("req", "-new", "-newkey", "rsa:2048", "-nodes", "-keyout", p("tsa.key"),
            "-out", p("tsa.csr"), "-subj", "/O=Stand-in TSA/CN=Stand-in TSA", "-config", cnf)
    openssl("x509", "-req", "-in", p("tsa.csr"), "-CA", p("tsaca.pem"), "-CAkey", p("tsaca.key"),
            "-CAcreateserial", "-days", "3650", "-sha256", "-extfile", cnf,
            "-extensions", "tsa_ext", "-out", p("tsa.pem"))
    openssl("x509", "-in", p("tsa.pem"), "-outform", "DER", "-out", p("tsa.der"))
    return cnf


class Handler(http.server.BaseHTTPRequestHandler):
    cnf = None
    lock = threading.Lock()  # openssl ts -reply updates the serial file

    def do_POST(self):
        query = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        with tempfile.TemporaryDirectory() as tmp:
            q, r = os.path.join(tmp, "q.tsq"), os.path.join(tmp, "r.tsr")
            with open(q, "wb") as f:
                f.write(query)
            with self.lock:
                done = subprocess.run(["openssl", "ts", "-reply", "-config", self.cnf,
                                       "-queryfile", q, "-out", r],
                                      stdout=subprocess.DEVNULL, stderr=subprocess.PIPE)
            reply = open(r, "rb").read() if done.returncode == 0 and os.path.exists(r) else None
        if reply is None:
            self.send_error(400, "not a time-stamp request")
            return
        self.send_response(200)
        self.send_header("Content-Type", "application/timestamp-reply")
        self.send_header("Content-Length", str(len(reply)))
        self.end_headers()
        self.wfile.write(reply)

    def log_message(self, fmt, *args):
        pass


def main():
    if len(sys.argv) < 2:
        sys.exit("usage: tsa.py PORT [WORKDIR]")
    port = int(sys.argv[1])
    workdir = os.path.abspath(sys.argv[2]) if len(sys.argv) > 2 else tempfile.mkdtemp(prefix="tsa")
    os.makedirs(workdir, exist_ok=True)
    Handler.cnf = make_tsa(workdir)
    server = http.server.ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("TSA ready on port %d" % port, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
