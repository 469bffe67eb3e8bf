#!/usr/bin/env bash
# Starts the game: builds the MIDlet jar and JAD, then runs them in MicroEmulator's window.
set -eu
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
CP=$(mvn -B -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=/dev/stdout)
exec java -cp "device:$CP" org.microemu.app.Main --device org/microemu/device/default/game.xml "file://$PWD/target/game.jad"
