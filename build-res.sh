#!/usr/bin/env bash
# Called by Maven (generate-sources): unpacks the AARs that target/aar holds, links the app's,
# Capacitor's ($1) and the AARs' resources with Debian's aapt into target/res.apk, and writes the
# R classes of Capacitor and each AAR package into target/generated-sources/r.
set -eu -o pipefail
cap=$1
t=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf $t/aars $t/lstar $t/generated-sources/r
mkdir -p $t/aars $t/classes $t/generated-sources/r $t/lstar/res/values
res=() pkgs=()
for aar in $t/aar/*.aar; do
  d=$t/aars/$(basename "$aar" .aar)
  unzip -q -o "$aar" 'classes.jar' 'res/*' AndroidManifest.xml R.txt -d "$d" 2>/dev/null || true
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $t/classes
  [ -f "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  if [ -d "$d/res" ]; then
    # aapt 1 does not take the <id name="…"/> shorthand.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
  fi
done
# android:lStar (API 31) is missing from Debian's API 29 framework: a tiny "android" package
# declares it at its real id.
cat > $t/lstar/AndroidManifest.xml <<'EOF'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
EOF
cat > $t/lstar/res/values/public.xml <<'EOF'
<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>
EOF
aapt package -f -x -M $t/lstar/AndroidManifest.xml -S $t/lstar/res -F $t/lstar/lstar.apk
IFS=: extra="${pkgs[*]}"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S "$cap/res" "${res[@]}" \
  -A "$cap/assets" -I $framework -I $t/lstar/lstar.apk -F $t/res.apk -J $t/generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages "$extra" 2>&1 | { grep -v '^ResourceType W' || true; }
