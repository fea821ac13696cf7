#!/usr/bin/env bash
# Copies src/main/java into $2, leaving out the files listed in tools/excluded-sources.txt
# (one path a line, relative to src/main/java; '#' starts a comment).
set -euo pipefail
base=$1 out=$2
src=$base/src/main/java
rm -rf "$out"; mkdir -p "$out"
excluded=$(mktemp)
sed -e 's/#.*//' -e 's/[[:space:]]*$//' -e '/^$/d' "$base/tools/excluded-sources.txt" | sort > "$excluded"
(cd "$src" && find . -type f \( -name '*.kt' -o -name '*.java' \) | sed 's#^\./##' | sort) \
  | comm -23 - "$excluded" | (cd "$src" && xargs -r cp --parents -t "$out")
echo "include-sources: $(find "$out" -type f | wc -l) files, $(wc -l < "$excluded") left out"
rm -f "$excluded"
