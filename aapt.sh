#!/usr/bin/env bash
# Run by maven-antrun-plugin with the AARs: puts their classes into target/classes, links all resources with
# Debian's aapt into target/resources.ap_ and compiles the R classes.
set -e
top=$PWD
rm -rf target/aar target/r
mkdir -p target/r target/classes
res=(-S src/main/res)
packages=()
for aar in "$@"; do
    dir=$top/target/aar/$(basename "$aar" .aar)
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    if [ -f "$dir/classes.jar" ]; then (cd target/classes && jar xf "$dir/classes.jar"); fi
    if [ -d "$dir/res" ]; then
        # aapt1 takes no <id> tag in values files
        find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$dir/res")
    fi
    packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -J target/r -F target/resources.ap_ \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
javac -nowarn -d target/classes $(find target/r -name '*.java')
