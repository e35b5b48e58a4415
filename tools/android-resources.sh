#!/bin/bash
# Build step run by pom.xml (generate-sources): unpacks each AAR that Maven copied to
# target/aar-files, links src/main/res with their res using Debian's aapt, writes R.java for the app and for each AAR package, the
# resource package Robolectric reads (target/app.ap_), and unzips the AARs' classes into
# target/classes so that javac and the tests see them.
set -e
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/generated-sources/r $T/classes $T/aar
res=(); pkgs=()
for f in $T/aar-files/*.aar; do
    d=$T/aar/$(basename "$f" .aar)
    [ -d "$d" ] || unzip -qo "$f" -d "$d"
done
for f in $T/aar-test/*.aar; do   # test-only AARs (Robolectric's androidx.test), for surefire
    [ -d "${f%.aar}" ] || unzip -qo "$f" classes.jar -d "${f%.aar}"
done
for d in $T/aar/*/; do
    d=${d%/}
    if [ -d "$d/res" ]; then
        # aapt v1 cannot read these forms; only the unpacked copies are rewritten. android:lStar
        # (API 31) is not in framework-res, so a plain attr keeps androidx.core's styleable index
        find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
            -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
            -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
        find "$d/res" -path '*/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
        res+=(-S "$d/res")
    fi
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
    if [ ! -f "$d/.classes-unzipped" ]; then
        for j in "$d/classes.jar" "$d"/libs/*.jar; do
            [ -f "$j" ] && unzip -qo "$j" -d $T/classes
        done
        touch "$d/.classes-unzipped"
    fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -v '^apps\.syst\.com\.devbib$' | paste -sd:)
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" -F $T/app.ap_
