#!/bin/bash
# Puts the support libraries' classes on the class path and compiles the resources with aapt:
# R.java for the app and each library, and the resource package that Robolectric loads.
set -e
out=target
mkdir -p $out/classes $out/test-classes $out/generated-sources/r
res=(-S src/main/res)
packages=()
for aar in $out/aars/*.aar; do
  dir=${aar%.aar}
  rm -rf $dir && unzip -qo $aar -d $dir
  unzip -qo $dir/classes.jar -d $out/classes -x 'META-INF/*' 2>/dev/null || [ $? = 11 ]
  [ -d $dir/res ] && res+=(-S $dir/res)
  packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml))
done
for aar in $out/test-aars/*.aar; do
  unzip -p $aar classes.jar > $out/test-aars/classes.jar && { unzip -qo $out/test-aars/classes.jar -d $out/test-classes -x 'META-INF/*' 2>/dev/null || [ $? = 11 ]; }
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J $out/generated-sources/r -F $out/resources.ap_
