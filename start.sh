#!/usr/bin/env bash
# Khởi động: máy chủ thay thế của cloud (stubs/cloud_server.py) rồi app dưới Robolectric; xong thì tắt máy chủ.
set -euo pipefail
cd "$(dirname "$0")"
port=${PORT:-8765}
python3 stubs/cloud_server.py "$port" target/cloud-data "${GEMINI_KEY:-khoa-thu}" & server=$!
trap 'kill $server' EXIT
until (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; do sleep 0.2; done
mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dcloud="http://127.0.0.1:$port"
