#!/usr/bin/env python3
"""Stand-in of the family's own PHP backend that the parent app (com.alvafen.shared.Cloud) talks to.

Python 3 standard library only. Usage: backend.py PORT SEED  (PORT 0 takes a free port; the port in
use is printed on the first line). The seed (JSON) gives the parent account, the children's devices,
pairing codes and recordings (ADTS files, relative to the seed); all that the calls change lives in
memory. Each request is a POST of one JSON object {"action": NAME, ...}; errors come back as an HTTP
status of 400 or more with {"error": TEXT}.
"""
import base64
import json
import os
import secrets
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

REAUTH_SECONDS = 300


class Failure(Exception):
    def __init__(self, status, text):
        super().__init__(text)
        self.status = status


class Backend:
    def __init__(self, seed_path):
        with open(seed_path) as f:
            seed = json.load(f)
        now = time.time()
        folder = os.path.dirname(os.path.abspath(seed_path))
        self.lock = threading.Lock()
        self.account = seed["account"]
        self.devices = {i: {"name": d["name"], "lastSeen": int((now - d["seenSecondsAgo"]) * 1000)}
                        for i, d in seed["devices"].items()}
        self.codes = dict(seed.get("codes", {}))
        self.sessions = {}  # token -> time of the last reauth (0: none)
        self.commands = {}  # device id -> commands, newest first
        self.recordings = {}  # device id -> [{"id", "created", "path"}], newest first
        for device, paths in seed.get("recordings", {}).items():
            self.recordings[device] = [{"id": f"{device}-{n}", "created": int(now * 1000) - n * 60000,
                                        "path": os.path.join(folder, p)} for n, p in enumerate(paths)]

    def device(self, request):
        if request.get("deviceId") not in self.devices:
            raise Failure(404, "Unknown device")
        return request["deviceId"]

    def handle(self, request, token):
        action = request.get("action")
        if action == "health":
            return {"service": "AlvaFen"}
        if action == "login":
            if request.get("email") != self.account["email"] or request.get("password") != self.account["password"]:
                raise Failure(401, "Wrong email or password")
            token = secrets.token_hex(16)
            self.sessions[token] = 0
            return {"token": token}
        if token not in self.sessions:
            raise Failure(401, "Sign in first")
        if action in ("pair", "command") and time.time() - self.sessions[token] > REAUTH_SECONDS:
            raise Failure(403, "Confirm your password first to authorize sensitive actions")
        if action == "logout":
            del self.sessions[token]
            return {}
        if action == "reauth":
            if request.get("password") != self.account["password"]:
                raise Failure(403, "Wrong password")
            self.sessions[token] = time.time()
            return {}
        if action == "devices":
            return {"devices": self.devices}
        if action == "pair":
            name = self.codes.pop(str(request.get("code")), None)
            if name is None:
                raise Failure(404, "Unknown pairing code")
            device = "child-" + secrets.token_hex(4)
            self.devices[device] = {"name": name, "lastSeen": int(time.time() * 1000)}
            return {"deviceId": device}
        if action == "renameDevice":
            device = self.device(request)
            name = str(request.get("name", ""))
            if not name.strip():
                raise Failure(400, "The name must not be blank")
            self.devices[device]["name"] = name
            return {}
        if action == "command":
            device = self.device(request)
            command = {"id": secrets.token_hex(6), "type": request.get("type"), "payload": request.get("payload"),
                       "status": "queued", "created": int(time.time() * 1000)}
            self.commands.setdefault(device, []).insert(0, command)
            return {"id": command["id"]}
        if action == "history":
            return {"commands": self.commands.get(request.get("deviceId"), [])}
        if action == "recordings":
            return {"recordings": [{"id": r["id"], "created": r["created"]}
                                   for r in self.recordings.get(request.get("deviceId"), [])]}
        if action == "recording":
            for recordings in self.recordings.values():
                for r in recordings:
                    if r["id"] == request.get("id"):
                        with open(r["path"], "rb") as f:
                            return {"audio": base64.b64encode(f.read()).decode()}
            raise Failure(404, "Unknown recording")
        raise Failure(400, f"Unknown action {action}")


def serve(port, seed_path):
    backend = Backend(seed_path)

    class Handler(BaseHTTPRequestHandler):
        def do_POST(self):
            auth = self.headers.get("Authorization", "")
            token = auth[7:] if auth.startswith("Bearer ") else None
            try:
                request = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
                with backend.lock:
                    status, reply = 200, backend.handle(request, token)
            except Failure as failure:
                status, reply = failure.status, {"error": str(failure)}
            except ValueError:
                status, reply = 400, {"error": "The request is not JSON"}
            body = json.dumps(reply).encode()
            self.send_response(status)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        def log_message(self, *args):
            pass

    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print(server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    serve(int(sys.argv[1]), sys.argv[2])
