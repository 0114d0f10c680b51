#!/usr/bin/env python3
"""Stand-in for the app's outside servers, on one port (standard library only).

Point the app at it with the outside-base setting (ConfigManager.setOutsideBase, or the page's
"Outside base" field), e.g. http://10.0.2.2:8080 from an emulator.

Served now:
  Global relay ("Apex router"), a replacement for the real relay:
    GET  /v1/relay/poll?node=ID&wait=S   long poll: {"envelopes": [base64...], "peers": [ids]}
    POST /v1/relay/send  {from,to,data}  {"delivered": true} when `to` is connected (polling)
    POST /v1/groups/join {room_id,node_id,by}  registers node_id in the group: {"ok": true, "members": [...]}
  Portal identity link: POST /api/identity/link {fingerprint}, X-API-Key  links the device to the key's account
  App update download: PUT /latest.apk publishes a build (curl -T app.apk); GET /latest.apk serves it, 404 if none
  Top-up page, a billing stand-in: GET /topup  takes no payment, always answers unpaid, links to stripe.com
  Dead drops: POST /api/v1/drops/create keeps a drop, anchored with the SHA-256 of its content:
    {"drop_id", "l2_tx_hash"}; GET drops/read?drop_id&lat&lon gives it within its radius, else 403;
    POST drops/reply and drops/flag keep them; GET drops/replies, drops/flags and drops/anchor ?drop_id

Run: python3 stubs/outside.py [--port 8080] [--host 127.0.0.1]   (port 0 picks a free one; the
port is printed; --host 0.0.0.0 lets a phone on the LAN reach it)
"""
import argparse
import hashlib
import json
import math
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
links = {}        # device fingerprint -> the API key it was linked with
published = {}    # "apk" -> the bytes of the latest published build
drops = {}        # drop id -> {"drop": body, "l2_tx_hash", "replies": [...], "flags": [...]}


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


def link_identity(key, body):
    fp = body.get("fingerprint", "")
    if not key:
        return 401, {"linked": False, "error": "X-API-Key is required"}
    if not fp:
        return 400, {"linked": False, "error": "fingerprint is required"}
    with state:
        links[fp] = key
    return 200, {"linked": True, "fingerprint": fp}


def create_drop(body):
    if not body.get("message") or not body.get("signature"):
        return 400, {"error": "message and signature are required"}
    body.pop("local_id", None)  # only the mesh-relayed copy carries it
    digest = hashlib.sha256(json.dumps(body, sort_keys=True).encode()).hexdigest()
    drop_id = "DROP-" + digest[:16]
    with state:
        drops.setdefault(drop_id, {"drop": body, "l2_tx_hash": "0x" + digest, "replies": [], "flags": []})
    return 200, {"drop_id": drop_id, "l2_tx_hash": "0x" + digest}


def metres(lat1, lon1, lat2, lon2):
    p1, p2 = math.radians(lat1), math.radians(lat2)
    a = math.sin((p2 - p1) / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(math.radians(lon2 - lon1) / 2) ** 2
    return 2 * 6371000 * math.asin(math.sqrt(a))


def read_drop(q):
    entry = drops.get(q.get("drop_id", ""))
    if entry is None:
        return 404, {"error": "no such drop"}
    d = entry["drop"]
    try:
        away = metres(float(q["lat"]), float(q["lon"]), float(d["lat"]), float(d["lon"]))
    except (KeyError, ValueError):
        away = math.nan
    if not away <= float(d.get("radius_m", 0)):
        return 403, {"error": "move within %s m of the drop" % d.get("radius_m", 0)}
    return 200, {"message": d["message"], "attachment_b64": d.get("attachment_b64", ""),
                 "attachment_mime": d.get("attachment_mime", "")}


def add_to_drop(kind, body, required):
    entry = drops.get(body.get("drop_id", ""))
    if entry is None:
        return 404, {"error": "no such drop"}
    if not all(body.get(k) for k in required):
        return 400, {"error": ", ".join(required) + " required"}
    with state:
        entry[kind].append(body)
        return 200, {kind: len(entry[kind])}


def drop_part(q, part):
    entry = drops.get(q.get("drop_id", ""))
    if entry is None:
        return 404, {"error": "no such drop"}
    return 200, entry[part] if part != "l2_tx_hash" else {part: entry[part]}


TOPUP_PAGE = """<!doctype html><html><body><h1>Top up</h1>
<p>Status: unpaid. This stand-in takes no payment.</p>
<p><a href="https://checkout.stripe.com/">Pay with Stripe</a></p></body></html>"""


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def reply(self, code, obj):
        self.reply_bytes(json.dumps(obj).encode(), "application/json", code)

    def reply_bytes(self, data, ctype, code=200):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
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
        if url.path == "/latest.apk" and "apk" in published:
            return self.reply_bytes(published["apk"], "application/vnd.android.package-archive")
        if url.path == "/topup":
            return self.reply_bytes(TOPUP_PAGE.encode(), "text/html; charset=utf-8")
        if url.path == "/api/v1/drops/read":
            return self.reply(*read_drop(q))
        if url.path == "/api/v1/drops/replies":
            return self.reply(*drop_part(q, "replies"))
        if url.path == "/api/v1/drops/flags":
            return self.reply(*drop_part(q, "flags"))
        if url.path == "/api/v1/drops/anchor":
            return self.reply(*drop_part(q, "l2_tx_hash"))
        self.reply(404, {"error": "not found"})

    def do_PUT(self):
        if urlparse(self.path).path == "/latest.apk":
            published["apk"] = self.rfile.read(int(self.headers.get("Content-Length") or 0))
            return self.reply(200, {"published": len(published["apk"])})
        self.reply(404, {"error": "not found"})

    def do_POST(self):
        path = urlparse(self.path).path
        if path == "/v1/relay/send":
            return self.reply(200, send(self.body()))
        if path == "/v1/groups/join":
            return self.reply(*join(self.body()))
        if path == "/api/identity/link":
            return self.reply(*link_identity(self.headers.get("X-API-Key", ""), self.body()))
        if path == "/api/v1/drops/create":
            return self.reply(*create_drop(self.body()))
        if path == "/api/v1/drops/reply":
            return self.reply(*add_to_drop("replies", self.body(), ["message", "signature"]))
        if path == "/api/v1/drops/flag":
            return self.reply(*add_to_drop("flags", self.body(), ["reason", "signature"]))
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
