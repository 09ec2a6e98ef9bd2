# Unpacks the AAR dependencies (classes into the build's classes, res/ linked by aapt), makes R for
# the app, the app library and every support-library package, and tells Robolectric where the
# linked resources are. Arguments: framework-res.apk, build directory.
set -e
fw=$1; B=$2
mkdir -p "$B/generated-sources/r" "$B/classes/com/android/tools" "$B/aar/x" "$B/aar/classes"
S=""; P="com.rennenia.applib"
for a in "$B"/aar/*.aar; do
  n=$(basename "$a" .aar); d=$B/aar/x/$n; mkdir -p "$d"; (cd "$d" && jar xf "$a")
  if [ -f "$d/classes.jar" ]; then (cd "$B/aar/classes" && jar xf "$d/classes.jar"); fi
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
    S="$S -S $d/res"; P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
rm -rf "$B/aar/classes/META-INF"
cp -r "$B/aar/classes/." "$B/classes/"
(cd "$B/test-aar" && jar xf monitor-*.aar classes.jar)
aapt package -f -m --auto-add-overlay -J "$B/generated-sources/r" -M src/main/AndroidManifest.xml \
  -S src/main/res $S -A src/main/assets -I "$fw" -F "$B/resources.ap_" --extra-packages "$P"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\n' \
  "$B/resources.ap_" "$PWD/src/main/AndroidManifest.xml" "$PWD/src/main/assets" \
  > "$B/classes/com/android/tools/test_config.properties"
