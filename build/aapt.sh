#!/bin/bash
# Builds the Android resources with Debian's aapt2, linked against Debian's framework-res.apk.
#   aapt.sh app   src/main/res, the manifest and the assets into target/app.ap_, with the ids of R.java,
#                 and the apktool bundle stand-in into target/apktool
#   aapt.sh test  one APK from each folder of src/test/apks (AndroidManifest.xml and res/) into
#                 target/test-apks, and Robolectric's test_config.properties
set -e
cd "$(dirname "$0")/.."
FW=/usr/share/android-framework-res/framework-res.apk
T=$PWD/target
case "$1" in
app)
	rm -rf "$T/res" "$T/assets"
	mkdir -p "$T/res" "$T/assets/hdbk"
	# R.java keeps its numbers: each constant becomes a stable id.
	awk '/public static final class/ {t=$5} /public static final int/ {gsub(";","",$7); printf "com.dradelor.hkthememanager:%s/%s = 0x%x\n", t, $5, $7}' \
		src/main/java/com/dradelor/hkthememanager/R.java > "$T/stable-ids.txt"
	aapt2 compile --dir src/main/res -o "$T/res/app.zip"
	cp -r src/main/assets/. "$T/assets/"
	# The helpers that the app copies to its data folder: busybox and the apktool bundle's scripts.
	cp /bin/busybox stubs/apktool/apktool2.sh stubs/apktool/signapk.sh "$T/assets/hdbk/"
	(cd src/main/restore && jar --create --no-manifest --file "$T/assets/hdbk/HKThemeManager_Restore_bootloop.zip" .)
	# Sample.apk, the plainest APK, which HKMod decodes into the skeleton of each theme it makes.
	aapt2 compile --dir src/main/sample/res -o "$T/res/sample.zip"
	aapt2 link -o "$T/assets/Sample.apk" --manifest src/main/sample/AndroidManifest.xml -I "$FW" "$T/res/sample.zip"
	# The apktool bundle stand-in that a user copies to the apktool location: Debian's busybox,
	# the scripts, and jvm.tar, which unpacks lix with aapt4.4.
	rm -rf "$T/apktool"
	mkdir -p "$T/apktool"
	cp /bin/busybox stubs/apktool/apktool2.sh stubs/apktool/signapk.sh "$T/apktool/"
	tar --format=ustar --owner=0 --group=0 -cf "$T/apktool/jvm.tar" -C stubs/apktool lix
	aapt2 link -o "$T/app.ap_" --manifest src/main/AndroidManifest.xml -I "$FW" \
		--stable-ids "$T/stable-ids.txt" -A "$T/assets" "$T/res/app.zip"
	;;
test)
	mkdir -p "$T/test-apks" "$T/test-classes/com/android/tools"
	for d in src/test/apks/*/; do
		[ -d "$d" ] || continue
		n=$(basename "$d")
		rm -f "$T/test-apks/$n.zip"
		aapt2 compile --dir "$d/res" -o "$T/test-apks/$n.zip"
		aapt2 link -o "$T/test-apks/$n.apk" --manifest "$d/AndroidManifest.xml" -I "$FW" "$T/test-apks/$n.zip"
	done
	cat > "$T/test-classes/com/android/tools/test_config.properties" <<END
android_resource_apk=$T/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.dradelor.hkthememanager
END
	;;
esac
