#!/usr/bin/env bash
# Run by Maven (generate-sources) in target/: unpacks each AAR, puts its classes into
# target/classes, and has Debian's aapt make R (the app's and each AAR's) and the resource apk
# that Robolectric reads.  $1: the project folder, $2: framework-res.apk
set -e
rm -rf aar-x gen; mkdir -p aar-x gen classes; res=(); pkgs=()
for a in aar/*.aar; do
  x=aar-x/$(basename "$a" .aar); mkdir "$x"; (cd "$x"; jar xf "../../$a")
  for j in "$x"/classes.jar "$x"/libs/*.jar; do [ -f "$j" ] && (cd classes; jar xf "../$j"); done
  [ -d "$x/res" ] && res+=(-S "$x/res")
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1))
done
# aapt v1 rejects the short <id name="x"/> form
find aar-x -path '*/res/values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g' {} +
aapt package -f -m --auto-add-overlay -M "$1/src/main/AndroidManifest.xml" -I "$2" -S "$1/src/main/res" "${res[@]}" \
  -J gen --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F resources.ap_
