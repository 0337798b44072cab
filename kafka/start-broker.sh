#!/usr/bin/env bash
# Starts a single-node KRaft Kafka broker on localhost:9092 from Maven Central's kafka_2.13.
# Its storage is kafka/target/kafka-logs, formatted on the first start.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp="$(cat target/classpath.txt)"
if [ ! -f target/kafka-logs/meta.properties ]; then
  java -cp "$cp" kafka.tools.StorageTool format --standalone -t "$(java -cp "$cp" kafka.tools.StorageTool random-uuid)" -c server.properties
fi
exec java -cp "$cp" kafka.Kafka server.properties
