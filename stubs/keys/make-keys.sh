#!/usr/bin/env bash
# Stands in for the publisher's key management: (re)creates every test key store and certificate
# that the stand-in server (stubs/server) and the launcher's tests use. Nothing here is a real
# secret; all stores and keys share the test password "runway-stubs".
#
#   signing-2021.p12        private key + cert "pelnovik2021" that signs journals and signed libraries
#   server.p12              TLS key of the stand-in server (CN=localhost, SAN dns:localhost, ip:127.0.0.1)
#   server-truststore.jks   only the server certificate (for the launcher's custom trust store)
#   client.p12              client key + cert (for the launcher's custom key store)
#   client-truststore.jks   only the client certificate (the server accepts clients signed by it)
#
# It also writes the public certificates pelnovik2021.cert and pelnovik2018.cert (PEM) into the
# model's resources. The 2018 private key is thrown away on purpose: nothing can sign with it.
# Run from anywhere: bash stubs/keys/make-keys.sh
set -euo pipefail
cd "$(dirname "$0")"
PW=runway-stubs
CERT_DIR=../../runway/model/src/main/resources/de/pelnovik/runway/model
DAYS=36500
rm -f signing-2021.p12 server.p12 server-truststore.jks client.p12 client-truststore.jks
mkdir -p "$CERT_DIR"
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT

gen() { # alias store dname [extra...]
  local alias=$1 store=$2 dname=$3; shift 3
  keytool -genkeypair -alias "$alias" -keyalg RSA -keysize 2048 -sigalg SHA256withRSA -validity $DAYS \
    -dname "$dname" -storetype PKCS12 -keystore "$store" -storepass $PW -keypass $PW "$@" >/dev/null 2>&1
}

# journal signing keys
gen pelnovik2021 signing-2021.p12 "CN=Runway stand-in signing 2021, O=Runway test keys"
keytool -exportcert -rfc -alias pelnovik2021 -keystore signing-2021.p12 -storepass $PW -file "$CERT_DIR/pelnovik2021.cert" >/dev/null 2>&1
gen pelnovik2018 "$tmp/signing-2018.p12" "CN=Runway stand-in signing 2018, O=Runway test keys"
keytool -exportcert -rfc -alias pelnovik2018 -keystore "$tmp/signing-2018.p12" -storepass $PW -file "$CERT_DIR/pelnovik2018.cert" >/dev/null 2>&1

# TLS server key and the trust store that trusts only it
gen server server.p12 "CN=localhost, O=Runway stand-in server" -ext "SAN=dns:localhost,ip:127.0.0.1" -ext "EKU=serverAuth"
keytool -exportcert -alias server -keystore server.p12 -storepass $PW -file "$tmp/server.cer" >/dev/null 2>&1
keytool -importcert -noprompt -alias server -file "$tmp/server.cer" -storetype JKS -keystore server-truststore.jks -storepass $PW >/dev/null 2>&1

# TLS client key and the trust store the server accepts it with
gen client client.p12 "CN=Runway stand-in client, O=Runway test keys" -ext "EKU=clientAuth"
keytool -exportcert -alias client -keystore client.p12 -storepass $PW -file "$tmp/client.cer" >/dev/null 2>&1
keytool -importcert -noprompt -alias client -file "$tmp/client.cer" -storetype JKS -keystore client-truststore.jks -storepass $PW >/dev/null 2>&1
echo "keys written to $(pwd) and $CERT_DIR"
