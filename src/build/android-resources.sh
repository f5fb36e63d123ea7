#!/usr/bin/env bash
# Build step: unpacks the AARs that Maven copied into target/aar, puts their classes on the class
# path (main ones in target/classes, test ones in target/test-classes), compiles the app's and the
# AARs' resources with aapt into R (folder given as $1) and target/resources.ap_, and tells
# Robolectric where the manifest and resources are.
set -euo pipefail
cd "$(dirname "$0")/../.."
out=$1 target=$PWD/target
res=() packages=()
for scope in main test; do
  classes=$target/classes; [ $scope = test ] && classes=$target/test-classes
  mkdir -p "$classes"
  for aar in "$target"/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
    if [ $scope = main ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
      # aapt 1 knows no short <id name="x"/> of newer AARs.
      find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
      res+=(-S "$dir/res")
      [ -f "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done
mkdir -p "$out"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$out" -F "$target/resources.ap_"
config=$target/test-classes/com/android/tools
mkdir -p "$config"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=cn.com.fenvolio.mlkcpancun\n' \
  "$PWD/src/main/AndroidManifest.xml" "$target/resources.ap_" > "$config/test_config.properties"
