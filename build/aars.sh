#!/usr/bin/env bash
# Maven 不把 AAR 放进 class path：这里解包 target/aars/ 里的 AAR，classes.jar 解进 target/classes
# （测试用的进 target/test-classes），把各库的 res 修成 aapt v1 能读的样子，再用 aapt 生成
# Robolectric 读取的资源包 target/app.ap_ 和各库的 R 类；应用自己的 R.java 只拿来核对 id。
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
GEN=$T/generated-sources/aapt
rm -rf "$T/aar" "$GEN"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$GEN"
res_args=()
pkgs=()
for scope in main test; do
  out=$T/classes
  [ "$scope" = test ] && out=$T/test-classes
  for f in "$T/aars/$scope"/*.aar; do
    d=$T/aar/$(basename "$f" .aar)
    # test 范围也列出主代码的 AAR，已解过的跳过
    [ -d "$d" ] && continue
    unzip -q -o "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$out"
    done
    [ "$scope" = test ] && continue
    if [ -d "$d/res" ]; then
      # API 30 以上的限定目录引用 API 29 的 framework-res 没有的属性
      find "$d/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
        -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' {} +
      res_args+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
  done
done

aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$T/app.ap_" -J "$GEN" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

# 核对：提交的 R.java 里每个 id 都要和 aapt 分到的一致
ids() {
  awk '/ class [a-z]+ /{ c = $5 } /static int /{ gsub(/[ ;]/, ""); sub(/publicstaticint/, ""); print c "." $0 }' "$1" | sort
}
wrong=$(comm -23 <(ids src/main/java/com/tellera/app/R.java) <(ids "$GEN/com/tellera/app/R.java"))
if [ -n "$wrong" ]; then
  echo "aapt assigned other ids than R.java:" >&2
  echo "$wrong" >&2
  exit 1
fi
rm "$GEN/com/tellera/app/R.java"
