#!/usr/bin/env bash
# Maven puts no AAR on a class path: this unpacks each AAR that copy-dependencies put in target/aars,
# puts its classes (and its libs/*.jar) into target/classes, compiles src/main/aidl, and runs aapt once
# over the app's and the AARs' resources to make every R class and the resource package Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/generated-sources/aidl" "$T/aar-x"
res=()
pkgs=(com.welbelor.mocaa com.brirara.gameweb com.zenranex.videoviewsdk)
for aar in "$T"/aars/*.aar; do
  d="$T/aar-x/$(basename "$aar" .aar)"
  if [ ! -d "$d" ]; then
    unzip -qo "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$T/classes" -x 'META-INF/*' >/dev/null 2>&1 || true; fi
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes" -x 'META-INF/*' >/dev/null 2>&1 || true; done
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # AndroidX repeats the support library's resources with other formats; its R classes
    # are still generated (below) from the support library's same-named resources.
    case "$(basename "$d")" in androidx.*) ;; *) res+=(-S "$d/res") ;; esac
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done

# The in-app billing AIDL: aidl needs Bundle declared as a parcelable.
if [ -d src/main/aidl ]; then
  mkdir -p "$T/aidl-inc/android/os"
  echo 'package android.os; parcelable Bundle;' > "$T/aidl-inc/android/os/Bundle.aidl"
  find src/main/aidl -name '*.aidl' | while read -r f; do
    aidl -Isrc/main/aidl -I"$T/aidl-inc" -o"$T/generated-sources/aidl" "$f"
  done
fi

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/app.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.welbelor.mt.google
PROPS

# The hosts file the test JVM is given (a copy: the stand-in server may point it at another loopback
# address when a second test JVM on this machine already serves 127.0.0.1).
cp stubs/hosts "$T/hosts"

# The stand-in server's certificate (stubs/standin/PlatformServer) for every host name in stubs/hosts,
# and the trust store the test JVM is given (-Djavax.net.ssl.trustStore).
if [ ! -f "$T/standin-server.p12" ] || [ stubs/hosts -nt "$T/standin-server.p12" ]; then
  rm -f "$T/standin-server.p12" "$T/standin-trust.p12" "$T/standin.crt"
  san=$(awk '!/^#/ && NF==2 {printf "%sdns:%s", (n++ ? "," : ""), $2}' stubs/hosts)
  keytool -genkeypair -keystore "$T/standin-server.p12" -storetype PKCS12 -storepass changeit -keypass changeit \
    -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stand-in server" -ext "SAN=$san" >/dev/null 2>&1
  keytool -exportcert -keystore "$T/standin-server.p12" -storepass changeit -alias server -file "$T/standin.crt" >/dev/null 2>&1
  keytool -importcert -noprompt -keystore "$T/standin-trust.p12" -storetype PKCS12 -storepass changeit \
    -alias server -file "$T/standin.crt" >/dev/null 2>&1
fi
