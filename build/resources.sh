#!/usr/bin/env bash
# Build step run by Maven (generate-sources): installs package.json's Capacitor, unpacks the
# AndroidX and Cordova aars that dependency:copy-dependencies left in target/aars (their
# classes.jar into target/classes, the test-scoped ones into target/test-classes), then packs the
# app's, Capacitor's and the aars' resources and assets with Debian's aapt into
# target/resources.ap_, generates the libraries' R classes into target/generated-sources/aapt,
# and writes the test_config.properties that points
# Robolectric at the manifest and the resource apk.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
CAP=node_modules/@capacitor/android/capacitor/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
npm ci --no-audit --no-fund --loglevel=error > /dev/null
rm -rf "$T/resources.ap_" "$T/lstar.apk" "$T/aar" "$T/lstar" "$T/assets" "$T/generated-sources/aapt"
mkdir -p "$T/aar" "$T/lstar/res/values" "$T/assets" "$T/generated-sources/aapt" "$T/classes" "$T/test-classes"

# aapt's warnings about the lStar package's ids are harmless; its errors still show.
quiet() { "$@" 2>&1 | grep -vE 'beyond type entryCount|ResTable_typeSpec entry count' || true; }

res=(-S src/main/res -S "$CAP/res")
packages=com.getcapacitor.android
for aar in "$T"/aars/*.aar "$T"/aars/test/*.aar; do
  [ -f "$aar" ] || continue
  dir=$T/aar/$(basename "$aar" .aar)
  unzip -qqo "$aar" -d "$dir"
  case "$aar" in */test/*) classes=$T/test-classes ;; *) classes=$T/classes ;; esac
  [ -f "$dir/classes.jar" ] && unzip -qqo "$dir/classes.jar" -d "$classes"
  [ -d "$dir/res" ] || continue
  # aapt1 does not take <id name="x"/>; it takes the older <item type="id" name="x"/>.
  find "$dir/res" -path '*/values*' -name '*.xml' \
    -exec sed -i -E 's#<id name="([^"]+)"( /|/)>#<item type="id" name="\1"/>#g' {} +
  res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  fi
done

# androidx.core uses android:lStar (API 31), which the API 29 framework-res lacks: a tiny
# package "android" declares it under its real id.
cat > "$T/lstar/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > "$T/lstar/res/values/lstar.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
quiet aapt package -f -x -M "$T/lstar/AndroidManifest.xml" -S "$T/lstar/res" -I "$FRAMEWORK" -F "$T/lstar.apk"

cp -r "$CAP/assets/." src/main/assets/. "$T/assets/"
quiet aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  "${res[@]}" -A "$T/assets" -I "$FRAMEWORK" -I "$T/lstar.apk" -J "$T/generated-sources/aapt" \
  --extra-packages "$packages" -F "$T/resources.ap_"
[ -f "$T/resources.ap_" ]
# The committed src/main/java/com/brinovo/app/R.java is the app's R class.
rm -f "$T/generated-sources/aapt/com/brinovo/app/R.java"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.brinovo.app
PROPS
