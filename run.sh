#!/usr/bin/env bash
# Starts Light Drawer: builds it, starts the suit stand-in of stubs/, then runs com.lb.ltdrawer.Main
# with JavaFX on the module path.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
DEPS=$(cat target/classpath.txt)
FX=$(tr ':' '\n' <<<"$DEPS" | grep '/org/openjfx/' | grep -- '-linux' | paste -sd:)
CP=target/classes:target/test-classes:$(tr ':' '\n' <<<"$DEPS" | grep -v '/org/openjfx/' | paste -sd:)
# without a sound card the audio plays into the null sink of a PulseAudio server, started here if none runs
PIDS=
if [ ! -e /proc/asound/cards ] && ! pulseaudio --check 2>/dev/null; then
	pulseaudio -n --daemonize=no --exit-idle-time=-1 --disallow-exit -L module-null-sink -L module-native-protocol-unix 2>/dev/null &
	PIDS=$!
fi
# the suit stand-in holds the device port first; SUITS names them (NAME:UIDHEX ...)
java -cp "$CP" stubs.Suits ${SUITS:-} &
PIDS="$PIDS $!"
trap 'kill $PIDS 2>/dev/null' EXIT
sleep 1
java --module-path "$FX" --add-modules javafx.controls,javafx.fxml,javafx.swing,javafx.media \
	-Dmtc.start="${MTC_START:-0:56:50:0}" -cp "$CP" com.lb.ltdrawer.Main "$@"
