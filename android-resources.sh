#!/bin/sh
# Unpacks the AARs that Maven copied to target/aars: their classes go on the class path (the
# tests' own AARs on the test class path), and one aapt run makes the app's R class and those of
# the support libraries, with the resource package that Robolectric loads.
set -e
cd "$(dirname "$0")"
aars=target/aars
res="-S src/main/res"
packages=""
for aar in "$aars"/*.aar; do
    dir="${aar%.aar}"
    mkdir -p "$dir" && (cd "$dir" && jar xf "../$(basename "$aar")")
    case "$(basename "$dir")" in
        androidx.*) (cd target/test-classes && jar xf "../../$dir/classes.jar") ;;
        *)
            (cd target/classes && jar xf "../../$dir/classes.jar")
            [ -d "$dir/res" ] && res="$res -S $dir/res"
            packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
            ;;
    esac
done
mkdir -p target/generated-sources/r target/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res \
    -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
    --extra-packages "${packages#:}" -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=com.seldefen.family
END
