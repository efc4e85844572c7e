#!/usr/bin/env bash
# Starts Light Drawer: builds it, then runs com.lb.ltdrawer.Main with JavaFX on the module path.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
DEPS=$(cat target/classpath.txt)
FX=$(tr ':' '\n' <<<"$DEPS" | grep '/org/openjfx/' | grep -- '-linux' | paste -sd:)
CP=target/classes:target/test-classes:$(tr ':' '\n' <<<"$DEPS" | grep -v '/org/openjfx/' | paste -sd:)
exec java --module-path "$FX" --add-modules javafx.controls,javafx.fxml,javafx.swing,javafx.media \
	-cp "$CP" com.lb.ltdrawer.Main "$@"
