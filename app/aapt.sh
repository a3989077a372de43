#!/usr/bin/env bash
# Makes R.java (the app's and each library package's) and the resource apk with Debian's aapt, from
# ../src/main/res and the AARs' res folders that android-libs unpacked (its target is $1), and
# writes Robolectric's test_config.properties pointing at them.
set -euo pipefail
libs="$1"
root="$(cd "$(dirname "$0")/.." && pwd)"
target="$(cd "$(dirname "$0")" && pwd)/target"
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res_args=(-S "$root/src/main/res")
while read -r dir; do res_args+=(-S "$dir"); done < "$libs/res-dirs.txt"
packages=$(sort -u "$libs/packages.txt" | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$packages" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.lorrara.writercontroller
PROPS
