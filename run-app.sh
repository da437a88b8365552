#!/usr/bin/env bash
# Starts the app as a user runs it: the stub server (stubs/server), then the app under Robolectric
# through the launcher (src/launcher/java/.../AppLauncher.java: the host's part only).
#
#   ./run-app.sh [--no-build] [commands-file]     commands from standard input when no file is given
#
# Commands (one a line; blank lines and # comments are skipped):
#   show | tap <idName|text>[@N] | type <idName> <text|@sms> | back | wait <seconds>
#   start <Activity> [key=value ...] | allow | deny | photo <file> (copies a picture into the phone's DCIM)
# Output: each screen's texts on stdout, PNGs in target/screens/, the server's output in target/server.log.
set -euo pipefail
cd "$(dirname "$0")"

build=1
if [ "${1:-}" = "--no-build" ]; then
  build=0
  shift
fi
commands="${1:-}"
if [ -n "$commands" ] && [ ! -f "$commands" ]; then
  echo "run-app: no such command file: $commands" >&2
  exit 2
fi

HTTP_PORT=8089
HTTPS_PORT=443
STATE=target/run-state
SERVER_LOG=target/server.log

port_taken() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
for p in $HTTP_PORT $HTTPS_PORT; do
  if port_taken "$p"; then
    echo "run-app: port $p is already taken (another stub server or run-app still running?); stop it first" >&2
    exit 1
  fi
done

# 1. build (app + launcher) and the class path, once
if [ $build = 1 ] || [ ! -f target/test-classes/com/app/exchangestation/launcher/AppLauncher.class ]; then
  echo "run-app: building (mvn test-compile)..."
  mvn -B -q -ntp test-compile </dev/null
fi
if [ ! -s target/launcher.cp ] || [ pom.xml -nt target/launcher.cp ]; then
  mvn -B -q -ntp dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/launcher.cp </dev/null >/dev/null
fi
# AAR files are zips of a classes.jar: their classes were unpacked into target/classes by the build
deps=$(tr ':' '\n' < target/launcher.cp | grep -v '\.aar$' | paste -sd: -)

# 2. the stub server, in the background, its output in target/server.log (and on the console, marked)
mkdir -p "$STATE" target/screens
: > "$SERVER_LOG"
java stubs/server/Server.java "$HTTP_PORT" "$HTTPS_PORT" "$STATE" \
  > >(tee -a "$SERVER_LOG" | sed -u 's/^/[server] /') 2>&1 &
server_pid=$!
stop_server() {
  if kill -0 "$server_pid" 2>/dev/null; then
    kill "$server_pid" 2>/dev/null || true
    wait "$server_pid" 2>/dev/null || true
  fi
}
trap stop_server EXIT
trap 'exit 130' INT TERM

for _ in $(seq 1 600); do
  if grep -q '^ready' "$SERVER_LOG" 2>/dev/null; then break; fi
  if ! kill -0 "$server_pid" 2>/dev/null; then
    echo "run-app: the stub server stopped before it was ready; see $SERVER_LOG" >&2
    exit 1
  fi
  sleep 0.1
done
if ! grep -q '^ready' "$SERVER_LOG"; then
  echo "run-app: the stub server did not say ready within 60 s; see $SERVER_LOG" >&2
  exit 1
fi

# 3. the app under Robolectric (JVM arguments as the pom's app.jvm.args, with this run's server state)
set +e
java \
  -Dfile.encoding=UTF-8 \
  -Drobolectric.usePreinstrumentedJars=false \
  --add-opens=java.base/java.io=ALL-UNNAMED \
  -Djdk.net.hosts.file="$PWD/stubs/hosts" \
  -Dserver.state="$PWD/$STATE" \
  -Djavax.net.ssl.trustStore="$PWD/$STATE/truststore.p12" \
  -Djavax.net.ssl.trustStorePassword=changeit \
  -Djavax.net.ssl.trustStoreType=PKCS12 \
  -Dserver.log="$PWD/$SERVER_LOG" \
  -Dlauncher.screens="$PWD/target/screens" \
  -cp "target/test-classes:target/classes:$deps" \
  com.app.exchangestation.launcher.AppLauncher ${commands:+"$commands"}
status=$?
set -e
exit $status
