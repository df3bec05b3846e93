#!/bin/sh
# Builds the MIDlet and starts it in a MicroEmulator window on a 240x320 touch screen.
# The phone's own files live in ./phone (or $PHONE): record stores, the memory card with
# drives c: and e:, and sms-outbox.txt, where the SMS stand-in records each sent message.
set -e
cd "$(dirname "$0")"
mvn -q -B package -DskipTests dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/classpath.txt
PHONE="${PHONE:-$PWD/phone}"
mkdir -p "$PHONE/.microemulator/filesystem/c:" "$PHONE/.microemulator/filesystem/e:"
exec java -Duser.home="$PHONE" -Dsms.outbox="$PHONE/sms-outbox.txt" \
    -cp "target/classes:$(cat target/classpath.txt)" org.microemu.app.Main \
    --usesystemclassloader --resizableDevice 240 320 --impl org.microemu.cldc.file.FileSystem \
    prilavel.com.Porseman
