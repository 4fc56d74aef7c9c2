# Run by Maven: unpacks the libraries of androidx.txt; aapt links the resources into target/app.apk.
set -e
t=target/aars
if [ ! -d $t/target ]; then
  mkdir -p $t
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>'
    while IFS=: read g as v p; do for a in $(echo $as | tr , ' '); do
      echo "<dependency><groupId>androidx.$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${p:-aar}</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done; done < androidx.txt
    echo '</dependencies></project>'; } > $t/pom.xml
  mvn -q -f $t/pom.xml org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies
fi
S= P=
for f in $t/target/dependency/*; do
  d=$t/$(basename $f); j=$d/classes.jar
  unzip -qo $f -d $d; [ -f $j ] || j=$f
  unzip -qo $j -d target/classes
  [ -d $d/res ] && S="$S -S $d/res"
  [ -f $d/AndroidManifest.xml ] && P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
rm -rf target/classes/module-info.class target/classes/META-INF/versions
# aapt knows API 29's framework only
find $t -path '*/res/values*' -name '*.xml' | xargs sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d'
sed /dataExtractionRules/d src/main/AndroidManifest.xml > target/AndroidManifest.xml
mkdir -p target/gen
aapt package -f -m --auto-add-overlay --non-constant-id -M target/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J target/gen --extra-packages ${P#:} -F target/app.apk
rm target/gen/com/garnolia/garnolia/R.java
javac -d target/classes $(find target/gen -name R.java)
