#!/usr/bin/env bash
# Puts the classes of the AARs that Maven copied on the class paths and links the resources with
# Debian's aapt: the app's res first, then each AAR's, with an R class for every AAR's package.
# Usage: build/aapt.sh <target folder> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)

# unpack <folder of AARs> <unpack folder> <classes folder>
unpack() {
    find "$1" -name '*.aar' 2>/dev/null | sort | while read -r aar; do
        dir="$2/$(basename "$aar" .aar)"
        rm -rf "$dir"
        mkdir -p "$dir" "$3"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d "$3"; fi
        done
    done
}
unpack "$target/aar" "$target/aar-unpacked/main" "$target/classes"
unpack "$target/aar-test" "$target/aar-unpacked/test" "$target/test-classes"

res=(-S "$root/src/main/res")
packages=()
for dir in "$target"/aar-unpacked/main/*/; do
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -I "$framework" \
    "${res[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

# Robolectric reads the manifest and the linked resources from here
config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.solravo.ad.banners
PROPS
