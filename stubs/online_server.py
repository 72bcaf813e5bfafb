#!/usr/bin/env python3
"""Stand-in for the maker's online code service (the server behind com.elvora.quickset.online).

It is written from the client's calls only: each call is a JSON object POSTed to
http://127.0.0.1:<port>/<Method>, and each answer is a JSON object with the fields the client's
response classes read (GetCodesResponse, GetBrandsResponse, ModelSearchResponse, GetPicksResponse,
AuthenticateUserResponse, SubmitReportResponse). The answers are computed from the request over a
small data file of its own (stubs/online_data.json, invented names): brand prefix match, code sets
of a brand, fuzzy model match with match scores, paging, and code-set binaries ("picks").

Sign-in: AuthenticateUser accepts an OEM id listed under "accounts" (the part before "{") and a
hex device id, and issues a random token (ueiRc) valid for 24 hours in this process. Every other
call must carry a valid token.

Result numbers (as SetupService.handleOnlineStatus reads them):
  0 ok; 10 missing/unknown/expired token, or a bad sign-in id (the client signs in again and
  retries once); 15 OEM id not allowed (access denied); 21 unknown region code; 30 invalid
  parameter values. An unknown method gets HTTP 404.

Code-set binary (as the IR blaster stand-in, stubs/fake_blaster.py, reads it): byte 0 = flags
(0 here; the client sets or clears bit 0), byte 1 = N, the number of keys; bytes 2..N+1 = key
codes (one byte each); the rest = opaque IR timing bytes. An air-con code set names instead a
descriptor file ("file", relative to this folder), appended gzipped as in the local code database.
GetPicks of an id the data does not hold answers 0 with empty picks.

Usage: python3 stubs/online_server.py [--port 18090] [--data stubs/online_data.json]
(the default port is the one in ActionNames.SERVER_URL). Listens on 127.0.0.1 only and prints a
line per request to stderr.
"""

import argparse
import base64
import difflib
import gzip
import json
import os
import re
import secrets
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

DEFAULT_PORT = 18090
TOKEN_LIFETIME_S = 24 * 60 * 60
REGIONS = (1, 2, 3, 4, 5, 6)  # the online region codes QuicksetService.getOnlineRegionCode gives

OK, RETRY_AUTH, ACCESS_DENIED, BAD_REGION, BAD_PARAMS = 0, 10, 15, 21, 30


class BadRequest(Exception):
    def __init__(self, status):
        super().__init__(status)
        self.status = status


class CodeService:
    def __init__(self, data):
        self.accounts = {a.upper() for a in data["accounts"]}
        self.codesets = data["codesets"]
        self.models = data["models"]
        self.tokens = {}
        self.lock = threading.Lock()

    # --- sign-in -------------------------------------------------------------------------------

    def authenticate_user(self, req):
        oem = str(req.get("oemId") or "")
        dev_id = str(req.get("id") or "")
        if oem.split("{", 1)[0].upper() not in self.accounts:
            return {"AuthenticateUserResult": ACCESS_DENIED, "ueiRc": ""}
        if not re.fullmatch(r"[0-9a-fA-F]{16,128}", dev_id):
            return {"AuthenticateUserResult": RETRY_AUTH, "ueiRc": ""}
        token = secrets.token_hex(16)
        with self.lock:
            self.tokens[token] = time.time() + TOKEN_LIFETIME_S
        return {"AuthenticateUserResult": OK, "ueiRc": token}

    def check_token(self, req):
        token = req.get("ueiRc")
        with self.lock:
            expiry = self.tokens.get(token) if isinstance(token, str) else None
            if expiry is not None and expiry < time.time():
                del self.tokens[token]
                expiry = None
        if expiry is None:
            raise BadRequest(RETRY_AUTH)

    # --- request values ------------------------------------------------------------------------

    @staticmethod
    def int_arg(req, name, default=0):
        value = req.get(name, default)
        if isinstance(value, bool) or not isinstance(value, (int, float)) or value != int(value):
            raise BadRequest(BAD_PARAMS)
        return int(value)

    @staticmethod
    def types_arg(req):
        types = {t.strip().upper() for t in str(req.get("deviceTypes") or "").split(",") if t.strip()}
        if not types:
            raise BadRequest(BAD_PARAMS)
        return types

    def region_arg(self, req):
        region = self.int_arg(req, "region")
        if region not in REGIONS:
            raise BadRequest(BAD_REGION)
        return region

    def page(self, req, items):
        """The page of items asked for; a page size of 0 means all of them."""
        index = self.int_arg(req, "resultPageIndex")
        size = self.int_arg(req, "resultPageSize")
        if index < 0 or size < 0:
            raise BadRequest(BAD_PARAMS)
        if size == 0:
            return items if index == 0 else []
        return items[index * size:(index + 1) * size]

    def served(self, code, types, region):
        cs = self.codesets[code]
        return code[0].upper() in types and region in cs["regions"]

    # --- calls ---------------------------------------------------------------------------------

    def get_brands(self, req):
        types, region = self.types_arg(req), self.region_arg(req)
        prefix = str(req.get("brandPrefix") or "").casefold()
        names = {cs["brand"] for code, cs in self.codesets.items() if self.served(code, types, region)}
        found = sorted((b for b in names if b.casefold().startswith(prefix)), key=str.casefold)
        return {"GetBrandsResponseResult": OK, "resultTotal": len(found), "brands": self.page(req, found)}

    def get_codes(self, req):
        types, region = self.types_arg(req), self.region_arg(req)
        brand = str(req.get("brand") or "").casefold()
        exclude = {c.strip().upper() for c in str(req.get("codesToExclude") or "").split(",") if c.strip()}
        found = [code for code, cs in self.codesets.items()
                 if cs["brand"].casefold() == brand and code not in exclude and self.served(code, types, region)]
        return {"GetCodesResponseResult": OK, "resultTotal": len(found), "codes": self.page(req, found)}

    @staticmethod
    def normalize(text):
        return re.sub(r"[^0-9A-Z]", "", str(text).upper())

    @classmethod
    def similarity(cls, query, model):
        """Match score 0-100 of two model names: difflib's ratio (2 * matched chars / all chars)
        over the names in upper case without punctuation or spaces."""
        a, b = cls.normalize(query), cls.normalize(model)
        if not a or not b:
            return 0
        return round(100 * difflib.SequenceMatcher(None, a, b, autojunk=False).ratio())

    def model_search(self, req):
        types, region = self.types_arg(req), self.region_arg(req)
        brand = str(req.get("brand") or "").casefold()
        query = str(req.get("model") or "")
        threshold = self.int_arg(req, "fuzzyThreshold", 0)
        if not self.normalize(query) or not 0 <= threshold <= 100:
            raise BadRequest(BAD_PARAMS)
        hits = []
        for m in self.models:
            if brand and m["brand"].casefold() != brand:
                continue
            score = self.similarity(query, m["model"])
            if score < threshold:
                continue
            for code in m["codes"]:
                if self.served(code, types, region):
                    hits.append((score, m["model"], code))
        hits.sort(key=lambda h: (-h[0], h[1].casefold(), h[2]))
        shown = self.page(req, hits)
        return {"ModelSearchExResult": OK, "resultTotal": len(hits),
                "models": [h[1] for h in shown], "codes": [h[2] for h in shown],
                "fuzzyValues": [h[0] for h in shown]}

    def get_picks(self, req):
        code = str(req.get("code") or "").upper()
        kind = str(req.get("deviceType") or "").upper()
        if not re.fullmatch(r"[A-Z][0-9]{4}", code) or kind != code[0]:
            raise BadRequest(BAD_PARAMS)
        cs = self.codesets.get(code)
        if cs is None:
            return {"GetPicksResult": OK, "picks": ""}
        binary = bytes([0, len(cs["keys"])] + cs["keys"]) + bytes.fromhex(cs.get("timing", ""))
        if "file" in cs:
            with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), cs["file"]), "rb") as f:
                binary += gzip.compress(f.read(), mtime=0)
        return {"GetPicksResult": OK, "picks": base64.b64encode(binary).decode("ascii")}

    def submit_report(self, req):
        if not str(req.get("reportType") or ""):
            raise BadRequest(BAD_PARAMS)
        return {"SubmitReportResult": OK}

    CALLS = {
        "GetBrands": ("GetBrandsResponseResult", get_brands),
        "GetCodes": ("GetCodesResponseResult", get_codes),
        "ModelSearchEx": ("ModelSearchExResult", model_search),
        "GetPicks": ("GetPicksResult", get_picks),
        "SubmitReport": ("SubmitReportResult", submit_report),
    }

    def answer(self, method, req):
        if method == "AuthenticateUser":
            return self.authenticate_user(req)
        result_field, call = self.CALLS[method]
        try:
            if not isinstance(req, dict):
                raise BadRequest(BAD_PARAMS)
            self.check_token(req)
            return call(self, req)
        except BadRequest as ex:
            return {result_field: ex.status}


class Handler(BaseHTTPRequestHandler):
    service = None

    def do_POST(self):
        method = self.path.strip("/").split("?", 1)[0]
        if method != "AuthenticateUser" and method not in CodeService.CALLS:
            self.send_error(404, "unknown method")
            return
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length)
        try:
            req = json.loads(raw.decode("utf-8")) if raw else {}
        except ValueError:
            req = None
        if method == "AuthenticateUser" and not isinstance(req, dict):
            reply = {"AuthenticateUserResult": BAD_PARAMS, "ueiRc": ""}
        else:
            reply = self.service.answer(method, req)
        body = json.dumps(reply).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)
        shown = {k: v for k, v in (req or {}).items() if k != "ueiRc"} if isinstance(req, dict) else req
        summary = {k: (v if not isinstance(v, list) or len(v) <= 8 else v[:8] + ["..."]) for k, v in reply.items()
                   if k not in ("ueiRc", "picks")}
        if reply.get("picks"):
            summary["picks"] = "%d bytes" % len(base64.b64decode(reply["picks"]))
        sys.stderr.write("online-server: %s %s -> %s\n" % (method, json.dumps(shown), json.dumps(summary)))
        sys.stderr.flush()

    def log_message(self, fmt, *args):
        pass  # one line per request is printed by do_POST


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser(description="Online code server stand-in (127.0.0.1 only).")
    parser.add_argument("--port", type=int, default=DEFAULT_PORT)
    parser.add_argument("--data", default=os.path.join(here, "online_data.json"))
    args = parser.parse_args()
    with open(args.data, encoding="utf-8") as f:
        Handler.service = CodeService(json.load(f))
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    sys.stderr.write("online-server: listening on http://127.0.0.1:%d/\n" % server.server_address[1])
    sys.stderr.flush()
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
