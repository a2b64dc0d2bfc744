#!/usr/bin/env bash
# The Android half of the Maven build (run by maven-antrun in generate-sources):
# AAR classes onto target/classes, R and the resources file from Debian's aapt, the AIDL
# interfaces from Debian's aidl, the voice engine stand-in (stubs/native) as libnative-lib.so,
# and the TLS certificate and hosts file that point the stand-in servers' names at this machine.
set -euo pipefail
framework_res="$1"
t=target
rm -rf "$t/aar" "$t/generated-sources/r" "$t/generated-sources/aidl"
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r" "$t/generated-sources/aidl" "$t/native" "$t/tls"

res_args=()
packages=()
for aar in "$t"/aars/*.aar; do
    dir="$t/aar/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$t/classes"
    for jar in "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$t/classes"
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 rejects <id name="x"/>, which lifecycle and savedstate write.
        find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -A src/main/assets -I "$framework_res" -J "$t/generated-sources/r" -F "$t/app.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

aidl_dir=src/main/aidl/com/jaltatia/vantage/avenger/service
aidl --lang=java -Isrc/main/aidl -Ibuild/aidl-import -o "$t/generated-sources/aidl" \
    "$aidl_dir/IAvengerManager.aidl" "$aidl_dir/ICardCallback.aidl" "$aidl_dir/IAlarmCallback.aidl"

java_home="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$t/native/libnative-lib.so" stubs/native/native-lib.c

if [ ! -f "$t/tls/trust.p12" ]; then
    names="localhost api.amazon.com downloads.vendor.example accounts.vendor.example"
    keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
        -ext "SAN=dns:${names// /,dns:}" -keystore "$t/tls/server.p12" -storetype PKCS12 \
        -storepass standin -keypass standin
    keytool -exportcert -alias standin -keystore "$t/tls/server.p12" -storepass standin -file "$t/tls/standin.cer"
    keytool -importcert -noprompt -alias standin -file "$t/tls/standin.cer" -keystore "$t/tls/trust.p12" \
        -storetype PKCS12 -storepass standin
    echo "127.0.0.1 $names" > "$t/tls/hosts"
fi
