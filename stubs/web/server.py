#!/usr/bin/python3
# Web stand-in (not a real service): one HTTPS server on 127.0.0.1:443 for the three hosts the app
# calls, reached through the JVM's hosts file (stubs/web/hosts) and trust store (made by
# stubs/setup). Every answer is computed at request time:
#   miningcalculator.poolmouillay.com /api/network?coin=pearl|quantus  network and market data
#   open.er-api.com /v6/latest/USD                                      FX rates
#   updates.example /downloads/android/latest.json and the APK it names (stubs/web/generated)
# Anything else is 404.
import hashlib, json, os, re, ssl, subprocess, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
GENERATED = os.path.join(HERE, "generated")
APK = os.path.join(GENERATED, "update.apk")


def data():
    with open(os.path.join(HERE, "data.json")) as source:
        return json.load(source)


def update_manifest():
    """latest.json from the served APK: its versions come from aapt, its size and hash from its bytes."""
    badging = subprocess.run(["aapt", "dump", "badging", APK], capture_output=True, text=True, check=True).stdout
    package = re.search(r"package: name='([^']+)' versionCode='(\d+)' versionName='([^']+)'", badging)
    minimum = re.search(r"sdkVersion:'(\d+)'", badging)
    with open(APK, "rb") as apk:
        body = apk.read()
    version, code = package.group(3), int(package.group(2))
    filename = "Corvane-Android-Miner-%s-arm64.apk" % version
    return {"version": version, "version_code": code, "package": package.group(1), "abi": "arm64-v8a",
            "android_min_api": int(minimum.group(1)), "apk_bytes": len(body),
            "apk_sha256": hashlib.sha256(body).hexdigest(), "apk_filename": filename,
            "download_url": "https://updates.example/downloads/android/%s-build%d/%s" % (version, code, filename)}


class Handler(BaseHTTPRequestHandler):
    def send(self, status, body, kind="application/json"):
        if isinstance(body, (dict, list)):
            body = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        host = (self.headers.get("Host") or "").split(":")[0]
        url = urlsplit(self.path)
        now = int(time.time())
        if host == "miningcalculator.poolmouillay.com" and url.path == "/api/network":
            coin = parse_qs(url.query).get("coin", [""])[0]
            network = data()["networks"].get(coin)
            if network is None:
                return self.send(404, {"error": "unknown coin"})
            return self.send(200, {
                "coin": coin,
                "network": {"units": "H/s", "hashrate": network["hashrate"], "blockReward": network["blockReward"],
                            "blockTimeSeconds": network["blockTimeSeconds"], "observedAt": now},
                "market": dict(network["quotes"], ok=True, updatedAt=now),
                "collectedAt": now, "poolFeePercent": network["poolFeePercent"]})
        if host == "open.er-api.com" and url.path == "/v6/latest/USD":
            return self.send(200, {"result": "success", "base_code": "USD", "time_last_update_unix": now,
                                   "rates": data()["usd_rates"]})
        if host == "updates.example" and os.path.exists(APK):
            if url.path == "/downloads/android/latest.json":
                return self.send(200, update_manifest())
            # The APK is served as it is on disk, whatever its bytes, at the asset path latest.json names.
            if re.fullmatch(r"/downloads/android/[0-9.]+-build[0-9]+/Corvane-Android-Miner-[0-9.]+-arm64\.apk", url.path):
                with open(APK, "rb") as apk:
                    return self.send(200, apk.read(), "application/vnd.android.package-archive")
        self.send(404, {"error": "not found"})

    def log_message(self, *arguments):
        pass


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(os.environ.get("STANDIN_PORT", "443"))), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(GENERATED, "cert.pem"), os.path.join(GENERATED, "key.pem"))
    server.socket = context.wrap_socket(server.socket, server_side=True)
    server.serve_forever()
