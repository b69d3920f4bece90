#!/usr/bin/env bash
# Runs the agent against the stand-ins, on loopback: JsonFileServer as the Kubernetes API (stubs/example/api)
# and as the node helper (stubs/example/helper, on a unix socket), and Collector, whose lines (one per
# pack) show on this terminal. Then the agent jar in the foreground; Ctrl-C ends it and all the rest.
# Build first (README): mvn -B package.   Usage: bash stubs/run.sh
# Env: API_PORT (18080), COLLECTOR_PORT (16600), VERBOSE=1 to show the file servers' requests.
# HOST_PREFIX and host_path_prefix are stubs/example/root; the agent tails container logs from their
# end, so lines appended to its var/log/pods/*/*/0.log files show as log packs.
set -euo pipefail
STUBS=$(cd "$(dirname "$0")" && pwd)
REPO=$(dirname "$STUBS")
EX=$STUBS/example
API_PORT=${API_PORT:-18080}
COLLECTOR_PORT=${COLLECTOR_PORT:-16600}
JAR=$REPO/target/valvadex-node-agent.jar
[ -f "$JAR" ] || { echo "no $JAR: build it first with: mvn -B package" >&2; exit 1; }

TMP=$(mktemp -d)
PIDS=()
cleanup() {
	trap '' EXIT INT TERM # a second signal (timeout sends two) must not cut the cleanup short
	[ ${#PIDS[@]} -gt 0 ] && kill "${PIDS[@]}" 2>/dev/null || true
	[ ${#PIDS[@]} -gt 0 ] && wait "${PIDS[@]}" 2>/dev/null || true
	rm -rf "$TMP"
}
trap cleanup EXIT
trap 'exit 130' INT
trap 'exit 143' TERM

SOCK=$TMP/helper.sock
sed "s#127.0.0.1:18080#127.0.0.1:$API_PORT#" "$EX/kubeconfig" > "$TMP/kubeconfig"

# start NAME ARGS...: runs a stand-in, its output in $TMP/NAME.log (and on the terminal if wanted).
start() {
	local name=$1 show=$2; shift 2
	if [ "$show" = 1 ]; then
		java "$@" > >(tee "$TMP/$name.log") 2>&1 &
	else
		java "$@" > "$TMP/$name.log" 2>&1 &
	fi
	PIDS+=($!)
}
show=${VERBOSE:-0}
start api "$show" "$STUBS/JsonFileServer.java" --port "$API_PORT" "$EX/api"
start helper "$show" "$STUBS/JsonFileServer.java" --unix "$SOCK" "$EX/helper"
start collector 1 "$STUBS/Collector.java" "$COLLECTOR_PORT"

# Each stand-in prints one line once it listens ("serving ...", "listening on ...").
for name in api helper collector; do
	for i in $(seq 300); do
		grep -q '^serving\|^listening' "$TMP/$name.log" 2>/dev/null && break
		if [ "$i" = 300 ] || ! kill -0 "${PIDS[@]}" 2>/dev/null; then
			echo "the $name stand-in did not start:" >&2; cat "$TMP/$name.log" >&2; exit 1
		fi
		sleep 0.1
	done
done

# Not -Dvalvadex.config=<absolute path>: the agent resolves it under valvadex.home (default ".").
KUBECONFIG=$TMP/kubeconfig NODE_NAME=node-1 HOST_PREFIX=$EX/root \
	java -Dvalvadex.home="$EX" -Dvalvadex.config=valvadex.node.conf \
	-Dcollector.port="$COLLECTOR_PORT" -Dhelper.sock="$SOCK" -Dexample.root="$EX/root" \
	-jar "$JAR" &
PIDS+=($!)
# wait, not a plain foreground run, so that INT and TERM reach the trap at once.
set +e
wait $!
