#!/usr/bin/env bash
# Builds the migration host with its plugins, makes the sample .xls report from sample/nodes.tsv,
# then runs the host:  examples/migration/run.sh <keyword> <task.json>
set -euo pipefail
[ $# -eq 2 ] || { echo "usage: $0 <keyword> <task.json>" >&2; exit 2; }
task=$(realpath "$2")
cd "$(dirname "$0")"
(cd ../.. && mvn -B -q install -DskipTests -pl examples/migration -am)
cp="target/classes:$(cat target/classpath.txt)"
java -cp "$cp" com.aliyun.migration.examples.XlsSample sample/nodes.tsv target/nodes.xls
java -cp "$cp" com.aliyun.migration.examples.MigrationHost "$1" "$task"
