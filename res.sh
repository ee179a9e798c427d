#!/usr/bin/env bash
# Builds target/resources.ap_ (the app's resource table) from the manifest, res/ and assets/
# with Debian's aapt, giving every resource the id that the committed R.java gives it.
set -e
R=src/main/java/com/callavex/game/gajxb/R.java
FW=/usr/share/android-framework-res/framework-res.apk
T=target/aapt
rm -rf $T && mkdir -p $T/first $T/ids/values $T/final
# First run: which resources does res/ define?
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -I $FW -J $T/first --output-text-symbols $T/first
# values/public.xml: each of those names with its id from R.java.
awk 'FNR == NR { if ($4 == "class") t = $5; else if ($5 ~ /=0x7f/) { split($5, a, /[=;]/); id[t "/" a[1]] = a[2] } next }
     FNR == 1 { print "<resources>" }
     $1 == "int" && ($2 "/" $3) in id {
         printf "<public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", $2, $3, id[$2 "/" $3]
         if ($2 == "id") printf "<item type=\"id\" name=\"%s\"/>\n", $3 }
     $1 == "int" && $2 != "styleable" && !(($2 "/" $3) in id) { print "not in R.java: " $2 "/" $3 > "/dev/stderr"; bad = 1 }
     END { print "</resources>"; exit bad }' $R $T/first/R.txt > $T/ids/values/public.xml
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -S $T/ids --auto-add-overlay \
    -A src/main/assets -I $FW -F target/resources.ap_ -J $T/final --output-text-symbols $T/final
