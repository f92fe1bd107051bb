#!/bin/bash
# Run by Maven before compiling: unpacks the AARs that Maven copied to target/aar, puts their classes
# on the class path (target/classes) and has Debian's aapt compile the app's and their resources into
# R.java (target/gen) and the resource apk that Robolectric reads (target/resources.apk).
set -e
cd target
res=() packages=
for aar in aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
done
mkdir -p gen
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J gen -F resources.apk --extra-packages "${packages#:}"
