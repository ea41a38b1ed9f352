#!/usr/bin/env bash
# Unpacks the AAR dependencies (copied to target/aar and target/aar-test by Maven), links their resources with the app's
# through aapt (R classes for the app and every library package), and writes Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")/.."
target="$PWD/target"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/classes/com/android/tools"

res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
    dir="$target/aar-unpacked/$(basename "$aar" .aar)"
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$target/classes"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # this aapt knows neither <id name="x"/> in values nor android:lStar
        find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
            -e '/android:lStar/d' {} +
        res_args+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

# the AARs only the tests use (Robolectric's androidx.test) go on the test classpath
mkdir -p "$target/test-classes"
for aar in "$target"/aar-test/*.aar; do
    if [ ! -f "$target/aar/$(basename "$aar")" ]; then
        unzip -q -o -p "$aar" classes.jar > "$target/test-aar-classes.jar"
        unzip -q -o "$target/test-aar-classes.jar" -d "$target/test-classes"
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$framework" -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_"

# The compiler's exclude of the first commit's partial androidx/core/R.java also drops the generated one,
# so the R classes are compiled here, beside the AAR classes that link against them.
find "$target/generated-sources/r" -name R.java > "$target/r-sources.txt"
javac -nowarn --release 11 -d "$target/classes" @"$target/r-sources.txt"

cat > "$target/classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=org.zaldetia.alertclient
EOF
