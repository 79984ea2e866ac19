#!/usr/bin/env bash
# Starts the app under Robolectric, its host here, with the dispatcher stand-in on 127.0.0.1.
# Dispatcher lines come from the file named as the first argument, or from standard input.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test >&2
exec java -Drobolectric.usePreinstrumentedJars=false \
    -cp "target/test-classes:target/classes:target/monitor/classes.jar:$(cat target/classpath.txt)" host.Start "$@"
