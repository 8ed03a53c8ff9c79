#!/usr/bin/env bash
# Starts the app's server replacement (stubs/server) and the example that does Unity's part
# (stubs/example/Start.java) against it, then stops the server. For example:
#   bash stubs/start.sh MyPage 1001
#   bash stubs/start.sh VideoPlaza 1001
#   bash stubs/start.sh InteractiveVideo http://127.0.0.1:8080/files/clip.mp4 0 1 0 1001 7
# PORT (8080 unless set) is the server's port.
set -euo pipefail
cd "$(dirname "$0")/.."
port=${PORT:-8080}
java stubs/server/AppServer.java "$port" &
server=$!
trap 'kill $server' EXIT
until (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; do sleep 0.2; done
mvn -q -B test -Dtest=Start -Dyk.server="http://127.0.0.1:$port" -Dexample.args="$*" 2>/dev/null \
  | sed 's/\x1b\[[0-9;]*m//g' | grep -v -e 'Robolectric\] WARN' -e '^$'
