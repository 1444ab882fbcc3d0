#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources, from the project directory.
# Needs Debian's aapt and android-framework-res, and unzip.
#   $1 = target dir, $2 = app package, $3 = library packages to generate R for (colon-separated)
set -euo pipefail
target=$1 app_package=$2 extra_packages=$3
framework=/usr/share/android-framework-res/framework-res.apk

# 1. Explode each AAR that maven-dependency-plugin copied to target/aar/main (compile scope)
#    and target/aar/test (test scope) into target/classes or target/test-classes.
for scope in main test; do
  if [ $scope = main ]; then out=$target/classes; else out=$target/test-classes; fi
  mkdir -p "$out"
  for f in "$target/aar/$scope"/*.aar; do
    [ -e "$f" ] || continue
    d=${f%.aar}
    rm -rf "$d"
    unzip -q -o "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -e "$j" ]; then unzip -q -o "$j" -d "$out"; fi
    done
  done
  rm -rf "$out/META-INF"
done

# 2. Link the app's res/ (first, so it overrides) with every non-empty AAR res/.
res_args=(-S src/main/res)
for r in "$target"/aar/main/*/res; do
  if [ -n "$(ls -A "$r" 2>/dev/null)" ]; then res_args+=(-S "$r"); fi
done
rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I "$framework" \
  "${res_args[@]}" -A src/main/assets \
  --extra-packages "$extra_packages" \
  -J "$target/generated-sources/r" \
  -F "$target/resources.ap_"

# 3. Robolectric reads this from the test class path.
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$app_package
PROPS
