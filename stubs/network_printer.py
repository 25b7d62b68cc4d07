#!/usr/bin/env python3
# Stand-in for a raw-TCP network printer (port 9100 style): per connection, prints the bytes it
# receives and how many. Usage: python3 stubs/network_printer.py PORT
import socketserver
import sys


class Printer(socketserver.BaseRequestHandler):
    def handle(self):
        data = b""
        while chunk := self.request.recv(65536):
            data += chunk
        print(f"connection from {self.client_address[0]}:{self.client_address[1]}: "
              f"{len(data)} bytes", flush=True)
        if data:
            print(data.decode("latin-1"), flush=True)


if __name__ == "__main__":
    port = int(sys.argv[1])
    print(f"network printer on 127.0.0.1:{port}", flush=True)
    socketserver.ThreadingTCPServer.allow_reuse_address = True
    socketserver.ThreadingTCPServer(("127.0.0.1", port), Printer).serve_forever()
