#!/usr/bin/env bash
# Does what Gradle's Android plugin does before kotlinc/javac:
#  - Capacitor's Android runtime source from npm (@capacitor/android), compiled with the app
#  - each AAR (copied to OUT/aars by the pom): its classes into CLASSES (test-only AARs into
#    TEST_CLASSES), its res into the one resource table
#  - aapt: resource APK (manifest, res, assets incl. native-bridge.js) + R.java for the app and
#    every library package
# usage: android.sh CAPACITOR_VERSION FRAMEWORK_RES OUT CLASSES TEST_CLASSES
set -euo pipefail
CAP_VERSION=$1; FRAMEWORK_RES=$2; OUT=$3; CLASSES=$4; TEST_CLASSES=$5
APP="$(cd "$(dirname "$0")/.." && pwd)/src/main"
APP_PACKAGE=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$APP/AndroidManifest.xml" | head -1)
mkdir -p "$OUT" "$CLASSES" "$TEST_CLASSES"

# 1. Capacitor's Android runtime from npm
if [ ! -f "$OUT/capacitor-android-$CAP_VERSION.tgz" ]; then
  (cd "$OUT" && npm pack --silent "@capacitor/android@$CAP_VERSION" >/dev/null)
fi
rm -rf "$OUT/capacitor" && mkdir -p "$OUT/capacitor"
tar xzf "$OUT/capacitor-android-$CAP_VERSION.tgz" -C "$OUT/capacitor" --strip-components=2 package/capacitor

# 2. AARs
RES_ARGS=(); PKGS=(com.getcapacitor.android)
rm -rf "$OUT/aar"; mkdir -p "$OUT/aar"
for f in "$OUT"/aars/*.aar; do
  name=$(basename "$f" .aar); d="$OUT/aar/$name"; mkdir -p "$d"; unzip -q -o "$f" -d "$d"
  case "$name" in monitor-*|espresso-*) to="$TEST_CLASSES" ;; *) to="$CLASSES" ;; esac
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$to" -x 'META-INF/*' 2>/dev/null || true
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$to" -x 'META-INF/*' 2>/dev/null || true; done
  [ "$to" = "$CLASSES" ] || continue
  if [ -d "$d/res" ]; then
    # aapt1 does not know aapt2's <id name=".."/> shorthand
    { grep -rlZ '<id ' "$d/res" --include='*.xml' || true; } | xargs -0 -r sed -i -E 's#<id ([^>]*)/>#<item type="id" \1/>#g'
    # Debian's framework-res (API 29) has no android:lStar (API 31): androidx.core's color state
    # lists read lStar through its own attr instead (R gets the alias after aapt, below)
    { grep -rlZ 'name="android:lStar"' "$d/res" --include='*.xml' || true; } | xargs -0 -r sed -i '/<attr name="android:lStar"\/>/d'
    RES_ARGS+=(-S "$d/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && PKGS+=("$pkg")
done

# 3. assets: Capacitor's (native-bridge.js) then the app's
rm -rf "$OUT/assets"; mkdir -p "$OUT/assets"
cp -r "$OUT/capacitor/src/main/assets/." "$OUT/assets/"
cp -r "$APP/assets/." "$OUT/assets/"

# 4. aapt: one resource table (first -S wins), R.java for the app and every library package
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | grep -vx "$APP_PACKAGE" | paste -sd: -)
rm -rf "$OUT/gen"; mkdir -p "$OUT/gen"
aapt package -f -m --non-constant-id --auto-add-overlay --no-version-vectors \
  -M "$APP/AndroidManifest.xml" \
  -S "$APP/res" -S "$OUT/capacitor/src/main/res" "${RES_ARGS[@]}" \
  -A "$OUT/assets" -I "$FRAMEWORK_RES" -J "$OUT/gen" \
  --extra-packages "$EXTRA" -F "$OUT/resources.ap_"
find "$OUT/gen" -name R.java -print0 | xargs -0 perl -pi -e 's/^(\s*public static int ColorStateListItem_)lStar = (\d+);$/$&\n$1android_lStar = $2;/'

