#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks the aars that Maven copied to target/aars,
# puts their classes into target/classes (Maven never puts an aar on a class path), and compiles
# the app's resources with theirs into target/resources.ap_ and R.java.
set -euo pipefail
cd "$(dirname "$0")"
T=target
mkdir -p $T/classes $T/generated-sources/r
res=(-S src/main/res)
pkgs=()
for aar in $T/aars/*.aar; do
    d=$T/aar/$(basename "$aar" .aar)
    rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        res+=(-S "$d/res")
        p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
        # The committed androidx.core.R and com.facebook.ads.R stay.
        case "$p" in androidx.core|com.facebook.ads) ;; *) pkgs+=("$p") ;; esac
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    -J $T/generated-sources/r ${extra:+--extra-packages "$extra"} -F $T/resources.ap_
# The committed com/mivadex/TrenchAssault/Manifest.java is the one to keep.
find $T/generated-sources/r -name Manifest.java -delete
rm -rf $T/classes/META-INF
