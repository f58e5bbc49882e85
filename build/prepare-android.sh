#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the support library's AARs (copied to target/aar and
# target/aar-test by maven-dependency-plugin) so that javac and the tests see their classes, and makes
# R.java for de.AMSMobileDemo and the AARs' packages with Debian's aapt, plus resources.ap_ for Robolectric.
set -euo pipefail
base=$(cd "$1" && pwd)
t="$base/target"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/aar-res"
unpack() { # $1 = aar, $2 = classes dir; prints the AAR's package when it has resources
  local name dir
  name=$(basename "$1" .aar); dir="$t/aar-res/$name"
  rm -rf "$dir"; mkdir -p "$dir"; (cd "$dir" && unzip -qo "$1")
  [ -f "$dir/classes.jar" ] && (cd "$2" && unzip -qo "$dir/classes.jar" -x 'META-INF/*')
  for j in "$dir"/libs/*.jar; do [ -f "$j" ] && (cd "$2" && unzip -qo "$j" -x 'META-INF/*'); done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1
  fi
}
pkgs=(); resdirs=()
for a in "$t"/aar/*.aar; do
  p=$(unpack "$a" "$t/classes")
  if [ -n "$p" ]; then pkgs+=("$p"); resdirs+=(-S "$t/aar-res/$(basename "$a" .aar)/res"); fi
done
for a in "$t"/aar-test/*.aar; do
  [ -f "$t/aar/$(basename "$a")" ] || unpack "$a" "$t/test-classes" > /dev/null
done
extra=$(IFS=:; echo "${pkgs[*]}:com.alnerix.sapp.lappserviceutils")
aapt package -f -m --auto-add-overlay -J "$t/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${resdirs[@]}" -A "$base/src/main/assets" --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=de.AMSMobileDemo
PROPS
