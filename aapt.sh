# Run by Maven (generate-sources): unpacks the AARs that target/aar holds, puts their classes into
# target/classes and compiles the app's resources with theirs, making R (target/r) and the
# resource apk that Robolectric loads.
set -e
cd target
res=() pkgs=()
mkdir -p r classes/com/android/tools
for a in aar/*.aar; do
  d=${a%.aar}
  rm -rf $d && mkdir $d && (cd $d && jar xf ../../$a)
  (cd classes && jar xf ../$d/classes.jar)
  [ -n "$(ls $d/res 2>/dev/null)" ] || continue
  sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/' $d/res/values/values.xml
  res+=(-S $d/res) pkgs+=($(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2))
done
IFS=:
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res ${res[@]} \
  -A ../src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J r \
  --extra-packages "${pkgs[*]}" -F resources.ap_
cat > classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$(dirname $PWD)/src/main/AndroidManifest.xml
android_resource_apk=$PWD/resources.ap_
android_custom_package=com.mellavan.app
P
