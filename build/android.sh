#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs into target/classes, compiles the resources with
# Debian's aapt, checks aapt's ids against the hand-written R.java, writes Robolectric's test config
# and makes the stand-in server's self-signed key for localhost. Argument: the key store's path.
set -euo pipefail
T=target; U=$T/unpacked; GEN=$T/generated-sources/r
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$U" "$GEN"; mkdir -p "$U" "$GEN" $T/classes $T/test-classes/com/android/tools

res=(); pkgs=()
for aar in $T/aars/*.aar; do
  d=$U/$(basename "$aar" .aar); unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  if [ -d "$d/res" ]; then
    # aapt v1 reads none of these aapt2 forms: rewrite them.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's/(<attr[^>]*name="android:[^"]*")[^>]*format="[^"]*"/\1/g; s/(<attr) format="[^"]*"([^>]*name="android:)/\1\2/g' {} +
    find "$d/res" -name '*.xml' -path '*layout*' -exec sed -i 's/"@id\//"@+id\//g' {} +
    res+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
rm -rf $T/aars

aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I $FW \
  -F $T/resources.ap_ -m -J "$GEN" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

# The app's R.java is the hand-written one: every id it gives that res defines must be aapt's too.
ids() { awk '/class [a-z_]+ /{c=$0; sub(/.*class /,"",c); sub(/ .*/,"",c)}
  /static (final )?int [A-Za-z_0-9]+ *= *0x/{n=$0; sub(/.*static (final )?int /,"",n); v=n; sub(/ *=.*/,"",n); sub(/.*= */,"",v); sub(/;.*/,"",v); print c"."n" "v}' "$1" | sort; }
ids src/main/java/com/valtevia/jarvis/R.java >$T/r-hand.txt
ids $GEN/com/valtevia/jarvis/R.java >$T/r-aapt.txt
drift=$(join $T/r-hand.txt $T/r-aapt.txt | awk '$2 != $3')
[ -z "$drift" ] || { echo "aapt's ids differ from R.java's (pin them in res/values/public.xml):"; echo "$drift"; exit 1; }
rm $GEN/com/valtevia/jarvis/R.java

cat >$T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.valtevia.jarvis
P

[ -f "$1" ] || keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
  -ext SAN=dns:localhost -keystore "$1" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
