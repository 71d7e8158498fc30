# Compiles the app's res/ with every AAR's res/ (copied by Maven into target/aar) through
# Debian's aapt into R.java and a resource apk, puts the AARs' classes on the class path, and
# tells Robolectric where the manifest and the apk are.
set -e
cd target
res=() packages=com.seltero.dailyprinciples
for aar in aar/*.aar; do
    unzip -qo $aar -d ${aar%.aar}
    aar=${aar%.aar}
    [ -d $aar/res ] && res+=(-S $aar/res)
    packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $aar/AndroidManifest.xml)
    unzip -qo $aar/classes.jar -d classes
done
mkdir -p r classes/com/android/tools
aapt package -f --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages $packages -m -J r -F app.apk
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.seltero.dailyprinciples\n' \
    $(realpath ../src/main/AndroidManifest.xml) $PWD/app.apk > classes/com/android/tools/test_config.properties
