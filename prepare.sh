# Unpacks the AARs, runs aapt (R classes), writes Robolectric's test_config.properties.
set -e
T=target; rm -rf $T/aarx $T/generated-sources/r; mkdir -p $T/aarx $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
res=(); pk=()
for a in $T/aar/*.aar; do n=$(basename $a .aar); d=$T/aarx/$n; unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes -x 'META-INF/*'
  if [ -d $d/res ] && [ -n "$(ls -A $d/res)" ]; then res+=(-S $d/res); p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1); pk+=($p); fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages $(IFS=:; echo "${pk[*]}")
rm -f $T/generated-sources/r/com/eldefen/control/Manifest.java  # src/main/java holds Manifest.java
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.eldefen.control
P
