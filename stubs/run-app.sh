#!/usr/bin/env bash
# Starts the backend stand-in on a free local port, launches the app's launcher activity under
# Robolectric pointed at it (api.base.url), prints what shows and saves a screenshot, then stops.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target/backend
javac -d target/backend stubs/backend/src/main/java/backend/*.java
port=$(python3 -c 'import socket; s=socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
java -cp target/backend backend.DriverBackend "$port" stubs/backend/seed.json > target/backend.log 2>&1 &
backend=$!
trap 'kill $backend 2>/dev/null' EXIT
for _ in $(seq 50); do grep -q . target/backend.log && break; sleep 0.1; done
mvn -B -q -Prun test -Dapi.base.url="http://127.0.0.1:$port/" -Dscreenshot="$PWD/target/app.png"
