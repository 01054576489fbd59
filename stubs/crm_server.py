#!/usr/bin/env python3
"""Stand-in for the CRM web service the app talks to (the real server cannot be had here).

A vtiger-style webservice.php (getchallenge, login, query, create, update) and the custom /query
endpoint (query, multiquery), over an SQLite database made fresh from crm_seed.sql at each start.
Also serves the product pictures: a GET under a products row's path folder answers with the file of
that name in the same folder beside the seed (stubs/storage/), or 404.
Listens on 127.0.0.1 only; prints "PORT <n>" once it listens (--port 0 picks a free port).
"""
import argparse, hashlib, json, os, secrets, sqlite3, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

MODULES = {"Accounts": ("accounts", "11x"), "Events": ("events", "18x"), "SalesOrder": ("salesorders", "6x"),
           "Users": ("users", "19x"), "ResultLigneFormulaire": ("result_lignes_formulaire", None)}


class Crm:
    def __init__(self, seed):
        self.db = sqlite3.connect(":memory:", check_same_thread=False)
        self.db.row_factory = sqlite3.Row
        with open(seed, encoding="utf-8") as f:
            self.db.executescript(f.read())
        self.lock = threading.Lock()
        self.files = os.path.dirname(os.path.abspath(seed))
        self.challenges, self.sessions = {}, {}

    def rows(self, sql, args=()):
        return [{k: ("" if r[k] is None else r[k]) for k in r.keys()} for r in self.db.execute(sql, args)]

    def select(self, sql):
        """Runs a query read-only: anything but a read is refused by SQLite itself."""
        self.db.execute("PRAGMA query_only = ON")
        try:
            return self.rows(sql)
        finally:
            self.db.execute("PRAGMA query_only = OFF")

    def ws_query(self, query):
        query = query.strip().rstrip(";")
        words = query.split()
        if len(words) < 4 or words[0].upper() != "SELECT" or "FROM" not in [w.upper() for w in words]:
            raise ValueError("Syntax error in query")
        i = [w.upper() for w in words].index("FROM") + 1
        module = words[i]
        if module not in MODULES:
            raise ValueError("Permission to perform the operation is denied for " + module)
        words[i] = MODULES[module][0]
        return self.select(" ".join(words))

    def login(self, username, access_key):
        row = self.db.execute("SELECT u.id, k.accesskey FROM users u JOIN user_keys k ON k.user_name = u.user_name "
                              "WHERE u.user_name = ?", (username,)).fetchone()
        token = self.challenges.pop(username, None)
        if row is None or token is None or hashlib.md5((token + row["accesskey"]).encode()).hexdigest() != access_key:
            raise PermissionError("INVALID_USER_CREDENTIALS", "Nom d'utilisateur ou mot de passe invalide")
        session = secrets.token_hex(12)
        self.sessions[session] = row["id"]
        return {"sessionName": session, "userId": "19x" + str(row["id"])}

    def columns(self, table):
        return [r["name"] for r in self.db.execute("PRAGMA table_info(%s)" % table)]

    def save(self, operation, element_type, element):
        if element_type not in MODULES:
            raise ValueError("Unknown element type " + element_type)
        table, prefix = MODULES[element_type]
        lines = element.pop("LineItems", None)
        values = {k: str(v) for k, v in element.items() if k in self.columns(table) and k != "id"}
        if "modifiedtime" in self.columns(table):
            values["modifiedtime"] = self.db.execute("SELECT datetime('now', 'localtime')").fetchone()[0]
        if operation == "create":
            if prefix:
                n = self.db.execute("SELECT COALESCE(MAX(CAST(SUBSTR(id, %d) AS INTEGER)), 0) + 1 FROM %s"
                                    % (len(prefix) + 1, table)).fetchone()[0]
                values["id"] = prefix + str(n)
            self.db.execute("INSERT INTO %s (%s) VALUES (%s)" % (table, ",".join(values), ",".join("?" * len(values))),
                            list(values.values()))
            record_id = values.get("id")
        else:
            record_id = element.get("id", "")
            if not self.db.execute("SELECT 1 FROM %s WHERE id = ?" % table, (record_id,)).fetchone():
                raise ValueError("Record you are trying to access is not found")
            if values:
                self.db.execute("UPDATE %s SET %s WHERE id = ?" % (table, ",".join(k + " = ?" for k in values)),
                                list(values.values()) + [record_id])
        if lines is not None:
            self.db.execute("DELETE FROM salesorder_lines WHERE salesorder_id = ?", (record_id,))
            for line in lines:
                self.db.execute("INSERT INTO salesorder_lines VALUES (?, ?, ?, ?)",
                                (record_id, line["productid"], line["listprice"], line["quantity"]))
        self.db.commit()
        if record_id is None:
            return values
        return self.rows("SELECT * FROM %s WHERE id = ?" % table, (record_id,))[0]

    def picture(self, path):
        """The file a GET path names when it lies under a products row's path folder, else None."""
        folder, name = os.path.split(path.lstrip("/"))
        if not self.db.execute("SELECT 1 FROM products WHERE path = ?", (folder + "/",)).fetchone():
            return None
        return os.path.join(self.files, folder, name)

    def handle(self, path, params):
        op = params.get("operation", "")
        if path == "/webservice.php" and op == "getchallenge":
            token = secrets.token_hex(8)
            self.challenges[params.get("username", "")] = token
            return {"token": token, "serverTime": 0, "expireTime": 0}
        if path == "/webservice.php" and op == "login":
            return self.login(params.get("username", ""), params.get("accessKey", ""))
        if params.get("sessionName") not in self.sessions:
            raise PermissionError("INVALID_SESSIONID", "Session Identifier provided is Invalid")
        if path == "/query" and "multiquery" in params:
            return [self.select(q) for q in json.loads(params["multiquery"])]
        if path == "/query":
            return self.select(params.get("query", ""))
        if path == "/webservice.php" and op == "query":
            return self.ws_query(params.get("query", ""))
        if path == "/webservice.php" and op in ("create", "update"):
            return self.save(op, params.get("elementType", ""), json.loads(params.get("element", "{}")))
        raise ValueError("Unknown operation " + op)


class Handler(BaseHTTPRequestHandler):
    def answer(self, params):
        try:
            with self.server.crm.lock:
                reply = {"success": True, "result": self.server.crm.handle(urlparse(self.path).path, params)}
        except PermissionError as e:
            reply = {"success": False, "error": {"code": e.args[0], "message": e.args[1]}}
        except (ValueError, KeyError, sqlite3.Error) as e:
            reply = {"success": False, "error": {"code": "QUERY_SYNTAX_ERROR" if isinstance(e, sqlite3.Error) else "ACCESS_DENIED",
                                                 "message": str(e)}}
        self.send(json.dumps(reply).encode(), "application/json; charset=utf-8")

    def send(self, body, content_type):
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        with self.server.crm.lock:
            picture = self.server.crm.picture(urlparse(self.path).path)
        if picture is not None:
            if not os.path.isfile(picture):
                self.send_error(404)
                return
            with open(picture, "rb") as f:
                self.send(f.read(), "image/png")
            return
        self.answer({k: v[0] for k, v in parse_qs(urlparse(self.path).query).items()})

    def do_POST(self):
        data = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode()
        self.answer({k: v[0] for k, v in parse_qs(data).items()})

    def log_message(self, *args):
        pass


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=8085)
    ap.add_argument("--seed", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "crm_seed.sql"))
    args = ap.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.crm = Crm(args.seed)
    print("PORT %d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
