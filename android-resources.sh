#!/usr/bin/env bash
# Called by the pom in generate-sources: unpacks the AARs that the copy-aars execution put in
# target/aar, puts their classes on the class path, runs AAPT over the app's resources and theirs
# (writing R for every package) and writes the configuration through which Robolectric finds the app.
set -euo pipefail
cd "$(dirname "$0")"
target=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar-unpacked" "$target/generated-sources/r"
mkdir -p "$target/aar-unpacked" "$target/generated-sources/r" "$target/classes/com/android/tools" "$target/test-classes"
resources=()
packages=com.quasafen.toolslibrary
for aar in "$target"/aar/*.aar; do
    dir=$target/aar-unpacked/$(basename "$aar" .aar)
    unzip -q "$aar" -d "$dir"
    classes=$target/classes
    [[ $dir == */monitor-* ]] && classes=$target/test-classes
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
    [ -d "$dir/res" ] && resources+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" \
    -I "$framework" -J "$target/generated-sources/r" --extra-packages "$packages" -F "$target/resources.ap_"
cat > "$target/classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.quasafen.ondaplanasantacruz
EOF
