#!/usr/bin/env bash
# Run by Maven at generate-sources: puts each AAR's classes on the class path (test-only AARs on the
# test class path) and links the app's and the AARs' resources with aapt into R and resources.ap_.
set -e
t=target
rm -rf $t/aar/x $t/generated-sources/aapt
mkdir -p $t/aar/x $t/generated-sources/aapt $t/classes $t/test-classes
res=''
pkgs=''
for a in $t/aar/main/*.aar $t/aar/test/*.aar; do
  d=$t/aar/x/$(basename "$a" .aar)
  out=$t/classes
  case $a in $t/aar/test/*) out=$t/test-classes ;; esac
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ ! -f "$j" ] || unzip -qo "$j" -d $out -x 'META-INF/*'
  done
  if [ -d "$d/res" ]; then
    # aapt 1 reads no <id name=".."/> in values: write it as an id item.
    grep -rl '<id name=' "$d/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/'
    res="$res -S $d/res"
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "${pkgs#:}" -J $t/generated-sources/aapt -F $t/resources.ap_
