#!/bin/sh
# Run by Maven: puts the classes of the AARs in target/aar on the class path, links all resources
# and assets with Debian's aapt into target/app.apk and compiles the R classes.
set -e
cd target
rm -rf aar-x r
mkdir -p aar-x r classes test-classes
res= pkgs=
for a in aar/*.aar; do
  d=aar-x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  case $a in *monitor*|*espresso*) unzip -qo "$d/classes.jar" -d test-classes; continue ;; esac
  unzip -qo "$d/classes.jar" -d classes
  [ -d "$d/res" ] || continue
  # aapt v1 reads <id name="x"/> only as <item type="id" name="x"/>
  find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
  res="$res -S $d/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay --extra-packages "${pkgs#:}" -M ../src/main/AndroidManifest.xml \
  -S ../src/main/res $res -A ../src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J r -F app.apk
javac -nowarn -d classes $(find r -name R.java)
