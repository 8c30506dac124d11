#!/usr/bin/env bash
# Puts the Android libraries' classes on the class paths and links the resources with Debian's aapt.
# Maven runs it (pom.xml, generate-sources) after copying the AARs to target/aars.
set -euo pipefail
cd "$(dirname "$0")/.."

T=target
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r
res_dirs=()
packages=()
for aar in $T/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
    fi
    # The test runner's own AARs go to the test class path only.
    case "$name" in
        androidx.test*) out=$T/test-classes; test_only=yes ;;
        *) out=$T/classes; test_only=no ;;
    esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$out"
    done
    [ "$test_only" = yes ] && continue
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    if [ -d "$dir/res" ]; then
        # aapt v1 reads ids only in the <item type="id"> form.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
        res_dirs+=(-S "$dir/res")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_dirs[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r \
    --extra-packages "$extra" \
    -F $T/resources.ap_
