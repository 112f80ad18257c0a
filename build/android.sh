#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the Android Support Library's AARs onto the
# class path, makes R with Debian's aapt, and writes the settings that point the app's EDF host at
# the stand-in in stubs/ (a hosts file and the stand-in's certificate).
set -euo pipefail
target=$1
password=$2
base=$(cd "$(dirname "$0")/.." && pwd)
unpacked="$target/aar/unpacked"
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$unpacked"

res=()
packages=()
for aar in "$target"/aar/main/*.aar "$target"/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$unpacked/$name"
    # A test-only AAR (Robolectric's androidx.test) goes on the test class path alone.
    classes="$target/classes"
    [[ $aar == */test/* ]] && { [ -f "$target/aar/main/$name.aar" ] && continue; classes="$target/test-classes"; }
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
    [[ $aar == */test/* ]] && continue
    [ -f "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] && res+=(-S "$dir/res")
done

aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

stub="$target/edf-stub"
mkdir -p "$stub"
echo "127.0.0.1 particulier.edf.fr" > "$stub/hosts"
[ -f "$stub/edf-stub.p12" ] || keytool -genkeypair -alias edf -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=particulier.edf.fr -ext san=dns:particulier.edf.fr -storetype PKCS12 \
    -keystore "$stub/edf-stub.p12" -storepass "$password" -keypass "$password" 2>/dev/null
