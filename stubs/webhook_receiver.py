#!/usr/bin/env python3
# Stand-in for the crash-report webhook (a Slack Incoming Webhook): prints each POST's path and
# body and answers 200. Usage: python3 stubs/webhook_receiver.py PORT
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer


class Receiver(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        print(f"POST {self.path}\n{body.decode('utf-8', 'replace')}", flush=True)
        self.send_response(200)
        self.send_header("Content-Type", "text/plain")
        self.end_headers()
        self.wfile.write(b"ok")

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1])
    print(f"webhook receiver on 127.0.0.1:{port}", flush=True)
    HTTPServer(("127.0.0.1", port), Receiver).serve_forever()
