#!/bin/bash
# Run by Maven at generate-sources with the AARs (group:artifact:version) that the app and its
# tests use. Maven puts no AAR on a class path, so this fetches them with maven-dependency-plugin,
# puts their classes into target/classes, packs their resources with the app's by Debian's aapt
# into target/app.ap_ (which Robolectric reads), and compiles the androidx R classes aapt writes.
set -e
mkdir -p target/classes target/gen
{
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>aar</groupId><artifactId>aar</artifactId><version>1</version>'
  echo '<build><plugins><plugin><artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version>'
  echo '<configuration><outputDirectory>aar</outputDirectory><artifactItems>'
  for c in $*; do
    IFS=: read g a v <<< "$c"
    echo "<artifactItem><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type></artifactItem>"
  done
  echo '</artifactItems></configuration></plugin></plugins></build></project>'
} > target/aar.xml
mvn -q -f target/aar.xml dependency:copy
cd target
res=() pkgs=()
for a in aar/*.aar; do
  d=${a%.aar}
  rm -rf $d && unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d classes; done
  if [ -d $d/res ]; then
    # aapt1 reads neither <id name=...> nor the API 31 attribute android:lStar.
    find $d/res -name "*.xml" -exec sed -i -E 's#<id name=#<item type="id" name=#; s#</id>#</item>#; /android:lStar/d' {} +
    res+=(-S $d/res)
  fi
  [ -f $d/R.txt ] && pkgs+=($(sed -nE 's/.*package="([^"]+)".*/\1/p' $d/AndroidManifest.xml))
done
aapt package -f -m -J gen --auto-add-overlay --extra-packages $(IFS=:; echo "${pkgs[*]}") \
  -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F app.ap_
# The handwritten com/alnevik/R.java is compiled instead of aapt's.
rm gen/com/alnevik/R.java
javac -nowarn -d classes $(find gen -name R.java)
