#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars, puts their classes into
# target/classes, links the app's resources with theirs through Debian's aapt (R for the app and
# for every library package), and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD
t=$base/target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res_args=()
pkgs=()
for a in "$t"/aars/*.aar; do
  n=$(basename "$a" .aar)
  mkdir -p "$t/aar/$n"
  (cd "$t/aar/$n" && jar xf "$a")
  if [ -f "$t/aar/$n/classes.jar" ]; then
    (cd "$t/classes" && jar xf "$t/aar/$n/classes.jar")
  fi
  for j in "$t/aar/$n"/libs/*.jar; do
    [ -f "$j" ] && (cd "$t/classes" && jar xf "$j")
  done
  if [ -d "$t/aar/$n/res" ] && [ -n "$(ls -A "$t/aar/$n/res")" ]; then
    res_args+=(-S "$t/aar/$n/res")
  fi
  if [ -f "$t/aar/$n/R.txt" ] && [ -s "$t/aar/$n/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$t/aar/$n/AndroidManifest.xml" | head -n 1)")
  fi
done
rm -rf "$t/classes/META-INF"
extra=$(IFS=:; echo "${pkgs[*]}")
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" --extra-packages "$extra" -F "$t/resources.ap_"
# aapt writes a Manifest class for the custom permission; the app commits its own.
rm -f "$t/generated-sources/r/com/valredex/hongkongcard/Manifest.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.valredex.hongkongcard
PROPS
