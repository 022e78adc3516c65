#!/usr/bin/env python3
"""Stand-in for the two servers the app talks to, which can't be had here: the panel (version
file, config, heartbeat, pairing, synopses, images) and the line's server, in token mode under
/tvapi/ and in direct mode through /player_api.php, with its streams. The same server is also the
fallback: its paths under /fb/ answer as a second host. Every answer comes from data.json and the
request: accounts and their expiry, tokens checked against the signature the app makes with the
key it sent at login, catalogue, a guide around the time of the request, and redirects to small
placeholder media in media/. A live channel does not end: the TS clip is sent pass after pass with
its clock moved forward (ts_pass), and the HLS playlist slides with the clock.

    python3 stubs/panel/panel.py PORT [data.json]

Calls under /_admin/ let a test or a person change the data while it runs:
POST /_admin/set {"path": [...], "value": ...}, POST /_admin/down {"main": bool, "fb": bool},
POST /_admin/reset (the data file again, no tokens),
GET /_admin/log (heartbeats and requests received).
"""
import base64, copy, hashlib, hmac, json, os, random, sys, threading, time
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
KINDS = {"live": "live", "movie": "movie", "series": "series"}
ACTIONS = {"get_live_categories": ("categories", "live"), "get_vod_categories": ("categories", "movie"),
           "get_series_categories": ("categories", "series"), "get_live_streams": ("items", "live"),
           "get_vod_streams": ("items", "movie"), "get_series": ("items", "series")}


class State:
    def __init__(self, data, port):
        self.data, self.base = data, "http://127.0.0.1:%d" % port
        self.tokens, self.codes, self.asks = {}, {}, {}
        self.down = set()
        self.hb, self.requests = [], []
        self.lock = threading.Lock()

    def account(self, u, p):
        """The account when user and password match and the line has not expired."""
        for a in self.data["accounts"]:
            if a["u"] == u and a["p"] == p:
                return a if exp_of(a) > time.time() else None
        return None

    def abs(self, v):
        """Relative image paths of the data become addresses of this server."""
        if isinstance(v, str) and v.startswith("/img/"):
            return self.base + v
        if isinstance(v, list):
            return [self.abs(x) for x in v]
        if isinstance(v, dict):
            return {k: self.abs(x) for k, x in v.items()}
        return v


def exp_of(a):
    return int(datetime.strptime(a["exp"], "%Y-%m-%d").timestamp())


def packets(data):
    """Each 188-byte TS packet as (offset, PID, adaptation field control, offset of its payload)."""
    for i in range(0, len(data), 188):
        afc = data[i + 3] >> 4 & 3
        yield i, (data[i + 1] & 0x1F) << 8 | data[i + 2], afc, i + 5 + data[i + 4] if afc & 2 else i + 4


def pes_at(data, i, afc, at):
    """Whether the packet at i opens a PES (payload unit start and the start code)."""
    return afc & 1 and data[i + 1] & 0x40 and data[at:at + 3] == b"\0\0\1"


def clip_of(data):
    """What one pass of the clip moves forward: its length in 90 kHz ticks (from the PES stream with
    the most pictures) and the number of payload packets of each PID."""
    pes, sent = {}, {}
    for i, pid, afc, at in packets(data):
        if afc & 1:
            sent[pid] = sent.get(pid, 0) + 1
        if pes_at(data, i, afc, at):
            pes.setdefault(pid, []).append(read_ts(data, at + 9))
    times = max(pes.values(), key=len)
    return (times[-1] - times[0]) * len(times) // (len(times) - 1), sent


def ts_pass(n):
    """Pass n of the placeholder TS in a channel that goes on: PCR, PTS and DTS moved forward by n
    times the clip's length and the continuity counters carried on from pass n - 1, so the passes
    read as one stream."""
    out, (length, sent) = bytearray(LIVE), CLIP
    shift = n * length
    for i, pid, afc, at in packets(LIVE):
        out[i + 3] = out[i + 3] & 0xF0 | (out[i + 3] + n * sent.get(pid, 0)) & 0x0F
        if afc & 2 and out[i + 4] and out[i + 5] & 0x10:
            b = out[i + 6:i + 12]
            base = (b[0] << 25 | b[1] << 17 | b[2] << 9 | b[3] << 1 | b[4] >> 7) + shift & (1 << 33) - 1
            out[i + 6:i + 11] = bytes([base >> 25 & 0xFF, base >> 17 & 0xFF, base >> 9 & 0xFF, base >> 1 & 0xFF,
                                       (base & 1) << 7 | b[4] & 0x7F])
        if pes_at(out, i, afc, at):
            for k, flag in ((at + 9, 0x80), (at + 14, 0x40)):   # PTS, then DTS
                if out[at + 7] & flag:
                    write_ts(out, k, read_ts(out, k) + shift & (1 << 33) - 1)
    return bytes(out)


def read_ts(b, k):
    return (b[k] >> 1 & 7) << 30 | b[k + 1] << 22 | (b[k + 2] >> 1) << 15 | b[k + 3] << 7 | b[k + 4] >> 1


def write_ts(b, k, t):
    b[k:k + 5] = bytes([b[k] & 0xF0 | t >> 29 & 0x0E | 1, t >> 22 & 0xFF, t >> 14 & 0xFE | 1, t >> 7 & 0xFF, t << 1 & 0xFE | 1])


def b64(s):
    return base64.b64encode(s.encode()).decode()


def sig_ok(key, path, s):
    """Checks Prefs.sig: s = "exp.sig", sig = first 32 chars of base64url(HMAC-SHA256(key, path|exp))."""
    try:
        exp, got = s.split(".", 1)
        k = base64.urlsafe_b64decode(key + "=" * (-len(key) % 4))
        mac = hmac.new(k, ("%s|%s" % (path, exp)).encode(), hashlib.sha256).digest()
        want = base64.urlsafe_b64encode(mac).rstrip(b"=").decode()[:32]
        return hmac.compare_digest(want, got) and int(exp) >= time.time()
    except Exception:
        return False


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *a):
        pass

    def do_GET(self):
        self.route(None)

    def do_POST(self):
        n = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(n) if n else b""
        try:
            self.route(json.loads(raw or b"{}"))
        except ValueError:
            self.send(400, {"error": "json"})

    def send(self, code, obj=None, body=None, ctype="application/json", headers=()):
        if body is None:
            body = json.dumps(obj if obj is not None else {}).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def redirect(self, where):
        self.send(302, body=b"", headers=[("Location", st.base + where)])

    def file(self, name, ctype, extra=()):
        with open(os.path.join(HERE, "media", name), "rb") as f:
            data = f.read()
        rng = self.headers.get("Range", "")
        if rng.startswith("bytes="):
            a, _, b = rng[6:].partition("-")
            a, b = int(a or 0), int(b) if b else len(data) - 1
            hdr = [("Content-Range", "bytes %d-%d/%d" % (a, b, len(data))), ("Accept-Ranges", "bytes")]
            return self.send(206, body=data[a:b + 1], ctype=ctype, headers=hdr + list(extra))
        self.send(200, body=data, ctype=ctype, headers=[("Accept-Ranges", "bytes")] + list(extra))

    def live(self):
        """A live channel: the clip pass after pass, for as long as the player reads it."""
        self.send_response(200)
        self.send_header("Content-Type", "video/mp2t")
        self.send_header("Connection", "close")
        self.end_headers()
        self.close_connection = True
        n = 0
        try:
            while True:
                self.wfile.write(ts_pass(n))
                n += 1
        except ConnectionError:   # the player closed it
            pass

    def route(self, body):
        u = urlparse(self.path)
        path, q = u.path, {k: v[0] for k, v in parse_qs(u.query).items()}
        with st.lock:
            st.requests.append(self.command + " " + self.path)
        host = "main"
        if path.startswith("/fb/"):
            host, path = "fb", path[3:]
        parts = path.strip("/").split("/")
        d = st.data
        # --- control of the stand-in ---
        if parts[0] == "_admin":
            if parts[1] == "set":
                node = d
                for k in body["path"][:-1]:
                    node = node.setdefault(k, {})
                node[body["path"][-1]] = body["value"]
            elif parts[1] == "down":
                st.down = {h for h in ("main", "fb") if body.get(h)}
            elif parts[1] == "reset":
                st.__init__(load(), PORT)
            return self.send(200, {"hb": st.hb, "requests": st.requests})
        # --- panel ---
        if path == "/app/version-modern.json":
            v = dict(d["version"])
            if v["url"].startswith("/"):
                v["url"] = st.base + v["url"]
            return self.send(200, v)
        if path == "/app/tv.apk":
            return self.send(200, body=b"PK\x03\x04 placeholder apk", ctype="application/vnd.android.package-archive")
        if parts[0] == "img":
            return self.file(parts[-1], "image/png")
        if parts[0] == "media":
            if parts[1].endswith(".m3u8"):
                # the last three 2-second segments of a channel that goes on, by the clock
                seq = int(time.time() / 2) - 2
                pl = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:%d\n" % seq
                pl += "".join("#EXTINF:2.0,\n/media/seg-%d.ts\n" % k for k in range(seq, seq + 3))
                return self.send(200, body=pl.encode(), ctype="application/x-mpegURL")
            if parts[1].endswith(".mp4"):
                return self.file("movie.mp4", "video/mp4", [("X-Content-Duration", "60")])
            if parts[1].startswith("seg-"):
                return self.send(200, body=ts_pass(int(parts[1][4:-3])), ctype="video/mp2t")
            return self.live()
        if path == "/api/config":
            cfg = copy.deepcopy(d["config"])
            cfg.update(d["users"].get(q.get("u", ""), {}))
            cfg.update(d["devices"].get(q.get("d", ""), {}))
            cfg.setdefault("server", st.base)
            cfg.setdefault("fallback", st.base + "/fb")
            return self.send(200, cfg)
        if path == "/api/hb":
            with st.lock:
                st.hb.append(body)
            dev = d["devices"].get(body.get("d", ""), {})
            return self.send(200, {"blocked": dev.get("blocked", ""), "restart": dev.get("restart", "")})
        if path == "/api/pair":
            dev = body.get("d", "")
            now = time.time()
            with st.lock:
                asks = [t for t in st.asks.get(dev, []) if now - t < 60] + [now]
                st.asks[dev] = asks
                code = st.codes.setdefault(dev, "%06d" % random.randint(100000, 999999))
            if len(asks) > 20:
                return self.send(429, {"error": "despacio"})
            line = d["pairs"].get(code)
            return self.send(200, line if line else {"code": code})
        if path in ("/api/tmdb", "/api/tmdbq"):
            # by TMDB id, or (tmdbq) by the series' name: the data keys those as "tv:<name>"
            texts = d["tmdb"].get(q.get("id", "") if path == "/api/tmdb" else "tv:" + q.get("q", ""))
            if not texts:
                return self.send(404, {"error": "sin datos"})
            lang = q.get("l", "es").split("-")[0]
            return self.send(200, {"overview": texts.get(lang, texts.get("es", ""))})
        # --- line server (main host, or the fallback under /fb/) ---
        if host in st.down:
            return self.send(503, {"error": "caido"})
        if path == "/tvapi/ping":
            return self.send(200, {"ok": 1})
        if path == "/tvapi/login":
            acct = st.account(body.get("u", ""), body.get("p", ""))
            if not acct:
                return self.send(401, {"error": "credenciales"})
            tok = "%016x" % random.getrandbits(64)
            with st.lock:
                st.tokens[tok] = {"u": acct["u"], "k": body.get("k", ""), "host": host}
            return self.send(200, {"token": tok, "now": int(time.time()), "user_info": self.user_info(acct)})
        if parts[0] == "tvapi" and len(parts) >= 3:
            t = st.tokens.get(parts[1])
            if not t or t["host"] != host:
                return self.send(401, {"error": "token"})
            if parts[2] == "logout":
                st.tokens.pop(parts[1], None)
                return self.send(200, {})
            if not sig_ok(t["k"], path, q.get("s", "")):
                return self.send(401, {"error": "firma"})
            if parts[2] == "api":
                return self.api(q, next(a for a in d["accounts"] if a["u"] == t["u"]))
            return self.stream(parts[2], parts[-1])
        if path == "/player_api.php":
            acct = st.account(q.get("username", ""), q.get("password", ""))
            if "action" not in q:
                return self.send(200, {"user_info": self.user_info(acct) if acct else {"auth": 0},
                                       "server_info": {"url": "127.0.0.1", "time_now": int(time.time())}})
            if not acct:
                return self.send(401, {"user_info": {"auth": 0}})
            return self.api(q, acct)
        if parts[0] in KINDS and len(parts) == 4:
            if not st.account(parts[1], parts[2]):
                return self.send(401, {"error": "credenciales"})
            return self.stream(parts[0], parts[3])
        self.send(404, {"error": "no existe"})

    def user_info(self, acct):
        return {"username": acct["u"], "auth": 1, "status": "Active", "exp_date": str(exp_of(acct)),
                "max_connections": "1", "active_cons": "0"}

    def stream(self, kind, name):
        sid, _, ext = name.partition(".")
        d = st.data
        known = {"live": [x["stream_id"] for x in d["live"]], "movie": [x["stream_id"] for x in d["movie"]],
                 "series": [e["id"] for s in d["episodes"].values() for eps in s.values() for e in eps]}
        if sid not in known.get(kind, []):
            return self.send(404, {"error": "no existe"})
        if kind != "live":
            return self.redirect("/media/movie.mp4")
        return self.redirect("/media/live.m3u8" if ext == "m3u8" else "/media/live.ts")

    def api(self, q, acct):
        d, action = st.data, q.get("action", "")
        if not action:
            return self.send(200, {"user_info": self.user_info(acct)})
        if action in ACTIONS:
            what, kind = ACTIONS[action]
            rows = d["categories"][kind] if what == "categories" else d[kind]
            return self.send(200, st.abs(rows))
        if action == "get_vod_info":
            vid = q.get("vod_id", "")
            movie = next((m for m in d["movie"] if m["stream_id"] == vid), None)
            if not movie:
                return self.send(200, {"info": [], "movie_data": {}})
            info = dict(d["vod_info"].get(vid, {}), name=movie["name"], movie_image=movie["stream_icon"])
            return self.send(200, st.abs({"info": info, "movie_data": movie}))
        if action == "get_series_info":
            sid = q.get("series_id", "")
            s = next((x for x in d["series"] if x["series_id"] == sid), None)
            if not s:
                return self.send(200, {"info": {}, "episodes": {}, "seasons": []})
            eps = d["episodes"].get(sid, {})
            seasons = [{"season_number": n, "name": "Temporada " + n} for n in sorted(eps)]
            return self.send(200, st.abs({"info": s, "episodes": eps, "seasons": seasons}))
        if action == "get_short_epg":
            sid = q.get("stream_id", "")
            ch = next((c for c in d["live"] if c["stream_id"] == sid), None)
            if not ch:
                return self.send(200, {"epg_listings": []})
            start = int(time.time()) // 3600 * 3600
            n = min(int(q.get("limit", "4") or 4), len(d["epg"]))
            rows = []
            for i in range(n):
                title = d["epg"][(i + int(sid)) % len(d["epg"])]
                a, b = start + i * 3600, start + (i + 1) * 3600
                rows.append({"id": str(i), "epg_id": sid, "title": b64(title), "description": b64(title + " en " + ch["name"]),
                             "start": datetime.fromtimestamp(a).strftime("%Y-%m-%d %H:%M:%S"),
                             "end": datetime.fromtimestamp(b).strftime("%Y-%m-%d %H:%M:%S"),
                             "start_timestamp": str(a), "stop_timestamp": str(b)})
            return self.send(200, {"epg_listings": rows})
        self.send(400, {"error": "accion"})


def load():
    with open(sys.argv[2] if len(sys.argv) > 2 else os.path.join(HERE, "data.json"), encoding="utf-8") as f:
        return json.load(f)


with open(os.path.join(HERE, "media", "live.ts"), "rb") as f:
    LIVE = f.read()
CLIP = clip_of(LIVE)

if __name__ == "__main__":
    PORT = int(sys.argv[1])
    st = State(load(), PORT)
    srv = ThreadingHTTPServer(("127.0.0.1", PORT), Handler)
    print("listo %d" % PORT, flush=True)
    srv.serve_forever()
