#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs onto the class path, links all resources with
# aapt2 under R.java's ids, writes the libraries' R classes and Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target cap=node_modules/@capacitor/android/capacitor/src/main
mkdir -p $t/classes $t/res $t/r
res=() pkgs=()
for aar in $t/aar/*.aar; do
	d=${aar%.aar}
	unzip -qo $aar -d $d
	unzip -qo $d/classes.jar -d $t/classes
	pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
	[ -d $d/res ] && aapt2 compile --dir $d/res -o $d.zip && res+=(-R $d.zip)
done
aapt2 compile --dir $cap/res -o $t/res/capacitor.zip
aapt2 compile --dir src/main/res -o $t/res/app.zip
# One line an id: app.robust.mobile:TYPE/NAME = 0xID, from R.java.
awk '/class [a-z]+ \{/ { type = $5 }
	/ int / { sub(";", "", $6); if (type == "style") gsub("_", ".", $4); printf "app.robust.mobile:%s/%s = 0x%x\n", type, $4, $6 }' \
	src/main/java/app/robust/mobile/R.java > $t/res/ids.txt
aapt2 link -o $t/app.apk -I $t/aar/android-14.jar --manifest src/main/AndroidManifest.xml \
	-A src/main/assets -A $cap/assets --auto-add-overlay "${res[@]}" -R $t/res/capacitor.zip -R $t/res/app.zip \
	--java $t/r --custom-package com.getcapacitor.android --stable-ids $t/res/ids.txt --warn-manifest-validation \
	--extra-packages "$(IFS=:; echo "${pkgs[*]}")"
mkdir -p $t/classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=app.robust.mobile\n' \
	"$PWD/src/main/AndroidManifest.xml" "$t/app.apk" > $t/classes/com/android/tools/test_config.properties
