#!/bin/bash
# Stand-in Android SDK: Debian's build-tools, Maven Central's stub android.jar + JDK java/.
set -e
cd "$(dirname "$0")"
sdk=$PWD/build/sdk
p=$sdk/platforms/android-16
mkdir -p $sdk/build-tools $p
ln -sfn /usr/lib/android-sdk/build-tools/debian $sdk/build-tools/29.0.3
mvn -q dependency:copy -Dartifact=com.google.android:android:4.1.1.4 -Dmdep.stripVersion -DoutputDirectory=$p
jimage extract --include 'regex:/java\.base/java/.*' --dir $sdk/jdk $(dirname $(readlink -f $(which java)))/../lib/modules
jar uf $p/android.jar -C $sdk/jdk/java.base java
printf 'Pkg.Revision=5\nAndroidVersion.ApiLevel=16\n' > $p/source.properties
printf 'ro.build.version.sdk=16\nro.build.version.release=4.1.2\n' > $p/build.prop
echo "sdk.dir=$sdk" > local.properties
