#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the served .aar libraries onto the class path,
# makes R with Debian's aapt and tells Robolectric where the app's resources are.
set -euo pipefail
cd "$(dirname "$0")"
t=target
mkdir -p $t/classes $t/test-libs $t/test-classes/com/android/tools $t/generated-sources/r
for a in $t/aar/*.aar; do
  n=$(basename "$a" .aar)
  out=$t/classes
  case $n in monitor|espresso-idling-resource) out=$t/test-libs ;; esac
  rm -rf "$t/aar/$n" && mkdir -p "$t/aar/$n"
  unzip -qo "$a" -d "$t/aar/$n"
  unzip -qo "$t/aar/$n/classes.jar" -d $out
done
aapt package -f -m -M src/main/AndroidManifest.xml -A src/main/assets -S src/main/res \
  -S $t/aar/recyclerview-v7/res -S $t/aar/constraint-layout/res --auto-add-overlay \
  --extra-packages android.support.v7.recyclerview:android.support.constraint \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.norbetro
END
