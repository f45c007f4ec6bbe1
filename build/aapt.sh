#!/bin/bash
# Generates R classes (the app, each support library package and the other packages whose R the
# code names) and the resource package that Robolectric loads, and puts the support libraries'
# classes into target/classes.
set -e
cd "$(dirname "$0")/.."
out=target
res=(-S src/main/res) pkgs=(com.rateus.lib com.facebook.ads com.cc.promote.adlib com.zjlib.permissionguide)
for aar in $out/aar/*.aar; do
  d=${aar%.aar}
  unzip -qo "$aar" classes.jar 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out/classes
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
mkdir -p $out/generated-sources/r
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $out/generated-sources/r \
  --extra-packages "$extra" -F $out/resources.ap_
