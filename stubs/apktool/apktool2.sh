#!/bin/sh
# Stand-in for apktool2.sh of the apktool bundle, which runs apktool on the bundle's own JVM.
# Hands on to Debian's apktool, with the framework folder that FileexplorerActivity prepares
# (its 1.apk links to the apktool_if_file preference):
#   apktool2.sh d -f IN -o OUT            decodes IN into the folder OUT
#   apktool2.sh b -f -a AAPT SRC -o OUT   builds the folder SRC into OUT with the aapt AAPT
# The app takes any line on stderr for a failure. Debian's apktool carries no aapt inside and says
# so on stderr at each build ("... (defaulting to $PATH binary)"); the bundle's apktool does not,
# so that line is left out. Every other line goes on as it is.
c=$1
shift
err=$(mktemp)
apktool "$c" -p "/data/data/per.pqy.apktool/?/apktool/framework" "$@" 2>"$err"
r=$?
grep -v 'defaulting to \$PATH binary)$' "$err" >&2
rm -f "$err"
exit $r
