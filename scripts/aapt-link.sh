#!/usr/bin/env bash
# aapt-link.sh <project-root> <exploded-aars-dir> <out-dir>
# Links src/main/res and every AAR's res against Debian's API-29 framework-res.apk with aapt v1:
#   <out>/r/**/R.java      R for com.zenvaria.scanner and every AAR package (same ids)
#   <out>/resources.ap_    the resource apk Robolectric loads (src/test/assets as its assets)
#   <out>/test-config/com/android/tools/test_config.properties
#   <out>/native/libopencv_java4.so -> Debian's OpenCV JNI library
set -euo pipefail
root=$(cd "$1" && pwd); aars=$(cd "$2" && pwd); mkdir -p "$3"; out=$(cd "$3" && pwd)
FW=/usr/share/android-framework-res/framework-res.apk
MANIFEST="$root/src/main/AndroidManifest.xml"
SKIP='^(react-android-|monitor-|tracing-)'     # classes only; react's res need API>29

res_args=(-S "$root/src/main/res")
pkgs=()
for d in "$aars"/*/; do
  d=${d%/}; name=$(basename "$d")
  [[ "$name" =~ $SKIP ]] && continue
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  # an AAR whose classes use R has a non-empty R.txt; androidx.cardview's R is a given source file
  if [ -s "$d/R.txt" ] && [ -n "$pkg" ] && [ "$pkg" != androidx.cardview ]; then pkgs+=("$pkg"); fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
assets=()
[ -d "$root/src/test/assets" ] && assets=(-A "$root/src/test/assets" -0 tflite)

rm -rf "$out/r"; mkdir -p "$out/r" "$out/test-config/com/android/tools"
aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors \
  -M "$MANIFEST" "${res_args[@]}" "${assets[@]}" \
  -I "$FW" \
  --min-sdk-version 21 --target-sdk-version 29 \
  --extra-packages "$extra" \
  -J "$out/r" -F "$out/resources.ap_"

cat > "$out/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$MANIFEST
android_custom_package=com.zenvaria.scanner
PROPS

mkdir -p "$out/native"
so=$(ls /usr/lib/jni/libopencv_java4*.so /usr/lib/*/jni/libopencv_java4*.so 2>/dev/null | head -1 || true)
[ -n "$so" ] || { echo "libopencv_java4*.so not found (apt-get install libopencv406-jni)" >&2; exit 1; }
ln -sfn "$so" "$out/native/libopencv_java4.so"
