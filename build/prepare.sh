#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied, runs aapt for R and the resource apk,
# and writes Robolectric's test_config.properties. Called by maven-antrun-plugin (generate-sources).
set -euo pipefail
base="$(cd "$(dirname "$0")/.." && pwd)"
t="$base/target"
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r"
resargs=(-S "$base/src/main/res")
pkgs=()
for f in "$t"/aar-files/*.aar; do
  name="$(basename "$f" .aar)"
  d="$t/aar/$name"
  if [ ! -d "$d" ]; then
    mkdir -p "$d"
    unzip -q -o "$f" -d "$d"
    if [ -f "$d/classes.jar" ]; then
      unzip -qq -o "$d/classes.jar" -x 'META-INF/MANIFEST.MF' -d "$t/classes" || [ $? -eq 11 ]
    fi
    for j in "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qq -o "$j" -x 'META-INF/MANIFEST.MF' -d "$t/classes" || [ $? -eq 11 ]; fi
    done
    if [ -d "$d/res" ]; then python3 "$base/build/patch-res.py" "$d/res"; fi
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    resargs+=(-S "$d/res")
    p="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
extra="$(IFS=:; echo "${pkgs[*]}")"
aapt package -f -m --auto-add-overlay --min-sdk-version 24 --target-sdk-version 35 \
  -M "$base/src/main/AndroidManifest.xml" "${resargs[@]}" -I "$fw" \
  -J "$t/generated-sources/r" ${extra:+--extra-packages "$extra"} -F "$t/resources.ap_"
python3 "$base/build/patch-r.py" "$t/generated-sources/r"
mkdir -p "$t/classes/com/android/tools"
cat > "$t/classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$t/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.cynolin.laifufm
P
