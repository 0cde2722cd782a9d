#!/usr/bin/env bash
# Called by Maven (generate-sources): unpacks the AARs that it copied to target/aar, makes R with
# Debian's aapt from src/main/res and the AARs' res, compiles R into target/classes with the AARs'
# classes, and tells Robolectric where the resources and manifest are.
set -eu
cd "$(dirname "$0")"
t=$PWD/target
rm -rf "$t/aar-res" "$t/gen"; mkdir -p "$t/aar-res" "$t/gen" "$t/classes/com/android/tools"
res=(); pkgs=()
for aar in "$t"/aar/*.aar; do
  d=$t/aar-res/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$t/classes"; fi
  if [ -d "$d/res" ]; then
    # aapt v1 does not know the <id name="x"/> shorthand
    grep -rlZ '<id name=' "$d/res" | xargs -0r sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g'
    res+=(-S "$d/res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$t/gen" -F "$t/resources.apk"
javac -nowarn -d "$t/classes" $(find "$t/gen" -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$t/resources.apk" "$PWD/src/main/AndroidManifest.xml" \
  > "$t/classes/com/android/tools/test_config.properties"
