#!/bin/bash
# Build step run by Maven: unpacks the androidx AARs (classes onto the class path), links the app's res with
# theirs through Debian's aapt into R and target/res.apk, and points Robolectric at that apk.
set -e
cd target
res=() pkgs=
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes
  [ -d "$dir/res" ] || continue
  # aapt 1 takes ids in values only as <item type="id">
  grep -rl '<id name=' "$dir/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
  res+=(-S "$dir/res")
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
done
rm -rf r && mkdir -p r test-classes/com/android/tools
aapt package -f -m --auto-add-overlay --extra-packages "${pkgs#:}" -I /usr/share/android-framework-res/framework-res.apk \
  -M ../src/main/AndroidManifest.xml -A ../src/main/assets -S ../src/main/res "${res[@]}" -J r -F res.apk
# javac takes no package named "in": the app's R becomes Kotlin
app=r/in/dordatec/shell
sed -e '/^ *\/\*\*/,/\*\//d' -e '/@Deprecated/d' -e 's/^package in\./package `in`./' -e 's/public final class \(\w*\) {/object \1 {/' \
  -e 's/public static final class \(\w*\) {/object \1 {/' -e 's/public static final int \(\w*\) *= *\(.*\);/const val `\1` = \2/' \
  -e 's/public static final int\[\] \(\w*\) = {/val `\1` = intArrayOf(/' -e 's/^        };/)/' $app/R.java > $app/R.kt
rm $app/R.java
echo "android_resource_apk=$PWD/res.apk" > test-classes/com/android/tools/test_config.properties
