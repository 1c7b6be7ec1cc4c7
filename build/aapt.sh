#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources) from the project root.
# 1. unzip each AAR that maven-dependency-plugin copied to target/aar-files/
# 2. its classes.jar (+ libs/*.jar) -> target/classes, so javac and the tests see them
# 3. aapt: R.java for the app and for every AAR package, and target/resources.ap_ for Robolectric
set -euo pipefail
T=${1:-target}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
rm -rf "$T/aars" "$T/generated-sources/r"
mkdir -p "$T/aars" "$T/classes" "$T/generated-sources/r"
res=() assets=() pkgs=()
[ -d src/main/assets ] && assets+=(-A src/main/assets)
for aar in "$T"/aar-files/*.aar; do
  d="$T/aars/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"
  done
  if [ -d "$d/res" ]; then
    # aapt v1 does not know aapt2's <id name="x"/> shorthand
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
  fi
  [ -d "$d/assets" ] && [ -n "$(ls -A "$d/assets")" ] && assets+=(-A "$d/assets")
  # an R class for the AAR's package, unless its R.txt says its code uses no resources
  if [ ! -f "$d/R.txt" ] || [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
  fi
done
# Vue and Bulma from their webjars (unpacked by Maven) as the raw resources vue_js and bulma_css
w="$T/webjars/META-INF/resources/webjars"
mkdir -p "$T/webjar-res/raw"
cp "$w"/vue/*/dist/vue.min.js "$T/webjar-res/raw/vue_js.js"
cp "$w"/bulma/*/css/bulma.min.css "$T/webjar-res/raw/bulma_css.css"
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I "$FRAMEWORK_RES" \
  -S src/main/res -S "$T/webjar-res" "${res[@]}" "${assets[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
