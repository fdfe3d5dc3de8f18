#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars: their classes go to
# target/classes, their res to aapt, which writes R for the app and each AAR's package.
# Also writes the config by which Robolectric finds the manifest, resources and assets.
set -euo pipefail
top=$(pwd)
t=$top/target
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=(-S src/main/res)
packages=()
for aar in "$t"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$t/classes" -x 'META-INF/*'
        for jar in "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$t/classes" -x 'META-INF/*'
        done
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
# AARs that only the tests use (Robolectric's androidx.test) go to target/test-classes.
for aar in "$t"/test-aars/*.aar; do
    name=$(basename "$aar")
    if [ ! -f "$t/aars/$name" ] && [ ! -d "$t/test-aar/$name" ]; then
        mkdir -p "$t/test-aar/$name"
        unzip -q -o "$aar" -d "$t/test-aar/$name"
        unzip -q -o "$t/test-aar/$name/classes.jar" -d "$t/test-classes" -x 'META-INF/*'
    fi
done
mkdir -p src/main/assets
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
    -F "$t/resources.ap_" --extra-packages "$extra"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<CONF
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$top/src/main/assets
android_custom_package=com.dorletix.android.mapcentral
CONF
