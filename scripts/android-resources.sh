#!/usr/bin/env bash
# Does what the Android Gradle plugin would do for this Maven build: unpacks the AARs that
# dependency:copy-dependencies left in target/aars, puts their classes where javac and surefire
# see them, and compiles the app's, Capacitor's and every AAR's resources with Debian's aapt into
# R classes (target/generated-sources/r) and the resource apk that Robolectric reads.
# Usage: android-resources.sh <target dir> <capacitor dir> <android-all jar>
set -euo pipefail
target=$1 capacitor=$2 android_all=$3
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
gen=$target/generated-sources/r

rm -rf "$target/aar" "$gen"
mkdir -p "$target/aar" "$target/classes" "$target/test-aars" "$gen"

res_dirs=(-S "$base/src/main/res" -S "$capacitor/src/main/res")
packages=com.getcapacitor.android
for aar in "$target"/aars/*.aar; do
    dir=$target/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$target/classes"; fi
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 does not know aapt2's <id name="x"/> shorthand.
        find "$dir/res" -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
        res_dirs+=(-S "$dir/res")
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    fi
done

# Test-only AARs that Robolectric brings: their classes go on surefire's additional class path.
for aar in "$target"/test-aars/*.aar; do
    if [ -f "$aar" ]; then unzip -q -o -p "$aar" classes.jar > "${aar%.aar}.jar"; fi
done

# Debian's framework-res is Android 10's. androidx.core names newer android attrs (android:lStar
# and others), so a tiny package with id 0x01 declares each attr above Android 10's last one
# (0x01010606) under its real id, read from the android-all jar.
compat=$target/android-attrs
mkdir -p "$compat/res/values"
aapt dump resources "$framework" | sed -n 's/.* android:^\?attr[a-z-]*\/\([A-Za-z0-9_]*\):.*/\1/p' > "$compat/known"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$compat/AndroidManifest.xml"
{
    echo '<resources>'
    javap -constants -cp "$android_all" 'android.R$attr' \
        | sed -n 's/.* int \([A-Za-z0-9_]*\) = \([0-9]*\);/\1 \2/p' \
        | grep -vwFf "$compat/known" \
        | awk '$2 > 16844294 { printf "<attr name=\"%s\"/><public type=\"attr\" name=\"%s\" id=\"0x%08x\"/>\n", $1, $1, $2 }'
    echo '</resources>'
} > "$compat/res/values/attrs.xml"
aapt package -f -x -M "$compat/AndroidManifest.xml" -S "$compat/res" -I "$framework" -F "$compat/attrs.apk" \
    2>&1 | { grep -v '^ResourceType W' || true; }

# Android 10's framework has no foregroundServiceType names microphone and specialUse, so aapt gets
# the manifest without that attribute; Robolectric reads the manifest itself.
sed 's/ android:foregroundServiceType="[^"]*"//' "$base/src/main/AndroidManifest.xml" > "$target/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay \
    -M "$target/AndroidManifest.xml" "${res_dirs[@]}" \
    -A "$base/src/main/assets" -A "$capacitor/src/main/assets" \
    -I "$framework" -I "$compat/attrs.apk" \
    --extra-packages "$packages" -J "$gen" -F "$target/resources.ap_" \
    2>&1 | { grep -v '^ResourceType W' || true; }

# The app keeps its own R.java, whose ids res/values/public.xml pins.
rm -f "$gen/in/privenix/app/R.java"
