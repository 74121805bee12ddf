#!/usr/bin/env bash
# Run by Maven in generate-sources (exec-maven-plugin, see pom.xml) from the module directory.
# In:  target/aar/{compile,runtime,test}/*.aar, copied there by dependency:copy-dependencies.
# Out: - the AARs' classes in target/classes (test-scope AARs: target/test-classes), since Maven
#        puts no AAR on a class path;
#      - R.java for the app and for each AAR package in target/generated-sources/r;
#      - target/resources.ap_ (compiled resources + manifest) for Robolectric.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk   # Debian package android-framework-res (API 29)
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r"
res=() pkgs=()
for aar in "$T"/aar/*/*.aar; do
  name=$(basename "$aar" .aar)
  d="$T/aar-unpacked/$name"
  if [ ! "$d/.stamp" -nt "$aar" ]; then
    rm -rf "$d" && mkdir -p "$d" && (cd "$d" && jar xf "$OLDPWD/$aar")
    # aapt 1 predates two things in today's AARs: the <id name=".."/> shorthand, and
    # android:lStar (API 31, absent from the API 29 framework-res). Rewrite both.
    [ -d "$d/res" ] && find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr format="float" name="android_lStar"/>#g' {} +
    touch "$d/.stamp"
  fi
  case "$aar" in "$T"/aar/test/*) out="$T/test-classes" ;; *) out="$T/classes" ;; esac
  if [ -f "$d/classes.jar" ] && [ ! -e "$out/META-INF/aar-$name.stamp" ]; then
    (cd "$out" && jar xf "$OLDPWD/$d/classes.jar")
    mkdir -p "$out/META-INF" && touch "$out/META-INF/aar-$name.stamp"
  fi
  [ "$out" = "$T/classes" ] || continue          # test-scope AARs: classes only
  [ -d "$d/res" ] && res+=(-S "$d/res")
  # Library code reads its own R class (androidx.fragment.R, ...): aapt writes one for each AAR
  # that declares resources (non-empty R.txt), with the merged ids.
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  ${extra:+--extra-packages "$extra"}
