#!/usr/bin/env bash
# Makes the AARs that maven-dependency-plugin copied (target/aar*/*.aar) usable by javac and
# Robolectric, without Gradle or the Android SDK:
#  - each AAR is unzipped; its classes.jar (and libs/*.jar) is unzipped into target/classes
#    (target/aar, target/aar-classes) or target/test-classes (target/aar-test, such as
#    androidx.test:monitor);
#  - aapt compiles src/main/res plus the res folders of target/aar (not aar-classes) against the
#    framework-res.apk into target/resources.ap_, and writes R.java for the app package and for
#    every AAR package whose classes use their own R (--extra-packages);
#  - target/test-classes/com/android/tools/test_config.properties tells Robolectric where the
#    manifest and resources.ap_ are (binary resources mode).
# usage: aapt.sh BASEDIR BUILDDIR FRAMEWORK_RES_APK APP_PACKAGE
set -euo pipefail
BASE=$1 OUT=$2 FW=$3 APP_PKG=$4
AAPT=${AAPT:-aapt}
MANIFEST="$BASE/src/main/AndroidManifest.xml"
GEN="$OUT/generated-sources/aapt"
TMP="$OUT/aapt-tmp"
rm -rf "$TMP"
mkdir -p "$GEN" "$TMP" "$OUT/classes" "$OUT/test-classes/com/android/tools"

unjar() { # unjar JAR DESTDIR (the jar's own MANIFEST.MF is of no use there)
  unzip -qo "$1" -d "$2"
  rm -f "$2/META-INF/MANIFEST.MF"
}

for a in "$OUT"/aar/*.aar "$OUT"/aar-classes/*.aar "$OUT"/aar-test/*.aar; do
  [ -f "$a" ] || continue
  dir=${a%.aar}
  if [ ! -d "$dir" ] || [ "$a" -nt "$dir" ]; then rm -rf "$dir"; unzip -qo "$a" -d "$dir"; fi
done

res_args=(-S "$BASE/src/main/res")   # first -S wins over the later (library) ones
pkgs=()
for d in "$OUT"/aar/*/; do
  d=${d%/}
  [ -f "$d/classes.jar" ] && unjar "$d/classes.jar" "$OUT/classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unjar "$j" "$OUT/classes"; done
  # AGP makes an R class for each library with a non-empty R.txt; only those whose
  # bytecode refers to PKG/R$... are needed (appcompat, core, coordinatorlayout, recyclerview)
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  if [ -s "$d/R.txt" ] && [ -f "$d/classes.jar" ] \
      && unzip -p "$d/classes.jar" '*.class' | grep -acF "${pkg//.//}/R\$" >/dev/null; then
    case " ${pkgs[*]-} " in *" $pkg "*) ;; *) pkgs+=("$pkg") ;; esac
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
  fi
done
for d in "$OUT"/aar-classes/*/; do
  [ -d "$d" ] || continue
  [ -f "$d/classes.jar" ] && unjar "$d/classes.jar" "$OUT/classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unjar "$j" "$OUT/classes"; done
done
for d in "$OUT"/aar-test/*/; do
  [ -d "$d" ] || continue
  d=${d%/}
  [ -f "$d/classes.jar" ] && unjar "$d/classes.jar" "$OUT/test-classes"
done

extra=$(IFS=:; echo "${pkgs[*]-}")
"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" "${res_args[@]}" -I "$FW" \
  -J "$TMP" ${extra:+--extra-packages "$extra"} \
  -F "$OUT/resources.ap_"

# copy only changed files, so that an unchanged build does not make javac recompile everything
(cd "$TMP" && find . -name '*.java') | while read -r f; do
  if ! cmp -s "$TMP/$f" "$GEN/$f"; then mkdir -p "$(dirname "$GEN/$f")"; cp "$TMP/$f" "$GEN/$f"; fi
done
(cd "$GEN" && find . -name '*.java') | while read -r f; do [ -f "$TMP/$f" ] || rm -f "$GEN/$f"; done
rm -rf "$TMP"

cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "aapt: R for $APP_PKG${extra:+:$extra}; resources from ${#res_args[@]} -S args"
