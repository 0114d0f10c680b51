#!/usr/bin/env python3
"""Stand-in for the app's outside servers, on one port (standard library only).

Point the app at it with the outside-base setting (ConfigManager.setOutsideBase, or the page's
"Outside base" field), e.g. http://10.0.2.2:8080 from an emulator.

Served now:
  Global relay ("Apex router"), a replacement for the real relay:
    GET  /v1/relay/poll?node=ID&wait=S   long poll: {"envelopes": [base64...], "peers": [ids]}
    POST /v1/relay/send  {from,to,data}  {"delivered": true} when `to` is connected (polling)
    POST /v1/groups/join {room_id,node_id,by}  registers node_id in the group: {"ok": true, "members": [...]}
  Sensor-job aggregator, explorer and swarm (computed from what they hold and are sent):
    GET  /api/v1/jobs/nearby              the open jobs it holds (one per vector)
    POST /api/v1/jobs/submit {job_id_hex,payload_b64,proof_hash,signature,...}  accepts a sealed
                                          job: 200 {receipt}; 404 unknown job, 400 wrong proof hash,
                                          401 unsigned, 409 already accepted
    GET  /api/v1/jobs/accepted            the submissions it accepted
    GET  /api/v1/miners/ID/balance        {balance_micro_usdc}: the rewards of ID's accepted jobs
    POST /api/v1/position/sync {fingerprint}  {lat,lon} from the BSSIDs; with only a magnetic vector
                                          {status:"pending_swarm", job_id_hex}; 422 when empty
    GET  /api/v1/position/swarm?job_id_hex  the swarm's {lat,lon} for that job
    GET  /api/v1/prover                   the prover the relay reaches: {ip, port, node_id}
    --tcp-port N: the mesh node's TCP leg (position sync's :8003): "<secret>\n<sync JSON>" -> "lat,lon"
    --prover-udp: answers LAN prover probes on UDP 8004 with {port, node_id}

Run: python3 stubs/outside.py [--port 8080] [--host 127.0.0.1]   (port 0 picks a free one; the
port is printed; --host 0.0.0.0 lets a phone on the LAN reach it)
"""
import argparse
import base64
import hashlib
import json
import socket
import socketserver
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


VECTORS = ["OPTICAL", "GEOSPATIAL", "AMBIENT", "KINEMATIC", "NFC_RFID", "MAGNETOMETER", "STORAGE_PING", "NETWORK_DENSITY"]
jobs = {hashlib.sha256(v.encode()).hexdigest()[:16]: {
    "job_id_hex": hashlib.sha256(v.encode()).hexdigest()[:16], "vector": v, "opcode": v.title().replace("_", " ") + " capture",
    "reward_micro_usdc": 100_000 * (i + 1), "reward_usdc": "%.2f" % (0.1 * (i + 1))} for i, v in enumerate(VECTORS)}
accepted = {}  # job id -> the submission
swarm = {}     # swarm job id -> (lat, lon)


def submit(body):
    job = jobs.get(body.get("job_id_hex", ""))
    if job is None:
        return 404, {"error": "unknown job"}
    try:
        data = base64.b64decode(body.get("payload_b64", ""), validate=True)
    except ValueError:
        return 400, {"error": "payload is not base64"}
    if hashlib.sha256(data).hexdigest() != body.get("proof_hash"):
        return 400, {"error": "proof hash does not match the payload"}
    if not body.get("signature"):
        return 401, {"error": "unsigned"}
    with state:
        if job["job_id_hex"] in accepted:
            return 409, {"error": "already accepted"}
        accepted[job["job_id_hex"]] = dict(body, reward_micro_usdc=job["reward_micro_usdc"])
    return 200, {"receipt": "RCPT-" + body["proof_hash"][:12], "job_id_hex": job["job_id_hex"]}


def balance(miner):
    with state:
        return {"balance_micro_usdc": sum(a["reward_micro_usdc"] for a in accepted.values() if a.get("miner_id") == miner)}


def fix_of(seed):
    """A position near 52.5N 13.4E that the seed decides."""
    h = hashlib.sha256(seed.encode()).digest()
    return round(52.5 + h[0] / 2560, 6), round(13.4 + h[1] / 2560, 6)


def position(body):
    fp = body.get("fingerprint") or {}
    bssids, magnetic = fp.get("bssids") or {}, fp.get("magnetic") or []
    if bssids:
        lat, lon = fix_of(",".join(sorted(bssids)))
        return 200, {"lat": lat, "lon": lon, "spatial_confidence": fp.get("spatial_confidence")}
    if magnetic:
        job = hashlib.sha256(json.dumps([body.get("miner_id"), body.get("timestamp")]).encode()).hexdigest()[:16]
        with state:
            swarm[job] = fix_of(json.dumps(magnetic))
        return 200, {"status": "pending_swarm", "job_id_hex": job}
    return 422, {"error": "empty fingerprint"}


class TcpLeg(socketserver.StreamRequestHandler):
    """Position sync over TCP: the secret's line, then the sync JSON; replies "lat,lon"."""
    def handle(self):
        data = self.rfile.read().split(b"\n", 1)
        try:
            code, out = position(json.loads(data[1]))
        except (IndexError, ValueError):
            code, out = 400, {}
        self.wfile.write(("%s,%s" % (out["lat"], out["lon"]) if "lat" in out else "NO_FIX").encode())


def answer_prover_probes(http_port):
    udp = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    udp.bind(("", 8004))
    while True:
        data, addr = udp.recvfrom(512)
        if data == b"DLTN_PROVER?":
            udp.sendto(json.dumps({"port": http_port, "node_id": "prover-%d" % http_port}).encode(), addr)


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
        if url.path == "/api/v1/jobs/nearby":
            with state:
                return self.reply(200, [j for i, j in jobs.items() if i not in accepted])
        if url.path == "/api/v1/jobs/accepted":
            with state:
                return self.reply(200, list(accepted.values()))
        if url.path.startswith("/api/v1/miners/") and url.path.endswith("/balance"):
            return self.reply(200, balance(url.path.split("/")[4]))
        if url.path == "/api/v1/position/swarm" and q.get("job_id_hex") in swarm:
            lat, lon = swarm[q["job_id_hex"]]
            return self.reply(200, {"lat": lat, "lon": lon})
        if url.path == "/api/v1/prover":
            host, port = self.server.server_address[:2]
            return self.reply(200, {"ip": host, "port": port, "node_id": "prover-%d" % port})
        self.reply(404, {"error": "not found"})

    def do_POST(self):
        path = urlparse(self.path).path
        if path == "/v1/relay/send":
            return self.reply(200, send(self.body()))
        if path == "/v1/groups/join":
            return self.reply(*join(self.body()))
        if path == "/api/v1/jobs/submit":
            return self.reply(*submit(self.body()))
        if path == "/api/v1/position/sync":
            return self.reply(*position(self.body()))
        self.reply(404, {"error": "not found"})

    def log_message(self, fmt, *args):
        pass


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=8080)
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--tcp-port", type=int, default=0)
    ap.add_argument("--prover-udp", action="store_true")
    args = ap.parse_args()
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    server.daemon_threads = True
    if args.tcp_port:
        tcp = socketserver.ThreadingTCPServer((args.host, args.tcp_port), TcpLeg)
        threading.Thread(target=tcp.serve_forever, daemon=True).start()
    if args.prover_udp:
        threading.Thread(target=answer_prover_probes, args=(server.server_address[1],), daemon=True).start()
    print(f"listening on {server.server_address[1]}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
