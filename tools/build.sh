#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources); needs bash, aapt and framework-res.apk
# (Debian: apt-get install aapt android-framework-res).
#  in:  target/aar/*.aar (copied by maven-dependency-plugin), src/main/AndroidManifest.xml, src/main/res
#  out: target/generated-sources/main = src/main/java less each path in build/left-out.txt (one a line: path, then why),
#       target/generated-sources/stubs = stubs/ less the list's stubs/ paths,
#       the AARs' classes in target/classes (so they are on every class path),
#       R.java for the app, com.ralmerel.rmodule and each library in target/generated-sources/r,
#       target/resources.ap_ (binary resources) and Robolectric's com/android/tools/test_config.properties
set -euo pipefail
cd "$(dirname "$0")/.."
B=$PWD/target
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
EXTRA_PACKAGES=${EXTRA_PACKAGES:-com.ralmerel.rmodule}
MANIFEST=$PWD/src/main/AndroidManifest.xml

unzip_to() { # archive dir
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && "${JAR:-jar}" xf "$1"); fi
}
package_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }

rm -rf "$B/aar-x" "$B/generated-sources/r" "$B/generated-sources/main" "$B/generated-sources/stubs"
mkdir -p "$B/generated-sources/main" "$B/generated-sources/stubs"
cp -r src/main/java/. "$B/generated-sources/main"
cp -r stubs/. "$B/generated-sources/stubs"
# a path under stubs/ in the list leaves out a stand-in whose only users are still out
sed -e 's/#.*//' -e 's/[[:space:]].*//' build/left-out.txt | while read -r f; do
  case "$f" in "") ;; stubs/*) rm -rf "$B/generated-sources/$f" ;; *) rm -rf "$B/generated-sources/main/$f" ;; esac
done
mkdir -p "$B/generated-sources/r" "$B/classes" "$B/test-classes/com/android/tools"
res=() pkgs=($EXTRA_PACKAGES)
for aar in "$B"/aar/*.aar; do
  d=$B/aar-x/$(basename "$aar" .aar)
  unzip_to "$aar" "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip_to "$j" "$B/classes"; fi
  done
  if [ -d "$d/res" ]; then
    # aapt v1 rejects some aapt2-only forms: <id name=".."/>, a format on an android: attr, forward @id/ references
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(package_of "$d/AndroidManifest.xml")")
  fi
done
assets=(); if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi

"$AAPT" package -f -m --auto-add-overlay -M "$MANIFEST" -S src/main/res "${res[@]}" "${assets[@]}" \
  -I "$FRAMEWORK_RES" -J "$B/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -F "$B/resources.ap_"

cat > "$B/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$B/resources.ap_
android_custom_package=$(package_of "$MANIFEST")
PROPS
