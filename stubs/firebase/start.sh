#!/usr/bin/env bash
# Stand-in for the app's Firebase realtime database, for local runs and tests: the npm package
# firebase-server on 127.0.0.1, with its REST API on (GET/PUT/PATCH/DELETE <path>.json), through which
# runs and tests play the XMPP gateway's part. The app reaches it at http://localhost:PORT through the
# firebase_endpoint setting.   Usage: stubs/firebase/start.sh PORT
set -euo pipefail
cd "$(dirname "$0")"
[[ -d node_modules/firebase-server ]] || npm ci --ignore-scripts --no-audit --no-fund >&2
port=${1:?usage: start.sh PORT}
exec node node_modules/firebase-server/bin/firebase-server.js -e -a 127.0.0.1 -p "$port" -n "localhost:$port"
