#!/bin/sh
# Builds the libencap stand-in (stubs/libencap) as OUTDIR/libencap.so for java.library.path
# (OpenSSL: libcrypto for the tunnel, libssl for the GM SSL connection stand-in).
# Usage: sh tools/build-native.sh OUTDIR JAVA_HOME
set -e
OUTDIR=$1
JAVA_HOME=$2
mkdir -p "$OUTDIR"
gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
  -o "$OUTDIR/libencap.so" stubs/libencap/*.c -lssl -lcrypto
# The phone's tun device stand-in (stubs/phone), loaded by the tests' runner.
gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
  -o "$OUTDIR/libphonestub.so" stubs/phone/*.c
