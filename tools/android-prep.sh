#!/usr/bin/env bash
# Prepares Android library (AAR) dependencies for a plain Maven + Kotlin + Robolectric build.
# Run by exec-maven-plugin in the generate-sources phase (see pom.xml); it can also be run by hand:
#   tools/android-prep.sh <project basedir> <project build dir> <java.home>
# Inputs (written just before by maven-dependency-plugin:build-classpath):
#   <build>/android/aar-main.path  AAR files of scope compile+runtime   (':'-separated)
#   <build>/android/aar-test.path  AAR files of every scope incl. test (':'-separated)
# What it does:
#   1. unzips each AAR's classes.jar and libs/*.jar into <build>/classes (test-only AARs, e.g.
#      androidx.test:monitor, into <build>/test-classes), so that kotlinc and Surefire see them;
#   2. runs aapt (v1) over all AAR res/ folders to make the library R classes (R$id etc., compiled
#      with javac into <build>/classes) and a resource APK (<build>/android/resources.ap_) with the
#      SAME ids, and points Robolectric at it through com/android/tools/test_config.properties.
# Needs: unzip, aapt and framework-res.apk (Debian: apt-get install -y unzip aapt android-framework-res).
set -euo pipefail

BASE=$(cd "$1" && pwd); OUT=$2; JAVA_HOME_ARG=${3:-${JAVA_HOME:-}}
mkdir -p "$OUT"; OUT=$(cd "$OUT" && pwd)
AAPT=${AAPT:-aapt}
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml
WORK=$OUT/android
CLASSES=$OUT/classes
TCLASSES=$OUT/test-classes
JAVAC=javac
if [ -n "$JAVA_HOME_ARG" ] && [ -x "$JAVA_HOME_ARG/bin/javac" ]; then JAVAC=$JAVA_HOME_ARG/bin/javac; fi

need() { command -v "$1" >/dev/null 2>&1 || { echo "android-prep: '$1' not found. $2" >&2; exit 1; }; }
need unzip "apt-get install -y unzip"
need "$AAPT" "apt-get install -y aapt android-framework-res"
need "$JAVAC" "a JDK is needed"
[ -f "$FW" ] || { echo "android-prep: $FW missing: apt-get install -y android-framework-res" >&2; exit 1; }
[ -f "$MANIFEST" ] || { echo "android-prep: $MANIFEST missing" >&2; exit 1; }

split() { tr ':' '\n' < "$1" | sed '/^$/d'; }
mapfile -t MAIN < <(split "$WORK/aar-main.path")
mapfile -t ALL < <(split "$WORK/aar-test.path")
TESTONLY=()
for a in "${ALL[@]}"; do
  case " ${MAIN[*]} " in *" $a "*) ;; *) TESTONLY+=("$a");; esac
done

# Skip everything when nothing changed since the last run (and the outputs are still there).
STAMP_VAL=$( { cat "$WORK/aar-main.path" "$WORK/aar-test.path" "$MANIFEST" "${BASH_SOURCE[0]}"
  find "$BASE/src/main/res" "$BASE/src/main/assets" -type f 2>/dev/null | sort | xargs -r cat; } | sha1sum | cut -d' ' -f1)
STAMP=$CLASSES/.android-prep.stamp
TCONF=$TCLASSES/com/android/tools/test_config.properties
if [ -f "$STAMP" ] && [ "$(cat "$STAMP")" = "$STAMP_VAL" ] && [ -f "$TCONF" ]; then
  echo "android-prep: up to date (${#MAIN[@]} main AARs, ${#TESTONLY[@]} test-only AARs)"; exit 0
fi

rm -rf "$WORK/aar" "$WORK/gen" "$WORK/fwextra"
mkdir -p "$WORK/aar" "$WORK/gen" "$CLASSES" "$TCLASSES/com/android/tools"

# 1. classes ------------------------------------------------------------------------------
uz() { # quiet unzip; rc 1 (warning, e.g. the empty classes.jar of webrtc android-prefixed) and
       # 11 (a listed name is absent, e.g. no libs/) are fine
  local rc=0 err
  err=$(unzip -qq "$@" 2>&1 >/dev/null) || rc=$?
  [ $rc -eq 0 ] || [ $rc -eq 1 ] || [ $rc -eq 11 ] || { echo "android-prep: unzip $* failed ($rc): $err" >&2; return 1; }
}
EXCL=(-x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class' 'META-INF/versions/*')
explode() { # $1 = aar file, $2 = class output dir
  local aar=$1 dest=$2 name d
  name=$(basename "$aar" .aar); d=$WORK/aar/$name
  mkdir -p "$d"
  uz -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    uz -o "$j" -d "$dest" "${EXCL[@]}"
  done
  rm -rf "$d/classes.jar" "$d/libs"   # keep only res/, R.txt and the manifest
}
for a in "${MAIN[@]}"; do explode "$a" "$CLASSES"; done
for a in "${TESTONLY[@]}"; do explode "$a" "$TCLASSES"; done

# 2. resources ----------------------------------------------------------------------------
# aapt v1 does not know the aapt2 shorthand <id name="x"/> used by newer AARs: rewrite it.
find "$WORK/aar" -path '*/res/values*' -name '*.xml' -print0 |
  xargs -0 -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]+)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g'

# framework-res.apk (Debian) is API 29; androidx.core uses android:lStar (API 31, 0x01010647).
# Provide it from a tiny extra "android" package (id 0x01) made by aapt itself and passed as a
# second -I: the R classes then get the real framework id; nothing of it is packaged.
mkdir -p "$WORK/fwextra/res/values"
printf '%s\n' '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$WORK/fwextra/AndroidManifest.xml"
cat > "$WORK/fwextra/res/values/attrs.xml" <<'EOF'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
"$AAPT" package -f -x -M "$WORK/fwextra/AndroidManifest.xml" -S "$WORK/fwextra/res" -F "$WORK/fwextra.apk"

RES_ARGS=(); PKGS=()
[ -d "$BASE/src/main/res" ] && RES_ARGS+=(-S "$BASE/src/main/res")   # the app's own resources win
[ -d "$BASE/src/main/assets" ] && RES_ARGS+=(-A "$BASE/src/main/assets")
for d in "$WORK"/aar/*; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES_ARGS+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && PKGS+=("$p")
  fi
done
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | grep -v -x "$APP_PKG" | paste -sd: -)
# aapt's warnings about the extra package's entry count are expected and filtered out
"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" "${RES_ARGS[@]}" -I "$FW" -I "$WORK/fwextra.apk" \
  -J "$WORK/gen" ${EXTRA:+--extra-packages "$EXTRA"} -F "$WORK/resources.ap_" 2>&1 |
  { grep -v -E 'ResourceType W .*(entry count inconsistent|is beyond type entryCount)' || true; } >&2
test "${PIPESTATUS[0]}" -eq 0

find "$WORK/gen" -name R.java > "$WORK/r-sources.txt"
"$JAVAC" -nowarn -encoding UTF-8 --release 8 -d "$CLASSES" @"$WORK/r-sources.txt" 2>&1 | { grep -v -E '^warning: \[options\]|^[0-9]+ warnings?$' || true; } >&2
test "${PIPESTATUS[0]}" -eq 0

# 3. Robolectric's build-system API (the file AGP writes for unit tests) ----------------------
cat > "$TCONF" <<EOF
# written by tools/android-prep.sh
android_merged_manifest=$MANIFEST
android_resource_apk=$WORK/resources.ap_
android_custom_package=$APP_PKG
EOF

echo "$STAMP_VAL" > "$STAMP"
echo "android-prep: ${#MAIN[@]} main + ${#TESTONLY[@]} test-only AARs unpacked, R classes for $(wc -l < "$WORK/r-sources.txt") packages, resources.ap_ $(stat -c %s "$WORK/resources.ap_") bytes"
