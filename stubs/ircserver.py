#!/usr/bin/python3
# Stand-in for the chat server (README): a small IRC server speaking over WebSocket on
# 127.0.0.1:6669, where nginx sends the app's upgrade; one IRC line per text frame each way. It
# registers a client as soon as NICK and USER are in, takes nicknames in any alphabet (the app's
# guest name "Invité1234"), and does NICK, USER, PING, JOIN, NAMES, PART, QUIT, PRIVMSG, NOTICE,
# MODE (±q ±o ±h ±v), KICK and WHOIS, nothing more. There are no services: NickServ is whatever
# client holds that nickname. Run with Debian's python3 and python3-websockets (10.x), as
# stubs/start does.
import asyncio

import websockets

SERVER = "irc.example"
RANKS = {"q": "~", "o": "@", "h": "%", "v": "+"}  # highest first
SPECIAL = "[]\\`_^{|}-"
MIN_PARAMS = {"NICK": 1, "USER": 4, "PING": 1, "JOIN": 1, "NAMES": 1, "PART": 1, "PRIVMSG": 2,
              "NOTICE": 2, "MODE": 1, "KICK": 2, "WHOIS": 1}
clients = {}  # casefolded nickname -> Client
channels = {}  # casefolded name -> Channel


class Quit(Exception):
    pass


class Client:
    def __init__(self, host):
        self.host, self.nick, self.user, self.real = host, None, None, None
        self.registered = False
        self.channels = set()
        self.out = asyncio.Queue()

    @property
    def mask(self):
        return f"{self.nick}!{self.user}@{self.host}"

    def send(self, line):
        self.out.put_nowait(line)

    def reply(self, code, *params):
        self.send(f":{SERVER} {code} {self.nick if self.registered else '*'} " + " ".join(params))

    async def write(self, ws):
        try:
            while (line := await self.out.get()) is not None:
                await ws.send(line)
            await ws.close()
        except websockets.ConnectionClosed:
            pass


class Channel:
    def __init__(self, name):
        self.name, self.members = name, {}  # Client -> its mode letters

    def prefixed(self, client):
        return next((p for m, p in RANKS.items() if m in self.members[client]), "") + client.nick

    def tell(self, line, but=None):
        for client in self.members:
            if client is not but:
                client.send(line)


def valid_nick(nick):
    return (0 < len(nick) <= 30 and not (nick[0].isdigit() or nick[0] == "-")
            and all(ch.isalpha() or ch.isdigit() or ch in SPECIAL for ch in nick))


def holder(nick):
    client = clients.get(nick.casefold())
    return client if client and client.registered else None


def peers(client):
    return set().union(*(ch.members for ch in client.channels)) - {client}


def leave(client, channel):
    del channel.members[client]
    client.channels.discard(channel)
    if not channel.members:
        del channels[channel.name.casefold()]


def names(client, name):
    channel = channels.get(name.casefold())
    if channel:
        client.reply("353", "=", channel.name, ":" + " ".join(channel.prefixed(c) for c in channel.members))
    client.reply("366", name, ":End of NAMES list")


def welcome(client):
    if client.nick and client.user and not client.registered:
        client.registered = True
        client.reply("001", f":Welcome to the {SERVER} stand-in, {client.mask}")


def command(client, line):
    if line.startswith(":"):
        line = line.partition(" ")[2]
    head, colon, trailing = line.partition(" :")
    params = head.split() + ([trailing] if colon else [])
    if not params:
        return
    cmd, params = params[0].upper(), params[1:]
    if not client.registered and cmd not in ("NICK", "USER", "PING", "QUIT"):
        return client.reply("451", ":You have not registered")
    if len(params) < MIN_PARAMS.get(cmd, 0):
        return client.reply("461", cmd, ":Not enough parameters")
    if cmd == "NICK":
        nick = params[0]
        if not valid_nick(nick):
            return client.reply("432", nick, ":Erroneous nickname")
        if clients.get(nick.casefold(), client) is not client:
            return client.reply("433", nick, ":Nickname is already in use")
        if client.registered:
            for other in peers(client) | {client}:
                other.send(f":{client.mask} NICK :{nick}")
        if client.nick:
            del clients[client.nick.casefold()]
        client.nick = nick
        clients[nick.casefold()] = client
        welcome(client)
    elif cmd == "USER":
        if client.registered:
            return client.reply("462", ":You may not reregister")
        client.user, client.real = params[0], params[3]
        welcome(client)
    elif cmd == "PING":
        client.send(f":{SERVER} PONG {SERVER} :{params[0]}")
    elif cmd == "QUIT":
        raise Quit(params[0] if params else "Quit")
    elif cmd == "JOIN":
        for name in params[0].split(","):
            if not name.startswith("#"):
                client.reply("403", name, ":No such channel")
                continue
            channel = channels.setdefault(name.casefold(), Channel(name))
            if client in channel.members:
                continue
            channel.members[client] = "" if channel.members else "o"
            client.channels.add(channel)
            channel.tell(f":{client.mask} JOIN {channel.name}")
            names(client, channel.name)
    elif cmd == "NAMES":
        for name in params[0].split(","):
            names(client, name)
    elif cmd == "PART":
        for name in params[0].split(","):
            channel = channels.get(name.casefold())
            if channel is None or client not in channel.members:
                client.reply("442", name, ":You're not on that channel")
                continue
            channel.tell(f":{client.mask} PART {channel.name}" + (f" :{params[1]}" if len(params) > 1 else ""))
            leave(client, channel)
    elif cmd in ("PRIVMSG", "NOTICE"):
        target, text = params[0], params[1]
        if target.startswith("#"):
            channel = channels.get(target.casefold())
            if channel is None or client not in channel.members:
                return client.reply("404", target, ":Cannot send to channel")
            channel.tell(f":{client.mask} {cmd} {channel.name} :{text}", but=client)
        else:
            other = holder(target)
            if other is None:
                return client.reply("401", target, ":No such nick/channel")
            other.send(f":{client.mask} {cmd} {other.nick} :{text}")
    elif cmd in ("MODE", "KICK"):
        channel = channels.get(params[0].casefold())
        if channel is None:
            return client.reply("403", params[0], ":No such channel")
        if cmd == "MODE" and len(params) == 1:
            return client.reply("324", channel.name, "+")
        if not set(channel.members.get(client, "")) & {"q", "o"}:
            return client.reply("482", channel.name, ":You're not channel operator")
        if cmd == "KICK":
            target = holder(params[1])
            if target not in channel.members:
                return client.reply("441", params[1], channel.name, ":They aren't on that channel")
            channel.tell(f":{client.mask} KICK {channel.name} {target.nick} :{params[2] if len(params) > 2 else client.nick}")
            return leave(target, channel)
        sign, args = "+", iter(params[2:])
        for letter in params[1]:
            if letter in "+-":
                sign = letter
            elif letter not in RANKS:
                client.reply("472", letter, ":is unknown mode char to me")
            elif (nick := next(args, None)) is not None:
                target = holder(nick)
                if target not in channel.members:
                    client.reply("441", nick, channel.name, ":They aren't on that channel")
                    continue
                modes = channel.members[target].replace(letter, "")
                channel.members[target] = modes + letter if sign == "+" else modes
                channel.tell(f":{client.mask} MODE {channel.name} {sign}{letter} {target.nick}")
    elif cmd == "WHOIS":
        other = holder(params[-1])
        if other is None:
            client.reply("401", params[-1], ":No such nick/channel")
        else:
            client.reply("311", other.nick, other.user, other.host, "*", ":" + other.real)
        client.reply("318", params[-1], ":End of WHOIS")
    else:
        client.reply("421", cmd, ":Unknown command")


async def session(ws, path=None):
    client = Client(ws.remote_address[0])
    writer = asyncio.create_task(client.write(ws))
    reason = "Connection closed"
    try:
        async for frame in ws:
            text = frame if isinstance(frame, str) else frame.decode("utf-8", "replace")
            for line in text.splitlines():
                command(client, line)
    except Quit as quit:
        reason = str(quit)
    except websockets.ConnectionClosed:
        pass
    finally:
        for other in peers(client):
            other.send(f":{client.mask} QUIT :{reason}")
        for channel in list(client.channels):
            leave(client, channel)
        if client.nick:
            clients.pop(client.nick.casefold(), None)
        client.send(None)
        await writer


async def main():
    async with websockets.serve(session, "127.0.0.1", 6669):
        await asyncio.Future()


asyncio.run(main())
