#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources, after dependency:build-classpath wrote
# target/aar/main.txt (compile-scope AARs) and target/aar/test.txt (all AARs incl. test scope),
# each a ':'-separated list of AAR paths in Maven's resolution order.
#  1. unzip every AAR into target/aar-exploded/NN-name
#  2. unzip its classes.jar (+ libs/*.jar) into target/classes (compile scope) or target/test-classes (test only)
#  3. aapt: app res + every AAR's res (overlays) -> R.java for app + library packages, and target/resources.ap_
set -euo pipefail
BASE="${1:?basedir}"
T="$BASE/target"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
GEN="$T/generated-sources/r"
EXPLODED="$T/aar-exploded"
rm -rf "$EXPLODED" "$GEN"; mkdir -p "$EXPLODED" "$GEN" "$T/classes" "$T/test-classes" "$T/tmp"  # target/tmp = java.io.tmpdir of the test JVM

IFS=: read -r -a MAIN_AARS <<< "$(tr -d '\n' < "$T/aar/main.txt")"
IFS=: read -r -a ALL_AARS  <<< "$(tr -d '\n' < "$T/aar/test.txt")"
declare -A IS_MAIN=(); for a in "${MAIN_AARS[@]}"; do IS_MAIN[$a]=1; done

RES_ARGS=(-S "$BASE/src/main/res"); ASSET_ARGS=(-A "$BASE/src/main/assets"); PKGS=(); n=0
for aar in "${ALL_AARS[@]}"; do
  n=$((n+1)); dir="$EXPLODED/$(printf %02d $n)-$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$dir"
  if [ -n "${IS_MAIN[$aar]:-}" ]; then dest="$T/classes"; else dest="$T/test-classes"; fi
  for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qq -o "$j" -d "$dest" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; fi
  done
  if [ -z "${IS_MAIN[$aar]:-}" ]; then continue; fi     # test-only AARs add no resources
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then RES_ARGS+=(-S "$dir/res"); fi
  if [ -n "$(ls -A "$dir/assets" 2>/dev/null)" ]; then ASSET_ARGS+=(-A "$dir/assets"); fi
  # a library needs its own R class only when its R.txt is non-empty
  if [ -s "$dir/R.txt" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)

set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  "${RES_ARGS[@]}" "${ASSET_ARGS[@]}" \
  --extra-packages "$EXTRA" \
  -J "$GEN" \
  -F "$T/resources.ap_"
# co.alrorio.Manifest is the project's own source: keep only the R classes aapt writes
rm -f "$GEN/co/alrorio/Manifest.java"
