#!/usr/bin/env bash
# Compile Android resources with Debian's aapt (v1) for Robolectric.
# Usage: scripts/aapt.sh <project.basedir> <project.build.directory> <android-all.jar>
# Inputs : src/main/AndroidManifest.xml, src/main/res, src/main/assets,
#          target/aar-files/*.aar (put there by maven-dependency-plugin:copy-dependencies)
# Outputs: target/generated-sources/r/**/R.java (app package + every AAR package + EXTRA_PACKAGES)
#          target/resources.ap_ (binary manifest + resources.arsc + res/ + assets/)
#          target/test-classes/com/android/tools/test_config.properties (read by Robolectric)
set -euo pipefail
BASE=$1; TARGET=$2; ANDROID_ALL=$3
AAR=$TARGET/aar
GEN=$TARGET/generated-sources/r
ASSETS=$TARGET/merged-assets
APK=$TARGET/resources.ap_
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
APP_PACKAGE=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASE/src/main/AndroidManifest.xml" | head -n1)
EXTRA_PACKAGES=(com.honeywell)   # further packages of our own that need the same R (the ONE list)

if ! command -v aapt >/dev/null || [ ! -f "$FW" ]; then
  if [ "$(id -u)" = 0 ] && command -v apt-get >/dev/null; then   # fresh machine: install Debian's aapt v1 + API 29 framework
    echo "installing aapt android-framework-res" >&2
    { apt-get install -y -q aapt android-framework-res || { apt-get update -q && apt-get install -y -q aapt android-framework-res; }; } >&2
  fi
  command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
  [ -f "$FW" ] || { echo "$FW missing: apt-get install -y android-framework-res" >&2; exit 1; }
fi

CLASSES=$TARGET/classes
unzip_to() { # <zip> <destdir>
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -q -o "$1" -d "$2"
  else local z; z=$(cd "$(dirname "$1")" && pwd)/$(basename "$1"); (cd "$2" && jar xf "$z"); fi
}
# 1. explode each AAR once (re-done when the .aar is newer than its stamp); merge its classes into target/classes
mkdir -p "$AAR" "$CLASSES"
for f in "$TARGET"/aar-files/*.aar; do
  [ -e "$f" ] || continue
  d=$AAR/$(basename "$f" .aar)
  if [ ! -f "$d/.stamp" ] || [ "$f" -nt "$d/.stamp" ]; then
    rm -rf "$d"; mkdir -p "$d"
    unzip_to "$f" "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip_to "$j" "$CLASSES"
    done
    # aapt v1 does not know aapt2-only syntax: <id name="x"/> -> <item type="id" name="x"/>
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    fi
    touch "$d/.stamp"
  fi
done

# 2. Debian's framework-res.apk is API 29; AARs reference newer android: attrs (android:lStar,
#    android:windowSplashScreen*). Build a tiny extra "android" package (id 0x01) that declares every
#    attr of android.R$attr (API 35, from android-all) missing in framework-res, at its real id,
#    and pass it as a second -I. Only ids matter: at run time Robolectric uses the real API 35 framework.
EXT=$TARGET/android-ext
if [ ! -f "$EXT/android-ext.apk" ] || [ "$ANDROID_ALL" -nt "$EXT/android-ext.apk" ]; then
  rm -rf "$EXT"; mkdir -p "$EXT/res/values"
  aapt dump resources "$FW" 2>/dev/null | sed -n 's#.*spec resource 0x[0-9a-f]* android:attr/\([A-Za-z0-9_]*\):.*#\1#p' | sort -u > "$EXT/fw-attrs.txt"
  javap -constants -cp "$ANDROID_ALL" 'android.R$attr' | sed -n 's/.* int \([A-Za-z0-9_]*\) = \([0-9]*\);/\1 \2/p' \
    | awk 'NR==FNR { have[$1]=1; next } !($1 in have) { printf "%s 0x%08x\n", $1, $2 }' "$EXT/fw-attrs.txt" - > "$EXT/new-attrs.txt"
  { echo '<resources>'; awk '{ printf "  <attr name=\"%s\"/>\n  <public type=\"attr\" name=\"%s\" id=\"%s\"/>\n", $1, $1, $2 }' "$EXT/new-attrs.txt"; echo '</resources>'; } > "$EXT/res/values/attrs.xml"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$EXT/AndroidManifest.xml"
  aapt package -f -x -M "$EXT/AndroidManifest.xml" -S "$EXT/res" -F "$EXT/android-ext.apk" >&2
fi

# 3. aapt
rm -rf "$GEN" "$ASSETS"; mkdir -p "$GEN" "$ASSETS"
res_args=(-S "$BASE/src/main/res")
pkgs=("${EXTRA_PACKAGES[@]}")
[ -d "$BASE/src/main/assets" ] && cp -r "$BASE/src/main/assets/." "$ASSETS/"
for d in "$AAR"/*/; do
  d=${d%/}
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
    [ -n "$pkg" ] && [ "$pkg" != "$APP_PACKAGE" ] && pkgs+=("$pkg")
  fi
  if [ -d "$d/assets" ]; then cp -rn "$d/assets/." "$ASSETS/" || true; fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

# aapt prints many harmless "ResourceType W ... entry index(...) is beyond type entryCount" lines for the
# ids that only android-ext.apk defines; keep them out of the build log unless aapt fails.
if ! aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  "${res_args[@]}" \
  -A "$ASSETS" \
  -I "$FW" -I "$EXT/android-ext.apk" \
  -J "$GEN" \
  -F "$APK" \
  --extra-packages "$extra" > "$TARGET/aapt.log" 2>&1; then
  grep -v 'ResourceType W' "$TARGET/aapt.log" >&2; exit 1
fi
grep -vE 'ResourceType W|^warning: Package not found for resource #010' "$TARGET/aapt.log" >&2 || true

CFG=$TARGET/test-classes/com/android/tools
mkdir -p "$CFG"
cat > "$CFG/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$APK
android_custom_package=$APP_PACKAGE
PROPS
echo "aapt: $(find "$GEN" -name R.java | wc -l) R.java files, $(( ${#res_args[@]} / 2 )) res dirs -> $APK"
