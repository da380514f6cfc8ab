#!/usr/bin/env bash
# Part of the Maven build (generate-sources), given the build directory: unpacks the aars that Maven
# copied, puts their classes where javac finds them, makes R and the resource package with Debian's
# aapt, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")"
base=$(pwd)
t=${1:-$base/target}
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=()
for kind in aar test-aar; do
  for a in "$t/$kind"/*.aar; do
    [ -f "$a" ] || continue
    d=${a%.aar}
    [ -d "$d" ] || unzip -qo "$a" -d "$d"
    [ "$kind" = aar ] || continue
    [ -f "$d/classes.jar" ] && (cd "$t/classes" && unzip -qo "$d/classes.jar" -x 'META-INF/*')
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && (cd "$t/classes" && unzip -qo "$j" -x 'META-INF/*'); done
    [ -d "$d/res" ] && res+=(-S "$d/res")
  done
done
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -0 ogg --auto-add-overlay \
  --extra-packages android.support.v7.appcompat:android.support.v7.recyclerview:android.support.v7.preference:android.support.compat:android.support.mediacompat:android.support.coreui:android.support.coreutils:android.support.fragment \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=id.norlavan.lagubalioffline
P
