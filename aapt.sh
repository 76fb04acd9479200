#!/bin/sh
# Android build steps Maven lacks. pom.xml runs this in generate-sources, after
# maven-dependency-plugin has copied every aar dependency to target/aar/<scope>/.
#  1. each aar's classes.jar + libs/*.jar -> target/classes (test-scope aars -> target/test-classes)
#  2. the aars' res/ + src/main/res -> target/resources.ap_ (aapt v1), and R.java for
#     the app and for every library package -> target/generated-sources/r
#  3. com/android/tools/test_config.properties, which points Robolectric at 2.
set -e
FW=/usr/share/android-framework-res/framework-res.apk
[ -x /usr/bin/aapt ] && [ -x /usr/bin/unzip ] && [ -f $FW ] ||
  { apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip; }
T=$PWD/target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/fw/res/values

for a in $T/aar/*/*.aar; do
  d=${a%.aar}; rm -rf $d; unzip -qo $a -d $d
  case $a in */aar/test/*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  for j in $d/classes.jar $d/libs/*.jar; do
    [ -f $j ] && unzip -qo $j -d $out
  done
done

# Android 10's framework-res lacks android:attr/lStar (API 31), which androidx.core >= 1.7
# names in res/values: a stub "android" package gives aapt that attr at its real id.
cat > $T/fw/AndroidManifest.xml <<'EOF'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
EOF
cat > $T/fw/res/values/public.xml <<'EOF'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
aapt package -f -x -M $T/fw/AndroidManifest.xml -S $T/fw/res -F $T/fw/stub.apk

S= P=
for d in $T/aar/compile/*/ $T/aar/runtime/*/; do
  [ -d $d/res ] || continue
  rm -rf $d/res/*-v3[0-9]   # API 30+ folders need framework resources Android 10 lacks
  # aapt2-only syntax -> aapt v1: <macro> (expanded, then dropped), <id>, format= on
  # android: attrs, forward @id/ references, fraction <dimen>s
  { printf '%s\n' '/<macro /d; s#<id name=#<item type="id" name=#; s#<attr format="[^"]*" name="android:#<attr name="android:#g; s#"@id/#"@+id/#g; s#<dimen name="\([^"]*\)">\([0-9.]*%\)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#'
    sed -n 's#.*<macro name="\([^"]*\)">\([^<]*\)</macro>.*#s|@macro/\1\\b|\2|g#p' $d/res/values/*.xml 2>/dev/null
  } > $T/fix.sed
  find $d/res -name '*.xml' -exec sed -i -f $T/fix.sed {} +
  S="$S -S $d/res"
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -n1)"
done

# the app's res first: it wins over the libraries'
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I $FW -I $T/fw/stub.apk -S src/main/res $S \
  -J $T/generated-sources/r -F $T/resources.ap_ \
  2> $T/aapt.log || { cat $T/aapt.log; exit 1; }   # on success it holds only the stub's lookup warnings
# each library's R is a thin subclass of the app's R (the JVM finds inherited static fields)
R=$T/generated-sources/r/com/quavitia/app/R.java
sed -i 's/public static final class/public static class/' $R
for p in $(echo ${P#:} | tr : ' '); do
  f=$T/generated-sources/r/$(echo $p | tr . /)/R.java; mkdir -p ${f%/R.java}
  { echo "package $p; public final class R {"
    sed -n 's/^    public static class \([a-z]*\) {$/public static class \1 extends com.quavitia.app.R.\1 {}/p' $R; echo "}"; } > $f
done

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.quavitia.app
EOF
