#!/bin/bash
# Unpacks the AndroidX libraries and compiles the app's resources with theirs: R classes and target/resources.ap_.
set -e
cd "$(dirname "$0")/.."
T=target; FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
if [ ! -f $FRAMEWORK ] || ! command -v aapt >/dev/null; then apt-get install -y aapt android-framework-res >/dev/null; fi
mkdir -p $T/classes $T/generated-sources/r
dirs=(); packages=()
for aar in $T/aar/*.aar; do
  d=${aar%.aar}; rm -rf $d; mkdir -p $d; unzip -q -o $aar -d $d
  [ -f $d/classes.jar ] && unzip -q -o $d/classes.jar -d $T/classes -x 'META-INF/*'
  [ -d $d/res ] && dirs+=(-S $d/res) && sed -i 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/g' $d/res/values/values.xml 2>/dev/null || true
  [ -s $d/R.txt ] && packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${dirs[@]}" \
  $([ -d src/main/assets ] && echo -A src/main/assets) -I $FRAMEWORK -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$extra"
mkdir -p $T/classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.fenlerel.msdict.viewer\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" > $T/classes/com/android/tools/test_config.properties
