#!/bin/bash
# Android build steps Maven can't do; run by the pom (generate-sources) from the project root.
#  1) unzip every AAR copied to target/aars/{main,test}; its classes.jar (+ libs/*.jar) go into
#     target/classes resp. target/test-classes, which are on kotlinc's and surefire's class paths
#  2) aapt: R.java for the app package and every AAR package (same ids, like AGP's non-final R),
#     compiled with javac into target/classes
#  3) aapt: target/app.ap_ (binary resources + manifest) + test_config.properties for Robolectric
set -euo pipefail
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
S="-S src/main/res" P=""
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for f in $T/aars/$scope/*.aar; do
    d=${f%.aar}; rm -rf "$d"; unzip -qo "$f" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
    if [ -d "$d/res" ]; then  # aapt2-only syntax -> aapt1
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -E -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
      S="$S -S $d/res"
    fi
    P="$P:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
  done
done
# Robolectric's manifest: the app's one plus the activity that ui-test-manifest would merge in
M=src/main/AndroidManifest.xml TM=$T/test-manifest/AndroidManifest.xml; mkdir -p $T/test-manifest
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true"/>\n    </application>#' $M > $TM
aapt package -f -m --auto-add-overlay --non-constant-id -M $M $S -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r --extra-packages "${P#:}"
aapt package -f --auto-add-overlay -M $TM $S -I /usr/share/android-framework-res/framework-res.apk -F $T/app.ap_
javac -nowarn -d $T/classes $(find $T/generated-sources/r -name R.java)
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/$TM
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=$(grep -o 'package="[^"]*"' $M | head -1 | cut -d'"' -f2)
P
