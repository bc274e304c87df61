#!/usr/bin/env bash
# Stand-in for the Boardwalk app's Parse server: starts a private PostgreSQL cluster and
# parse-server (node index.js), then waits until GET /parse/health answers ok.
# Usage: start.sh [--sample]   (--sample also wipes and loads the sample data)
# Env: PORT (1337), PG_PORT (54329), PARSE_APP_ID, PARSE_MASTER_KEY, DATA_DIR, START_TIMEOUT (60).
set -euo pipefail
cd "$(dirname "${BASH_SOURCE[0]}")"
HERE="$(pwd -P)"

SAMPLE=0
for arg in "$@"; do
  case "$arg" in
    --sample) SAMPLE=1 ;;
    "") ;;
    *) echo "usage: $0 [--sample]" >&2; exit 2 ;;
  esac
done

export PORT="${PORT:-1337}"
PG_PORT="${PG_PORT:-54329}"
DB_NAME="${DB_NAME:-boardwalkapp}"
DATA="${DATA_DIR:-$HERE/data}"
TIMEOUT="${START_TIMEOUT:-60}"
HEALTH_URL="http://127.0.0.1:$PORT/parse/health"
export DATABASE_URI="${DATABASE_URI:-postgres://postgres@127.0.0.1:$PG_PORT/$DB_NAME}"
export FILES_DIR="${FILES_DIR:-$DATA/files}"
export LOGS_DIR="${LOGS_DIR:-$DATA/logs}"
mkdir -p "$DATA" "$FILES_DIR"

healthy() {
  node -e "fetch(process.argv[1]).then(r=>r.json()).then(j=>process.exit(j.status==='ok'?0:1),()=>process.exit(1))" "$HEALTH_URL"
}

load_sample() {
  if [ "$SAMPLE" = 1 ]; then
    node "$HERE/sample-data.js"
  fi
}

if healthy; then
  echo "Parse stand-in server already up at http://127.0.0.1:$PORT/parse"
  load_sample
  exit 0
fi

# --- PostgreSQL: own cluster, TCP on 127.0.0.1 only, trust auth -----------------------------
PG_BIN="${PG_BIN:-$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -n 1)}"
[ -x "$PG_BIN/pg_ctl" ] || { echo "PostgreSQL not found (apt-get install postgresql)" >&2; exit 1; }

# PostgreSQL refuses to run as root: as root, run it as the Debian 'postgres' user.
as_pg() {
  if [ "$(id -u)" = 0 ]; then (cd / && runuser -u postgres -- "$@"); else "$@"; fi
}
PG_ROOT="$DATA/pg"
if [ "$(id -u)" = 0 ]; then
  if ! as_pg test -x "$DATA"; then
    # 'postgres' cannot reach this folder (e.g. a private home): keep the cluster in /tmp.
    PG_ROOT="/tmp/boardwalkapp-parse-pg-$(printf %s "$DATA" | md5sum | cut -c1-8)"
  fi
  mkdir -p "$PG_ROOT"
  chown postgres: "$PG_ROOT"
  chmod 700 "$PG_ROOT"
else
  mkdir -p "$PG_ROOT"
fi
echo "$PG_ROOT" > "$DATA/pg-dir"
PGDATA="$PG_ROOT/cluster"

if [ ! -f "$PGDATA/PG_VERSION" ]; then
  echo "Creating PostgreSQL cluster in $PGDATA"
  as_pg "$PG_BIN/initdb" -D "$PGDATA" -U postgres --auth=trust -E UTF8 --no-locale >"$DATA/initdb.log" 2>&1 \
    || { cat "$DATA/initdb.log" >&2; exit 1; }
  as_pg sh -c "printf '%s\n' \"listen_addresses = '127.0.0.1'\" \"unix_socket_directories = ''\" >> '$PGDATA/postgresql.conf'"
fi

if ! as_pg "$PG_BIN/pg_ctl" -D "$PGDATA" status >/dev/null 2>&1; then
  echo "Starting PostgreSQL on 127.0.0.1:$PG_PORT"
  as_pg "$PG_BIN/pg_ctl" -D "$PGDATA" -l "$PG_ROOT/postgres.log" -o "-p $PG_PORT" -w -t 60 start >/dev/null \
    || { tail -n 30 "$PG_ROOT/postgres.log" >&2; exit 1; }
fi

PSQL=("$PG_BIN/psql" -h 127.0.0.1 -p "$PG_PORT" -U postgres -d postgres -v ON_ERROR_STOP=1 -qtA)
if [ "$("${PSQL[@]}" -c "SELECT 1 FROM pg_database WHERE datname = '$DB_NAME'")" != 1 ]; then
  echo "Creating database $DB_NAME"
  "${PSQL[@]}" -c "CREATE DATABASE \"$DB_NAME\""
fi

# --- node packages ------------------------------------------------------------------------
if [ ! -d node_modules ]; then
  if [ -f package-lock.json ]; then
    npm ci --no-audit --no-fund
  else
    npm install --no-audit --no-fund
  fi
fi

# --- parse-server ---------------------------------------------------------------------------
PID_FILE="$DATA/server.pid"
LOG_FILE="$DATA/server.log"
if [ -f "$PID_FILE" ] && kill -0 "$(cat "$PID_FILE")" 2>/dev/null; then
  echo "Parse server process $(cat "$PID_FILE") already running; waiting for it"
else
  echo "Starting parse-server on http://127.0.0.1:$PORT/parse (log: $LOG_FILE)"
  nohup node "$HERE/index.js" >>"$LOG_FILE" 2>&1 </dev/null &
  echo $! > "$PID_FILE"
fi

PID="$(cat "$PID_FILE")"
deadline=$((SECONDS + TIMEOUT))
until healthy; do
  if ! kill -0 "$PID" 2>/dev/null; then
    echo "parse-server exited; last log lines:" >&2
    tail -n 30 "$LOG_FILE" >&2
    exit 1
  fi
  if [ "$SECONDS" -ge "$deadline" ]; then
    echo "parse-server did not answer $HEALTH_URL within ${TIMEOUT}s; last log lines:" >&2
    tail -n 30 "$LOG_FILE" >&2
    exit 1
  fi
  sleep 1
done
echo "Parse stand-in server up at http://127.0.0.1:$PORT/parse"
load_sample
