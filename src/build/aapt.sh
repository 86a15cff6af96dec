#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, merges their res with src/main/res through Debian's aapt,
# writes R for the app, its extra packages and each AAR, the resource apk, and Robolectric's test config.
# usage: aapt.sh BASEDIR TARGET APP_PACKAGE FRAMEWORK_RES_APK EXTRA_PACKAGES
set -euo pipefail
base=$1 target=$2 pkg=$3 framework=$4 extras=$5

unpack() { # $1 = folder of .aar files, $2 = where to unpack
  rm -rf "$2"; mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$2/$(basename "$aar" .aar)"
    mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
  done
}
unpack "$target/aar-files/main" "$target/aars"
unpack "$target/aar-files/classes-only" "$target/classes-only-aars"
unpack "$target/aar-files/test" "$target/test-aars"

args=(-S "$base/src/main/res")
for dir in "$target"/aars/*/; do
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then args+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then
    extras="$extras:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  fi
done
[ -d "$base/src/main/assets" ] && args+=(-A "$base/src/main/assets")

rm -rf "$target/generated-sources/r"; mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  "${args[@]}" -J "$target/generated-sources/r" --custom-package "$pkg" --extra-packages "$extras" \
  --output-text-symbols "$target" -F "$target/resources.ap_"
# the sources hold ru.sytario.btv.Manifest (the permission names) already
find "$target/generated-sources/r" -name Manifest.java -delete

config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$pkg
PROPS
