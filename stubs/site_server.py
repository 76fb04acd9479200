#!/usr/bin/env python3
"""Local stand-in for the site's own servers that the app calls (not the real site).

Serves the files in site/ (the rules JSON, pages, a notification image); in .json and .html
files "{origin}" becomes this server's own http://host:port. Answers push_bind.php as the app's
bindPushSubscription calls it (GET with player_id, subscription_id, id_source, page_url, ...):
a given player id is stored for its subscription, and the answer is {"player_id": ...} with the id
held for that subscription, or {} when none is held.

Usage: python3 stubs/site_server.py [port]   (port 0 picks a free one; the first line printed
is "listening on <origin>")
"""
import json
import mimetypes
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

SITE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "site")
bindings = {}  # subscription id ("" when the app has none) -> player id


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        if url.path == "/push_bind.php":
            self.push_bind(parse_qs(url.query))
            return
        path = os.path.normpath(os.path.join(SITE, url.path.lstrip("/") or "index.html"))
        if not path.startswith(SITE + os.sep) or not os.path.isfile(path):
            self.answer(404, "text/plain", b"not found")
            return
        with open(path, "rb") as f:
            body = f.read()
        if path.endswith((".json", ".html")):
            body = body.replace(b"{origin}", self.origin().encode())
        self.answer(200, mimetypes.guess_type(path)[0] or "application/octet-stream", body)

    def push_bind(self, query):
        subscription = query.get("subscription_id", [""])[0]
        player = query.get("player_id", [""])[0].strip()
        if player:
            bindings[subscription] = player
            print(f"push_bind stored player_id={player} subscription_id={subscription or '<none>'} "
                  f"id_source={query.get('id_source', [''])[0]}", flush=True)
        held = bindings.get(subscription)
        answer = {"player_id": held} if held else {}
        self.answer(200, "application/json", json.dumps(answer).encode())

    def origin(self):
        return "http://" + self.headers.get("Host", "%s:%d" % self.server.server_address)

    def answer(self, code, content_type, body):
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, fmt, *args):
        print("stand-in: " + fmt % args, flush=True)


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8765), Handler)
    print("listening on http://%s:%d" % server.server_address, flush=True)
    server.serve_forever()
