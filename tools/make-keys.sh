#!/bin/sh
# Makes the server stand-in's TLS key pair and the trust store the phone (the test JVM) trusts it
# through. Nothing here is committed; the files live under target/.
set -e
OUT=$1
mkdir -p "$OUT"
[ -f "$OUT/trust.p12" ] && exit 0
rm -f "$OUT/server.p12" "$OUT/server.crt"
keytool -genkeypair -noprompt -alias server -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=127.0.0.1 -ext san=ip:127.0.0.1 -storetype PKCS12 \
  -keystore "$OUT/server.p12" -storepass changeit -keypass changeit
keytool -exportcert -alias server -keystore "$OUT/server.p12" -storepass changeit -rfc -file "$OUT/server.crt"
keytool -importcert -noprompt -alias server -file "$OUT/server.crt" -storetype PKCS12 \
  -keystore "$OUT/trust.p12" -storepass changeit
