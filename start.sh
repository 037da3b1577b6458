#!/usr/bin/env bash
# Builds the service, starts the stand-ins of stubs/ on loopback, then serves the service on localhost:8080.
set -e
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
java -cp target/classes stubs.StubServers &
stubs=$!
trap 'kill $stubs' EXIT
mvn -B jetty:run-forked
