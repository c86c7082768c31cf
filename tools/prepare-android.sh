#!/usr/bin/env bash
# prepare-android.sh TARGET MANIFEST RES_DIR ASSETS_DIR EXTRA_R_PACKAGES   (run by Maven, generate-sources)
# Unpacks the support AARs (Maven puts none on a class path), runs aapt for R and resources.ap_,
# and writes Robolectric's test_config.properties.
set -euo pipefail
TARGET=$1 MANIFEST=$2 RES=$3 ASSETS=$4 EXTRA=${5:-}
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
for t in aapt unzip; do command -v $t >/dev/null || { echo "$t missing: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }; done
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install -y android-framework-res" >&2; exit 1; }
UNPACKED=$TARGET/aar-unpacked GEN=$TARGET/generated-sources/r
rm -rf "$UNPACKED" "$GEN"; mkdir -p "$UNPACKED" "$GEN" "$TARGET/classes" "$TARGET/test-classes/com/android/tools"
res_args=() pkgs=()
if [ -n "$EXTRA" ]; then IFS=: read -ra extra_in <<< "$EXTRA"; pkgs+=("${extra_in[@]}"); fi
manifest_pkg() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n 1; }
unpack() {  # $1 = aar, $2 = where its classes go
  local dir=$UNPACKED/$(basename "$1" .aar)
  unzip -q -o "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do  # unzip exit 11 = nothing to extract (support-v4)
    if [ -f "$jar" ]; then unzip -qq -o "$jar" -x 'META-INF/*' -d "$2" || [ $? -eq 11 ]; fi
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then pkgs+=("$(manifest_pkg "$dir/AndroidManifest.xml")"); fi
}
# aapt: the first -S holding a resource wins -> app res, then dependents (appcompat) before their deps.
main_aars=()
for name in appcompat-v7 recyclerview-v7 coordinatorlayout support-media-compat support-compat; do
  for f in "$TARGET"/aar/main/*."$name"-*.aar; do if [ -f "$f" ]; then main_aars+=("$f"); fi; done
done
for f in "$TARGET"/aar/main/*.aar; do case " ${main_aars[*]} " in *" $f "*) ;; *) main_aars+=("$f");; esac; done
for f in "${main_aars[@]}"; do unpack "$f" "$TARGET/classes"; done
for f in "$TARGET"/aar/all/*.aar; do  # test-only AARs (androidx.test:monitor ...) -> test-classes
  [ -f "$TARGET/aar/main/$(basename "$f")" ] || unpack "$f" "$TARGET/test-classes"
done
APP_PKG=$(manifest_pkg "$MANIFEST")
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | { grep -vx "$APP_PKG" || true; } | paste -sd: -)
asset_args=(); [ -d "$ASSETS" ] && asset_args=(-A "$ASSETS")
aapt package -f -m --auto-add-overlay -M "$MANIFEST" -S "$RES" "${res_args[@]}" "${asset_args[@]}" \
  -I "$FRAMEWORK_RES" -J "$GEN" --extra-packages "$extra" -F "$TARGET/resources.ap_"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(readlink -f "$MANIFEST")
android_resource_apk=$(readlink -f "$TARGET/resources.ap_")
android_custom_package=$APP_PKG
PROPS
