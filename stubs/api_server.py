#!/usr/bin/env python3
"""Stand-in for the app's PHP JSON API, which is not in this repository: the same calls, fields and
errors, with accounts, tokens, groups, members and positions kept in memory.
Usage: python3 stubs/api_server.py [PORT]  (0 or none picks a free port). It listens on 127.0.0.1
only and prints its port; point the app at http://127.0.0.1:PORT/api.php with -Dapi.baseUrl."""
import base64, json, secrets, sys, threading
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

accounts = {}  # e-mail -> {"name", "password"}
tokens = {}  # token -> e-mail
groups = {}  # group id -> {"invite_code", "members": {e-mail: {"sharing", "latitude", "longitude", "updated_at"}}}
lock = threading.Lock()


class Refused(Exception):
    def __init__(self, status, text):
        super().__init__(text)
        self.status = status


def need(body, *fields):
    values = [body.get(field) for field in fields]
    if any(value in (None, "") for value in values):
        raise Refused(400, "Preencha todos os campos.")
    return values


def session(email):
    token = secrets.token_hex(16)
    tokens[token] = email
    return {"token": token, "name": accounts[email]["name"]}


def register(body, email, token):
    name, email, password = need(body, "name", "email", "password")
    if email in accounts:
        raise Refused(409, "Este e-mail já está cadastrado.")
    accounts[email] = {"name": name, "password": password}
    return session(email)


def login(body, email, token):
    email, password = need(body, "email", "password")
    if email not in accounts or accounts[email]["password"] != password:
        raise Refused(401, "E-mail ou senha incorretos.")
    return session(email)


def google_login(body, email, token):
    # The Google sign-in stand-in hands out unsigned JWT-shaped tokens whose payload names the account.
    (id_token,) = need(body, "id_token")
    try:
        payload = id_token.split(".")[1]
        claims = json.loads(base64.urlsafe_b64decode(payload + "=" * (-len(payload) % 4)))
        email, name = claims["email"], claims["name"]
    except (IndexError, KeyError, TypeError, ValueError):
        raise Refused(401, "Token do Google inválido.")
    accounts.setdefault(email, {"name": name, "password": None})
    return session(email)


def logout(body, email, token):
    del tokens[token]
    return {}


def join(group_id, email):
    groups[group_id]["members"].setdefault(email, {"sharing": False, "latitude": None, "longitude": None, "updated_at": None})
    return {"group_id": group_id, "invite_code": groups[group_id]["invite_code"]}


def group_create(body, email, token):
    group_id = len(groups) + 1
    groups[group_id] = {"invite_code": secrets.token_hex(4).upper(), "members": {}}
    return join(group_id, email)


def group_join(body, email, token):
    (code,) = need(body, "invite_code")
    found = [group_id for group_id, group in groups.items() if group["invite_code"] == code]
    if not found:
        raise Refused(404, "Código de convite inválido.")
    return join(found[0], email)


def member(body, email):
    group = groups.get(body.get("group_id"))
    if group is None or email not in group["members"]:
        raise Refused(403, "Você não participa deste grupo.")
    return group


def group(body, email, token):
    members = member(body, email)["members"]
    return {"members": [dict(state, name=accounts[who]["name"]) for who, state in members.items()]}


def update_location(body, email, token):
    latitude, longitude = need(body, "latitude", "longitude")
    member(body, email)["members"][email].update(
        sharing=True, latitude=latitude, longitude=longitude, updated_at=datetime.now().strftime("%Y-%m-%d %H:%M:%S"))
    return {}


def stop_sharing(body, email, token):
    member(body, email)["members"][email]["sharing"] = False
    return {}


PUBLIC = {"register": register, "login": login, "google_login": google_login}
SIGNED_IN = {"logout": logout, "group/create": group_create, "group/join": group_join, "group": group,
             "update_location": update_location, "stop_sharing": stop_sharing}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        path = self.path.split("?")[0].split("api.php", 1)[-1].strip("/")
        try:
            length = int(self.headers.get("Content-Length") or 0)
            body = json.loads(self.rfile.read(length) or b"{}")
        except ValueError:
            return self.reply(400, {"error": "JSON inválido."})
        token = self.headers.get("Authorization", "").removeprefix("Bearer ").strip()
        try:
            with lock:
                if path in PUBLIC:
                    return self.reply(200, PUBLIC[path](body, None, None))
                if path not in SIGNED_IN:
                    raise Refused(404, "Rota não encontrada.")
                if token not in tokens:
                    raise Refused(401, "Sessão inválida. Entre novamente.")
                self.reply(200, SIGNED_IN[path](body, tokens[token], token))
        except Refused as refused:
            self.reply(refused.status, {"error": str(refused)})

    def reply(self, status, answer):
        data = json.dumps(answer).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 0), Handler)
    print(server.server_address[1], flush=True)
    server.serve_forever()
