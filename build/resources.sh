#!/bin/bash
# Runs at generate-sources (pom.xml): puts the unpacked AARs' classes beside the app's, makes R for
# the app and every library with aapt, and packs the manifest, resources and assets into the
# resource package that Robolectric reads through test_config.properties.
set -e
target=target
mkdir -p $target/classes $target/generated-sources/r $target/resources/com/android/tools
res=(-S src/main/res)
packages=()
for file in $target/aar/*.aar; do
    aar=${file%.aar}
    unzip -qo $file -d $aar
    for jar in $aar/classes.jar $aar/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $target/classes
    done
    [ -d $aar/res ] && res+=(-S $aar/res)
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $aar/AndroidManifest.xml | head -1)
    [ -n "$package" ] && packages+=($package)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages $(IFS=:; echo "${packages[*]}") \
    -J $target/generated-sources/r -F $target/resources/app.ap_
cat > $target/resources/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources/app.ap_
android_custom_package=com.renmeria.top100
END
