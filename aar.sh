# Unpacks the aar dependencies: their classes go into the build output, their resources into aapt with the app's.
set -e
AAR=$1 OUT=$2 GEN=$3 TARGET=$4
mkdir -p "$OUT" "$GEN"
RES="-S src/main/res" PKGS="com.weather.pangea:com.garrotor.advert"
for f in "$AAR"/*.aar; do
  d="${f%.aar}"; rm -rf "$d"; mkdir -p "$d"; (cd "$d" && unzip -q -o "$f")
  [ -f "$d/classes.jar" ] && (cd "$OUT" && unzip -q -o "$d/classes.jar")
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && (cd "$OUT" && unzip -q -o "$j"); done
  [ -d "$d/res" ] && RES="$RES -S $d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ -s "$d/R.txt" ] && PKGS="$PKGS:$p"
done
aapt package -f -m --auto-add-overlay -J "$GEN" -M src/main/AndroidManifest.xml $RES -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$PKGS" -F "$TARGET/resources.ap_"
mkdir -p "$TARGET/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$TARGET/resources.ap_" > "$TARGET/test-classes/com/android/tools/test_config.properties"
