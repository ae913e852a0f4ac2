#!/usr/bin/env bash
# Runs in generate-sources (exec-maven-plugin). Needs: bash, unzip, sed, aapt (Debian).
#  1. unpacks target/aar-files/all/<artifactId>.aar -> target/aars/<artifactId>/
#  2. unzips each aar's classes.jar (+ libs/*.jar) into target/classes, or into
#     target/test-classes for test-only aars (those absent from target/aar-files/main)
#  3. normalises aapt2-only resource syntax that aapt v1 rejects
#  4. aapt v1: R.java for the app and every aar package (same ids) + target/resources.ap_
# usage: aapt.sh AAPT FRAMEWORK_RES_APK MANIFEST APP_RES_DIR TARGET_DIR
# The project's own library packages that read R get it too (same ids): OWN_R_PACKAGES below.
set -euo pipefail
AAPT=$1; FRAMEWORK=$2; MANIFEST=$3; APP_RES=$4; TARGET=$5
AARS=$TARGET/aars
OWN_R_PACKAGES=(ecommerce.plobalapps.shopify privaza.android.uncaughtexception)
GEN=$TARGET/generated-sources/r
mkdir -p "$TARGET/classes" "$TARGET/test-classes"

if [ -d "$TARGET/aar-files/all" ]; then
  rm -rf "$AARS"; mkdir -p "$AARS"
  for f in "$TARGET"/aar-files/all/*.aar; do
    n=$(basename "$f" .aar); mkdir -p "$AARS/$n"; unzip -qo "$f" -d "$AARS/$n"
    if [ -f "$TARGET/aar-files/main/$n.aar" ]; then echo classes > "$AARS/$n/.dest"; else echo test-classes > "$AARS/$n/.dest"; fi
  done
fi

res_args=(-S "$APP_RES")
pkgs=("${OWN_R_PACKAGES[@]}")
for dir in "$AARS"/*/; do
  dir=${dir%/}
  dest=$TARGET/$(cat "$dir/.dest" 2>/dev/null || echo classes)
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qo "$jar" -d "$dest"
  done
  rm -f "$dest/META-INF/MANIFEST.MF"
  if [ -d "$dir/res" ]; then
    # aapt2-only constructs -> aapt v1 equivalents (same resources, same meaning):
    #  <id name="x"/>                        -> <item type="id" name="x"/>
    #  <attr name="android:x" format="..."/> -> <attr name="android:x"/>  (re-declared framework attr)
    #  <dimen name="x">30%</dimen>           -> <item name="x" type="dimen" format="fraction">30%</item>
    find "$dir/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
      -e 's#<dimen name="([^"]*)">([-0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g'
    #  forward reference "@id/x" to an id declared later in the same layout -> "@+id/x"
    find "$dir/res" -path '*/layout*' -name '*.xml' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
    if [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
  fi
  if [ -f "$dir/AndroidManifest.xml" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
    if [ -n "$pkg" ]; then pkgs+=("$pkg"); fi
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

rm -rf "$GEN"; mkdir -p "$GEN"
"$AAPT" package -f -m --auto-add-overlay --no-crunch \
  -M "$MANIFEST" \
  -I "$FRAMEWORK" \
  "${res_args[@]}" \
  --extra-packages "$extra" \
  -J "$GEN" \
  -F "$TARGET/resources.ap_"
echo "aapt: $(( ${#res_args[@]} / 2 )) res dirs, $(find "$GEN" -name R.java | wc -l) R.java files -> $TARGET/resources.ap_"
