#!/usr/bin/env python3
"""Stand-in for the OpenAI HTTP API, for runs and tests on a machine that can't reach OpenAI.

Not OpenAI and no language model: it serves only what the app's repositories call.
- POST .../chat/completions: a scoring request (the scoring repository's system prompt) gets the
  JSON that repository parses, scored by the share of the ATC transmission's words that the pilot
  call reads back; any other chat gets a plain readback addressed to the callsign in the last call.
- POST .../audio/transcriptions: the uploaded WAV (16 kHz mono 16-bit) transcribed for real by
  Debian's pocketsphinx (pocketsphinx_continuous, with pocketsphinx-en-us).
- A request without a Bearer key is answered 401, as OpenAI does.

Usage: python3 stubs/openai_stub.py [PORT]   (0 or none: a free port). The first line printed is
the port; point the app at http://127.0.0.1:PORT/v1 with -Dopenai.base.url.
"""
import email.parser
import json
import re
import subprocess
import sys
import tempfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

SCORING_PROMPT_START = "You are an aviation radio examiner"
CALLSIGN = re.compile(r"\bVH-?[A-Z]{3}\b|\bvictor hotel(?: [a-z]+){3}\b", re.I)


def words(text):
    return re.findall(r"[a-z0-9]+", text.lower())


def score(atc, call):
    """Percentage of the transmission's distinct words that the call repeats, and what it missed."""
    wanted = list(dict.fromkeys(words(atc)))
    said = set(words(call))
    missed = [w for w in wanted if w not in said]
    value = round(100 * (len(wanted) - len(missed)) / len(wanted)) if wanted else 0
    feedback = "Complete readback." if not missed else "Missed: " + " ".join(missed[:8])
    return {"score": value, "feedback": feedback}


def reply(system, call):
    """A readback of the call from the station the system prompt names, to the caller's callsign."""
    station = re.search(r"You are (?:an? )?(.+?)(?: ATC\b| on |,|\.|\n)", system)
    name = station.group(1) if station else "Station"
    callsign = CALLSIGN.search(call)
    who = callsign.group(0) if callsign else "Station calling"
    parts = (p.strip(" .") for p in call.replace(who, "").replace(name, "").split(","))
    return f"{who}, {name}, roger, {', '.join(p for p in parts if p)}."


def transcribe(audio):
    with tempfile.NamedTemporaryFile(suffix=".wav") as f:
        f.write(audio)
        f.flush()
        out = subprocess.run(["pocketsphinx_continuous", "-infile", f.name],
                             capture_output=True, text=True, check=True).stdout
    return " ".join(line.strip() for line in out.splitlines() if line.strip())


class Handler(BaseHTTPRequestHandler):
    def send(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        if not self.headers.get("Authorization", "").startswith("Bearer ") or \
                not self.headers["Authorization"][7:].strip():
            return self.send(401, {"error": {"message": "You didn't provide an API key."}})
        if self.path.endswith("/chat/completions"):
            messages = json.loads(body)["messages"]
            system = next((m["content"] for m in messages if m["role"] == "system"), "")
            last = next(m["content"] for m in reversed(messages) if m["role"] == "user")
            if system.startswith(SCORING_PROMPT_START):
                atc = re.search(r'ATC transmission: "(.*)"\nPilot call: "', last, re.S).group(1)
                call = re.search(r'\nPilot call: "(.*)"$', last, re.S).group(1)
                content = json.dumps(score(atc, call))
            else:
                content = reply(system, last)
            return self.send(200, {"choices": [{"index": 0, "message": {"role": "assistant", "content": content}}]})
        if self.path.endswith("/audio/transcriptions"):
            head = f"Content-Type: {self.headers['Content-Type']}\r\n\r\n".encode()
            form = email.parser.BytesParser().parsebytes(head + body)
            audio = next(p.get_payload(decode=True) for p in form.get_payload()
                         if p.get_param("name", header="content-disposition") == "file")
            return self.send(200, {"text": transcribe(audio)})
        self.send(404, {"error": {"message": f"Unknown path {self.path}"}})

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 0), Handler)
    print(server.server_address[1], flush=True)
    server.serve_forever()
