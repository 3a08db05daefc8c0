#!/usr/bin/env bash
# Starts the backend stand-in (stubs/host) on 127.0.0.1, then the app's MainActivity under
# Robolectric pointed at it; prints the screen's text and writes target/start/screen.png.
set -euo pipefail
cd "$(dirname "$0")"
PORT="${BRITELOR_STUB_PORT:-8765}"
mvn -B -q test-compile
mvn -B -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test.classpath
java -cp "target/test-classes:target/classes:$(cat target/test.classpath)" com.britelor.stubs.backend.BackendStubKt \
  --port "$PORT" --user alice:alice-pw --user bob:bob-pw > target/backend-stub.log 2>&1 &
STUB=$!
trap 'kill $STUB 2>/dev/null' EXIT
until grep -qs "listening" target/backend-stub.log; do
  kill -0 "$STUB" 2>/dev/null || { cat target/backend-stub.log; exit 1; }
  sleep 0.2
done
cat target/backend-stub.log
BRITELOR_BACKEND_URL="http://127.0.0.1:$PORT/api/v1/" mvn -B -q surefire:test -Dtest=AppStart
