#!/usr/bin/env bash
# The resource step, run by Maven at generate-sources: unpacks every AAR that Maven resolved,
# puts its classes on the class path (target/classes, or target/test-classes for test-only ones),
# and has Debian's aapt compile the app's res with every library's res into target/resources.ap_,
# generating R for the app and every library package into target/generated-sources/r.
set -euo pipefail
cd "$(dirname "$0")"
t=target
main=$(tr ':' '\n' < $t/aar-main.txt)
test=$(tr ':' '\n' < $t/aar-test.txt)
mkdir -p $t/classes $t/test-classes $t/generated-sources/r
res=() pkgs=()
for aar in $test; do
  d=$t/aar/$(basename "$aar" .aar)
  rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  dest=$t/test-classes
  if grep -qxF "$aar" <<<"$main"; then dest=$t/classes; fi
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $dest
  done
  [ $dest = $t/classes ] || continue
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then
    # aapt 10 reads neither <id name=".."/>, nor format= on android: attrs of a styleable,
    # nor a forward "@id/" reference in a layout
    find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res+=(-S "$d/res")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx com.alleria.kidscare | paste -sd:)
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -F $t/resources.ap_ -m -J $t/generated-sources/r
