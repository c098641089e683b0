#!/usr/bin/env bash
# Starts the real Tomcat distribution with the listener from target/ (run `mvn verify` first).
# Usage: ./run-tomcat.sh SIGNAL_DIR
set -euo pipefail
if [ $# -ne 1 ]; then
    echo "usage: $0 SIGNAL_DIR" >&2
    exit 2
fi
cd "$(dirname "$0")"
version=11.0.24
home=target/apache-tomcat-$version
if [ ! -d "$home" ]; then
    mvn -B -q dependency:unpack -Dartifact=org.apache.tomcat:tomcat:$version:tar.gz -DoutputDirectory=target
fi
cp target/startup-signal-listener-1.0.0.jar "$home/lib/"
# register the Listener once inside <Server>, with this run's signalDir
sed -i '/StartupSignalListener/d' "$home/conf/server.xml"
sed -i "/<Server /a\\  <Listener className=\"org.cyviria.tomcat.listener.StartupSignalListener\" signalDir=\"$1\"/>" \
    "$home/conf/server.xml"
exec "$home/bin/catalina.sh" run
