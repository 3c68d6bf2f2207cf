#!/bin/bash
# Packages the app's resources with Capacitor's and the AARs' (aapt v1), makes the library R
# classes, puts the AARs' classes where javac and surefire see them, writes Robolectric's
# test_config.properties and makes the certificate that the stand-ins in stubs/ serve.
set -e
capacitor=$1 t=target
rm -rf $t/aar $t/assets $t/generated-sources/r
mkdir -p $t/aar $t/assets $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=(-S src/main/res -S "$capacitor/res") packages=com.getcapacitor.android
for aar in $t/aars/*.aar; do
  dir=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes; done
  if [ -d "$dir/res" ]; then
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "$dir/res") packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  fi
done
cp -r src/main/assets/. $t/assets/ && cp "$capacitor/assets/native-bridge.js" $t/assets/
aapt package -f --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A $t/assets \
  --extra-packages "$packages" -m -J $t/generated-sources/r -F $t/resources.ap_
rm $t/generated-sources/r/es/galnotor/reservas/R.java
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=es.galnotor.reservas
PROPS
if [ ! -f $t/trust.p12 ]; then
  keytool -genkeypair -keystore $t/hosts.p12 -storetype PKCS12 -storepass changeit -alias hosts -keyalg RSA \
    -keysize 2048 -validity 3650 -dname CN=bookings.example -ext SAN=dns:bookings.example,dns:esp.radikalplayers.com
  keytool -exportcert -keystore $t/hosts.p12 -storepass changeit -alias hosts -file $t/hosts.cer
  keytool -importcert -noprompt -keystore $t/trust.p12 -storetype PKCS12 -storepass changeit -alias hosts -file $t/hosts.cer
fi
