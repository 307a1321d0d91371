#!/usr/bin/env python3
# Stand-in for the game's online score server, the two addresses that GameCanvas.submitScore
# posts to from screen 16: http://scores.example/puntos/pang2/anota.php (the score) and
# .../anota2.php (the follow-up). It answers them as submitScore parses them and keeps the
# table in memory. Point the game at it with the JAD line "Score-Server: http://127.0.0.1:PORT".
#
#   python3 stubs/score_server.py [PORT] [--bad-token] [--delay SECONDS] [--split]
#
# PORT defaults to 8765 (0 picks a free one); the first line printed names the port.
# --bad-token sends a wrong token; --delay waits before each answer, as a slow network would;
# --split sends each reply's body in two parts a moment apart, as a network may.
# GET /log lists what was received, one POST a line, in order.
import argparse, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

opts = argparse.ArgumentParser(description='Stand-in for the game\'s score server')
opts.add_argument('port', type=int, nargs='?', default=8765)
opts.add_argument('--bad-token', action='store_true', help='send a wrong token')
opts.add_argument('--delay', type=float, default=0.0, help='seconds to wait before each answer')
opts.add_argument('--split', action='store_true', help='send each body in two parts')
opts = opts.parse_args()
table = []   # (score, userid, alias, bookkeeping, code)
log = []     # lines: the POST's path and its fields
lock = threading.Lock()


def token(userid, score):
    # as submitScore: digits of id+score interleaved with the reversed digits of id-score
    a, b = str(userid + score), str(userid - score)
    return ''.join(a[i] + b[len(a) - 1 - i] for i in range(len(a)))


def anota(f):
    userid, score = int(f['userid']), int(f['puntuacion'])
    top_before = max((e[0] for e in table), default=None)
    rank = 1 + sum(1 for e in table if e[0] > score)
    t = token(userid, score)
    if len(t) != 20:
        raise ValueError('token of %d characters' % len(t))
    if opts.bad_token:
        t = t[:-1] + ('1' if t[-1] != '1' else '2')
    code = '%d-%s' % (rank, f['userid'][-5:])
    table.append((score, f['userid'], f.get('alias', ''), f.get('bookkeeping', ''), code))
    top = max(e[0] for e in table)
    flag = 'Y' if top_before is None or score > top_before else 'N'
    # six characters of prefix, then top;rank;flag;token;text (the code shown under a record)
    return 'SCORE;%d;%d;%s;%s;%s' % (top, rank, flag, t, code)


def anota2(f):
    # ref=Y: userid is the text of the reply (the code); ref=N: the token the game received
    known = any(e[4] == f.get('userid') for e in table)
    return 'OK;%s' % ('known' if known else 'unknown')


class Handler(BaseHTTPRequestHandler):
    wbufsize = 1 << 16   # headers and body leave in one write, unless --split

    def reply(self, code, body):
        data = body.encode('latin-1')
        self.send_response(code)
        self.send_header('Content-Type', 'text/plain')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        if opts.split:
            self.wfile.write(data[:len(data) // 2])
            self.wfile.flush()
            time.sleep(0.2)
            data = data[len(data) // 2:]
        self.wfile.write(data)

    def do_GET(self):
        if self.path == '/log':
            self.reply(200, ''.join(line + '\n' for line in log))
        else:
            self.reply(404, 'not found')

    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get('Content-Length', 0))).decode('latin-1')
        f = {k: v[0] for k, v in parse_qs(raw, keep_blank_values=True).items()}
        name = self.path.rsplit('/', 1)[-1]
        log.append('%s %s' % (name, raw))
        time.sleep(opts.delay)
        handler = {'anota.php': anota, 'anota2.php': anota2}.get(name)
        if handler is None:
            return self.reply(404, 'not found')
        try:
            with lock:
                body = handler(f)
        except (KeyError, ValueError, IndexError) as e:
            return self.reply(400, 'bad request: %s' % e)
        self.reply(200, body)


server = ThreadingHTTPServer(('127.0.0.1', opts.port), Handler)
print('score server on 127.0.0.1:%d' % server.server_address[1], flush=True)
try:
    server.serve_forever()
except KeyboardInterrupt:
    pass
