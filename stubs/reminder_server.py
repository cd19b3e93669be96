#!/usr/bin/env python3
"""Stand-in for the app.example server's reminders endpoint, GET /api/app/reminders, which
ReminderSyncWorker calls; the real server can't be had here.

Serves HTTPS on 127.0.0.1:443 with app.example.pem (trusted by the JVM through truststore.jks;
hosts maps app.example to this machine). DATA is a JSON file, read again on each request: session
id to a list of reminders {id, title, body, fireAt, tag, url}. The request's "session" cookie picks
the session: 200 {"ok":true,"reminders":[...]}; 401 for no known session; 403 for a session whose
entry is not a list (a disabled account); 500 when DATA can't be read.

Usage: reminder_server.py DATA [PORT]
"""
import http.cookies
import http.server
import json
import os
import ssl
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = sys.argv[1]


class Handler(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path.split("?")[0] != "/api/app/reminders":
            return self.reply(404, {"ok": False})
        try:
            with open(DATA, encoding="utf-8") as f:
                sessions = json.load(f)
        except (OSError, ValueError):
            return self.reply(500, {"ok": False})
        cookie = http.cookies.SimpleCookie(self.headers.get("Cookie", ""))
        sid = cookie["session"].value if "session" in cookie else None
        if sid not in sessions:
            return self.reply(401, {"ok": False})
        if not isinstance(sessions[sid], list):
            return self.reply(403, {"ok": False})
        self.reply(200, {"ok": True, "reminders": sessions[sid]})

    def reply(self, code, body):
        data = json.dumps(body, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
tls.load_cert_chain(os.path.join(HERE, "app.example.pem"), os.path.join(HERE, "app.example.key"))
server = http.server.ThreadingHTTPServer(("127.0.0.1", int(sys.argv[2]) if len(sys.argv) > 2 else 443), Handler)
server.socket = tls.wrap_socket(server.socket, server_side=True)
server.serve_forever()
