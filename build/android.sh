#!/usr/bin/env bash
# Run by pom.xml at generate-sources with coursier's class path: fetches the AndroidX AARs (and
# org.webrtc), unpacks their classes into target/classes and compiles all resources with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target A=target/aar
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $A $T/gen $T/services && mkdir -p $A $T/gen $T/services $T/classes $T/test-classes $T/manifest
java -cp "$1" coursier.cli.Coursier fetch -q -A aar,jar --reconciliation '*:*:relaxed' \
  --bom androidx.compose:compose-bom:2026.11.01 \
  androidx.compose.ui:ui:1.13.0 androidx.compose.foundation:foundation:1.13.0 \
  androidx.compose.runtime:runtime:1.13.0 androidx.compose.material3:material3:1.5.0 \
  androidx.activity:activity-compose:1.13.0 androidx.activity:activity-ktx:1.13.0 \
  androidx.core:core-ktx:1.19.0 androidx.lifecycle:lifecycle-runtime-ktx:2.10.0 \
  androidx.lifecycle:lifecycle-runtime-compose:2.10.0 org.jetbrains.kotlinx:kotlinx-coroutines-android:1.9.0 \
  io.github.webrtc-sdk:android:144.7559.14 \
  androidx.compose.ui:ui-test-junit4-android:1.13.0 androidx.test:monitor:1.8.0 > $T/deps.txt

unjar() { # unpacks a jar's classes, keeping each META-INF/services file's lines
  local j=$1 s
  unzip -Z1 "$j" | grep -q kotlin-project-structure-metadata.json && return
  unzip -qo "$j" -d $T/classes -x 'META-INF/services/*' 'META-INF/MANIFEST.MF'
  for s in $(unzip -Z1 "$j" 'META-INF/services/*' 2>/dev/null | grep -v '/$'); do
    unzip -p "$j" "$s" >> $T/services/$(basename "$s")
  done
}
res=() pkgs=()
while read -r f; do
  [ -n "$f" ] || continue
  if [[ $f != *.aar ]]; then unjar "$f"; continue; fi
  d=$A/$(basename "$f" .aar)
  unzip -qo "$f" -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f "$j" ] && unjar "$j"; done
  if [ -s $d/R.txt ]; then pkgs+=($(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)); fi
  [ -d $d/res ] || continue
  # aapt v1 knows API 29: no <id/> elements, no android:lStar, no folders for API 30 and up.
  for r in $d/res/*; do [[ $r =~ -v([0-9]+)$ ]] && (( BASH_REMATCH[1] >= 30 )) && rm -rf "$r"; done
  find $d/res -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' \
    -e '/<attr name="android:lStar"\/>/d' {} +
  res+=(-S $d/res)
done < $T/deps.txt
rm -rf $T/classes/META-INF/versions $T/classes/module-info.class
mkdir -p $T/classes/META-INF/services && cp $T/services/* $T/classes/META-INF/services/ 2>/dev/null || true

# aapt can't read android:dataExtractionRules (API 31): it compiles a copy without it.
sed 's/ android:dataExtractionRules="[^"]*"//' src/main/AndroidManifest.xml > $T/manifest/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $T/manifest/AndroidManifest.xml -I $FRAMEWORK -S src/main/res "${res[@]}" \
  -J $T/gen --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $T/res.apk
rm $T/gen/com/alvafen/parent/R.java # the committed R.java, whose ids public.xml pins, stays the only one
javac -nowarn -d $T/classes $(find $T/gen -name R.java)
mkdir -p $T/test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/$T/res.apk" "$PWD/src/main/AndroidManifest.xml" \
  > $T/test-classes/com/android/tools/test_config.properties
