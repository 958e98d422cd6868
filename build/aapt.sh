#!/usr/bin/env bash
# Puts each AAR's classes on the class path and compiles the manifest, res/, assets/ and the AARs'
# resources with Debian's aapt into the resource APK that Robolectric loads (BUILD.md facts).
set -euo pipefail
framework=$1
cd "$(dirname "$0")/.."
out=target
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"
resources=() packages=()
for scope in main test; do
  classes=$out/classes; [[ $scope == test ]] && classes=$out/test-classes
  for aar in "$out"/aars/$scope/*/*.aar; do
    [[ -e $aar ]] || continue
    dir=$(dirname "$aar")
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [[ -e $jar ]] && unzip -qo "$jar" -d "$classes" -x 'META-INF/*'; done
    [[ $scope == main && -d $dir/res ]] || continue
    # aapt v1 reads neither <id name=.../> nor the API 31 attribute android:lStar.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
    resources+=(-S "$dir/res")
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" -S src/main/res "${resources[@]}" \
  -A src/main/assets -F "$out/resources.ap_" -J "$out/generated-sources/r" --non-constant-id --extra-packages "$extra"
# The app's own R.java is hand-written; public.xml keeps aapt's ids equal to it.
rm -f "$out/generated-sources/r/ch/pelsavia/pro/mobile/R.java"
echo "android_resource_apk=$(pwd)/$out/resources.ap_" > "$out/test-classes/com/android/tools/test_config.properties"
