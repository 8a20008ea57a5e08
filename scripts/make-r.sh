#!/usr/bin/env bash
# Unpacks the aars that Maven copied to target/aars (their classes go to target/classes), then makes R
# (one class per package) and the resource package that Robolectric reads, with Debian's aapt, from the
# manifest, the app's res/ and the res/ of the support-library based aars.
set -euo pipefail
cd "$(dirname "$0")/.."
aars=target/aars
mkdir -p target/classes target/generated-sources/r
for a in $(find "$aars" -name '*.aar' | sort); do
    d=${a%.aar}
    if [ ! -d "$d" ] || [ "$a" -nt "$d" ]; then
        rm -rf "$d"; mkdir -p "$d"
        unzip -q -o "$a" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$j" ] && unzip -q -o "$j" -d target/classes
        done
    fi
done
res=(-S src/main/res)
pkgs=()
for m in $(find "$aars/com/android/support" "$aars/android/arch" "$aars/com/google/android/gms" "$aars/com/squareup" \
        -name AndroidManifest.xml 2>/dev/null | sort); do
    d=$(dirname "$m")
    [ -d "$d/res" ] || continue
    res+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -n 1)
    [ -n "$p" ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m -M src/main/AndroidManifest.xml "${res[@]}" --auto-add-overlay \
    ${extra:+--extra-packages "$extra"} \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r -F target/kurogo.ap_
