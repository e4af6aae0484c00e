#!/usr/bin/python3
# Stand-in piece: a WebSocket bridge in front of ngircd (stubs/ngircd.conf), which speaks plain TCP.
# It listens on 127.0.0.1:6669 (nginx sends the app's upgrade here) and opens a TCP connection to
# ngircd on 127.0.0.1:6668 for each WebSocket: each line from ngircd goes out as one text frame
# without its CR LF, each frame in goes to ngircd with CR LF added; when one side closes, so does the
# other. Run with Debian's python3 and python3-websockets (10.x), as stubs/start does.
import asyncio

import websockets


async def bridge(client, path=None):
    reader, writer = await asyncio.open_connection("127.0.0.1", 6668)

    async def to_server():
        async for frame in client:
            text = frame if isinstance(frame, str) else frame.decode("utf-8", "replace")
            writer.write(text.rstrip("\r\n").encode() + b"\r\n")
            await writer.drain()

    async def to_client():
        while line := await reader.readline():
            await client.send(line.rstrip(b"\r\n").decode("utf-8", "replace"))

    tasks = [asyncio.create_task(to_server()), asyncio.create_task(to_client())]
    await asyncio.wait(tasks, return_when=asyncio.FIRST_COMPLETED)
    for task in tasks:
        task.cancel()
    await asyncio.gather(*tasks, return_exceptions=True)
    writer.close()
    await client.close()


async def main():
    async with websockets.serve(bridge, "127.0.0.1", 6669):
        await asyncio.Future()


asyncio.run(main())
