#!/bin/sh
# Stand-in for apktool2.sh of the apktool bundle, which runs apktool on the bundle's own JVM.
# Hands on to Debian's apktool, with the framework folder that FileexplorerActivity prepares
# (its 1.apk links to the apktool_if_file preference):
#   apktool2.sh d -f IN -o OUT            decodes IN into the folder OUT
#   apktool2.sh b -f -a AAPT SRC -o OUT   builds the folder SRC into OUT with the aapt AAPT
c=$1
shift
exec apktool "$c" -p "/data/data/per.pqy.apktool/?/apktool/framework" "$@"
