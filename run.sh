#!/usr/bin/env bash
# Starts the game: builds the MIDlet jar and JAD, starts the stand-in server (stubs/) on this
# machine's loopback, then runs the game in MicroEmulator's window; the server stops with it.
# The game's account requests go to the stand-in through the JVM's HTTP proxy setting.
set -eu
cd "$(dirname "$0")"
HTTP_PORT=${HTTP_PORT:-18080}
GAME_PORT=${GAME_PORT:-18081}
mvn -B -q package -DskipTests -DlocalServer="Local,127.0.0.1,$GAME_PORT,1"
mvn -B -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt
CP=$(cat target/classpath.txt)
java -cp target/test-classes StubServer "$HTTP_PORT" "$GAME_PORT" &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
# The MIDlet is named with the JAD's properties so that it starts at once (a JAD URL alone opens
# MicroEmulator's launcher list first); --quit closes the window when the game exits.
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$HTTP_PORT" -cp "device:$CP" org.microemu.app.Main \
  --device org/microemu/device/default/game.xml --quit \
  --appclasspath target/game.jar --propertiesjad target/game.jad GameMidlet
