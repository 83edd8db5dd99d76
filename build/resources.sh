#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar and makes R and the resource APK with aapt.
set -euo pipefail
t=target
rm -rf $t/aar/x $t/generated-sources/r
mkdir -p $t/classes $t/test-classes $t/generated-sources/r $t/test-config/com/android/tools
res=() pkgs=()
for kind in main test; do
    out=$t/classes; [ $kind = test ] && out=$t/test-classes
    for aar in $t/aar/$kind/*.aar; do
        d=$t/aar/x/$(basename "$aar" .aar)
        mkdir -p "$d" && (cd "$d" && jar xf "$OLDPWD/$aar")
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$j" ] && (cd $out && jar xf "$OLDPWD/$j")
        done
        if [ -d "$d/res" ]; then
            find "$d/res" -name '*.xml' -exec sed -i -E 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g' {} +
            res+=(-S "$d/res")
            pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
        fi
    done
done
rm -rf $t/classes/META-INF $t/test-classes/META-INF
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
    -F $t/app-resources.ap_ --extra-packages "$extra"
echo "android_resource_apk=$PWD/$t/app-resources.ap_" > $t/test-config/com/android/tools/test_config.properties
