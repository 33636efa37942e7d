# Links the app's resources with the AARs' by Debian's aapt (the app keeps its hand-written R.java),
# unpacks the AARs' classes into target/classes and points Robolectric at the linked resources.
set -e
t=$PWD/target; rm -rf $t/aar $t/gen; mkdir -p $t/aar $t/gen $t/classes $t/assets $t/test-classes/com/android/tools
res=(); pk=()
for a in $t/aars/*.aar; do
  d=$t/aar/$(basename $a .aar); unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $t/classes -x 'META-INF/*'
  # aapt 1 knows no <id> tag: the same id as an <item>
  [ -f $d/res/values/values.xml ] && sed -i 's/<id name=/<item type="id" name=/' $d/res/values/values.xml
  [ -n "$(ls -A $d/res 2>/dev/null)" ] && res+=(-S $d/res) && pk+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
done
aapt package -f -m --auto-add-overlay --extra-packages $(IFS=:; echo "${pk[*]}") -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk -J $t/gen -F $t/app.apk
rm $t/gen/ru/talnelia/recorder/R.java
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$t/app.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_custom_package=ru.talnelia.recorder
P
