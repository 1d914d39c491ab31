#!/usr/bin/env bash
# Build step (generate-sources): puts the classes of every AAR on the class paths,
# and makes R for the app and for each linked library with Debian's aapt, plus the
# resource APK that Robolectric loads.
set -euo pipefail
FRAMEWORK_RES=$1
T=target
mkdir -p $T/classes $T/aar-classes $T/test-classes $T/aar-res $T/generated-sources/r $T/test-classes/com/android/tools

unpack_classes() { # aar, destination
  local aar=$1 dest=$2 tmp
  tmp=$(mktemp -d)
  unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest" -x 'META-INF/*' 2>/dev/null || true
  done
  rm -rf "$tmp"
}

RES_ARGS=()
PKGS=()
for aar in $T/aars/main/*.aar; do
  name=$(basename "$aar" .aar)
  unpack_classes "$aar" $T/aar-classes
  case $name in com.android.support.*|android.arch.*|com.tencent.*) continue ;; esac
  dir=$T/aar-res/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$dir" 2>/dev/null || true
    # This aapt wants <item type="id" name="x"/> for <id name="x"/>.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} + 2>/dev/null || true
  fi
  if [ -s "$dir/R.txt" ] && [ -d "$dir/res" ]; then
    RES_ARGS+=(-S "$dir/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
cp -r $T/aar-classes/. $T/classes/
for aar in $T/aars/test/*.aar; do
  [ -f "$T/aars/main/$(basename "$aar")" ] || unpack_classes "$aar" $T/test-classes
done

rm -f $T/resources.ap_
EXTRA=$(IFS=:; echo "${PKGS[*]}")
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK_RES" \
  -S src/main/res "${RES_ARGS[@]}" "${ASSETS[@]}" --extra-packages "$EXTRA" \
-J $T/generated-sources/r -F $T/resources.ap_ 2>&1 | grep -v '^warning' || true
[ -f $T/resources.ap_ ] || { echo "aapt failed"; exit 1; }

ROOT=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$ROOT/$T/resources.ap_
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_custom_package=com.bradarel
PROPS
