#!/usr/bin/env bash
# Maven can't use AARs: puts their classes into target/classes, compiles their resources with
# Debian's aapt into R classes and a resource apk, and tells Robolectric where they are.
set -euo pipefail
t=$PWD/target
rm -rf "$t/aar" && mkdir -p "$t/aar/gen" "$t/classes" "$t/test-classes/com/android/tools"
res=() packages=()
for aar in "$t"/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes"; done
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then
    # aapt's framework-res is API 29: it lacks android:lStar, and it wants ids as <item type="id">.
    find "$d/res" -name '*.xml' -exec sed -i -e '/<attr name="android:lStar"/d' -e 's/ android:lStar="[^"]*"//' \
      -e '/<item name="android:lStar"/d' -e 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" -J "$t/aar/gen" --custom-package androidx.core --extra-packages "$extra" -F "$t/aar/resources.ap_"
javac -nowarn -d "$t/classes" $(find "$t/aar/gen" -name R.java)
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/aar/resources.ap_
android_merged_assets=$t/aar/assets
android_custom_package=br.com.pelbeno
PROPS
mkdir -p "$t/aar/assets"
