#!/usr/bin/env bash
# Builds SanGuo and runs it in MicroEmulator 2.0.4 as a 240x320 phone.
#   ./run.sh              Swing window; starts its own Xvfb when DISPLAY is unset
#   ./run.sh --headless   no display at all (org.microemu.app.Headless)
# Extra JVM options come from JAVA_OPTS (e.g. -Dbluecove.stack=emulator ...).
# PHONE_HOME=<dir> keeps the phone's user.home, and so its saved game, between runs.
# Other arguments go to MicroEmulator before the MIDlet name.
set -euo pipefail
cd "$(dirname "$0")"

main=org.microemu.app.Main
if [ "${1:-}" = --headless ]; then
  shift
  main=org.microemu.app.Headless
  set -- -Djava.awt.headless=true "$main" --quit --rms file "$@"
else
  set -- "$main" "$@"
fi

# Compile, copy resources, jar; write the run-time classpath (MicroEmulator before BlueCove).
mvn -q -B package dependency:build-classpath -Dmaven.test.skip=true \
  -Dmdep.includeScope=test -DexcludeArtifactIds=junit,hamcrest-core -Dmdep.outputFile=target/run.classpath
jars=$(tr ':' '\n' < target/run.classpath)
cp=$( (grep microemu <<<"$jars"; grep -v microemu <<<"$jars") | paste -sd: -):target/classes

home=$(mktemp -d)
xvfb=
java=
cleanup() {
  for pid in $java $xvfb; do
    kill "$pid" 2>/dev/null || true
    wait "$pid" 2>/dev/null || true
  done
  rm -rf "$home"
}
trap cleanup EXIT
trap 'exit 143' INT TERM

if [ "$main" = org.microemu.app.Main ] && [ -z "${DISPLAY:-}" ]; then
  Xvfb -displayfd 3 -screen 0 1024x768x24 -nolisten tcp 3>"$home/display" 2>/dev/null &
  xvfb=$!
  for _ in $(seq 100); do [ -s "$home/display" ] && break; sleep 0.1; done
  n=$(cat "$home/display")
  export DISPLAY=:$n
  echo "run.sh: Xvfb on DISPLAY=:$n (screenshot: import -display :$n -window root -crop 240x320+0+21 shot.png)" >&2
fi

# shellcheck disable=SC2086  # JAVA_OPTS is a list of options
java -Duser.home="${PHONE_HOME:-$home}" ${JAVA_OPTS:-} -cp "$cp" "$@" --logCallLocation false --resizableDevice 240 320 SanGuo &
java=$!
wait "$java"
