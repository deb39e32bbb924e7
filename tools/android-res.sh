#!/usr/bin/env bash
# Android build steps that Maven lacks: puts the AARs' classes on the class paths and compiles the
# app's, Capacitor's and the AARs' resources with Debian's aapt into the resource APK that
# Robolectric reads, with R for every library package. Run by Maven in generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor
rm -rf "$T/aar-res" "$T/generated-sources/r" "$T/assets"
mkdir -p "$T/aar-res" "$T/generated-sources/r" "$T/assets" "$T/classes" "$T/test-classes/com/android/tools"

# Classes: compile and runtime AARs into target/classes, test AARs into target/test-classes.
res_dirs=() packages=()
for scope in compile runtime test; do
  [ -d "$T/aars/$scope" ] || continue
  out="$T/classes"; [ "$scope" = test ] && out="$T/test-classes"
  for aar in "$T/aars/$scope"/*.aar; do
    name=$(basename "$aar" .aar); dir="$T/aar-res/$name"
    unzip -qo "$aar" 'classes.jar' 'libs/*' 'res/*' 'R.txt' AndroidManifest.xml -d "$dir" 2>/dev/null || true
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    [ "$scope" = test ] && continue
    if [ -n "$(find "$dir/res" -type f 2>/dev/null | head -1)" ]; then res_dirs+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)"); fi
  done
done

# aapt's three refusals in the AARs' res, mended in the unzipped copies.
grep -rlE '<id name=' "$T/aar-res" --include='*.xml' | xargs -r sed -i -E 's#<id name="([^"]*)"[^/]*/>#<item type="id" name="\1"/>#g'
rm -rf "$T"/aar-res/core-splashscreen-*/res/values-v31
grep -rl 'android:lStar' "$T/aar-res" --include='*.xml' | xargs -r sed -i \
  -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' \
  -e 's#android:lStar#android_lStar#g'

cp -r src/main/assets/. "$CAP/android/capacitor/src/main/assets/." "$T/assets/"
packages+=(com.getcapacitor.android com.capacitorjs.plugins.localnotifications)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res -S "$CAP/android/capacitor/src/main/res" -S "$CAP/local-notifications/android/src/main/res" \
  "${res_dirs[@]}" -A "$T/assets" -F "$T/resources.ap_" -J "$T/generated-sources/r" --extra-packages "$extra"
# The app's own R is the committed one.
rm -f "$T/generated-sources/r/in/melsania/staff/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_custom_package=in.melsania.staff
PROPS

# The certificate of the academy's stand-in server (stubs/) and the trust store that runs use.
if [ ! -f "$T/stub.p12" ]; then
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
    -keystore "$T/stub.p12" -storepass stubstub -dname CN=academy.example \
    -ext SAN=dns:academy.example,dns:*.academy.example,dns:company.example,dns:*.company.example 2>/dev/null
  keytool -exportcert -alias stub -keystore "$T/stub.p12" -storepass stubstub -file "$T/stub.cer" 2>/dev/null
  keytool -importcert -noprompt -alias stub -file "$T/stub.cer" -storetype PKCS12 \
    -keystore "$T/stub-trust.p12" -storepass stubstub 2>/dev/null
fi
