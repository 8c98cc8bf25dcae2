#!/usr/bin/env bash
# Generates R.java (for the app and for every AAR that has resources) and the
# resource APK that Robolectric loads, with Debian's aapt.
# Called by exec-maven-plugin at generate-sources: aapt-package.sh <basedir> <target dir>
set -euo pipefail
BASE=${1:?basedir}
TARGET=${2:?target dir}
AARS="$TARGET/aars"
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
MANIFEST="$BASE/src/main/AndroidManifest.xml"
RES="$BASE/src/main/res"
ASSETS="$BASE/src/main/assets"
GEN="$TARGET/generated-sources/r"
OUT="$TARGET/robolectric"

# 1. unpack each AAR that dependency:copy-dependencies put in target/aar-files
#    (main) or target/aar-test-files (test only) into target/aars/<name>/, and
#    its classes (classes.jar, libs/*.jar) into target/classes (main: on the
#    compile and test class paths; the Kotlin compiler writes to
#    target/kotlin-classes, see pom.xml) or target/aar-test-classes (test only:
#    surefire's additionalClasspathElements).
unpack() {  # <folder of .aar files> <classes folder>
  local src=$1 classes=$2 aar n d j
  mkdir -p "$AARS" "$classes"
  for aar in "$src"/*.aar; do
    [ -e "$aar" ] || continue
    n=$(basename "$aar" .aar); d="$AARS/$n"
    if [ ! -f "$d/.stamp" ] || [ "$aar" -nt "$d/.stamp" ] || [ ! -f "$classes/.aar-$n" ]; then
      rm -rf "$d"; mkdir -p "$d"
      unzip -qo "$aar" -d "$d"
      for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d "$classes"
      done
      touch "$d/.stamp" "$classes/.aar-$n"
    fi
  done
}
unpack "$TARGET/aar-files" "$TARGET/classes"
unpack "$TARGET/aar-test-files" "$TARGET/aar-test-classes"
MAIN_AARS=$(for f in "$TARGET"/aar-files/*.aar; do [ -e "$f" ] && basename "$f" .aar; done; true)

command -v "$AAPT" >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }

# Library resource folders, dependents before their dependencies so that an
# overriding library wins (aapt: the first -S that has a resource wins).
ORDER="com.android.support.design com.android.support.appcompat-v7 com.android.support.recyclerview-v7 com.android.support.cardview-v7"
res_args=()
pkgs=()
add_lib() {
  local d=$1
  [ -d "$d/res" ] || return 0
  # no resources -> no R class needed
  if [ -f "$d/R.txt" ] && [ ! -s "$d/R.txt" ]; then return 0; fi
  res_args+=(-S "$d/res")
  local p
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
}
for n in $ORDER; do [ -d "$AARS/$n" ] && add_lib "$AARS/$n"; done
for n in $MAIN_AARS; do
  case " $ORDER " in *" $n "*) continue;; esac
  add_lib "$AARS/$n"
done

rm -rf "$GEN"; mkdir -p "$GEN" "$OUT"
extra=()
if [ ${#pkgs[@]} -gt 0 ]; then
  extra=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")")
fi
asset_args=()
[ -d "$ASSETS" ] && asset_args=(-A "$ASSETS")

"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" -S "$RES" "${res_args[@]}" "${asset_args[@]}" \
  -I "$FRAMEWORK" -J "$GEN" -F "$OUT/resources.ap_" "${extra[@]}"

# Robolectric's build-system API: tells it where the merged manifest, the
# resource APK and the assets are (read from the test class path).
CFG="$TARGET/test-classes/com/android/tools"
mkdir -p "$CFG"
{
  echo "android_merged_manifest=$MANIFEST"
  echo "android_resource_apk=$OUT/resources.ap_"
  [ -d "$ASSETS" ] && echo "android_merged_assets=$ASSETS"
  echo "android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)"
} > "$CFG/test_config.properties"
echo "aapt: R.java for ${#pkgs[@]} library packages + app; $OUT/resources.ap_"
