#!/usr/bin/env bash
# Unpacks the AARs that Maven listed, puts their classes on the class path and lets Debian's
# aapt compile the app's resources with theirs into R.java files and target/resources.ap_.
set -euo pipefail
target=$1
base=$(cd "$target/.." && pwd)
aars=$target/aar
rm -rf "$aars" "$target/generated-sources/r"
mkdir -p "$aars" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

main_list=$(tr ':' '\n' < "$target/aars-main.txt")
test_list=$(tr ':' '\n' < "$target/aars-test.txt")
res_args=() packages=()
for aar in $test_list; do
    dir=$aars/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    out=$target/test-classes
    grep -qxF "$aar" <<< "$main_list" && out=$target/classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/*'
    done
    [ "$out" = "$target/classes" ] || continue
    if [ -d "$dir/res" ]; then
        # aapt v1 reads neither <id> tags nor a format on android: attributes of a styleable.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
            -e 's/<id name=/<item type="id" name=/g' \
            -e 's/(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"/\1/g' \
            -e 's/<attr format="[^"]*"[[:space:]]+(name="android:)/<attr \1/g' {} +
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$base/src/main/res" "${res_args[@]}" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_" \
    --extra-packages "$extra"
