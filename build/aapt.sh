#!/bin/bash
# Links src/main/res with the resources of every unpacked AAR (Debian's aapt), generates
# com.galvetro.yoho.R, com.galvetro.sdk.R and each library's R, writes the binary resources that
# Robolectric reads, and unpacks the AARs' classes into target/classes.
set -e
cd "$(dirname "$0")/.."
out="${1:-target}"
res=""
packages="com.galvetro.sdk"
for file in "$out"/aars/*.aar; do
  aar="${file%.aar}"
  [ -d "$aar" ] || unzip -qo "$file" -d "$aar"
  [ -f "$aar/AndroidManifest.xml" ] || continue
  [ -d "$aar/res" ] && res="$res -S $aar/res"
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)"
  mkdir -p "$out/classes"
  for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out/classes" -x 'META-INF/*' > /dev/null 2>&1 || true
  done
done
mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J "$out/generated-sources/r" \
  --extra-packages "$packages" -F "$out/resources.ap_"
