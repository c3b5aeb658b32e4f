#!/usr/bin/env bash
# Android build steps Maven has no plugin for, run by maven-antrun-plugin:
#   main: unpack the runtime AARs, put their classes into target/classes, and build the resources
#         with Debian's aapt: R classes of Capacitor and every AAR, and target/resources.ap_;
#   test: unpack the test AARs into target/test-classes and tell Robolectric where the app is.
set -euo pipefail
cd "$(dirname "$0")/.."
scope=$1
target=$PWD/target
classes=$target/classes
[ "$scope" = test ] && classes=$target/test-classes
mkdir -p "$classes"

for aar in "$target"/aars/"$scope"/*/*.aar; do
  dir=$(dirname "$aar")
  unzip -oq "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -oq "$jar" -d "$classes" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA'
  done
  # aapt 1 does not know aapt2's <id name="x"/>.
  if [ -d "$dir/res" ]; then
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"( */>|>[^<]*</id>)#<item type="id" name="\1"/>#g' {} +
  fi
done

if [ "$scope" = test ]; then
  mkdir -p "$classes/com/android/tools"
  cat > "$classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=app.seans.android
PROPS
  exit 0
fi

framework=/usr/share/android-framework-res/framework-res.apk
aapt package -f -x -M stubs/lstar/AndroidManifest.xml -S stubs/lstar/res -F "$target/lstar.apk"

capacitor=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$target/assets" && mkdir -p "$target/assets" "$target/generated-sources/r"
cp -r "$capacitor/assets/." src/main/assets/. "$target/assets/"

res=(-S src/main/res -S "$capacitor/res")
packages=()
for dir in "$target"/aars/main/*/; do
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I "$framework" -I "$target/lstar.apk" "${res[@]}" -A "$target/assets" \
  -J "$target/generated-sources/r" --custom-package com.getcapacitor.android --extra-packages "$extra" \
  -F "$target/resources.ap_" 2>&1 | { grep -v 'beyond type entryCount' || true; }
