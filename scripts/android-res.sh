#!/usr/bin/env bash
# Maven step (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aars, puts their classes on the class paths (target/classes), and has Debian's aapt
# compile the manifest and resources of this library and of the AARs into target/resources.ap_,
# generating one R class per package, with the same ids, into target/generated-sources/r.
set -euo pipefail
target=target
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res_args=(-S src/main/res)
packages=()
for aar in "$target"/aars/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qqo "$jar" -d "$target/classes"
    done
    if [ -d "$dir/res" ]; then
        # aapt 1 takes ids only as <item type="id" .../>
        find "$dir/res" -name '*.xml' -path '*/values*' -exec \
            sed -i -E 's#<id name="([^"]*)"[^/>]*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]*)">[^<]*</id>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    "${res_args[@]}" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    ${extra:+--extra-packages "$extra"}

echo "android_resource_apk=$(pwd)/$target/resources.ap_" \
    > "$target/test-classes/com/android/tools/test_config.properties"
