#!/usr/bin/env bash
# Runs in generate-sources: unpacks the AARs that Maven copied to target/aar, puts their classes on the
# class path (target/classes), and links the app's and the AARs' resources with Debian's aapt2 into
# target/resources.ap_, keeping the ids of src/main/java/ir/telvilia/app/R.java.
set -euo pipefail
T=target
GEN=$T/generated-sources/r
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$GEN" "$T/lstar"
mkdir -p "$T/classes" "$T/test-classes" "$GEN" "$T/lstar/res/values"
libs=()
for aar in "$T"/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"
  done
  libs+=(--extra-packages "$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  if [ -d "$dir/res" ]; then
    # framework-res.apk is API 29: folders qualified -v30 and above can't link against it.
    find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
    aapt2 compile --dir "$dir/res" -o "$dir/res.zip"
    libs+=(-R "$dir/res.zip")
  fi
done

# Robolectric needs the classes of androidx.test's AARs on the test class path.
for aar in "$T"/test-aar/*.aar; do
  unzip -qo "$aar" classes.jar -d "${aar%.aar}" && unzip -qo "${aar%.aar}/classes.jar" -d "$T/test-classes"
done

# core 1.7+ refers to android:attr/lStar (API 31), which framework-res.apk lacks.
echo '<manifest package="android"/>' > "$T/lstar/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > "$T/lstar/res/values/lstar.xml"
aapt2 compile --dir "$T/lstar/res" -o "$T/lstar/res.zip"
aapt2 link -I "$FRAMEWORK" --manifest "$T/lstar/AndroidManifest.xml" "$T/lstar/res.zip" -o "$T/lstar/lstar.apk"

# The app's R.java is the one source of its ids.
awk '/static final class/ { type = $5 }
     /public static int/ { name = $4; if (type == "style") gsub("_", ".", name); sub(";", "", $6)
                           printf "ir.telvilia.app:%s/%s = 0x%08x\n", type, name, $6 }' \
  src/main/java/ir/telvilia/app/R.java > "$T/stable-ids.txt"

aapt2 compile --dir src/main/res -o "$T/app-res.zip"
aapt2 link -I "$FRAMEWORK" -I "$T/lstar/lstar.apk" --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay --no-version-vectors --stable-ids "$T/stable-ids.txt" --java "$GEN" \
  "${libs[@]}" -R "$T/app-res.zip" -o "$T/resources.ap_"
rm "$GEN/ir/telvilia/app/R.java"
