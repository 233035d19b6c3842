#!/bin/bash
# The resource step, run by the build at generate-sources. It puts the classes of the AAR dependencies
# on the class path (target/classes; target/test-classes for the test ones) and links the resources of
# the app and of those AARs with Debian's aapt, in one run so that ids agree: R.java for the app's
# package, for each AAR's package and for the packages in EXTRA (whose code imports their own R), plus
# a resources APK, and writes the file that tells Robolectric where both are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
APP_PACKAGE=com.valtavik.solitaire.base          # the manifest's package: R of the app
EXTRA=com.valtavik.library.common                 # other own packages that import their own R
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=(-S src/main/res)
pkgs=("$EXTRA")
for aar in "$t"/aar/*.aar "$t"/aar-test/*.aar; do
  [ -f "$aar" ] || continue
  d=${aar%.aar}
  rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  out=$t/classes; [[ $aar == "$t"/aar-test/* ]] && out=$t/test-classes
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$out"; fi
  if [[ $out == "$t/classes" && -d $d/res && -n $(ls -A "$d/res") ]]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" -A src/main/assets \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=$APP_PACKAGE
P
