#!/bin/bash
# Called by Maven: fetches Capacitor, unpacks the AARs onto the class path and builds all resources with Debian's aapt.
set -e
npm install
cd target
cap=../node_modules/@capacitor/android/capacitor/src/main
rm -rf aars gen assets && mkdir -p aars gen assets classes
cp -r $cap/assets/. ../src/main/assets/. assets
cp ../node_modules/@capacitor/core/cordova.js assets/public
for a in aar/*.aar; do
  d=aars/$(basename $a .aar)
  unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d classes; done
  [ ! -d $d/res ] || res="$res -S $d/res"
  pkgs="$pkgs:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)"
done
# aapt v1 reads neither <id name=...> nor the newer framework attr android:lStar
sed -i 's/<id name=/<item type="id" name=/g; s/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' aars/*/res/values/values.xml
aapt package -f -m --debug-mode --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res -S $cap/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -A assets --custom-package com.getcapacitor.android \
  --extra-packages ${pkgs#:} -J gen -F res.apk
