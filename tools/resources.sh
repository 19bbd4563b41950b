#!/bin/bash
# Build step (called by the pom in generate-sources): unpacks the AAR dependencies (classes into
# target/classes, res/ handed to aapt), runs aapt to make R and the resource apk, and tells
# Robolectric where they are.
set -e
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
res_args=(-S "$base/src/main/res")
packages=com.tutk.IOTC
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
for aar in "$target"/aar/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir="$target/aar/$name"
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  if [[ $name == monitor-* ]]; then
    cp "$dir/classes.jar" "$target/aar/monitor-classes.jar"
    continue
  fi
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -d "$dir/res" ] && [[ $package != androidx* ]]; then
    res_args+=(-S "$dir/res")
    packages="$packages:$package"
  fi
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -A "$base/src/main/assets" -J "$target/generated-sources/r" -I "$framework" \
  -F "$target/resources.ap_" --extra-packages "$packages"
# The app keeps its own Manifest class (src/main/java), so the one aapt makes for declared permissions goes.
rm -f "$target/generated-sources/r/object/easyview/idoorphone/Manifest.java"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
PROPS
