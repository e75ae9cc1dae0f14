#!/usr/bin/env python3
"""Stand-in for the app's own REST backend, written from ApiClient's calls (and AppConfig's
GET /api/config/client). Not the real server: state lives in memory and is gone when it stops.

    python3 stubs/backend/server.py PORT        # binds 127.0.0.1:PORT

- Sign-in: the browser PKCE code flow (its sign-in page takes an e-mail and redirects to
  bavua://auth/callback?code=...; the code redeems only with the verifier whose S256 matches)
  and the Google ID token exchange (the token's e-mail claim is trusted; no signature check).
  No real provider is contacted. An e-mail stays with the provider it first signed in with.
- Tiers of known accounts come from accounts.json beside this file; other e-mails are free.
- Play purchase verification is not rebuilt: a claim is never taken as paid (400 PURCHASE_NOT_PAID),
  and a token already claimed by another account gets 409.
"""
import base64
import hashlib
import html
import json
import re
import secrets
import sys
import threading
import time
import urllib.parse
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path

PROVIDERS = ["github", "microsoft"]            # listed for the app's browser buttons
SIGN_IN_PROVIDERS = PROVIDERS + ["google"]     # google reaches the page as the app's fallback
REDIRECT_URI = "bavua://auth/callback"
DEVICE_LIMITS = {"free": 2, "pro": 5, "business": None}   # None: no limit
PERIOD_DAYS = {"monthly": 30, "yearly": 365}
ACCESS_TTL = 900     # seconds an access token lives
CODE_TTL = 300       # seconds a sign-in code can be redeemed
HOST_TTL = 300       # a host listing lapses this long after its last announce (the app re-announces every 120 s)
SESSION_TTL = 120    # a session lapses this long after its last heartbeat (the app sends one every 30 s)

KNOWN = {a["email"].lower(): a for a in json.loads(Path(__file__).with_name("accounts.json").read_text())}

lock = threading.Lock()
accounts = {}        # email -> account
codes = {}           # code -> {email, provider, challenge, expires}
access_tokens = {}   # token -> {email, refresh, expires}
refresh_tokens = {}  # token -> email
devices = {}         # email -> {deviceId -> device}
hosts = {}           # email -> {deviceId -> listing}
pairings = {}        # email -> {deviceId -> {hostDeviceId -> time recorded}}
sessions = {}        # sessionId -> session
claims = {}          # purchaseToken -> email


class ApiError(Exception):
    def __init__(self, status, code, message):
        super().__init__(message)
        self.status, self.code, self.message = status, code, message


def iso(seconds):
    return datetime.fromtimestamp(seconds, timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")


def b64url_decode(text):
    return base64.urlsafe_b64decode(text + "=" * (-len(text) % 4))


def s256(verifier):
    digest = hashlib.sha256(verifier.encode("ascii")).digest()
    return base64.urlsafe_b64encode(digest).rstrip(b"=").decode("ascii")


# -- Accounts and tokens --------------------------------------------------------------------

def account_for(email, provider, name=""):
    """The account behind an e-mail, created on first sign-in; 409 when it uses another provider."""
    account = accounts.get(email)
    if account is None:
        known = KNOWN.get(email, {})
        account = accounts[email] = {
            "email": email, "name": known.get("name", name), "tier": known.get("tier", "free"),
            "source": known.get("source"), "interval": known.get("interval", "monthly"),
            "provider": provider, "since": time.time(),
        }
    elif account["provider"] != provider:
        raise ApiError(409, "ACCOUNT_EXISTS", "This e-mail already signs in with %s." % account["provider"])
    return account


def issue_session(account):
    refresh = secrets.token_urlsafe(32)
    refresh_tokens[refresh] = account["email"]
    return {"accessToken": new_access(account["email"], refresh), "refreshToken": refresh,
            "user": profile(account)}


def new_access(email, refresh):
    token = secrets.token_urlsafe(32)
    access_tokens[token] = {"email": email, "refresh": refresh, "expires": time.time() + ACCESS_TTL}
    return token


def revoke(refresh):
    refresh_tokens.pop(refresh, None)
    for token in [t for t, a in access_tokens.items() if a["refresh"] == refresh]:
        del access_tokens[token]


def profile(account):
    return {"name": account["name"], "email": account["email"], "effectiveTier": account["tier"],
            "deviceCount": len(devices.get(account["email"], {}))}


def subscription(account):
    tier = account["tier"]
    billing_id = "sub_" + hashlib.sha256(account["email"].encode()).hexdigest()[:12]
    if tier == "free":
        return {"effectiveTier": "free", "isActive": False, "isUnlimited": False, "isInTrial": False,
                "trialEndsAt": None, "currentPeriodEnd": None, "billingId": billing_id, "source": None,
                "autoRenew": None, "productId": None, "interval": None, "manageUrl": None,
                "inGracePeriod": False}
    interval, source = account["interval"], account["source"]
    manage = None
    if source == "google":
        manage = "https://play.google.com/store/account/subscriptions?sku=%s&package=com.rennerex.bavua" % tier
    return {"effectiveTier": tier, "isActive": True, "isUnlimited": DEVICE_LIMITS[tier] is None,
            "isInTrial": False, "trialEndsAt": None,
            "currentPeriodEnd": iso(account["since"] + PERIOD_DAYS[interval] * 86400),
            "billingId": billing_id,
            "source": source, "autoRenew": True, "productId": tier, "interval": interval,
            "manageUrl": manage, "inGracePeriod": False}


# -- Routes: each takes (req, *path groups) and returns (status, JSON or None) -----------------

def config(req):
    port = req.server.server_address[1]
    return 200, {"apiBaseUrl": "http://127.0.0.1:%d" % port, "heartbeatIntervalMs": 30000,
                 "heartbeatBackgroundIntervalMs": 60000, "reconnectMaxBackoffMs": 8000,
                 "streamPort": 8999, "inputPort": 9200, "maxReconnectAttempts": 10,
                 "enableNsdDiscovery": True, "enableMdnsAdvertising": True, "minLogLevel": "info"}


def providers(req):
    return 200, {"providers": PROVIDERS}


def sign_in_page(req):
    q = req.query
    if q.get("redirect_uri") != REDIRECT_URI:
        raise ApiError(400, "INVALID_REDIRECT", "Unknown redirect_uri.")
    if q.get("provider") not in SIGN_IN_PROVIDERS or q.get("code_challenge_method") != "S256" \
            or not q.get("code_challenge"):
        return req.redirect({"error": "invalid_request"})
    hidden = "".join('<input type="hidden" name="%s" value="%s">' % (k, html.escape(q[k]))
                     for k in ("provider", "code_challenge", "redirect_uri"))
    return req.page(
        "<!doctype html><meta name=viewport content='width=device-width'><title>Sign in</title>"
        "<h1>Sign in with %s</h1><p>Stand-in sign-in page: any e-mail is accepted.</p>"
        "<form method=post action='/api/auth/native/authorize'>%s"
        "<input type=email name=email required placeholder='you@example.com'> "
        "<button name=action value=allow>Sign in</button> "
        "<button name=action value=deny formnovalidate>Cancel</button></form>"
        % (html.escape(q["provider"]), hidden))


def sign_in_submit(req):
    form = req.body
    if form.get("redirect_uri") != REDIRECT_URI:
        raise ApiError(400, "INVALID_REDIRECT", "Unknown redirect_uri.")
    if form.get("action") == "deny":
        return req.redirect({"error": "access_denied"})
    email, provider = form.get("email", "").strip().lower(), form.get("provider")
    if "@" not in email or provider not in SIGN_IN_PROVIDERS or not form.get("code_challenge"):
        return req.redirect({"error": "invalid_request"})
    if email in accounts and accounts[email]["provider"] != provider:
        return req.redirect({"error": "account_exists"})
    code = secrets.token_urlsafe(24)
    codes[code] = {"email": email, "provider": provider, "challenge": form["code_challenge"],
                   "expires": time.time() + CODE_TTL}
    return req.redirect({"code": code})


def exchange(req):
    pending = codes.pop(req.field("code"), None)   # a code is spent by its first use
    if pending is None or pending["expires"] < time.time():
        raise ApiError(400, "INVALID_GRANT", "This sign-in has expired. Please try again.")
    if s256(req.field("codeVerifier")) != pending["challenge"]:
        raise ApiError(400, "INVALID_GRANT", "This sign-in could not be verified. Please try again.")
    return 200, issue_session(account_for(pending["email"], pending["provider"]))


def google(req):
    try:
        payload = json.loads(b64url_decode(req.field("idToken").split(".")[1]))
        email = payload["email"].strip().lower()
    except (IndexError, KeyError, ValueError, AttributeError):
        raise ApiError(401, "INVALID_TOKEN", "The Google sign-in could not be read.")
    return 200, issue_session(account_for(email, "google", payload.get("name", "")))


def refresh(req):
    token = req.field("refreshToken")
    email = refresh_tokens.get(token)
    if email is None or email not in accounts:
        raise ApiError(401, "INVALID_REFRESH_TOKEN", "Your session has ended.")
    return 200, {"accessToken": new_access(email, token), "refreshToken": token}


def logout(req):
    revoke(req.body.get("refreshToken"))
    return 204, None


def me(req):
    return 200, profile(req.account())


def delete_me(req):
    email = req.account()["email"]
    del accounts[email]
    for token in [t for t, e in refresh_tokens.items() if e == email]:
        revoke(token)
    for table in (devices, hosts, pairings):
        table.pop(email, None)
    for sid in [s for s, v in sessions.items() if v["email"] == email]:
        del sessions[sid]
    for token in [t for t, e in claims.items() if e == email]:
        del claims[token]
    return 204, None


def register_device(req):
    account = req.account()
    own = devices.setdefault(account["email"], {})
    device_id = req.field("deviceId")
    if device_id not in own:
        limit = DEVICE_LIMITS[account["tier"]]
        if limit is not None and len(own) >= limit:
            raise ApiError(403, "DEVICE_LIMIT", "Your plan allows %d devices. Remove one or upgrade." % limit)
        own[device_id] = {"online": False, "localIp": None, "connectionType": None, "lastSeen": None}
    return 200, {"deviceId": device_id, "deviceCount": len(own)}


def device_of(req, device_id):
    device = devices.get(req.account()["email"], {}).get(device_id)
    if device is None:
        raise ApiError(404, "DEVICE_NOT_FOUND", "This device is not registered.")
    return device


def heartbeat(req, device_id):
    device_of(req, device_id).update(online=True, localIp=req.body.get("localIp"),
                                     connectionType=req.body.get("connectionType"), lastSeen=time.time())
    return 204, None


def offline(req, device_id):
    device_of(req, device_id)["online"] = False
    return 204, None


def announce(req, device_id):
    account = req.account()
    if account["tier"] == "free":
        raise ApiError(403, "HOST_NOT_ALLOWED", "Sharing this screen needs a paid plan.")
    hosts.setdefault(account["email"], {})[device_id] = {
        "localIp": req.field("localIp"), "streamPort": int(req.field("streamPort")),
        "inputPort": int(req.field("inputPort")), "seen": time.time()}
    return 204, None


def remove_host(req, device_id):
    hosts.get(req.account()["email"], {}).pop(device_id, None)
    return 204, None


def record_pairing(req):
    mine = pairings.setdefault(req.account()["email"], {}).setdefault(req.field("deviceId"), {})
    mine[req.field("hostDeviceId")] = time.time()
    return 204, None


def pairing_match(req):
    """The most recently paired host of this device that is on the listing now."""
    email, device_id = req.account()["email"], req.query.get("deviceId", "")
    listed = hosts.get(email, {})
    paired = pairings.get(email, {}).get(device_id, {})
    for host_id in sorted(paired, key=paired.get, reverse=True):
        host = listed.get(host_id)
        if host_id != device_id and host and host["seen"] + HOST_TTL > time.time():
            return 200, {"host": {"localIp": host["localIp"], "streamPort": host["streamPort"],
                                  "inputPort": host["inputPort"], "hostDeviceId": host_id}}
    return 200, {"host": None}


def start_session(req):
    account = req.account()
    if account["tier"] == "free":
        raise ApiError(403, "SUBSCRIPTION_REQUIRED", "Streaming sessions need a paid plan.")
    mode = req.field("mode")
    if mode not in ("mirror", "extend"):
        raise ApiError(400, "INVALID_MODE", "Unknown display mode.")
    sid = secrets.token_hex(12)
    sessions[sid] = {"email": account["email"], "deviceId": req.field("deviceId"),
                     "hostDeviceId": req.field("hostDeviceId"), "mode": mode, "fps": None,
                     "seen": time.time()}
    return 200, {"sessionId": sid}


def session_of(req, sid):
    """The caller's live session; one that has lapsed is dropped."""
    session = sessions.get(sid)
    if session is not None and session["seen"] + SESSION_TTL < time.time():
        del sessions[sid]
        session = None
    if session is None or session["email"] != req.account()["email"]:
        raise ApiError(404, "SESSION_NOT_FOUND", "This session has ended.")
    return session


def session_heartbeat(req, sid):
    session_of(req, sid).update(fps=req.body.get("fps"), seen=time.time())
    return 204, None


def end_session(req, sid):
    session_of(req, sid)
    del sessions[sid]
    return 204, None


def get_subscription(req):
    return 200, subscription(req.account())


def claim_purchase(req):
    email = req.account()["email"]
    req.field("productId")
    owner = claims.setdefault(req.field("purchaseToken"), email)
    if owner != email:
        raise ApiError(409, "PURCHASE_OWNED_ELSEWHERE", "This purchase belongs to another account.")
    raise ApiError(400, "PURCHASE_NOT_PAID", "The store has not confirmed payment for this purchase.")


SEGMENT = "([^/]+)"
ROUTES = [(m, re.compile("^%s$" % p.replace("{}", SEGMENT)), f) for m, p, f in [
    ("GET", "/api/config/client", config),
    ("GET", "/api/auth/native/providers", providers),
    ("GET", "/api/auth/native/authorize", sign_in_page),
    ("POST", "/api/auth/native/authorize", sign_in_submit),
    ("POST", "/api/auth/native/exchange", exchange),
    ("POST", "/api/auth/google", google),
    ("POST", "/api/auth/refresh", refresh),
    ("POST", "/api/auth/logout", logout),
    ("GET", "/api/me", me),
    ("DELETE", "/api/me", delete_me),
    ("POST", "/api/devices", register_device),
    ("POST", "/api/devices/{}/heartbeat", heartbeat),
    ("POST", "/api/devices/{}/offline", offline),
    ("PUT", "/api/hosts/{}", announce),
    ("DELETE", "/api/hosts/{}", remove_host),
    ("POST", "/api/pairings", record_pairing),
    ("GET", "/api/pairings/match", pairing_match),
    ("POST", "/api/sessions", start_session),
    ("POST", "/api/sessions/{}/heartbeat", session_heartbeat),
    ("POST", "/api/sessions/{}/end", end_session),
    ("GET", "/api/subscription", get_subscription),
    ("POST", "/api/subscription/google", claim_purchase),
]]


class Handler(BaseHTTPRequestHandler):
    def do_GET(self): self.handle_request("GET")
    def do_POST(self): self.handle_request("POST")
    def do_PUT(self): self.handle_request("PUT")
    def do_DELETE(self): self.handle_request("DELETE")

    def handle_request(self, method):
        url = urllib.parse.urlsplit(self.path)
        self.query = dict(urllib.parse.parse_qsl(url.query))
        path = url.path.rstrip("/") or "/"
        try:
            self.body = self.read_body()
            for route_method, pattern, func in ROUTES:
                match = pattern.match(path)
                if match and route_method == method:
                    with lock:
                        status, payload = func(self, *map(urllib.parse.unquote, match.groups()))
                    break
            else:
                raise ApiError(404, "NOT_FOUND", "No such endpoint.")
        except ApiError as e:
            status, payload = e.status, {"code": e.code, "message": e.message}
        if status is None:   # a page or redirect was already written
            return
        data = b"" if payload is None else json.dumps(payload).encode()
        self.send_response(status)
        if data:
            self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def read_body(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8")
        if not raw:
            return {}
        if self.headers.get("Content-Type", "").startswith("application/x-www-form-urlencoded"):
            return dict(urllib.parse.parse_qsl(raw))
        try:
            body = json.loads(raw)
        except ValueError:
            raise ApiError(400, "INVALID_JSON", "The request body is not JSON.")
        if not isinstance(body, dict):
            raise ApiError(400, "INVALID_JSON", "The request body is not a JSON object.")
        return body

    def field(self, name):
        value = self.body.get(name)
        if value is None or value == "":
            raise ApiError(400, "MISSING_FIELD", "Missing %s." % name)
        return value

    def account(self):
        auth = self.headers.get("Authorization", "")
        grant = access_tokens.get(auth[len("Bearer "):]) if auth.startswith("Bearer ") else None
        if grant is None or grant["expires"] < time.time() or grant["email"] not in accounts:
            raise ApiError(401, "UNAUTHORIZED", "Your session has ended.")
        return accounts[grant["email"]]

    def redirect(self, params):
        self.send_response(302)
        self.send_header("Location", REDIRECT_URI + "?" + urllib.parse.urlencode(params))
        self.send_header("Content-Length", "0")
        self.end_headers()
        return None, None

    def page(self, text):
        data = text.encode()
        self.send_response(200)
        self.send_header("Content-Type", "text/html; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)
        return None, None


def main():
    if len(sys.argv) != 2:
        sys.exit("usage: server.py PORT")
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print("backend stand-in on http://127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
