#!/usr/bin/env python3
# Stand-in for a client's login service (port 7551): prints the name and resolution it receives.
import base64
import socket
import sys

server = socket.create_server((sys.argv[1], 7551))
while True:
    conn, _ = server.accept()
    data = b""
    with conn:
        while chunk := conn.recv(4096):
            data += chunk
    name, _, resolution = base64.b64decode(data[2:]).decode().split("\n")
    print("login on %s (version %d): %s at %s" % (sys.argv[1], int.from_bytes(data[:2], "big"), name, resolution),
          flush=True)
