#!/bin/sh
# Run by exec-maven-plugin in generate-sources (cwd = project dir) after
# maven-dependency-plugin copied compile-scope AARs to target/aar and test-only
# AARs to target/test-aar. Arguments: extra packages that get their own R class.
#  - unzips each AAR; the contents of its classes.jar (+ libs/*.jar) go to
#    target/classes (test AARs: target/test-classes)
#  - compiles src/main/res and every AAR's res/ with Debian's aapt v1 into
#    target/resources.ap_ (loaded by Robolectric) and writes R.java for the
#    manifest package, the arguments and each AAR's package
set -e
T=target
RES="-S src/main/res"
PKGS=$(echo "$@" | tr ' ' ':')
for a in $T/aar/*.aar $T/test-aar/*.aar; do
  [ -f "$a" ] || continue
  d=${a%.aar}; rm -rf "$d"; unzip -qo "$a" -d "$d"
  case $a in $T/aar/*) out=$T/classes ;; *) out=$T/test-classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $out
  done
  case $a in $T/aar/*)
    [ -d "$d/res" ] && RES="$RES -S $d/res"
    PKGS="$PKGS:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -n1 | cut -d'"' -f2)" ;;
  esac
done
[ -d src/main/assets ] && RES="$RES -A src/main/assets"
mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $RES \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r --extra-packages "${PKGS#:}" -F $T/resources.ap_
