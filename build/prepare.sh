#!/usr/bin/env bash
# Run by Maven at generate-sources: copies the app's sources minus the excluded files, unpacks the
# AARs' classes onto the class paths and links the resources (app + AARs) with Debian's aapt.
set -euo pipefail
out=$1; excludes=$2
base=$(cd "$(dirname "$0")/.." && pwd)
fwres=/usr/share/android-framework-res/framework-res.apk

rm -rf "$out/app-src"; mkdir -p "$out/app-src" "$out/classes" "$out/test-classes"
cp -a "$base/src/main/java/." "$out/app-src/"
if [ -f "$excludes" ]; then
  (cd "$out/app-src"; shopt -s globstar nullglob
   grep -v -e '^\s*#' -e '^\s*$' "$excludes" | while read -r pattern; do
     for p in $pattern; do rm -rf -- "$p"; done
   done)
fi

res_args=(-S "$base/src/main/res"); packages=()
unpack() { # $1 = aar, $2 = class folder
  local aar=$1 dest=$2 name work
  name=$(basename "$aar" .aar); work="$out/aar/x/$name"
  rm -rf "$work"; mkdir -p "$work"; (cd "$work" && unzip -qo "$aar")
  for jar in "$work/classes.jar" "$work"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$dest" && unzip -qo "$jar" && rm -f META-INF/MANIFEST.MF)
  done
  if [ -d "$work/res" ]; then
    find "$work/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$work/res")
  fi
  if [ -s "$work/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/AndroidManifest.xml" | head -1)")
  fi
}
for aar in "$out"/aar/main/*.aar; do [ -f "$aar" ] && unpack "$aar" "$out/classes"; done
for aar in "$out"/aar/test/*.aar; do
  [ -f "$aar" ] && [ ! -f "$out/aar/main/$(basename "$aar")" ] && unpack "$aar" "$out/test-classes"
done

mkdir -p "$out/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" "${assets[@]}" \
  -I "$fwres" ${extra:+--extra-packages "$extra"} -J "$out/generated-sources/r" -F "$out/resources.ap_"
mkdir -p "$out/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  "$base/src/main/AndroidManifest.xml" "$out/resources.ap_" > "$out/test-classes/com/android/tools/test_config.properties"
