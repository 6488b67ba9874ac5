#!/usr/bin/env bash
# Builds the ID-token example and runs it against the idp-server stand-in, which the SDK launches
# itself; with --pod against the trusted-provider stand-in, started here with the arguments as the
# pod's meta info; with --monitor runs the SDK's own IdpDaemonMonitor.main (60 s) instead.
# Usage: run.sh [--pod] <region> <app> <group> <env> | run.sh --monitor
set -euo pipefail
cd "$(dirname "$0")/../.."
mode=${1:-}
case "$mode" in --pod|--monitor) shift ;; *) mode= ;; esac
mvn -B -q install -pl examples/idp -am -DskipTests
target=$PWD/examples/idp/target
cp="$target/classes:$(cat "$target/classpath.txt")"
if [ "$mode" = "--pod" ]; then
  export TRUSTED_PROVIDER_SOCKET_PATH=$target/tp/trusted-provider.sock
  rm -f "$TRUSTED_PROVIDER_SOCKET_PATH"
  java -cp "$cp" codebase.stubs.idpserver.IdpServerStandIn --trusted \
    --region "$1" --app "$2" --group "$3" --env "$4" --network vpc >"$target/trusted-provider.log" 2>&1 &
  provider=$!
  trap 'kill $provider' EXIT
  for _ in $(seq 100); do [ -S "$TRUSTED_PROVIDER_SOCKET_PATH" ] && break; sleep 0.1; done
else
  export APP_IDP_BIN_DIR=$target/idp-bin IDP_STANDIN_CLASSPATH=$cp
  mkdir -p "$APP_IDP_BIN_DIR"
fi
if [ "$mode" = "--monitor" ]; then
  java -cp "$cp" com.aliyun.akless.idprovider.daemon.IdpDaemonMonitor
else
  java -cp "$cp" codebase.examples.idp.IdpExample "$@"
fi
