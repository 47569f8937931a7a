#!/bin/sh
# Stand-in for signapk.sh of the apktool bundle, which signs with the bundle's test key.
# Signs IN into OUT with the JDK's jarsigner, with a key that keytool makes on first use:
#   signapk.sh IN OUT
KS=/data/data/per.pqy.apktool/signapk.keystore
# The app takes any line on stderr for a failure, but keytool reports its progress there and
# jarsigner its failures on stdout: so a tool's output goes to stdout, or to stderr if it fails.
run() {
	out=$("$@" 2>&1) || { echo "$out" >&2; exit 1; }
	echo "$out"
}
[ -f "$KS" ] || run keytool -genkeypair -keystore "$KS" -storepass android -keypass android \
	-alias hkmod -keyalg RSA -keysize 2048 -validity 10000 -dname CN=HKMod
run jarsigner -keystore "$KS" -storepass android -signedjar "$2" "$1" hkmod
