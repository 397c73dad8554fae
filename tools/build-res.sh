#!/bin/sh
# Builds <outdir>/resources.apk from src/main/res, src/main/assets and the manifest, keeping every
# resource id of the committed R.java; fails if any resource in the apk gets another id.
# Usage (from the repository root): sh tools/build-res.sh target/android
set -e

OUT=${1:?usage: sh tools/build-res.sh <outdir>}
FW=/usr/share/android-framework-res/framework-res.apk
RJAVA=src/main/java/com/lorverio/vpn/R.java
PKG=com.lorverio.vpn

if ! command -v aapt2 >/dev/null 2>&1 || [ ! -f "$FW" ]; then
    echo "build-res: aapt2 or $FW is missing; install them with:" >&2
    echo "    apt-get install aapt android-framework-res" >&2
    exit 1
fi

mkdir -p "$OUT"
rm -f "$OUT/res.zip" "$OUT/resources.apk"

# "type/name 0x7f......" per R.java entry (names as in R.java, '.' already turned into '_').
awk '
/static final class/ { t = $0; sub(/.*class[ \t]+/, "", t); sub(/[^A-Za-z0-9_].*/, "", t); next }
/static final int/ {
    l = $0; sub(/^.*static[ \t]+final[ \t]+int[ \t]+/, "", l)
    n = l; sub(/[ \t]*=.*/, "", n)
    v = l; sub(/^[^=]*=[ \t]*/, "", v); sub(/[^0-9A-Fa-fx].*/, "", v)
    print t "/" n, tolower(v)
}' "$RJAVA" > "$OUT/r-ids.txt"
[ -s "$OUT/r-ids.txt" ] || { echo "build-res: no ids read from $RJAVA" >&2; exit 1; }

# aapt2 stable ids; style names get their '.' back (R.java maps AppTheme.Dark to AppTheme_Dark).
awk -v pkg="$PKG" '{
    split($1, a, "/")
    if (a[1] == "style") gsub(/_/, ".", a[2])
    print pkg ":" a[1] "/" a[2] " = " $2
}' "$OUT/r-ids.txt" > "$OUT/stable-ids.txt"

aapt2 compile --dir src/main/res -o "$OUT/res.zip"
aapt2 link -o "$OUT/resources.apk" -I "$FW" \
    --manifest src/main/AndroidManifest.xml -A src/main/assets \
    --stable-ids "$OUT/stable-ids.txt" "$OUT/res.zip"

# Every resource in the apk must carry the id R.java gives it.
aapt2 dump resources "$OUT/resources.apk" > "$OUT/resources.txt"
awk '
NR == FNR { id[$1] = $2; next }
$1 == "resource" {
    n = $3; gsub(/\./, "_", n)
    if (!(n in id)) { print "build-res: " $3 " (" $2 ") is not in R.java"; bad++ }
    else if (id[n] != tolower($2)) { print "build-res: " $3 " has id " $2 ", R.java says " id[n]; bad++ }
    seen++
}
END {
    if (!seen) { print "build-res: no resources found in the apk"; exit 1 }
    if (bad) { print "build-res: " bad " resource id(s) differ from R.java"; exit 1 }
}' "$OUT/r-ids.txt" "$OUT/resources.txt" >&2
echo "build-res: $OUT/resources.apk ok"
