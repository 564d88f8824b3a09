#!/usr/bin/env bash
# Unpacks the AndroidX/Compose AARs onto the class path and compiles the app's resources with Debian's aapt
# (R classes, target/resources.ap_ and Robolectric's test_config.properties). Run by Maven in generate-sources.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
APP=com.norvorix.finance
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/aarx
unpack() { # scope, classes dir
  for aar in $T/aar/$1/*.aar; do
    n=$(basename "$aar" .aar); d=$T/aarx/$n
    [ "$1" = test ] && [ -e $T/aar/main/$n.aar ] && continue
    if [ ! -d "$d" ]; then
      mkdir -p "$d"; unzip -qo "$aar" -d "$d"
      if [ -d "$d/res" ]; then
        find "$d/res" -name '*.xml' -exec sed -i -E \
          -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
          -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
      fi
    fi
    for j in "$d/classes.jar" "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi; done
    [ "$1" = main ] && [ -d "$d/res" ] && echo "$n" >> $T/aarx/res.list
  done
  return 0
}
rm -f $T/aarx/res.list
unpack main $T/classes
unpack test $T/test-classes
rm -rf $T/classes/module-info.class $T/classes/META-INF/versions $T/test-classes/module-info.class $T/test-classes/META-INF/versions
args=()
while read -r n; do args+=(-S "$T/aarx/$n/res"); done < $T/aarx/res.list
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I $FW -J $T/generated-sources/r -F $T/resources.ap_
# Library R classes: each AAR package reads its own R; point them at the app's fields (non-final app R).
R=$T/generated-sources/r/${APP//.//}/R.java
sed -i -E 's/public static final class/public static class/; s/^public final class R/public class R/' "$R"
types=$(grep -oE 'public static class [a-z_]+' "$R" | awk '{print $4}')
while read -r n; do
  [ -f "$T/aarx/$n/R.txt" ] || continue
  pkg=$(sed -nE 's/.*<manifest[^>]*package="([^"]+)".*/\1/p' "$T/aarx/$n/AndroidManifest.xml" | head -1)
  [ -z "$pkg" ] && pkg=$(tr '\n' ' ' < "$T/aarx/$n/AndroidManifest.xml" | sed -nE 's/.*package="([^"]+)".*/\1/p')
  [ -z "$pkg" ] || [ "$pkg" = "$APP" ] && continue
  f=$T/generated-sources/r/${pkg//.//}/R.java; mkdir -p "$(dirname "$f")"
  { echo "package $pkg; public final class R {"; for t in $types; do echo "  public static final class $t extends $APP.R.$t {}"; done; echo "}"; } > "$f"
done < $T/aarx/res.list
# Kotlin sources: src/main/java less the files build/out-of-build.txt names.
rm -rf $T/kotlin-src; mkdir -p $T/kotlin-src
(cd src/main/java && find . -name '*.kt' | sed 's#^\./##' | grep -v -E -f <(grep -v -E '^(#|$)' ../../../build/out-of-build.txt) \
  | xargs -I{} cp --parents {} ../../../$T/kotlin-src/)
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$APP
P
