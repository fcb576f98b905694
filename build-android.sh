#!/usr/bin/env bash
# Called by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aars into target/classes, makes R for the app and every library with aapt, makes
# ISyvetiaService with aidl, and tells Robolectric where the manifest and resources are.
set -euo pipefail
cd "$(dirname "$0")"
gen=target/generated-sources/android
rm -rf target/aar "$gen"
mkdir -p target/aar "$gen" target/classes/com/android/tools
res=() packages=()
for aar in target/aars/*.aar; do
  dir=target/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d target/classes
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # Debian's aapt knows no <id name="x"/> shorthand in values.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$gen" -F target/syvetia.ap_
echo 'parcelable android.content.Intent;' > target/framework.aidl
aidl -ptarget/framework.aidl -Isrc/main/aidl -o"$gen" src/main/aidl/com/syvetia/app/ISyvetiaService.aidl
cat > target/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=src/main/AndroidManifest.xml
android_resource_apk=target/syvetia.ap_
android_merged_assets=src/main/assets
android_custom_package=com.syvetia.app
PROPS
