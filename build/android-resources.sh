#!/usr/bin/env bash
# Part of the Maven build (run by antrun in the initialize phase): puts the classes of the copied
# AARs into target/classes (test-only AARs into target/test-classes), links the app's and the
# libraries' resources with Debian's aapt (R for the app and for each library, and the resource
# package with the assets), and writes the test_config.properties that Robolectric reads.
set -euo pipefail
base=$1 target=$2 pkg=$3
gen=$target/generated-sources/r
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/aars/unpacked" "$gen"

res_args=() packages=()
unpack() { # $1: folder of .aar files, $2: classes folder, $3: "res" to link the AAR's resources
    local aar d p
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        d=$target/aars/unpacked/$(basename "$aar" .aar)
        [ -d "$d" ] || unzip -qo "$aar" -d "$d"
        for jar in "$d/classes.jar" "$d"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*'
        done
        if [ "$3" = res ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
            res_args+=(-S "$d/res")
            p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
            packages+=("$p")
        fi
    done
}
unpack "$target/aars/main" "$target/classes" res
unpack "$target/aars/test" "$target/test-classes" none

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$base/src/main/res" "${res_args[@]}" \
    -A "$base/src/main/assets" \
    --extra-packages "$extra" \
    -J "$gen" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$pkg
PROPS
