#!/usr/bin/env bash
# The start command: builds, then runs the phone (stubs/host/.../Phone.java) with the PC and
# release stand-ins. Usage: bash stubs/phone.sh [boss|employee]
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test-classpath.txt </dev/null >&2
export OMP_THREAD_LIMIT=1
exec java -Djava.awt.headless=true -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED \
  -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" ch.pelsavia.pro.stubs.Phone "$@"
