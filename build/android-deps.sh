#!/usr/bin/env bash
# Puts the Android libraries of the pom's android.deps on the class paths, as Gradle would:
# resolves their tree from the POMs (highest version wins), downloads the closure, unpacks each
# jar and each AAR's classes into target/classes (test-only ones into target/test-classes), then
# makes R and target/resources.ap_ from src/main/res and the AARs' res with Debian's aapt.
set -euo pipefail
T=target/android M=$2
stamp=$(echo "$1"; cat pom.xml "$0" src/main/AndroidManifest.xml $(find src/main/res -type f | sort) | md5sum)
[ -f target/resources.ap_ ] && [ "$(cat $T/stamp 2>/dev/null)" = "$stamp" ] && exit 0
rm -rf $T; mkdir -p $T/aar $T/gen target/classes target/test-classes
dep() { echo "<dependency><groupId>$1</groupId><artifactId>$2</artifactId>${3:+<version>$3</version>}${4:+<scope>$4</scope>}${5:+<type>$5</type>}${6:-}</dependency>"; }
pom() { echo "<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version>
<dependencyManagement><dependencies>$2</dependencies></dependencyManagement><dependencies>$3</dependencies></project>" > $T/$1; }
mvn() { command mvn -q -B -f $T/$1 org.apache.maven.plugins:maven-dependency-plugin:3.8.1:$2 "${@:3}"; }
mgmt= deps=
for e in $1; do IFS=: read -r g a v s <<< "$e"
  case $s in
    pin) mgmt+=$(dep $g $a $v "" jar)$(dep $g $a $v "" aar) ;;
    bom) mgmt+=$(dep $g $a $v import pom) ;;
    *) deps+=$(dep $g $a "$v" "$s") ;;
  esac
done
pom tree.xml "$mgmt" "$deps"
mvn tree.xml tree -Dverbose -DoutputFile=$PWD/$T/tree.txt
# g a version scope: the highest version seen; test scope where every path to it is test scope.
grep -oE '[[:alnum:]_.-]+:[[:alnum:]_.-]+:[a-z-]+:[^: ]+:(compile|runtime|test|provided)' $T/tree.txt |
  awk -F: '{print $1":"$2, $4, $5}' | sort -k1,1 -k2,2V |
  awk '{v[$1]=$2; if ($3!="test") c[$1]=1} END {for (k in v) {split(k,p,":"); print p[1], p[2], v[k], (k in c ? "compile" : "test")}}' > $T/closure
flat=
while read -r g a v s; do
  t=$(grep -oPm1 '(?<=<packaging>)[^<]+' "$M/${g//.//}/$a/$v/$a-$v.pom" 2>/dev/null || echo jar)
  case $t in pom) continue ;; aar) ;; *) t=jar ;; esac
  echo "$g $a $v $s $t" >> $T/artifacts
  flat+=$(dep $g $a $v "" $t "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>")
done < $T/closure
pom flat.xml "" "$flat"
mvn flat.xml resolve
res=() pkgs=()
while read -r g a v s t; do
  f=$M/${g//.//}/$a/$v/$a-$v.$t out=target/classes
  [ $s = test ] && out=target/test-classes
  if [ $t = aar ]; then
    d=$T/aar/$g.$a; unzip -qo "$f" -d $d
    for j in $d/classes.jar $d/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
    [ -d $d/res ] && res+=(-S $d/res)
    pkgs+=($(grep -oPm1 '(?<=package=")[^"]+' $d/AndroidManifest.xml))
  else unzip -qo "$f" -d $out
  fi
done < $T/artifacts
find target/classes target/test-classes -name module-info.class -delete
# aapt 1 knows neither <id name=".."/> nor API 31's android:lStar (see README).
grep -rlE '<id name=|android:lStar' $T/aar/*/res | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g; s#<attr name="android:lStar"\s*/>##g'
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/gen -F target/resources.ap_ \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx com.tortavo.owner | paste -sd:)"
find $T/gen -name R.java > $T/r-files
xargs sed -i -E 's/(int ColorStateListItem_lStar *=[^;]*;)/\1 public static final int ColorStateListItem_android_lStar = ColorStateListItem_lStar;/' < $T/r-files
javac -nowarn -encoding UTF-8 -d target/classes @$T/r-files
echo "$stamp" > $T/stamp
