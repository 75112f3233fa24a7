#!/usr/bin/env bash
# Builds the SDK's Android resources with Debian's aapt2 (no Gradle here).
#
# Usage: build/aapt.sh <out-java-dir> <out-apk> <out-manifest> [<out-test-config-properties>]
#   <out-java-dir>  gets pro/lanvario/sdk/R.java (final ids) and one R.java per AAR package whose
#                   R.txt is not empty (androidx.appcompat, com.google.android.material, ...;
#                   non-final fields holding the ids of the merged package)
#   <out-apk>       the linked resource package (binary manifest + resources.arsc + res/), which
#                   Robolectric loads in binary-resources mode
#   <out-manifest>  the manifest the package was linked with (Robolectric's android_merged_manifest)
#   <out-test-config-properties>  optional: writes Robolectric's build-system properties there
#                   (put it on the test class path as com/android/tools/test_config.properties)
# Works from any directory. Inputs (environment overrides in brackets):
#   002_sdk/src/main/res and 002_sdk/src/main/AndroidManifest.xml    [SDK_RES, SDK_MANIFEST]
#   build/android-libs/target/aar/<artifactId>/{res,R.txt,AndroidManifest.xml}   [AAR_DIR]
#     (made by `mvn -pl build/android-libs install`)
#   /usr/share/android-framework-res/framework-res.apk (API 29)      [FRAMEWORK_RES]
#   aapt (v1) and aapt2 from Debian's packages                          [AAPT, AAPT2]
# This aapt2 (2.19) and its API-29 framework predate two things the AARs use, so no AAR version
# has to change:
#  - androidx.core >= 1.7 declares android:lStar (API 31) and material 1.11 names the API 31-34
#    system colours (values-v31+). The link therefore also includes a tiny second "android"
#    package (id 0x01, built with aapt v1) that declares those symbols with their real public ids
#    (the values in android-all 15's android.R); at run time Robolectric uses the real framework.
#  - material >= 1.6 defines <macro>s, which the script inlines into a copy of its res/.
set -euo pipefail

if [ $# -lt 3 ] || [ $# -gt 4 ]; then
  sed -n '3,12p' "$0" >&2
  exit 2
fi

abspath() { mkdir -p "$(dirname "$1")" && echo "$(cd "$(dirname "$1")" && pwd)/$(basename "$1")"; }
OUT_JAVA=$(abspath "$1/x"); OUT_JAVA=$(dirname "$OUT_JAVA")
OUT_APK=$(abspath "$2")
OUT_MANIFEST=$(abspath "$3")
OUT_PROPS=${4:+$(abspath "$4")}

BUILD_DIR=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)
ROOT=$(dirname "$BUILD_DIR")
SDK_RES=${SDK_RES:-$ROOT/002_sdk/src/main/res}
SDK_MANIFEST=${SDK_MANIFEST:-$ROOT/002_sdk/src/main/AndroidManifest.xml}
AAR_DIR=${AAR_DIR:-$BUILD_DIR/android-libs/target/aar}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
AAPT2=${AAPT2:-aapt2}
SDK_PACKAGE=pro.lanvario.sdk

for f in "$SDK_RES" "$SDK_MANIFEST" "$AAR_DIR" "$FRAMEWORK_RES"; do
  [ -e "$f" ] || { echo "aapt.sh: missing $f" >&2; exit 1; }
done

WORK=$(dirname "$OUT_APK")/aapt-work
rm -rf "$WORK"
mkdir -p "$WORK/compiled" "$WORK/gen" "$WORK/fw-extra/res/values" "$OUT_JAVA"

# 1. The framework symbols newer than API 29 that the AARs use: type, name, public id (android.R.*).
cat > "$WORK/fw-extra/AndroidManifest.xml" <<'EOF'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
EOF
{
  echo '<resources>'
  while read -r type name id format; do
    case "$type" in
      attr) echo "  <attr name=\"$name\" format=\"$format\"/>" ;;
      color) echo "  <color name=\"$name\">#ff808080</color>" ;;
    esac
    echo "  <public type=\"$type\" name=\"$name\" id=\"$id\"/>"
  done <<'EOF'
attr lStar 0x01010647 float
color system_neutral1_0 0x0106001d
color system_neutral1_10 0x0106001e
color system_neutral1_50 0x0106001f
color system_neutral1_100 0x01060020
color system_neutral1_200 0x01060021
color system_neutral1_300 0x01060022
color system_neutral1_400 0x01060023
color system_neutral1_500 0x01060024
color system_neutral1_600 0x01060025
color system_neutral1_700 0x01060026
color system_neutral1_800 0x01060027
color system_neutral1_900 0x01060028
color system_neutral1_1000 0x01060029
color system_neutral2_0 0x0106002a
color system_neutral2_10 0x0106002b
color system_neutral2_50 0x0106002c
color system_neutral2_100 0x0106002d
color system_neutral2_200 0x0106002e
color system_neutral2_300 0x0106002f
color system_neutral2_400 0x01060030
color system_neutral2_500 0x01060031
color system_neutral2_600 0x01060032
color system_neutral2_700 0x01060033
color system_neutral2_800 0x01060034
color system_neutral2_900 0x01060035
color system_neutral2_1000 0x01060036
color system_accent1_0 0x01060037
color system_accent1_10 0x01060038
color system_accent1_50 0x01060039
color system_accent1_100 0x0106003a
color system_accent1_200 0x0106003b
color system_accent1_300 0x0106003c
color system_accent1_400 0x0106003d
color system_accent1_500 0x0106003e
color system_accent1_600 0x0106003f
color system_accent1_700 0x01060040
color system_accent1_800 0x01060041
color system_accent1_900 0x01060042
color system_accent1_1000 0x01060043
color system_accent2_0 0x01060044
color system_accent2_10 0x01060045
color system_accent2_50 0x01060046
color system_accent2_100 0x01060047
color system_accent2_200 0x01060048
color system_accent2_300 0x01060049
color system_accent2_400 0x0106004a
color system_accent2_500 0x0106004b
color system_accent2_600 0x0106004c
color system_accent2_700 0x0106004d
color system_accent2_800 0x0106004e
color system_accent2_900 0x0106004f
color system_accent2_1000 0x01060050
color system_accent3_0 0x01060051
color system_accent3_10 0x01060052
color system_accent3_50 0x01060053
color system_accent3_100 0x01060054
color system_accent3_200 0x01060055
color system_accent3_300 0x01060056
color system_accent3_400 0x01060057
color system_accent3_500 0x01060058
color system_accent3_600 0x01060059
color system_accent3_700 0x0106005a
color system_accent3_800 0x0106005b
color system_accent3_900 0x0106005c
color system_accent3_1000 0x0106005d
color system_primary_container_light 0x0106005e
color system_on_primary_container_light 0x0106005f
color system_primary_light 0x01060060
color system_on_primary_light 0x01060061
color system_secondary_container_light 0x01060062
color system_on_secondary_container_light 0x01060063
color system_secondary_light 0x01060064
color system_on_secondary_light 0x01060065
color system_tertiary_container_light 0x01060066
color system_on_tertiary_container_light 0x01060067
color system_tertiary_light 0x01060068
color system_on_tertiary_light 0x01060069
color system_background_light 0x0106006a
color system_on_background_light 0x0106006b
color system_surface_light 0x0106006c
color system_on_surface_light 0x0106006d
color system_surface_container_low_light 0x0106006e
color system_surface_container_lowest_light 0x0106006f
color system_surface_container_light 0x01060070
color system_surface_container_high_light 0x01060071
color system_surface_container_highest_light 0x01060072
color system_surface_bright_light 0x01060073
color system_surface_dim_light 0x01060074
color system_surface_variant_light 0x01060075
color system_on_surface_variant_light 0x01060076
color system_outline_light 0x01060077
color system_error_light 0x01060078
color system_on_error_light 0x01060079
color system_error_container_light 0x0106007a
color system_on_error_container_light 0x0106007b
color system_primary_container_dark 0x01060089
color system_on_primary_container_dark 0x0106008a
color system_primary_dark 0x0106008b
color system_on_primary_dark 0x0106008c
color system_secondary_container_dark 0x0106008d
color system_on_secondary_container_dark 0x0106008e
color system_secondary_dark 0x0106008f
color system_on_secondary_dark 0x01060090
color system_tertiary_container_dark 0x01060091
color system_on_tertiary_container_dark 0x01060092
color system_tertiary_dark 0x01060093
color system_on_tertiary_dark 0x01060094
color system_background_dark 0x01060095
color system_on_background_dark 0x01060096
color system_surface_dark 0x01060097
color system_on_surface_dark 0x01060098
color system_surface_container_low_dark 0x01060099
color system_surface_container_lowest_dark 0x0106009a
color system_surface_container_dark 0x0106009b
color system_surface_container_high_dark 0x0106009c
color system_surface_container_highest_dark 0x0106009d
color system_surface_bright_dark 0x0106009e
color system_surface_dim_dark 0x0106009f
color system_surface_variant_dark 0x010600a0
color system_on_surface_variant_dark 0x010600a1
color system_outline_dark 0x010600a2
color system_error_dark 0x010600a3
color system_on_error_dark 0x010600a4
color system_error_container_dark 0x010600a5
color system_on_error_container_dark 0x010600a6
color system_primary_fixed 0x010600b4
color system_primary_fixed_dim 0x010600b5
color system_on_primary_fixed 0x010600b6
color system_on_primary_fixed_variant 0x010600b7
color system_secondary_fixed 0x010600b8
color system_secondary_fixed_dim 0x010600b9
color system_on_secondary_fixed 0x010600ba
color system_on_secondary_fixed_variant 0x010600bb
color system_tertiary_fixed 0x010600bc
color system_tertiary_fixed_dim 0x010600bd
color system_on_tertiary_fixed 0x010600be
color system_on_tertiary_fixed_variant 0x010600bf
color system_outline_variant_light 0x010600c0
color system_outline_variant_dark 0x010600c1
EOF
  echo '</resources>'
} > "$WORK/fw-extra/res/values/public.xml"
# aapt v1 -x builds a package with the framework's id 0x01 (aapt2 refuses ids below 0x7f).
"$AAPT" package -f -x -M "$WORK/fw-extra/AndroidManifest.xml" -S "$WORK/fw-extra/res" \
  -F "$WORK/framework-extra.apk"

# Newer AARs (material >= 1.6) define <macro> values, a compile-time text substitution that this
# aapt2 does not know: copy such a res/ dir with every @macro/NAME replaced by its value and the
# <macro> elements dropped (the macros are one-liners that name no other macro).
inline_macros() {
  local from=$1 to=$2
  cp -r "$from" "$to"
  grep -rhos '<macro name="[A-Za-z0-9_]*">[^<]*</macro>' "$to" \
    | sed 's#<macro name="\([A-Za-z0-9_]*\)">\([^<]*\)</macro>#s\#@macro/\1\\([^A-Za-z0-9_]\\)\#\2\\1\#g#' \
    > "$to.sed"
  echo '/<macro name=/d' >> "$to.sed"
  find "$to" -name '*.xml' -exec grep -l -e '@macro/' -e '<macro ' {} + | xargs sed -i -f "$to.sed"
}

# 2. Compile the AARs' resources (dependencies first, so a later library overrides an earlier
#    one), then the SDK's. Linking takes them all as overlays; the last definition wins.
LIBS=()
for dir in "$AAR_DIR"/*/; do
  name=$(basename "$dir")
  case "$name" in material|lottie) continue ;; esac
  LIBS+=("$name")
done
LIBS+=(material lottie)
OVERLAYS=()
for name in "${LIBS[@]}"; do
  res="$AAR_DIR/$name/res"
  if [ -d "$res" ] && [ -n "$(find "$res" -type f -print -quit)" ]; then
    if grep -rqs '<macro ' "$res"; then
      inline_macros "$res" "$WORK/res-$name"
      res="$WORK/res-$name"
    fi
    "$AAPT2" compile --dir "$res" -o "$WORK/compiled/$name.zip"
    OVERLAYS+=(-R "$WORK/compiled/$name.zip")
  fi
done
"$AAPT2" compile --dir "$SDK_RES" -o "$WORK/compiled/sdk.zip"
OVERLAYS+=(-R "$WORK/compiled/sdk.zip")

# 3. The manifest Robolectric reads is the SDK's own (no AAR manifests are merged into it).
cp "$SDK_MANIFEST" "$OUT_MANIFEST"

# 4. Link the resource package and the SDK's R.java plus the full symbol table.
"$AAPT2" link -I "$FRAMEWORK_RES" -I "$WORK/framework-extra.apk" \
  --manifest "$OUT_MANIFEST" -o "$OUT_APK" --auto-add-overlay "${OVERLAYS[@]}" \
  --java "$WORK/gen" --output-text-symbols "$WORK/R.txt"
rm -rf "$OUT_JAVA/${SDK_PACKAGE//.//}"
mkdir -p "$OUT_JAVA/${SDK_PACKAGE//.//}"
cp "$WORK/gen/${SDK_PACKAGE//.//}/R.java" "$OUT_JAVA/${SDK_PACKAGE//.//}/R.java"

# 5. One R per AAR package: the symbols of its R.txt with the ids of the merged package.
declare -A PKG_RTXT=()
for dir in "$AAR_DIR"/*/; do
  [ -s "$dir/R.txt" ] && [ -f "$dir/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && [ "$pkg" != "$SDK_PACKAGE" ] || continue
  PKG_RTXT[$pkg]+="$dir/R.txt "
done
for pkg in "${!PKG_RTXT[@]}"; do
  out="$OUT_JAVA/${pkg//.//}/R.java"
  mkdir -p "$(dirname "$out")"
  # shellcheck disable=SC2086
  sort -u ${PKG_RTXT[$pkg]} | awk -v pkg="$pkg" -v all="$WORK/R.txt" '
    BEGIN {
      while ((getline line < all) > 0) {
        split(line, f, " ")
        value = line
        sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", value)
        ids[f[2] " " f[3]] = value
      }
    }
    {
      jtype = $1; type = $2; name = $3
      key = type " " name
      if (key in ids) value = ids[key]
      else { value = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", value); missing++ }
      lines[type] = lines[type] "    public static " jtype " " name " = " value ";\n"
    }
    END {
      printf "/* Generated by build/aapt.sh from the AAR R.txt and the merged package. */\n"
      printf "package %s;\n\npublic final class R {\n", pkg
      for (t in lines) printf "  public static final class %s {\n%s  }\n", t, lines[t]
      printf "}\n"
      if (missing) printf "aapt.sh: %s: %d symbols of R.txt are not in the package (kept their R.txt values)\n", pkg, missing > "/dev/stderr"
    }' > "$out"
done

# 6. Robolectric's build-system API properties (keys read by its DefaultManifestFactory).
if [ -n "$OUT_PROPS" ]; then
  {
    echo "android_merged_manifest=$OUT_MANIFEST"
    echo "android_resource_apk=$OUT_APK"
    echo "android_custom_package=$SDK_PACKAGE"
  } > "$OUT_PROPS"
fi
