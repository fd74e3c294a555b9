#!/usr/bin/env bash
# Unpacks the aars that Maven copied, puts their classes on the main and test class paths,
# and makes the resource apk and the R classes (the app's and one per library package) with aapt.
# Arguments: aar folder, R source folder, resource apk, framework apk, classes folder, test classes folder.
set -eu
aars=$1 gen=$2 apk=$3 framework=$4
unpacked="$aars/unpacked"
rm -rf "$unpacked" "$gen"
mkdir -p "$gen" "$5" "$6"
res=() packages=''
for scope in main test; do
  classes=$5
  [ "$scope" = test ] && classes=$6
  for aar in "$aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$unpacked/$scope/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
    if [ "$scope" = main ] && [ -d "$dir/res" ]; then
      res+=(-S "$dir/res")
      packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    fi
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I "$framework" -J "$gen" -F "$apk" --extra-packages "${packages#:}"
