#!/usr/bin/env bash
# The res/ of every unpacked AAR ($1/*/res) merged into one folder ($2) for Debian's aapt 1, as an app's build
# merges them: files under values*/ renamed per library, the other files copied as they are.
set -e
shopt -s nullglob
rm -rf "$2"
for res in "$1"/*/res; do
  lib=$(basename "$(dirname "$res")")
  for dir in "$res"/*/; do
    kind=$(basename "$dir")
    mkdir -p "$2/$kind"
    for f in "$dir"*; do
      case $kind in
        values*) cp "$f" "$2/$kind/$lib-$(basename "$f")" ;;
        *) [ -e "$2/$kind/$(basename "$f")" ] || cp "$f" "$2/$kind/" ;;
      esac
    done
  done
done
# aapt 1 takes no <id> tag in values, and Debian's framework-res lacks android:lStar (API 31)
sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' -e '/<attr name="android:lStar"\/>/d' "$2"/values*/*.xml
