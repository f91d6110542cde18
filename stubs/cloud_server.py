#!/usr/bin/env python3
"""Stand-in for the family cloud that Cloud.kt and Updater.kt talk to (the real one can't be had here).

A small working replacement, standard library only: families found or created by e-mail, children,
devices with their last-seen time, rules with a version, events, chat turns and app lists, kept in
<data>/state.json. It also serves the update manifest and download for an APK put in <data>/tai-ve/
(package and version read with aapt). Listens on 127.0.0.1 only.

    python3 stubs/cloud_server.py [port=8765] [data folder=stubs/data] [Gemini key]
"""
import base64, hashlib, json, os, re, secrets, subprocess, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
DATA = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(__file__), 'data')
GEMINI_KEY = sys.argv[3] if len(sys.argv) > 3 else ''
STATE = os.path.join(DATA, 'state.json')
APKS = os.path.join(DATA, 'tai-ve')
lock = threading.Lock()
os.makedirs(APKS, exist_ok=True)
db = json.load(open(STATE)) if os.path.exists(STATE) else {
    'families': {}, 'children': {}, 'devices': {}, 'tokens': {}, 'events': [], 'chat': [], 'apps': {}}


def save():
    with open(STATE + '.tmp', 'w') as f:
        json.dump(db, f, ensure_ascii=False, indent=1)
    os.replace(STATE + '.tmp', STATE)


def now_ms():
    return int(time.time() * 1000)


def new_id(prefix):
    return prefix + secrets.token_hex(4)


class Fail(Exception):
    def __init__(self, status, code):
        super().__init__(code)
        self.status, self.code = status, code


def snapshot(dev):
    child = db['children'].get(dev.get('child') or '')
    fam = db['families'][dev['family']]
    if child is None:
        return {'child': None}
    return {'child': {'id': child['id'], 'name': child['name']}, 'rules': child['rules'],
            'version': child['version'], 'geminiKey': GEMINI_KEY,
            'frpAccounts': [{'sub': fam['sub'], 'email': fam['email']}] if fam.get('sub') else []}


def login(body, email, sub=None):
    if not email:
        raise Fail(400, 'email_required')
    fam = next((f for f in db['families'].values() if f['email'] == email), None)
    if fam is None:
        if not body.get('consent'):
            raise Fail(403, 'consent_required')
        fam = {'id': new_id('f'), 'email': email, 'sub': None}
        db['families'][fam['id']] = fam
    if sub:
        fam['sub'] = sub
    d = body.get('device') or {}
    dev = {'id': new_id('d'), 'family': fam['id'], 'role': body.get('role', ''), 'name': d.get('name', ''),
           'model': d.get('model', ''), 'child': None, 'last_seen': now_ms()}
    db['devices'][dev['id']] = dev
    token = secrets.token_urlsafe(24)
    db['tokens'][token] = dev['id']
    kids = [{'id': c['id'], 'name': c['name'], 'birthYear': c.get('birthYear')}
            for c in db['children'].values() if c['family'] == fam['id']]
    return {'token': token, 'family': {'email': email}, 'children': kids}


def google_payload(token):
    part = (token or '').split('.')
    if len(part) < 2:
        raise Fail(400, 'bad_id_token')
    return json.loads(base64.urlsafe_b64decode(part[1] + '=' * (-len(part[1]) % 4)))


def default_rules():
    return {'contacts': [], 'approvedApps': [], 'homeFace': False, 'petName': 'Mimi', 'pin': None,
            'bedtime': {'enabled': True, 'start': '21:00', 'end': '06:30'}}


def api(method, path, query, body, dev):
    if (method, path) == ('GET', '/config'):
        return {'devLogin': True}
    if (method, path) == ('POST', '/auth/dev'):
        return login(body, (body.get('email') or '').strip().lower())
    if (method, path) == ('POST', '/auth/google'):
        p = google_payload(body.get('idToken'))
        return login(body, (p.get('email') or '').lower(), str(p.get('sub') or ''))
    if dev is None:
        raise Fail(401, 'unauthorized')
    fam = dev['family']
    if (method, path) == ('POST', '/auth/logout'):
        for t in [t for t, d in db['tokens'].items() if d == dev['id']]:
            del db['tokens'][t]
        return {'ok': True}
    if (method, path) == ('POST', '/device/child'):
        if body.get('childId'):
            child = db['children'].get(body['childId'])
            if child is None or child['family'] != fam:
                raise Fail(404, 'child_not_found')
        else:
            if not (body.get('name') or '').strip():
                raise Fail(400, 'name_required')
            child = {'id': new_id('c'), 'family': fam, 'name': body['name'].strip(),
                     'birthYear': body.get('birthYear'), 'rules': default_rules(), 'version': 1}
            db['children'][child['id']] = child
        dev['child'] = child['id']
        return snapshot(dev)
    if (method, path) == ('GET', '/device/sync'):
        return snapshot(dev)
    if (method, path) == ('PUT', '/device/rules'):
        child = db['children'].get(dev.get('child') or '')
        if child is None:
            raise Fail(409, 'no_child')
        child['rules'] = body.get('rules') or default_rules()
        child['version'] += 1
        return snapshot(dev)
    if method == 'POST' and path in ('/device/events', '/device/chat'):
        key, items = ('events', body.get('events')) if path == '/device/events' else ('chat', body.get('turns'))
        for it in items or []:
            db[key].append(dict(it, family=fam, child=dev.get('child'), device=dev['id']))
        return {'ok': True, 'count': len(items or [])}
    if (method, path) == ('POST', '/device/apps'):
        db['apps'][dev.get('child') or dev['id']] = body.get('apps') or []
        return {'ok': True}
    if (method, path) == ('GET', '/events'):
        limit = int(query.get('limit', ['50'])[0])
        mine = sorted((e for e in db['events'] if e['family'] == fam), key=lambda e: -e.get('time', 0))
        return {'events': mine[:limit]}
    if (method, path) == ('GET', '/me'):
        kids = [{'id': c['id'], 'name': c['name'], 'birthYear': c.get('birthYear'),
                 'devices': [{'id': d['id'], 'name': d['name'], 'model': d['model'], 'last_seen': d['last_seen']}
                             for d in db['devices'].values() if d.get('child') == c['id']]}
                for c in db['children'].values() if c['family'] == fam]
        return {'family': {'email': db['families'][fam]['email']}, 'children': kids}
    raise Fail(404, 'not_found')


def newest_apk():
    best = None
    for name in sorted(os.listdir(APKS)):
        if not name.endswith('.apk'):
            continue
        out = subprocess.run(['aapt', 'dump', 'badging', os.path.join(APKS, name)],
                             capture_output=True, text=True).stdout
        m = re.search(r"versionCode='(\d+)' versionName='([^']*)'", out)
        if m and (best is None or int(m.group(1)) > best[1]):
            best = (name, int(m.group(1)), m.group(2))
    return best


class Handler(BaseHTTPRequestHandler):
    def send(self, status, obj=None, raw=None, headers=()):
        data = raw if raw is not None else json.dumps(obj, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header('Content-Type', 'application/octet-stream' if raw is not None else 'application/json')
        self.send_header('Content-Length', str(len(data)))
        for h in headers:
            self.send_header(*h)
        self.end_headers()
        self.wfile.write(data)

    def handle_any(self):
        url = urlparse(self.path)
        size = int(self.headers.get('Content-Length') or 0)
        try:
            body = json.loads(self.rfile.read(size) or b'{}')
        except ValueError:
            return self.send(400, {'error': 'bad_json'})
        if url.path.startswith('/api/'):
            with lock:
                auth = self.headers.get('Authorization', '')
                dev = db['devices'].get(db['tokens'].get(auth[7:], '')) if auth.startswith('Bearer ') else None
                try:
                    out = api(self.command, url.path[4:], parse_qs(url.query), body, dev)
                    if dev is not None:
                        dev['last_seen'] = now_ms()
                    save()
                    return self.send(200, out)
                except Fail as f:
                    return self.send(f.status, {'error': f.code})
        if url.path.startswith('/v1beta/models/') and url.path.endswith(':generateContent'):
            return self.gemini(parse_qs(url.query), body)
        if url.path == '/tai-ve/thong-tin':
            apk = newest_apk()
            if apk is None:
                return self.send(200, {'available': False})
            sha = hashlib.sha256(open(os.path.join(APKS, apk[0]), 'rb').read()).hexdigest()
            return self.send(200, {'available': True, 'versionCode': apk[1], 'versionName': apk[2],
                                   'sha256': sha, 'url': '/tai-ve/' + apk[0]})
        name = url.path[len('/tai-ve/'):]
        if url.path.startswith('/tai-ve/') and '/' not in name and os.path.isfile(os.path.join(APKS, name)):
            data = open(os.path.join(APKS, name), 'rb').read()
            m = re.match(r'bytes=(\d+)-$', self.headers.get('Range', ''))
            if m and int(m.group(1)) < len(data):
                start = int(m.group(1))
                return self.send(206, raw=data[start:],
                                 headers=[('Content-Range', f'bytes {start}-{len(data) - 1}/{len(data)}')])
            return self.send(200, raw=data)
        self.send(404, {'error': 'not_found'})

    def gemini(self, query, body):
        """Plain stand-in for Gemini's generateContent: checks the key and echoes the question back."""
        key = self.headers.get('x-goog-api-key') or query.get('key', [''])[0]
        if not GEMINI_KEY or key != GEMINI_KEY:
            return self.send(400, {'error': {'code': 400, 'status': 'INVALID_ARGUMENT',
                                             'message': 'API key not valid. Please pass a valid API key.'}})
        parts = [p.get('text', '') for c in body.get('contents', []) for p in c.get('parts', [])]
        q = parts[-1] if parts else ''
        answer = f'(Máy chủ thử, không phải Gemini thật) Con hỏi: "{q}". Hãy hỏi bố mẹ hoặc thầy cô nữa nhé!'
        self.send(200, {'candidates': [{'content': {'role': 'model', 'parts': [{'text': answer}]}}]})

    do_GET = do_POST = do_PUT = handle_any


if __name__ == '__main__':
    print(f'cloud stand-in on http://127.0.0.1:{PORT}, data in {DATA}', flush=True)
    ThreadingHTTPServer(('127.0.0.1', PORT), Handler).serve_forever()
