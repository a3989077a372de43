#!/usr/bin/env bash
# Run in android-libs/target after the AARs are copied to aar/: unpacks each AAR to unpacked/NAME,
# merges its classes.jar (META-INF/*.kotlin_module kept) into classes/, and lists for aapt the
# res folders (res-dirs.txt) and the packages whose R.txt is not empty (packages.txt).
set -euo pipefail
if [ -f unpacked.done ] && [ -z "$(find aar -newer unpacked.done)" ]; then exit 0; fi
rm -rf unpacked classes && mkdir -p unpacked classes
: > res-dirs.txt
: > packages.txt
for aar in aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$PWD/unpacked/$name"
  mkdir -p "$dir"
  (cd "$dir" && jar xf "../../$aar")
  if [ -f "$dir/classes.jar" ]; then (cd classes && jar xf "$dir/classes.jar"); fi
  for lib in "$dir"/libs/*.jar; do
    if [ -f "$lib" ]; then (cd classes && jar xf "$lib"); fi
  done
  if [ -d "$dir/res" ]; then echo "$dir/res" >> res-dirs.txt; fi
  if [ -s "$dir/R.txt" ]; then
    sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1 >> packages.txt
  fi
done
rm -f classes/META-INF/MANIFEST.MF
touch unpacked.done
