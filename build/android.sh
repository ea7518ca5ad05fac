#!/usr/bin/env bash
# Unpacks the AARs Maven copied (classes onto the class path, res/ for aapt), makes R and the
# resource package with aapt, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
unpack() { # aar, classes dir
  local name dir
  name=$(basename "$1" .aar); dir=$T/aar/$name
  if [ ! -d "$dir" ]; then
    python3 - "$1" "$dir" "$2" <<'PY'
import sys, zipfile, io
aar, out, classes = sys.argv[1:]
z = zipfile.ZipFile(aar)
z.extractall(out)
for n in z.namelist():
    if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar")):
        zipfile.ZipFile(io.BytesIO(z.read(n))).extractall(classes)
PY
  fi
  echo "$dir"
}
res=(); pkgs=()
for a in "$T"/aars/*.aar; do
  d=$(unpack "$a" "$T/classes")
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
for a in "$T"/test-aars/*.aar; do [ -e "$a" ] && unpack "$a" "$T/test-classes" >/dev/null; done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages "$extra"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=in.welrotro.cashboss
PROPS
