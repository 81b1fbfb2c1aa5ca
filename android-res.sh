#!/usr/bin/env bash
# Android resource step for a plain-Maven build (run by exec-maven-plugin in generate-sources).
#  - unzips every AAR copied by maven-dependency-plugin; puts classes.jar (+ libs/*.jar) contents into
#    target/classes (main AARs) or target/test-classes (test-only AARs), which are on every class path
#  - runs aapt (v1) once: resources.ap_ for Robolectric + R.java for the app and every library package
#  - compiles the R classes into target/classes
#  - writes com/android/tools/test_config.properties for Robolectric (4.18.1 reads android_merged_manifest,
#    android_resource_apk and android_custom_package; assets go inside resources.ap_ via aapt -A)
set -euo pipefail
BASE=$1
TARGET=$2
APP_PKG=com.example.sj.aobo.beginnerappasversion
FW=${ANDROID_LINK_FW:-/usr/share/android-framework-res/framework-res.apk}
A=$TARGET/android
RSRC=$A/r-src

rm -rf "$A/aar" "$A/assets" "$RSRC" "$A/resources.ap_"
mkdir -p "$A/aar" "$A/assets" "$RSRC" "$TARGET/classes" "$TARGET/test-classes/com/android/tools"

# aapt -I wants an APK-like zip; the Maven step leaves resources.arsc + AndroidManifest.xml in a folder
if [ -d "$FW" ]; then
  (cd "$FW" && rm -f ../link-fw.apk && zip -q -0 ../link-fw.apk resources.arsc AndroidManifest.xml)
  FW=$(dirname "$FW")/link-fw.apk
fi

unpack_classes() { # aar-dir dest
  local d=$1 dest=$2 j
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -q -o "$j" -d "$dest"
  done
  rm -rf "$dest/META-INF/MANIFEST.MF" "$dest/module-info.class" "$dest/META-INF/versions"
}


# AAR resources are written for aapt2; rewrite the aapt2-only forms met so far into their aapt v1
# equivalents (same meaning): <id name=X/> -> <item type="id" name=X/>; format="..." on an android: attr
# inside a declare-styleable is dropped; <macro> definitions are inlined at each @macro/ use, as aapt2 does;
# in layouts a forward @id/X (aapt2 allows it) becomes @+id/X; a <dimen> holding a % becomes
# <item type="dimen" format="fraction">.
fix_res() {
  find "$1" -name '*.xml' -print0 | xargs -0 perl -e '
    my (%m, %text);
    for my $f (@ARGV) { local $/; open my $h, "<", $f or die; $text{$f} = <$h>;
      $m{$1} = $2 while $text{$f} =~ m{<macro name="([^"]+)">([^<]*)</macro>}g; }
    for my $f (@ARGV) { my $t = $text{$f};
      $t =~ s{[ \t]*<macro name="[^"]+">[^<]*</macro>\n?}{}g;
      $t =~ s{\@macro/([\w.]+)}{ exists $m{$1} ? $m{$1} : die "undefined macro $1 in $f\n" }ge;
      $t =~ s{<id name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
      $t =~ s{<attr format="[^"]*" name="(android:[^"]+)"}{<attr name="$1"}g;
      $t =~ s{<attr name="(android:[^"]+)" format="[^"]*"}{<attr name="$1"}g;
      $t =~ s{="\@id/}{="\@+id/}g if $f !~ m{/values[^/]*/};
      $t =~ s{<dimen name="([^"]+)">([^<]*%)</dimen>}{<item name="$1" type="dimen" format="fraction">$2</item>}g;
      if ($t ne $text{$f}) { open my $h, ">", $f or die; print $h $t; close $h; } }'
}

res_args=(-S "$BASE/src/main/res")
pkgs=()
[ -d "$BASE/src/main/assets" ] && cp -r "$BASE/src/main/assets/." "$A/assets/"
for aar in "$TARGET"/aar/main/*.aar; do
  d=$A/aar/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  unpack_classes "$d" "$TARGET/classes"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then fix_res "$d/res"; res_args+=(-S "$d/res"); fi
  if [ -d "$d/assets" ]; then cp -r "$d/assets/." "$A/assets/"; fi
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  if [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ]; then pkgs+=("$pkg"); fi
done
for aar in "$TARGET"/aar/test/*.aar; do        # test-only AARs (androidx.test:monitor, ...)
  [ -f "$TARGET/aar/main/$(basename "$aar")" ] && continue
  d=$A/aar/test-$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  unpack_classes "$d" "$TARGET/test-classes"
done

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" "${res_args[@]}" -A "$A/assets" -I "$FW" \
  -J "$RSRC" --extra-packages "$extra" -F "$A/resources.ap_"

javac -nowarn --release 11 -d "$TARGET/classes" $(find "$RSRC" -name R.java)

cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$A/resources.ap_
android_custom_package=$APP_PKG
EOF
