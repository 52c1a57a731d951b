#!/usr/bin/env bash
# Runs at generate-sources (pom.xml). Puts the AARs' classes on the class path and links the app's
# and the libraries' resources with Debian's aapt v1 into target/resources.ap_ and R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
APP=com.beltavan.boomerangmaker
aar=$T/aar gen=$T/generated-sources/r fix=$T/fixups/res
mkdir -p "$aar" "$T/classes" "$gen" "$fix/values" "$T/test-classes/com/android/tools"

if [ ! -f "$aar/.done" ]; then
    for f in "$T"/aars/*.aar; do
        d=$aar/$(basename "$f" .aar)
        mkdir -p "$d"
        unzip -qo "$f" -d "$d" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 2>/dev/null || true
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"
        done
        # aapt v1 knows neither <id name=".."/> nor percentages as dimens.
        [ -d "$d/res" ] && find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]+)"[^>]*/>#<item type="id" name="\1"/>#g' \
            -e 's#<id name="([^"]+)"[^>]*></id>#<item type="id" name="\1"/>#g' \
            -e 's#<dimen name="([^"]+)">([0-9.]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
    done
    touch "$aar/.done"
fi

res_dirs=(src/main/res)
for d in "$aar"/*/res; do res_dirs+=("$d"); done
if [ -f "$T/resources.ap_" ] && [ -z "$(find src/main/res src/main/assets src/main/AndroidManifest.xml -newer "$T/resources.ap_" | head -1)" ]; then
    exit 0
fi

# Every @id the resources name, declared once, and an attr material 1.6.0 uses but constraintlayout 1.1.3 lacks.
{
    echo '<?xml version="1.0" encoding="utf-8"?><resources>'
    grep -rhoE '@id/[A-Za-z0-9_.]+' "${res_dirs[@]}" | sort -u | sed -E 's#@id/(.*)#<item type="id" name="\1"/>#'
    echo '<attr name="barrierMargin" format="dimension"/></resources>'
} > "$fix/values/ids.xml"

S=()
for d in "${res_dirs[@]}"; do S+=(-S "$d"); done
rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${S[@]}" -S "$fix" \
    -A src/main/assets -I "$T/link/android-all-14.jar" -J "$gen" -F "$T/resources.ap_"

# Library R classes resolve through the app's R: its nested classes are made non-final and each
# library package gets an R whose nested classes extend them.
appR=$gen/${APP//.//}/R.java
sed -i 's/public static final class /public static class /' "$appR"
kinds=$(grep -oE 'public static class [a-z]+' "$appR" | awk '{print $4}')
for m in "$aar"/*/AndroidManifest.xml; do
    pkg=$(grep -oE 'package="[^"]+"' "$m" | head -1 | cut -d'"' -f2)
    [ -z "$pkg" ] || [ -f "$gen/${pkg//.//}/R.java" ] && continue
    mkdir -p "$gen/${pkg//.//}"
    {
        echo "package $pkg;"
        echo "public final class R {"
        for k in $kinds; do echo "    public static final class $k extends $APP.R.$k {}"; done
        echo "}"
    } > "$gen/${pkg//.//}/R.java"
done

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP
PROPS
