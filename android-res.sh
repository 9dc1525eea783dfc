#!/bin/bash
# Links app + AAR resources with Debian's aapt1, writes R.java for the app (package radio)
# and every library package, and Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
B=$PWD/target
# 1. unzip every AAR (copied by dependency:copy-dependencies) and put its classes on the class path
rm -rf "$B/aars"; mkdir -p "$B/aars" "$B/classes" "$B/test-classes"
for kind in aar test-aar; do
  out=$B/classes; [ $kind = test-aar ] && out=$B/test-classes
  for f in "$B/$kind-files"/*.aar; do
    [ -e "$f" ] || continue
    d=$B/aars/$(basename "$f" .aar); unzip -q -o "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -e "$j" ] && { unzip -q -o "$j" -d "$out" -x 'META-INF/*' 2>/dev/null || true; }; done
    [ $kind = test-aar ] && rm -rf "$d"   # test-only AARs: classes only, no resources
  done
done
# 2. link resources with aapt1; it lacks aapt2's <id name=".."/> shorthand
find "$B/aars" -path '*/res/values*' -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"[ ]*/>#<item type="id" name="\1"/>#g' {} +
RES=(-S src/main/res); PKGS=()
for d in "$B"/aars/*/; do
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ -s "$d/R.txt" ] && PKGS+=("$p")   # only libraries whose code uses R
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
rm -rf "$B/generated-sources/r" "$B/assets"; mkdir -p "$B/generated-sources/r" "$B/assets"
[ -d src/main/assets ] && cp -r src/main/assets/. "$B/assets/"
for d in "$B"/aars/*/assets; do [ -d "$d" ] && cp -rn "$d/." "$B/assets/"; done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${RES[@]}" -A "$B/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$B/generated-sources/r" --custom-package radio --extra-packages "$EXTRA" \
  -F "$B/resources.ap_" > "$B/aapt.log" 2>&1 || { cat "$B/aapt.log" >&2; echo "aapt failed: see $B/aapt.log" >&2; exit 1; }
mkdir -p "$B/test-classes/com/android/tools"
cat > "$B/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$B/resources.ap_
android_custom_package=radio
P
