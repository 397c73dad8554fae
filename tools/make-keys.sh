#!/bin/sh
# Makes the server stand-in's TLS key pair and the trust store the phone (the test JVM) trusts it
# through, plus the client certificates: a test CA (ca.p12, ca.crt: the server stand-in's
# tls.clientca), the phone's credential store client.p12 (alias carol: signed by the CA; alias
# mallory: self-signed, not trusted by the server) and carol.pfx (carol's key and chain, password
# gm-pass) for the GM file picker. Nothing here is committed; the files live under target/.
set -e
OUT=$1
mkdir -p "$OUT"
[ -f "$OUT/trust.p12" ] && [ -f "$OUT/ca.crt" ] && [ -f "$OUT/client.p12" ] && [ -f "$OUT/carol.pfx" ] && exit 0
rm -f "$OUT/server.p12" "$OUT/server.crt" "$OUT/trust.p12" "$OUT/ca.p12" "$OUT/ca.crt" \
  "$OUT/client.p12" "$OUT/carol.csr" "$OUT/carol.crt" "$OUT/carol.pfx"
keytool -genkeypair -noprompt -alias server -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=127.0.0.1 -ext san=ip:127.0.0.1 -storetype PKCS12 \
  -keystore "$OUT/server.p12" -storepass changeit -keypass changeit
keytool -exportcert -alias server -keystore "$OUT/server.p12" -storepass changeit -rfc -file "$OUT/server.crt"
keytool -importcert -noprompt -alias server -file "$OUT/server.crt" -storetype PKCS12 \
  -keystore "$OUT/trust.p12" -storepass changeit
# The CA and the client certificate it signs (keytool -gencert), installed with its chain.
keytool -genkeypair -noprompt -alias ca -keyalg RSA -keysize 2048 -validity 3650 -dname CN=VPN-Test-CA \
  -ext bc:c -storetype PKCS12 -keystore "$OUT/ca.p12" -storepass changeit
keytool -exportcert -alias ca -keystore "$OUT/ca.p12" -storepass changeit -rfc -file "$OUT/ca.crt"
keytool -genkeypair -noprompt -alias carol -keyalg RSA -keysize 2048 -validity 3650 -dname CN=carol \
  -storetype PKCS12 -keystore "$OUT/client.p12" -storepass changeit
keytool -certreq -alias carol -keystore "$OUT/client.p12" -storepass changeit -file "$OUT/carol.csr"
keytool -gencert -rfc -alias ca -keystore "$OUT/ca.p12" -storepass changeit -infile "$OUT/carol.csr" \
  -outfile "$OUT/carol.crt" -validity 3650 -ext ku:c=digitalSignature,keyEncipherment -ext eku=clientAuth
cat "$OUT/ca.crt" >> "$OUT/carol.crt"
keytool -importcert -noprompt -alias carol -file "$OUT/carol.crt" -keystore "$OUT/client.p12" -storepass changeit
# A certificate the server does not trust.
keytool -genkeypair -noprompt -alias mallory -keyalg RSA -keysize 2048 -validity 3650 -dname CN=mallory \
  -storetype PKCS12 -keystore "$OUT/client.p12" -storepass changeit
keytool -importkeystore -noprompt -srckeystore "$OUT/client.p12" -srcstorepass changeit -srcalias carol \
  -destkeystore "$OUT/carol.pfx" -deststoretype PKCS12 -deststorepass gm-pass -destkeypass gm-pass
