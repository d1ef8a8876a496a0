#!/usr/bin/env bash
# Starts the game on a script of commands (default example.play) with the Chronicle stand-in
# running on this machine and the game pointed at it. Screenshots go to target/shots/.
set -euo pipefail
cd "$(dirname "$0")"
bash setup.sh
script="${1:-example.play}"
port="${CHRONICLE_PORT:-8787}"
java stubs/ChronicleService.java "$port" &
stub=$!
trap 'kill $stub 2>/dev/null || true' EXIT
mvn -q test -Dtest=GameDriver -Dsurefire.failIfNoSpecifiedTests=false -Dstarfall.script="$script" \
    -Dstarfall.chronicle="http://127.0.0.1:$port/api/starfall-chronicle"
