#!/usr/bin/env bash
# Starts the launcher against stand-ins for hosts that are not in this repository:
#   - the project's server: run/server served read-only by the JDK's jwebserver on 127.0.0.1
#     (api/status, and repo/ as written and signed by the project's own RepoBuilder with
#     stubs/keys/solbelia-private.key);
#   - the project's site: run/site (status.php and an index page) served by a second jwebserver;
#   - the launcher's interface: stubs/app (SolbeliaApp), built against the core jar into
#     repo/launcher/app/solbelia-app.jar.
# Usage: stubs/start.sh [--port N] [--site-port N] [--no-server] [--core FILE]
#   --port N       server port (default 25611, the core's default; another one is passed to the
#                  launcher as -Dsolbelia.endpoints)
#   --site-port N  site port (default 25612)
#   --no-server    leave the server off, site up: the launcher shows its address form
#   --core FILE    core jar to publish in the repo (default: the built core); a jar with other
#                  bytes than the running core makes the launcher update itself and restart
# Both servers stop when the launcher exits.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
top=$(dirname "$here")
port=25611; site_port=25612; server=on; core=""
while [ $# -gt 0 ]; do
  case "$1" in
    --port) port=$2; shift 2 ;;
    --site-port) site_port=$2; shift 2 ;;
    --no-server) server=off; shift ;;
    --core) core=$(realpath "$2"); shift 2 ;;
    *) echo "unknown option: $1" >&2; exit 2 ;;
  esac
done

if [ -z "${JAVA_HOME:-}" ] || [ ! -x "$JAVA_HOME/bin/jwebserver" ]; then
  JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-*-jdk-* 2>/dev/null | sort -V | tail -n 1)
fi
export JAVA_HOME
java="$JAVA_HOME/bin/java"
core_jar="$top/001_core/target/core.jar"
starter_jar="$top/003_starter/target/starter.jar"
if [ ! -f "$core_jar" ] || [ ! -f "$starter_jar" ]; then
  (cd "$top" && mvn -B -q -DskipTests package)
fi
[ -n "$core" ] || core=$core_jar

run="$top/run"
repo="$run/server/repo"
rm -rf "$run/server" "$run/site" "$run/app-classes"
mkdir -p "$repo/core" "$repo/launcher/app" "$repo/launcher/config" "$repo/game" "$repo/game-once" \
         "$run/server/api" "$run/site" "$run/root"

# Repo source: core, interface stand-in, one config file, one game file of each mode.
cp "$core" "$repo/core/core.jar"
"$JAVA_HOME/bin/javac" -cp "$core_jar" -d "$run/app-classes" "$here/app/com/solbelia/launcher/app/SolbeliaApp.java"
# A fixed date keeps the jar byte for byte the same, so a later start does not fetch it again.
"$JAVA_HOME/bin/jar" --create --date=2026-01-01T00:00:00Z --file "$repo/launcher/app/solbelia-app.jar" \
  -C "$run/app-classes" .
printf 'theme=evening\n' > "$repo/launcher/config/launcher.properties"
printf 'gamma=1.0\n' > "$repo/game/options.txt"
printf 'welcome\n' > "$repo/game-once/readme.txt"
"$java" -cp "$core_jar" com.solbelia.launcher.core.tools.RepoBuilder "$repo" "$here/keys/solbelia-private.key" stub

site="http://127.0.0.1:$site_port"
cat > "$run/server/api/status" <<JSON
{"solbeliaLauncher": true, "addresses": ["http://127.0.0.1:$port"],
 "contactMessage": "Сервер не отвечает. Стенд: stubs/start.sh", "siteUrl": "$site"}
JSON
online=$([ "$server" = on ] && echo true || echo false)
printf '{"online": %s}\n' "$online" > "$run/site/status.php"
printf '<!doctype html><title>SOLBELIA</title><p>SOLBELIA (stand-in site)</p>\n' > "$run/site/index.html"
# The launcher would ask the public site (or one from an earlier start); point it at this one.
data="$run/root/launcher/data"
if [ ! -f "$data/endpoints.json" ]; then
  mkdir -p "$data"
  printf '{"site": "%s"}\n' "$site" > "$data/endpoints.json"
else
  sed -i -E 's#("site": *)"[^"]*"#\1"'"$site"'"#' "$data/endpoints.json"
fi

pids=()
stop() { [ ${#pids[@]} -eq 0 ] || kill "${pids[@]}" 2>/dev/null || true; }
trap stop EXIT
serve() {  # dir port
  "$JAVA_HOME/bin/jwebserver" -b 127.0.0.1 -p "$2" -d "$1" -o none > "$run/jwebserver-$2.log" 2>&1 &
  pids+=($!)
  for _ in $(seq 50); do (exec 3<>"/dev/tcp/127.0.0.1/$2") 2>/dev/null && return; sleep 0.2; done
  echo "jwebserver on port $2 did not start" >&2; exit 1
}
serve "$run/site" "$site_port"
[ "$server" = on ] && serve "$run/server" "$port"

props=(-Dsolbelia.root="$run/root")
[ "$port" = 25611 ] || props+=(-Dsolbelia.endpoints="http://127.0.0.1:$port")
"$java" "${props[@]}" -jar "$starter_jar" || echo "launcher exited with code $?"
# A core update restarts the launcher as a new process: wait for it before stopping the servers.
while pgrep -f -- "-Dsolbelia.root=$run/root" > /dev/null; do sleep 1; done
