#!/bin/sh
# Run by Maven (generate-sources): unpacks the aar libraries that Maven copied to target/aars,
# puts their classes on the class path (test-scope ones on the test class path only), makes R and
# the resource apk with Debian's aapt, and tells Robolectric where the manifest and the apk are.
set -e
cd "$(dirname "$0")/.."
t=$PWD/target
res="-S src/main/res"
packages=android.support.v4
for scope in main test; do
  out=$t/classes
  [ $scope = test ] && out=$t/test-classes
  mkdir -p "$out"
  for aar in "$t"/aars/$scope/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -q "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out"
    [ $scope = test ] && continue
    packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
    # The support 28.0.0 resources clash with their androidx 1.0.0 twins, which aapt gets instead.
    case $aar in */com.android.support.*) ;; *) [ -d "$dir/res" ] && res="$res -S $dir/res" ;; esac
  done
done
mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay --extra-packages "$packages" -M src/main/AndroidManifest.xml $res \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" -F "$t/resources.ap_"
mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.zentanix.player
END
