#!/bin/sh
# Starts the VPN server stand-in with its settings (default stubs/server/server.properties).
set -e
cd "$(dirname "$0")/.."
mvn -B -q test-compile
mvn -B -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.server.VpnServerStandIn \
  -Dexec.args="${1:-stubs/server/server.properties}"
