#!/usr/bin/env bash
# Builds the MIDlet suite, starts the upload server's stand-in (stubs/UploadServer.java) on this
# machine, and starts the game in MicroEmulator's window with the upload host pointed at it.
set -e
cd "$(dirname "$0")"
port="${UPLOAD_PORT:-8080}"
mvn -q -DskipTests package dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt
java stubs/UploadServer.java "$port" &
server=$!
trap 'kill $server' EXIT
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" \
    -cp "$(cat target/classpath.txt):target/strategy-game-1.0.jar" \
    org.microemu.app.Main --resizableDevice 240 320 SMIDlet
