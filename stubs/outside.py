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

  Spaces portal, a small working replacement (the LiveKit media server itself is not rebuilt):
    GET  /api/livekit/token?room&identity&publish&data[&role=host][&title]  {"token": HS256 JWT with the
         room, identity and role asked for, signed with this stub's own secret}; a host opens a live Space
    GET  /api/v1/livekit/space/promote|demote?room&identity&caller  the host (or, to step down, the
         speaker) moves identity between speakers and listeners: {"ok", "room", "identity", "role"}
    GET  /spaces/live  {"spaces": [{room, title, host, speakers, listeners}]}, the Spaces opened here
    POST /api/space/transcribe (audio/wav)  {"text"}: a stand-in with no speech recognizer; it says so
         and tells the length and level of the audio it got, "" for silence
    PATCH /developer/me {display_name}, X-API-Key  sets the key's account name: {"display_name"}
  Vanguard navigator and navigation (no language model: the navigator and chat stand-ins say so):
    POST /api/v1/vanguard-nav {query,context}    {"response"}, plus "ACTION:navigate:<place>" / "ACTION:screen:<name>"
    POST /api/vanguard/chat {text,attachment}    Bearer token; the reply streamed, one {"delta"} JSON line a piece
    GET  /search?q=PLACE                         geocode from a small place list: [{"lat","lon","display_name"}] or []
    GET  /route/v1/driving/LON,LAT;LON,LAT       a straight-line route between the two points, OSRM's shape
    GET  /api/account/snapshot?fingerprint=F     the account the device was linked to (its name), or {"linked": false}
    POST /api/xlmp/vanguard/ingest {fingerprint,query,response}; GET /api/xlmp/vanguard/recall?fingerprint=F&limit=N
    POST /api/v1/drops {lat,lon,type,category,content,preview}  a nav report: 201 {"id"}, 400 without place or content
    POST /api/voice/generate {text,voice_id}     Bearer token: {"audioUrl"}, a WAV of tones made from the text
  Rho seed store, a replacement for the presign service and its bucket:
    POST /api/v1/rho/presign {node_id,session_id}  {"upload_url", "public_url"} on this server
    PUT  /rho/upload/KEY  (bytes)  stores them for a presigned KEY;  GET /rho/seed/KEY.jpg  serves them back
  Sensor-job aggregator, explorer and swarm (computed from what they hold and are sent):
    GET  /api/v1/jobs/nearby              the open jobs it holds (one per vector)
    POST /api/v1/jobs/submit {job_id_hex,payload_b64,proof_hash,signature,...}  accepts a sealed
                                          job: 200 {receipt}; 404 unknown job, 400 wrong proof hash,
                                          401 unsigned, 409 already accepted
    GET  /api/v1/jobs/accepted            the submissions it accepted
    GET  /api/v1/jobs/ID/status           the verdict: {status: SETTLED} for a job it accepted, 404 unknown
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
import hmac
import io
import json
import math
import os
import re
import secrets
import socket
import socketserver
import struct
import threading
import time
import wave
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlencode, urlparse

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

spaces = {}       # room id -> {"room", "title", "host", "speakers": set, "listeners": set}
SECRET = os.urandom(32)  # signs this stub's LiveKit tokens
rho_seeds = {}    # presigned key -> uploaded bytes (None until the PUT)
account_names = {}  # API key -> the display name its account was given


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


def b64url(data):
    return base64.urlsafe_b64encode(data).rstrip(b"=").decode()


def token(q):
    room, identity = q.get("room", ""), q.get("identity", "")
    if not room or not identity:
        return 400, {"error": "room and identity are required"}
    publish, host = q.get("publish") == "1", q.get("role") == "host"
    role = "host" if host else "speaker" if publish else "listener"
    with state:
        if host:
            spaces[room] = {"room": room, "title": q.get("title") or "Live Space", "host": identity,
                            "speakers": {identity}, "listeners": set()}
        elif room in spaces:
            spaces[room]["speakers" if publish else "listeners"].add(identity)
    now = int(time.time())
    claims = {"iss": "outside-stub", "sub": identity, "nbf": now, "exp": now + 6 * 3600,
              "metadata": json.dumps({"role": role}),
              "video": {"room": room, "roomJoin": True, "canSubscribe": True, "canPublish": publish or host,
                        "canPublishData": q.get("data") == "1", "roomAdmin": host}}
    signing = b64url(b'{"alg":"HS256","typ":"JWT"}') + "." + b64url(json.dumps(claims).encode())
    sig = hmac.new(SECRET, signing.encode(), hashlib.sha256).digest()
    return 200, {"token": signing + "." + b64url(sig)}


def moderate(action, q):
    room, identity, caller = q.get("room", ""), q.get("identity", ""), q.get("caller", "")
    with state:
        space = spaces.get(room)
        if space is None:
            return 404, {"ok": False, "error": "no live Space " + room}
        if caller != space["host"] and not (action == "demote" and caller == identity):
            return 403, {"ok": False, "error": "only the host moves others"}
        promote = action == "promote"
        space["listeners" if promote else "speakers"].discard(identity)
        space["speakers" if promote else "listeners"].add(identity)
        return 200, {"ok": True, "room": room, "identity": identity, "role": "speaker" if promote else "listener"}


def set_account_name(key, body):
    name = str(body.get("display_name", "")).strip()
    if not key:
        return 401, {"error": "X-API-Key is required"}
    if not name:
        return 400, {"error": "display_name is required"}
    with state:
        account_names[key] = name
    return 200, {"display_name": name}


def live_spaces():
    with state:
        return {"spaces": [dict(s, speakers=sorted(s["speakers"]), listeners=sorted(s["listeners"]))
                           for s in spaces.values()]}


def transcribe(data):
    try:
        with wave.open(io.BytesIO(data)) as w:
            rate, frames = w.getframerate(), w.readframes(w.getnframes())
    except (wave.Error, EOFError):
        return 400, {"error": "not a WAV file"}
    samples = struct.unpack("<%dh" % (len(frames) // 2), frames[:len(frames) // 2 * 2])
    rms = math.sqrt(sum(x * x for x in samples) / len(samples)) if samples else 0
    if rms < 100:  # silence: nothing to publish
        return 200, {"text": ""}
    level = 20 * math.log10(rms / 32768)
    return 200, {"text": "[transcription stand-in, no recognizer: %.1f s of audio at %.0f dBFS]"
                         % (len(samples) / rate, level)}
PLACES = {  # the geocoder's place list: name -> (lat, lon)
    "central station": (52.3791, 4.9003),
    "city hall": (52.3676, 4.9041),
    "airport": (52.3105, 4.7683),
    "harbour": (52.3785, 4.8960),
}
exchanges = {}    # device fingerprint -> [{"query", "response"}] given by ingest
nav_reports = []  # nav reports as they were sent


def navigator(body):
    query = str(body.get("query", "")).strip()
    said = f'Stand-in navigator, no language model. You asked: "{query}" ({len(str(body.get("context", "")).splitlines())} lines of context).'
    place = re.search(r"\b(?:to|find|where is)\s+(?:the\s+)?(.+?)[.?!]*$", query, re.I)
    screen = re.search(r"\bopen\s+(?:the\s+)?(\w+)", query, re.I)
    if screen:
        return 200, {"response": f"{said}\nACTION:screen:{screen.group(1)}"}
    if place:
        return 200, {"response": f"{said} Heading to {place.group(1)}.\nACTION:navigate:{place.group(1)}"}
    return 200, {"response": said}


def chat_pieces(body):
    text = str(body.get("text", "")).strip()
    att = body.get("attachment") or {}
    reply = f'Stand-in chat, no language model. You wrote: "{text}".'
    if att:
        reply += f" Attachment: {att.get('name', '')} ({att.get('mime', '')})."
    words = reply.split(" ")
    return [w + " " for w in words[:-1]] + words[-1:]


def geocode(q):
    q = q.strip().lower()
    return [{"lat": str(lat), "lon": str(lon), "display_name": name}
            for name, (lat, lon) in PLACES.items() if q and (q in name or name in q)][:1]


def route(coords):
    try:
        (olon, olat), (dlon, dlat) = [tuple(float(x) for x in p.split(",")) for p in coords.split(";")]
    except ValueError:
        return 400, {"code": "InvalidUrl", "message": "expected LON,LAT;LON,LAT"}
    if max(abs(olat), abs(dlat)) > 90 or max(abs(olon), abs(dlon)) > 180:
        return 400, {"code": "InvalidValue", "message": "coordinates out of range"}
    dist = metres(olat, olon, dlat, dlon)
    dur = dist / 13.9  # 50 km/h
    line = {"type": "LineString", "coordinates": [[olon, olat], [dlon, dlat]]}
    steps = [{"maneuver": {"type": "depart", "location": [olon, olat]}, "distance": dist, "duration": dur, "name": ""},
             {"maneuver": {"type": "arrive", "location": [dlon, dlat]}, "distance": 0, "duration": 0, "name": ""}]
    return 200, {"code": "Ok", "routes": [{"distance": dist, "duration": dur, "geometry": line,
                                           "legs": [{"distance": dist, "duration": dur, "steps": steps}]}],
                 "waypoints": [{"location": [olon, olat]}, {"location": [dlon, dlat]}]}


def snapshot(fp):
    if not fp:
        return 400, {"error": "fingerprint is required"}
    with state:
        key = links.get(fp)
    if key is None:  # a device not linked through /api/identity/link
        return 200, {"linked": False}
    return 200, {"linked": True, "display_name": account_names.get(key, "driver " + fp[:8]), "balance_usdc": "0.00",
                 "active_jobs": 0, "drops_count": len(nav_reports),
                 "latest_drop": nav_reports[-1]["content"] if nav_reports else ""}


def ingest(body):
    if not body.get("fingerprint") or not body.get("query"):
        return 400, {"ok": False}
    exchanges.setdefault(body["fingerprint"], []).append({"query": body["query"], "response": body.get("response", "")})
    return 200, {"ok": True}


def nav_report(body):
    try:
        float(body["lat"]), float(body["lon"])
    except (KeyError, TypeError, ValueError):
        return 400, {"error": "lat and lon are required"}
    if not str(body.get("content", "")).strip():
        return 400, {"error": "content is required"}
    nav_reports.append(body)
    return 201, {"id": len(nav_reports)}


def voice(text):
    """A WAV of tones made from the text: one 80 ms tone a letter, its pitch from the letter."""
    rate, out = 8000, io.BytesIO()
    frames = bytearray()
    for ch in text:
        f = 0 if ch.isspace() else 300 + (ord(ch.lower()) % 32) * 25
        for i in range(rate * 80 // 1000):
            frames += int(12000 * math.sin(2 * math.pi * f * i / rate)).to_bytes(2, "little", signed=True)
    with wave.open(out, "wb") as w:
        w.setnchannels(1), w.setsampwidth(2), w.setframerate(rate), w.writeframes(bytes(frames))
    return out.getvalue()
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


def answer_prover_probes(host, http_port):
    udp = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    udp.bind((host, 8004))
    while True:
        data, addr = udp.recvfrom(512)
        if data == b"DLTN_PROVER?":
            udp.sendto(json.dumps({"port": http_port, "node_id": "prover-%d" % http_port}).encode(), addr)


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

    def stream(self, pieces):
        """One JSON line a piece, each sent as its own chunk."""
        self.send_response(200)
        self.send_header("Content-Type", "application/x-ndjson")
        self.send_header("Transfer-Encoding", "chunked")
        self.end_headers()
        for piece in pieces:
            line = (json.dumps({"delta": piece}) + "\n").encode()
            self.wfile.write(b"%x\r\n%s\r\n" % (len(line), line))
            self.wfile.flush()
            time.sleep(0.02)
        self.wfile.write(b"0\r\n\r\n")

    def bearer(self):
        return (self.headers.get("Authorization") or "").removeprefix("Bearer").strip()

    def raw(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def body(self):
        return json.loads(self.raw() or b"{}")

    def do_GET(self):
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.path == "/v1/relay/poll" and q.get("node"):
            return self.reply(200, poll(q["node"], min(float(q.get("wait", 20)), 25)))
        if url.path == "/latest.apk" and "apk" in published:
            return self.reply_bytes(published["apk"], "application/vnd.android.package-archive")
        if url.path == "/topup":
            return self.reply_bytes(TOPUP_PAGE.encode(), "text/html; charset=utf-8")
        if url.path == "/api/livekit/token":
            return self.reply(*token(q))
        if url.path in ("/api/v1/livekit/space/promote", "/api/v1/livekit/space/demote"):
            return self.reply(*moderate(url.path.rsplit("/", 1)[1], q))
        if url.path == "/spaces/live":
            return self.reply(200, live_spaces())
        if url.path == "/search":
            return self.reply(200, geocode(q.get("q", "")))
        if url.path.startswith("/route/v1/driving/"):
            return self.reply(*route(self.path.split("?")[0].removeprefix("/route/v1/driving/")))
        if url.path == "/api/account/snapshot":
            return self.reply(*snapshot(q.get("fingerprint", "")))
        if url.path == "/api/xlmp/vanguard/recall":
            return self.reply(200, {"exchanges": exchanges.get(q.get("fingerprint", ""), [])[-int(q.get("limit", 4)):]})
        if url.path == "/api/voice/audio":
            return self.reply_bytes(voice(q.get("text", "")), "audio/wav")
        data = rho_seeds.get(url.path[10:].removesuffix(".jpg")) if url.path.startswith("/rho/seed/") else None
        if data is not None:
            return self.reply_bytes(data, "image/jpeg")
        if url.path == "/api/v1/drops/read":
            return self.reply(*read_drop(q))
        if url.path == "/api/v1/drops/replies":
            return self.reply(*drop_part(q, "replies"))
        if url.path == "/api/v1/drops/flags":
            return self.reply(*drop_part(q, "flags"))
        if url.path == "/api/v1/drops/anchor":
            return self.reply(*drop_part(q, "l2_tx_hash"))
        if url.path == "/api/v1/jobs/nearby":
            with state:
                return self.reply(200, [j for i, j in jobs.items() if i not in accepted])
        if url.path == "/api/v1/jobs/accepted":
            with state:
                return self.reply(200, list(accepted.values()))
        if url.path.startswith("/api/v1/jobs/") and url.path.endswith("/status"):
            with state:
                if url.path.split("/")[4] in accepted:
                    return self.reply(200, {"status": "SETTLED"})
            return self.reply(404, {"error": "unknown job"})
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
        if path == "/api/identity/link":
            return self.reply(*link_identity(self.headers.get("X-API-Key", ""), self.body()))
        if path == "/api/space/transcribe":
            return self.reply(*transcribe(self.raw()))
        if path == "/api/v1/vanguard-nav":
            return self.reply(*navigator(self.body()))
        if path == "/api/xlmp/vanguard/ingest":
            return self.reply(*ingest(self.body()))
        if path == "/api/v1/drops":
            return self.reply(*nav_report(self.body()))
        if path in ("/api/voice/generate", "/api/vanguard/chat"):
            body = self.body()
            if not self.bearer():
                return self.reply(401, {"error": "portal token refused"})
            if path == "/api/vanguard/chat":
                return self.stream(chat_pieces(body))
            text = str(body.get("text", ""))
            if not text.strip():
                return self.reply(400, {"error": "text is required"})
            return self.reply(200, {"audioUrl": "/api/voice/audio?" + urlencode({"text": text, "voice": body.get("voice_id", "")})})
        if path == "/api/v1/rho/presign":
            return self.reply(*rho_presign(self.body(), "http://" + self.headers["Host"]))
        if path == "/api/v1/drops/create":
            return self.reply(*create_drop(self.body()))
        if path == "/api/v1/drops/reply":
            return self.reply(*add_to_drop("replies", self.body(), ["message", "signature"]))
        if path == "/api/v1/drops/flag":
            return self.reply(*add_to_drop("flags", self.body(), ["reason", "signature"]))
        if path == "/api/v1/jobs/submit":
            return self.reply(*submit(self.body()))
        if path == "/api/v1/position/sync":
            return self.reply(*position(self.body()))
        self.reply(404, {"error": "not found"})

    def do_PUT(self):
        path = urlparse(self.path).path
        if path == "/latest.apk":
            published["apk"] = self.raw()
            return self.reply(200, {"published": len(published["apk"])})
        if path.startswith("/rho/upload/"):
            return self.reply(*rho_upload(path[12:], self.raw()))
        self.reply(404, {"error": "not found"})

    def do_PATCH(self):
        if urlparse(self.path).path == "/developer/me":
            return self.reply(*set_account_name(self.headers.get("X-API-Key", ""), self.body()))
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
        threading.Thread(target=answer_prover_probes, args=(args.host, server.server_address[1]), daemon=True).start()
    print(f"listening on {server.server_address[1]}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
