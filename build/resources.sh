#!/usr/bin/env bash
# Unzips the AARs (classes onto the class path, res/ into the aapt run), generates the R classes
# with aapt, and writes Robolectric's test_config.properties.
set -e
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res="-S src/main/res"
pkgs="meituobang.com.common:com.tianpingpai.location"
for aar in $T/aar/*.aar; do
	d=${aar%.aar}
	[ -d "$d" ] || unzip -qo "$aar" -d "$d"
	[ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
	[ -d "$d/res" ] && res="$res -S $d/res"
	p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
	pkgs="$pkgs:$p"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res \
	--extra-packages "$pkgs" -I /usr/share/android-framework-res/framework-res.apk \
	-J $T/generated-sources/r -F $T/resources.ap_
# The project keeps its own Manifest.java.
rm -f $T/generated-sources/r/com/jalletra/cargomanager/Manifest.java
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.jalletra.cargomanager
PROPS
