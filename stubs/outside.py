#!/usr/bin/env python3
"""Stand-in for the app's outside servers, on one port (standard library only).

Point the app at it with the outside-base setting (ConfigManager.setOutsideBase, or the page's
"Outside base" field), e.g. http://10.0.2.2:8080 from an emulator.

Served now:
  Global relay ("Apex router"), a replacement for the real relay:
    GET  /v1/relay/poll?node=ID&wait=S   long poll: {"envelopes": [base64...], "peers": [ids]}
    POST /v1/relay/send  {from,to,data}  {"delivered": true} when `to` is connected (polling)
    POST /v1/groups/join {room_id,node_id,by}  registers node_id in the group: {"ok": true, "members": [...]}
  Rho seed store, a replacement for the presign service and its bucket:
    POST /api/v1/rho/presign {node_id,session_id}  {"upload_url", "public_url"} on this server
    PUT  /rho/upload/KEY  (bytes)  stores them for a presigned KEY;  GET /rho/seed/KEY.jpg  serves them back

Run: python3 stubs/outside.py [--port 8080] [--host 127.0.0.1]   (port 0 picks a free one; the
port is printed; --host 0.0.0.0 lets a phone on the LAN reach it)
"""
import argparse
import json
import secrets
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

CONNECTED_FOR = 35.0  # a node counts as connected this long after its last poll

state = threading.Condition()
inboxes = {}      # node id -> [base64 envelope]
last_seen = {}    # node id -> time of its last poll
polling = {}      # node id -> polls open now
told = {}         # node id -> the peers its last poll reported
groups = {}       # room id -> set of node ids
rho_seeds = {}    # presigned key -> uploaded bytes (None until the PUT)


def connected(node):
    return polling.get(node, 0) > 0 or time.time() - last_seen.get(node, 0) < CONNECTED_FOR


def peers_of(node):
    return sorted(n for n in last_seen if n != node and connected(n))


def poll(node, wait):
    with state:
        was_connected = connected(node)
        polling[node] = polling.get(node, 0) + 1
        last_seen[node] = time.time()
        if not was_connected:
            state.notify_all()  # the others learn of the new peer at once
        end = time.time() + wait
        # Returns at once with news: envelopes, or peers other than those last reported.
        while not inboxes.get(node) and peers_of(node) == told.get(node) and time.time() < end:
            state.wait(end - time.time())
        envelopes = inboxes.pop(node, [])
        polling[node] -= 1
        last_seen[node] = time.time()
        told[node] = peers_of(node)
        return {"envelopes": envelopes, "peers": told[node]}


def send(body):
    to = body.get("to", "")
    with state:
        if not to or not connected(to):
            return {"delivered": False}
        inboxes.setdefault(to, []).append(body["data"])
        state.notify_all()
        return {"delivered": True}


def join(body):
    room, node = body.get("room_id", ""), body.get("node_id", "")
    if not room or not node:
        return 400, {"ok": False, "error": "room_id and node_id are required"}
    with state:
        members = groups.setdefault(room, set())
        members.add(node)
        return 200, {"ok": True, "members": sorted(members)}


def rho_presign(body, base):
    node, session = body.get("node_id", ""), body.get("session_id", "")
    if not node or not session:
        return 400, {"error": "node_id and session_id are required"}
    key = f"{node}-{session}-{secrets.token_hex(4)}"
    with state:
        rho_seeds[key] = None
    return 200, {"upload_url": f"{base}/rho/upload/{key}", "public_url": f"{base}/rho/seed/{key}.jpg"}


def rho_upload(key, data):
    with state:
        if key not in rho_seeds:
            return 403, {"error": "not presigned"}
        rho_seeds[key] = data
        return 200, {"ok": True}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def reply(self, code, obj):
        data = json.dumps(obj).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        n = int(self.headers.get("Content-Length") or 0)
        return json.loads(self.rfile.read(n) or b"{}")

    def do_GET(self):
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.path == "/v1/relay/poll" and q.get("node"):
            return self.reply(200, poll(q["node"], min(float(q.get("wait", 20)), 25)))
        data = rho_seeds.get(url.path[10:].removesuffix(".jpg")) if url.path.startswith("/rho/seed/") else None
        if data is not None:
            self.send_response(200)
            self.send_header("Content-Type", "image/jpeg")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            return self.wfile.write(data)
        self.reply(404, {"error": "not found"})

    def do_POST(self):
        path = urlparse(self.path).path
        if path == "/v1/relay/send":
            return self.reply(200, send(self.body()))
        if path == "/v1/groups/join":
            return self.reply(*join(self.body()))
        if path == "/api/v1/rho/presign":
            return self.reply(*rho_presign(self.body(), "http://" + self.headers["Host"]))
        self.reply(404, {"error": "not found"})

    def do_PUT(self):
        path = urlparse(self.path).path
        if path.startswith("/rho/upload/"):
            return self.reply(*rho_upload(path[12:], self.rfile.read(int(self.headers.get("Content-Length") or 0))))
        self.reply(404, {"error": "not found"})

    def log_message(self, fmt, *args):
        pass


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=8080)
    ap.add_argument("--host", default="127.0.0.1")
    args = ap.parse_args()
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    server.daemon_threads = True
    print(f"listening on {server.server_address[1]}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
