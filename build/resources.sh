#!/bin/bash
# Part of the Maven build (generate-sources): puts the classes of every unpacked AAR on the
# class path (target/classes), then runs Debian's aapt over the app's resources and the AARs'
# to make R for the app and for each library package, and the resource apk that Robolectric reads.
set -e
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
aars="$target/aars"
classes="$target/classes"
gen="$target/generated-sources/r"
mkdir -p "$classes" "$gen" "$target/test-config/com/android/tools"

res_args=(-S "$base/src/main/res")
packages=()
for aar in "$aars"/*.aar; do
    [ -f "$aar" ] || continue
    dir="${aar%.aar}"
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    # aapt v1 cannot read a bare <id name=…/> tag: such res (one id each) is left out and the
    # app's res/values/ids.xml declares those ids, so that the library's R still has them
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && ! grep -qs '<id name=' "$dir"/res/values/values.xml; then
        res_args+=(-S "$dir/res")
    fi
    if [ -f "$dir/AndroidManifest.xml" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        [ -n "$pkg" ] && packages+=("$pkg")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
assets=""
[ -d "$base/src/main/assets" ] && assets="$base/src/main/assets"

rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    "${res_args[@]}" \
    ${assets:+-A "$assets"} \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen" \
    ${extra:+--extra-packages "$extra"} \
    -F "$target/resources.ap_"

cat > "$target/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.albetia.smartbusroute4
PROPS
