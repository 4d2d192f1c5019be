#!/usr/bin/env bash
# Unpacks the AARs that the dependency plugin copied to target/aar (classes into target/classes,
# res for aapt), merges the assets and links every resource with Debian's aapt into
# target/resources.apk, with R.java for Capacitor and each AAR; then tells Robolectric where they are.
set -euo pipefail
root=$(pwd)
t=$root/target
cap=$root/node_modules/@capacitor/android/capacitor/src/main
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=(-S "$root/src/main/res" -S "$cap/res")
pkgs=()
for aar in "$t"/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qqo "$jar" -d "$t/classes"
  done
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  if [ -d "$d/res" ]; then
    # aapt v1 does not take the shorthand <id name="x"/>.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
done
rm -rf "$t/assets" "$t/generated-sources/r" && mkdir -p "$t/assets" "$t/generated-sources/r"
cp -r "$cap/assets/." "$root/src/main/assets/." "$t/assets/"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$t/assets" \
  --custom-package com.getcapacitor.android --extra-packages "$extra" \
  -m -J "$t/generated-sources/r" -F "$t/resources.apk"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.apk
android_custom_package=mx.dralavel.app
PROPS
