#!/usr/bin/env bash
# Puts the classes of the AARs that Maven copied to target/aar on the class path and runs
# Debian's aapt: R for the app and for each library package, and target/resources.ap_, the
# resource package Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar/unpacked" "$t/generated-sources/r"
mkdir -p "$t/aar/unpacked" "$t/generated-sources/r" "$t/classes" "$t/test-classes"
res=()
packages=()
for scope in main test; do
    [ "$scope" = main ] && classes="$t/classes" || classes="$t/test-classes"
    for aar in "$t/aar/$scope"/*.aar; do
        [ -f "$aar" ] || continue
        dir="$t/aar/unpacked/$(basename "$aar" .aar)"
        mkdir -p "$dir"
        (cd "$dir" && jar xf "$OLDPWD/$aar")
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && (cd "$classes" && jar xf "$OLDPWD/$jar")
        done
        [ "$scope" = main ] || continue
        # androidx.core's res clashes with support-compat's, which holds the same names for its R
        [ -d "$dir/res" ] && [[ "$dir" != */androidx.core.core-* ]] && res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    done
done
aapt package -f -m --auto-add-overlay \
    -J "$t/generated-sources/r" \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F "$t/resources.ap_"
# the app keeps its own Manifest class in src/main/java
rm -f "$t/generated-sources/r/com/wellaria/tracker/Manifest.java"
