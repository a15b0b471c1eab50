#!/usr/bin/env python3
"""Stand-in for the IoT website's alerts endpoint, to try the app on this machine.

python3 stubs/alerts_server.py FILE [PORT] answers GET /api/alerts?limit=N on localhost (port 8080 by
default) with the alerts in FILE, a JSON array re-read on every request: newest (highest id) first, at
most N. Any other path answers 404."""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlparse


class AlertsHandler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        if url.path != "/api/alerts":
            self.send_error(404)
            return
        limit = parse_qs(url.query).get("limit")
        with open(sys.argv[1]) as f:
            alerts = sorted(json.load(f), key=lambda alert: alert["id"], reverse=True)
        body = json.dumps(alerts[:int(limit[0]) if limit else None]).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


HTTPServer(("localhost", int(sys.argv[2]) if len(sys.argv) > 2 else 8080), AlertsHandler).serve_forever()
