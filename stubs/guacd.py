#!/usr/bin/env python3
# Stand-in for guacd, Guacamole's proxy daemon: answers the Guacamole protocol's handshake,
# prints the protocol and parameters it is given and holds the tunnel until it is closed.
import socket
import sys
import threading

ARGS = ["VERSION_1_5_0", "hostname", "port", "password"]


def encode(*elements):
    return (",".join("%d.%s" % (len(e), e) for e in elements) + ";").encode()


def instructions(stream):
    elements = []
    while True:
        length = ""
        while (c := stream.read(1)) != ".":
            if not c:
                return
            length += c
        elements.append(stream.read(int(length)))
        if stream.read(1) == ";":
            yield elements
            elements = []


def serve(conn):
    with conn:
        for opcode, *args in instructions(conn.makefile("r", encoding="utf-8")):
            if opcode == "select":
                protocol = args[0]
                conn.sendall(encode("args", *ARGS))
            elif opcode == "connect":
                print("guacd: connect", protocol, dict(zip(ARGS[1:], args[1:])), flush=True)
                conn.sendall(encode("ready", "$stub"))
    print("guacd: tunnel closed", flush=True)


server = socket.create_server(("127.0.0.1", int(sys.argv[1])))
while True:
    threading.Thread(target=serve, args=(server.accept()[0],)).start()
