#!/bin/bash
# Starts the emulated Bluetooth device manager on localhost:PORT (default 8090), in the foreground.
# Usage: stubs/btserver.sh PORT     (stop it by its process id)
set -e
PORT=${1:-8090}
DIR=$(cd "$(dirname "$0")" && pwd)
M2=${M2_REPO:-$HOME/.m2/repository}
m2jar() { # group artifact version: path in the local Maven repository, fetched if missing
	local f="$M2/${1//.//}/$2/$3/$2-$3.jar"
	[ -f "$f" ] || mvn -B -q dependency:get -Dartifact="$1:$2:$3" >&2
	echo "$f"
}
CP="$(m2jar net.sf.bluecove bluecove 2.1.0):$(m2jar net.sf.bluecove bluecove-emu 2.1.0)"
OUT=${TMPDIR:-/tmp}/emu-server-launcher; mkdir -p "$OUT"
javac --release 8 -nowarn -d "$OUT" -cp "$CP" "$DIR/src/EmuServerLauncher.java"
# $DIR holds bluecove.emulator.properties (inquiry 1 s, no random delay)
exec java -cp "$OUT:$DIR:$CP" EmuServerLauncher "$PORT"
