#!/usr/bin/env bash
# Builds examples/cred, starts the cloud-services stand-in (STS, Inner KMS, log service on
# 127.0.0.1:443, metadata on 127.0.0.1:18100), runs one example against it, prints the events the
# log service stand-in received, and stops the stand-in. The SDK itself spawns the idp-server
# stand-in (unless AKLESS_IDP_NO_DAEMON is set).
# Usage: examples/cred/run.sh cred|nacos ARGS...
set -euo pipefail
cd "$(dirname "$0")/../.."
case "${1:-}" in
  cred) main=codebase.examples.cred.CredExample ;;
  nacos) main=codebase.examples.cred.NacosExample ;;
  *) echo "usage: $0 cred|nacos ARGS..." >&2; exit 2 ;;
esac
shift
mvn -B -q install -DskipTests -pl examples/cred -am
out=$PWD/examples/cred/target/run
rm -rf "$out" && mkdir -p "$out/idp-bin"
cp="$PWD/examples/cred/target/classes:$(cat examples/cred/target/classpath.txt)"
java -cp "$cp" codebase.stubs.cloudservices.CloudServices --dir "$out/cloud" --data examples/cred/sample/cloud-data.json \
  --region cn-hangzhou --meta-port 18100 >"$out/cloud-services.log" 2>&1 &
standin=$!
trap 'kill $standin 2>/dev/null || true' EXIT
for _ in $(seq 100); do [ -f "$out/cloud/ready" ] && break; sleep 0.2; done
[ -f "$out/cloud/ready" ] || { cat "$out/cloud-services.log"; exit 1; }
APP_IDP_BIN_DIR="${APP_IDP_BIN_DIR:-$out/idp-bin}" IDP_STANDIN_CLASSPATH="$cp" AKLESS_CP_META_ENDPOINT=127.0.0.1:18100 \
  java -Djavax.net.ssl.trustStore="$out/cloud/truststore.p12" -Djavax.net.ssl.trustStorePassword=changeit \
  -Djdk.net.hosts.file="$out/cloud/hosts" -Dorg.slf4j.simpleLogger.defaultLogLevel=warn -cp "$cp" "$main" "$@"
echo "--- requests served by the cloud-services stand-in (count, host or service, call, answer):"
grep -o ' - [a-z].* -> .*' "$out/cloud-services.log" | sed 's/^ - //' | sort | uniq -c
echo "--- events received by its log service (first 400 characters of each):"
cut -c1-400 "$out/cloud/tracking.log" 2>/dev/null || echo "  (none)"
