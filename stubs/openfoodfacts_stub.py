#!/usr/bin/env python3
"""Stand-in for the Open Food Facts product API, which cannot be reached here.

It answers the one call the app makes, GET /api/v0/product/<barcode>.json, in the shape the real
API uses: {"code", "status": 1, "status_verbose": "product found", "product": {...}} when the
barcode is in the data file, {"code", "status": 0, "status_verbose": "product not found"} when not.
The data file is a JSON object that maps barcodes to product objects.

Usage: python3 stubs/openfoodfacts_stub.py PORT DATA_FILE   (listens on 127.0.0.1)
"""
import json
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PRODUCT_PATH = re.compile(r"/api/v0/product/([^/?]+)\.json(?:\?.*)?")


def make_handler(products):
    class Handler(BaseHTTPRequestHandler):
        def do_GET(self):
            match = PRODUCT_PATH.fullmatch(self.path)
            if not match:
                self.send_error(404, "no such API call")
                return
            code = match.group(1)
            if code in products:
                answer = {"code": code, "status": 1, "status_verbose": "product found", "product": products[code]}
            else:
                answer = {"code": code, "status": 0, "status_verbose": "product not found"}
            body = json.dumps(answer, ensure_ascii=False).encode("utf-8")
            self.send_response(200)
            self.send_header("Content-Type", "application/json; charset=utf-8")
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

    return Handler


def main():
    if len(sys.argv) != 3:
        sys.exit("usage: openfoodfacts_stub.py PORT DATA_FILE")
    port, data_file = int(sys.argv[1]), sys.argv[2]
    with open(data_file, encoding="utf-8") as f:
        products = json.load(f)
    server = ThreadingHTTPServer(("127.0.0.1", port), make_handler(products))
    print(f"Open Food Facts stand-in on http://127.0.0.1:{port}/ with {len(products)} products", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
