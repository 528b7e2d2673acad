#!/bin/bash
# Unpacks the AARs that copy-dependencies put in target/aar, puts their classes into
# target/classes, and links all resources with Debian's aapt into target/resources.ap_
# and the R classes of the libraries into target/gen.
set -e
FRAMEWORK="${1:-/usr/share/android-framework-res/framework-res.apk}"
T=target
mkdir -p "$T/classes" "$T/gen" "$T/aar-x"
RES=()
PKGS=()
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar-x/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$T/classes" -x 'META-INF/*'
    # aapt v1 refuses format= on android: attrs and @id/ before @+id/
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E 's/<attr format="[^"]*" name="android:/<attr name="android:/g; s/(<attr name="android:[^"]*") format="[^"]*"/\1/g' {} + 2>/dev/null || true
    find "$dir/res" -path '*layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} + 2>/dev/null || true
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    RES+=(-S "$dir/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
FIRST="${PKGS[0]}"
EXTRA=$(IFS=:; echo "${PKGS[*]:1}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  -I "$FRAMEWORK" -J "$T/gen" -F "$T/resources.ap_" \
  --custom-package "$FIRST" --extra-packages "$EXTRA"
