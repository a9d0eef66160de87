#!/usr/bin/env python3
"""Stand-in for the SDK's ad server and log host, for tests and the example; not the real service.

Serves the paths ApiClient calls under /sensear/v1, the log upload path of ReportLogger.reportUrl
(/ar/logreport) and the material packages, from data.json beside this file. It prints each
request's path and data, to LOGFILE when given. Usage: ar_server.py PORT [LOGFILE] (listens on
127.0.0.1 only).
"""
import hashlib
import io
import json
import os
import secrets
import struct
import sys
import zipfile
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json")) as f:
    DATA = json.load(f)
MATERIALS = {m["material_id"]: m for m in DATA["materials"]}
SIGNING_KEYS = {}  # app key -> signing key handed out by authorize


def png(rgb, size=16):
    """A solid-colour RGB image, stored uncompressed so that its size follows its side."""
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    rows = b"".join(b"\0" + bytes(rgb) * size for _ in range(size))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows, 0)) + chunk(b"IEND", b""))


def package(material):
    """The material's zip: one image in its own colour and side (pixels, 16 unless data.json gives
    image_size), with a fixed date so its md5 stays put."""
    out = io.BytesIO()
    with zipfile.ZipFile(out, "w") as z:
        z.writestr(zipfile.ZipInfo(material["material_id"] + ".png", (2017, 1, 1, 0, 0, 0)),
                   png(material["colour"], material.get("image_size", 16)))
    return out.getvalue()


PACKAGES = {m["material_id"] + ".zip": package(m) for m in DATA["materials"]}
PACKAGES.update({m["material_id"] + ".png": png(m["colour"]) for m in DATA["materials"]})


def canonical(value):
    """JSON text as JsonSigner.parseAndVerify rebuilds it: keys sorted, strings unescaped."""
    if isinstance(value, list):
        return "[" + ",".join(canonical(v) for v in value) + "]"
    if isinstance(value, dict):
        return "{" + ",".join('"%s":%s' % (k, canonical(value[k])) for k in sorted(value)) + "}"
    if isinstance(value, str):
        return '"%s"' % value
    if isinstance(value, bool):
        return "true" if value else "false"
    return "null" if value is None else str(value)


def signed_ok(app_key, data):
    reply = {"status": "OK", "data": data}
    if data:
        reply["sign"] = hashlib.sha1((canonical(data) + SIGNING_KEYS[app_key]).encode()).hexdigest()
    return reply


def sign_matches(body, form):
    """SignUtils.signQuery: sha1 of the key-sorted, URL-encoded query plus the signing key."""
    key = SIGNING_KEYS.get(form.get("appKey"))
    pairs = sorted(p for p in body.split("&") if p and not p.startswith("sign="))
    query = "&".join(pairs)
    return key is not None and hashlib.sha1((query + key).encode()).hexdigest() == form.get("sign")


class Handler(BaseHTTPRequestHandler):
    def base(self):
        return "http://" + self.headers["Host"]

    def material_item(self, m):
        item = {k: m[k] for k in ("material_id", "material_name", "material_instructions", "type",
                                  "pricing_type", "price", "extend_info")}
        item["thumbnail"] = self.base() + "/packages/" + m["material_id"] + ".png"
        item["materials"] = self.base() + "/packages/" + m["material_id"] + ".zip"
        item["using_info"] = json.dumps(m["using_info"], separators=(",", ":"))
        item["trigger_action"] = json.dumps(m["trigger_action"], separators=(",", ":"))
        return item

    def reply(self, code, body, kind="application/json"):
        if not isinstance(body, bytes):
            body = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        name = self.path.rsplit("/", 1)[-1]
        if self.path.startswith("/packages/") and name in PACKAGES:
            self.reply(200, PACKAGES[name], "application/octet-stream")
        else:
            self.reply(404, {"status": "NOT_FOUND"})

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode()
        form = {k: v[0] for k, v in parse_qs(body, keep_blank_values=True).items()}
        data = json.loads(form["data"]) if form.get("data", "").startswith(("{", "[")) else {}
        print(self.path, form.get("data", ""), flush=True)
        path = self.path.split("?")[0]
        if path == "/ar/logreport":
            return self.reply(200, {"status": "OK"})
        if path == "/sensear/v1/sdk/authorize":
            return self.reply(200, self.authorize(form))
        if not path.startswith("/sensear/v1/"):
            return self.reply(404, {"status": "NOT_FOUND"})
        if not sign_matches(body, form):
            return self.reply(200, {"status": "SIGN_ERROR"})
        app, route = form["appKey"], path[len("/sensear/v1/"):]
        if route == "group/list":
            self.reply(200, signed_ok(app, DATA["groups"]))
        elif route == "materials/list":
            items = [self.material_item(m) for m in DATA["materials"] if m["group_id"] == data.get("group_id")]
            self.reply(200, signed_ok(app, items))
        elif route == "broadcaster/ad/check":
            self.reply(200, signed_ok(app, {"result_code": 0 if data.get("material_id") in MATERIALS else 1}))
        elif route == "fans/ad":
            m = MATERIALS.get(data.get("material_id"))
            if m is None:
                return self.reply(200, {"status": "MATERIAL_NOT_FOUND"})
            package_name = m["material_id"] + ".zip"
            self.reply(200, signed_ok(app, {"materials": self.base() + "/packages/" + package_name,
                                            "md5": hashlib.md5(PACKAGES[package_name]).hexdigest(),
                                            "effect_time": m["effect_time"]}))
        elif route in ("broadcaster/enter", "broadcaster/quit", "broadcaster/ad/action", "fans/enter",
                       "fans/ad/show", "fans/ad/action", "fans/quit"):
            self.reply(200, {"status": "OK"})
        else:
            self.reply(404, {"status": "NOT_FOUND"})

    def authorize(self, form):
        for app in DATA["apps"]:
            if app["app_key"] == form.get("appKey") and app["user_token"] == form.get("userToken"):
                SIGNING_KEYS[app["app_key"]] = secrets.token_hex(16)
                info = json.dumps({"client_types": app["client_types"]})
                return {"status": "OK", "sign_key": SIGNING_KEYS[app["app_key"]], "status_info": info}
        return {"status": "NOT_AUTHORIZED"}

    def log_message(self, fmt, *args):
        pass


if __name__ == "__main__":
    if len(sys.argv) > 2:
        sys.stdout = open(sys.argv[2], "w")
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
