#!/usr/bin/env bash
# Compile app + AAR resources with Debian's aapt into a resource APK and R.java files.
# usage: tools/aapt.sh <project basedir> <build dir> <app package>
set -euo pipefail
base=$1; build=$2; app_pkg=$3
aars=$build/aars
out=$build/android
gen=$build/generated-sources/r
fw=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$fw" ] || { echo "$fw not found: apt-get install -y android-framework-res" >&2; exit 1; }
rm -rf "$out" "$gen" "$aars"; mkdir -p "$out" "$gen" "$aars"

# unzip each AAR into its own folder (res/ must stay separate per library)
for f in "$build"/aar-files/*.aar; do
  d="$aars/$(basename "$f" .aar)"; mkdir -p "$d"
  (cd "$d" && jar xf "$f")
done

# framework-res.apk is API 29: drop library resource folders for API 30+ (values-v31, drawable-v31, ...)
find "$aars" -mindepth 3 -maxdepth 3 -type d -path '*/res/*' -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?$' -exec rm -rf {} +

# aapt (v1) does not accept some things AGP/aapt2 writes into AAR res/values*/*.xml:
#  - <id name="x"/>                          -> <item type="id" name="x"/>
#  - <attr format="..." name="android:foo"/> -> <attr name="android:foo"/>  (no re-declaring framework attrs)
find "$aars" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's#<id ([^>]*)name="([^"]+)"([^>]*)/>#<item type="id" \1name="\2"\3/>#g' \
  -e 's#<id ([^>]*)name="([^"]+)"([^>]*)></id>#<item type="id" \1name="\2"\3/>#g' \
  -e 's#<attr ([^>]*)format="[^"]*" ([^>]*name="android:[^"]+")#<attr \1\2#g' \
  -e 's#<attr ([^>]*name="android:[^"]+"[^>]*) format="[^"]*"#<attr \1#g' \
  -e 's#<dimen name="([^"]+)">([^<]*%)</dimen>#<item name="\1" type="dimen">\2</item>#g'
#  - "@id/x" in layouts etc. that refers forward to an id declared later -> "@+id/x"
find "$aars" -path '*/res/*' -not -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E 's#"@id/#"@+id/#g'

res_args=(-S "$base/src/main/res")
pkgs=()
for d in "$aars"/*/; do
  d=${d%/}
  [ -f "$d/AndroidManifest.xml" ] || continue
  p=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p')
  # only libraries that have symbols need an R class
  if [ -s "$d/R.txt" ] || { [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; }; then
    [ -n "$p" ] && pkgs+=("$p")
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx "$app_pkg" | paste -sd: -)

cp "$base/src/main/AndroidManifest.xml" "$out/AndroidManifest.xml"
# assets: the app's own and the libraries' (threetenabp's time-zone data), merged into one folder
mkdir -p "$out/assets"
for a in "$aars"/*/assets "$base/src/main/assets"; do [ -d "$a" ] && cp -r "$a"/. "$out/assets/"; done
asset_args=(-A "$out/assets")

aapt package -f -m --auto-add-overlay --no-crunch \
  -M "$base/src/main/AndroidManifest.xml" \
  -I "$fw" \
  "${res_args[@]}" "${asset_args[@]}" \
  -J "$gen" --output-text-symbols "$out" \
  ${AAPT_EXTRA_ARGS:-} \
  --extra-packages "$extra" \
  -F "$out/resources.ap_"
echo "aapt: $(( ${#res_args[@]} / 2 )) res dirs, R for $app_pkg:$extra"
