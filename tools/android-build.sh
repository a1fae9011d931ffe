#!/usr/bin/env bash
# Android part of the Maven build: unpacks the AARs and the apklib that
# maven-dependency-plugin copied to target/android-libs, puts their classes
# on the class path, and runs aapt to make R.java and the resource package
# that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
LIBS=$T/android-libs
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/generated-sources/vpi $T/unpacked

res_args=()
packages=()
for lib in "$LIBS"/*.aar "$LIBS"/*.apklib; do
  name=$(basename "$lib")
  dir=$T/unpacked/${name%.*}
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$lib" -d "$dir"
  fi
  case "$name" in
    androidx.test.*) classes=$T/test-classes ;;
    *) classes=$T/classes ;;
  esac
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

# Only the circle indicator of ViewPagerIndicator is used; its other files
# don't compile against support 28.
vpi=$T/unpacked/com.viewpagerindicator.library-2.4.1/src/com/viewpagerindicator
mkdir -p $T/generated-sources/vpi/com/viewpagerindicator
cp "$vpi/CirclePageIndicator.java" "$vpi/PageIndicator.java" $T/generated-sources/vpi/com/viewpagerindicator/

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" \
  --extra-packages "$extra" \
  -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r \
  -F $T/fenmero.ap_

root=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$root/$T/fenmero.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=com.fenmero
EOF
