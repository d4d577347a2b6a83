#!/bin/bash
# Build step: unpacks the support-library AARs, makes R and the resource package with Debian's aapt,
# puts the AARs' classes on the class path and tells Robolectric where the app's resources are.
set -e
base="$(cd "$(dirname "$0")/.." && pwd)"
out="$1"
mkdir -p "$out/aar" "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"
res_args=()
for aar in "$out"/aars/*.aar "$out"/test-aars/*.aar; do
  [ -e "$aar" ] || continue
  dir="$out/aar/$(basename "$aar" .aar)"
  if [ ! -d "$dir" ]; then mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"; fi
  case "$aar" in
    "$out"/test-aars/*) dest="$out/test-classes" ;;
    *) dest="$out/classes"; [ -d "$dir/res" ] && res_args+=(-S "$dir/res") ;;
  esac
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$dest" -x 'META-INF/*'
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -A "$base/src/main/assets" -0 wav -0 mp3 -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" -F "$out/resources.ap_" \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout:android.support.v7.recyclerview
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.CalvoTra.Tembang.Terbaik.Pance.Pondaag
PROPS
