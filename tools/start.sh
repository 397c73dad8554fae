#!/bin/sh
# Starts the app on the phone stand-in (stubs.phone.StartApp) and writes a PNG of the screen.
# Options as Java properties, e.g.:
#   sh tools/start.sh -Dserver=127.0.0.1 -Dport=8443 -Duser=alice -Dpassword=alice-pass
set -e
cd "$(dirname "$0")/.."
mvn -B -q test-compile
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/test-cp.txt -Dmdep.includeScope=test
exec java -Drobolectric.usePreinstrumentedJars=false -Djava.library.path=target/native \
  --add-opens java.base/java.io=ALL-UNNAMED --add-exports java.base/jdk.internal.access=ALL-UNNAMED \
  -Djavax.net.ssl.trustStore=target/stubs/trust.p12 -Djavax.net.ssl.trustStorePassword=changeit "$@" \
  -cp "target/test-classes:target/classes:$(cat target/test-cp.txt):target/aar/monitor/classes.jar:target/aar/espresso-idling-resource/classes.jar" \
  org.junit.runner.JUnitCore stubs.phone.StartApp
