#!/bin/sh -e
# Called by exec-maven-plugin with $1 = dependency:build-classpath (all scopes; AARs included as .aar files)
T=$PWD/target A=target/aar
for f in $(echo "$1" | tr : '\n' | grep '\.aar$'); do d=$A/$(basename $f .aar); mkdir -p $d; unzip -qo $f -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $T/lib -x 'META-INF/*' 2>/dev/null; done; done
P=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $A/*/AndroidManifest.xml | sort -u | paste -sd:)
mkdir -p $T/r $T/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res \
  $(for r in $A/*/res; do printf -- '-S %s ' $r; done) -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages $P -J $T/r -F $T/res.apk
javac -nowarn -d $T/lib $(find $T/r -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.bravivel.undertale.draw\n' \
  $T/res.apk $PWD/src/main/AndroidManifest.xml > $T/test-classes/com/android/tools/test_config.properties
