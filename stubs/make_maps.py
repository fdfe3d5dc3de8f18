#!/usr/bin/env python3
"""Writes the map data the app reads; not run by the build. Run from the project root:

    python3 stubs/make_maps.py [port]

- stubs/data/maps/<pinyin>.map: one package per city that has one (served by the stand-in
  server, which takes mapURL and mapChecksum from these files). A package is a zip holding one
  folder (regions <number>_<name>.mbtiles, poi.db, images/, metro.pdf for the bundled city only)
  whose first 16 bytes are inverted (XOR 0xFF), as FileEncryptAndDecrypt.decrypt(.., 16) undoes.
- src/main/assets/i: the bundled city's package (same bytes).
- src/main/assets/list: the cloud's city maps for MapListFragment's offline branch, with the map
  URLs of the stand-in server on 127.0.0.1 at the port (default 8937, StandInServer.PORT).
Output is deterministic: fixed zip timestamps, sorted entries, fixed SQLite header version.
"""
import hashlib
import json
import math
import os
import sqlite3
import struct
import sys
import tempfile
import zipfile
import zlib

BUNDLED = "xiang-gang"
# Three levels: MapActivity then clusters below zoom 14 (for a two-level map it picks the lowest
# level, where Mapbox 0.7.4 computes no clusters yet draws clusters only, so no pins at all).
MINZOOM, MAXZOOM = 13, 15
DATE = (2016, 1, 1, 0, 0, 0)
SERVER = "http://127.0.0.1:%s" % (sys.argv[1] if len(sys.argv) > 1 else 8937)


def png_tile():
    """A solid 256x256 PNG: 1-bit palette with a single light colour."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    rows = (b"\0" * 33) * 256  # filter byte + 32 bytes of index 0 per row
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 256, 256, 1, 3, 0, 0, 0))
            + chunk(b"PLTE", b"\xee\xec\xe4") + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b""))


def jpeg_picture():
    """A baseline 8x8 grey JPEG: one DC and one AC Huffman code ('0'), all blocks flat."""
    def seg(marker, data):
        return b"\xff" + marker + struct.pack(">H", len(data) + 2) + data
    one_code = bytes([1] + [0] * 15) + b"\0"
    return (b"\xff\xd8" + seg(b"\xdb", b"\0" + b"\x01" * 64)
            + seg(b"\xc0", b"\x08\x00\x08\x00\x08\x01\x01\x11\x00")
            + seg(b"\xc4", b"\x00" + one_code) + seg(b"\xc4", b"\x10" + one_code)
            + seg(b"\xda", b"\x01\x01\x00\x00\x3f\x00") + b"\x3f" + b"\xff\xd9")


def metro_pdf(title):
    """A one-page PDF drawn by hand: two coloured lines with stations and a title."""
    content = ("BT /F1 24 Tf 60 780 Td (%s) Tj ET\n"
               "8 w 0.8 0 0 RG 80 420 m 515 420 l S\n"
               "0 0.5 0.8 RG 300 150 m 300 700 l S\n"
               "1 w 0 G 1 g 292 412 16 16 re B 72 412 16 16 re B 507 412 16 16 re B\n"
               "292 142 16 16 re B 292 692 16 16 re B\n" % title).encode()
    objs = [b"<< /Type /Catalog /Pages 2 0 R >>",
            b"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            b"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] "
            b"/Resources << /Font << /F1 5 0 R >> >> /Contents 4 0 R >>",
            b"<< /Length %d >>\nstream\n" % len(content) + content + b"endstream",
            b"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"]
    out = b"%PDF-1.4\n"
    offsets = []
    for i, body in enumerate(objs, 1):
        offsets.append(len(out))
        out += b"%d 0 obj\n" % i + body + b"\nendobj\n"
    xref = len(out)
    out += b"xref\n0 %d\n0000000000 65535 f \n" % (len(objs) + 1)
    out += b"".join(b"%010d 00000 n \n" % o for o in offsets)
    out += b"trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n" % (len(objs) + 1, xref)
    return out


def tile_xy(lat, lon, z):
    n = 2 ** z
    x = (lon + 180.0) / 360.0 * n
    y = (1.0 - math.asinh(math.tan(math.radians(lat))) / math.pi) / 2.0 * n
    return x, y


def tile_lat(y, z):
    return math.degrees(math.atan(math.sinh(math.pi * (1 - 2.0 * y / 2 ** z))))


def sqlite_bytes(build):
    """Runs build(connection) on a fresh database and returns the file's bytes."""
    fd, path = tempfile.mkstemp(suffix=".db")
    os.close(fd)
    os.remove(path)
    try:
        db = sqlite3.connect(path)
        db.execute("PRAGMA page_size = 1024")
        build(db)
        db.commit()
        db.execute("VACUUM")
        db.close()
        with open(path, "rb") as f:
            data = bytearray(f.read())
    finally:
        os.remove(path)
    data[96:100] = struct.pack(">I", 3008010)  # SQLITE_VERSION_NUMBER of the writer: keep it fixed
    return bytes(data)


def mbtiles(name, lat, lon, tile):
    """3x3 tiles at MINZOOM around the centre's tile and those beneath them at each zoom up to MAXZOOM.
    MBTilesFileArchive (Mapbox 0.7.4) reads bounds as west,south,east,north and center as
    lat,lon,zoom; tile_row is the TMS row (2^z - 1 - y)."""
    x, y = (int(v) for v in tile_xy(lat, lon, MINZOOM))
    n = 2 ** MINZOOM
    bounds = (360.0 * (x - 1) / n - 180, tile_lat(y + 2, MINZOOM), 360.0 * (x + 2) / n - 180, tile_lat(y - 1, MINZOOM))

    def build(db):
        db.execute("CREATE TABLE metadata (name TEXT, value TEXT)")
        db.execute("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)")
        db.execute("CREATE UNIQUE INDEX tile_index ON tiles (zoom_level, tile_column, tile_row)")
        db.executemany("INSERT INTO metadata VALUES (?, ?)", [
            ("name", name), ("format", "png"),
            ("bounds", "%.6f,%.6f,%.6f,%.6f" % bounds),
            ("center", "%.6f,%.6f,%d" % (lat, lon, MINZOOM)),
            ("minzoom", str(MINZOOM)), ("maxzoom", str(MAXZOOM))])
        for z in range(MINZOOM, MAXZOOM + 1):
            k = 2 ** (z - MINZOOM)
            for tx in range((x - 1) * k, (x + 2) * k):
                for ty in range((y - 1) * k, (y + 2) * k):
                    db.execute("INSERT INTO tiles VALUES (?, ?, ?, ?)", (z, tx, 2 ** z - 1 - ty, tile))
    return sqlite_bytes(build), bounds


def poi_db(places):
    """city_place and city_picture as CityPlace, CityPlacePicture and CityPlaceHelper read them;
    a picture row's id is the id of the place it belongs to."""
    def build(db):
        db.execute("CREATE TABLE city_place (id TEXT PRIMARY KEY, zh_name TEXT, en_name TEXT, category INTEGER, "
                   "longitude REAL, latitude REAL, short_desc TEXT, info TEXT)")
        db.execute("CREATE TABLE city_picture (id TEXT, file_name TEXT)")
        for p in places:
            db.execute("INSERT INTO city_place VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                       (p["id"], p["zh"], p["en"], p["category"], p["lon"], p["lat"], p["short"],
                        json.dumps(p["info"], ensure_ascii=False)))
            for pic in p.get("pictures", []):
                db.execute("INSERT INTO city_picture VALUES (?, ?)", (p["id"], pic))
        db.execute("PRAGMA user_version = 1")
    return sqlite_bytes(build)


def place(pid, zh, en, category, lat, lon, short, info, pictures=()):
    return dict(id=pid, zh=zh, en=en, category=category, lat=lat, lon=lon, short=short, info=info,
                pictures=list(pictures))


# pinyin -> regions (number, name, lat, lon), places, pictures stored only as their _big file
CITIES = {
    "xiang-gang": dict(
        regions=[(1, "Island", 22.2800, 114.1600), (2, "Kowloon", 22.3020, 114.1710)],
        big_only=["peak_2.jpg"],
        places=[
            place("1001", u"太平山顶", "The Peak", 1, 22.2710, 114.1497, u"俯瞰维多利亚港",
                  {"description": u"香港岛最高处，可俯瞰维多利亚港。", "address": u"山顶道128号",
                   "traffic": u"中环花园道乘山顶缆车", "openTime": "10:00-23:00",
                   "phoneNumber": "+852 2849 7654", "ticketInfo": u"缆车往返 HK$88",
                   "website": "www.thepeak.com.hk", "tips": u"傍晚上山可看日落和夜景"},
                  ["peak_1.jpg", "peak_2.jpg"]),
            place("1002", u"九记牛腩", "Kau Kee Restaurant", 2, 22.2848, 114.1520, u"老字号牛腩面",
                  {"description": u"上环老字号牛腩面店。", "address": u"歌赋街21号",
                   "openTime": "12:30-22:30", "phoneNumber": "+852 2850 5967"}),
            place("1003", u"海港城", "Harbour City", 4, 22.2976, 114.1687, u"尖沙咀大型商场",
                  {"description": u"尖沙咀海旁的大型购物中心。", "address": u"广东道3-27号",
                   "website": "http://www.harbourcity.com.hk"}, ["harbour_city.jpg"]),
            place("1004", u"兰桂坊", "Lan Kwai Fong", 8, 22.2810, 114.1555, u"酒吧街",
                  {"description": u"中环的酒吧与夜生活区。", "traffic": u"港铁中环站D2出口"}),
            place("1005", u"半岛酒店", "The Peninsula", 16, 22.2951, 114.1719, u"百年酒店",
                  {"address": u"梳士巴利道", "phoneNumber": "+852 2920 2888",
                   "website": "www.peninsula.com"}),
            place("1006", u"庙街夜市", "Temple Street Night Market", 6, 22.3060, 114.1700, u"夜市小吃与摊档", {}),
        ]),
    "dong-jing": dict(
        regions=[(1, "Shinjuku", 35.6900, 139.7000)],
        places=[
            place("2001", u"新宿御苑", "Shinjuku Gyoen", 1, 35.6852, 139.7100, u"赏樱名所",
                  {"description": u"新宿的大型庭园。", "openTime": "9:00-16:30", "ticketInfo": u"500日元"},
                  ["gyoen.jpg"]),
            place("2002", u"回忆横丁", "Omoide Yokocho", 2, 35.6931, 139.6995, u"烤串小巷",
                  {"description": u"新宿站西口的小吃街。"}),
            place("2003", u"伊势丹新宿店", "Isetan Shinjuku", 4, 35.6918, 139.7043, u"百货店",
                  {"address": u"新宿3-14-1"}),
            place("2004", u"歌舞伎町", "Kabukicho", 8, 35.6938, 139.7034, u"娱乐街", {"tips": u"深夜注意安全"}),
            place("2005", u"京王广场酒店", "Keio Plaza Hotel", 16, 35.6906, 139.6943, u"新宿高层酒店",
                  {"phoneNumber": "+81 3-3344-0111"}),
        ]),
    "ba-li": dict(
        regions=[(1, "Centre", 48.8600, 2.3400)],
        places=[
            place("3001", u"卢浮宫", "Louvre", 1, 48.8606, 2.3376, u"世界著名博物馆",
                  {"description": u"法国国家博物馆。", "openTime": "9:00-18:00", "ticketInfo": u"17欧元"},
                  ["louvre.jpg"]),
            place("3002", u"安吉丽娜", "Angelina", 2, 48.8650, 2.3283, u"热巧克力", {"address": "226 Rue de Rivoli"}),
            place("3003", u"老佛爷百货", "Galeries Lafayette", 4, 48.8737, 2.3320, u"百货公司",
                  {"website": "www.galerieslafayette.com"}),
            place("3004", u"默里斯酒店", "Le Meurice", 16, 48.8651, 2.3281, u"宫殿酒店", {"phoneNumber": "+33 1 44 58 10 10"}),
        ]),
    "niu-yue": dict(
        regions=[(1, "Midtown", 40.7580, -73.9855)],
        places=[
            place("4001", u"中央公园", "Central Park", 1, 40.7680, -73.9819, u"城市绿肺",
                  {"description": u"曼哈顿中心的大公园。"}, ["central_park.jpg"]),
            place("4002", u"乔的比萨", "Joe's Pizza", 2, 40.7547, -73.9870, u"纽约比萨", {"openTime": "10:00-4:00"}),
            place("4003", u"梅西百货", "Macy's Herald Square", 4, 40.7508, -73.9893, u"旗舰百货店",
                  {"address": "151 W 34th St"}),
            place("4004", u"时代广场", "Times Square", 8, 40.7580, -73.9855, u"百老汇与霓虹", {"tips": u"跨年夜人多"}),
            place("4005", u"广场酒店", "The Plaza", 16, 40.7646, -73.9743, u"第五大道酒店", {"website": "www.theplazany.com"}),
        ]),
}


def package(pinyin, city):
    tile, picture = png_tile(), jpeg_picture()
    files = {}
    boxes = []
    for number, name, lat, lon in city["regions"]:
        files["%d_%s.mbtiles" % (number, name)], box = mbtiles(name, lat, lon, tile)
        boxes.append(box)
    for p in city["places"]:
        assert any(w < p["lon"] < e and s < p["lat"] < n for w, s, e, n in boxes), p["en"]
    files["poi.db"] = poi_db(city["places"])
    for p in city["places"]:
        for pic in p["pictures"]:
            if pic not in city.get("big_only", []):
                files["images/" + pic] = picture
    for pic in city.get("big_only", []):
        files["images/" + pic.replace(".jpg", "_big.jpg")] = picture
    if pinyin == BUNDLED:
        files["metro.pdf"] = metro_pdf("Hong Kong MTR")

    fd, path = tempfile.mkstemp(suffix=".zip")
    os.close(fd)
    try:
        with zipfile.ZipFile(path, "w") as z:
            for d in (pinyin + "/", pinyin + "/images/"):
                info = zipfile.ZipInfo(d, DATE)
                info.create_system = 3
                info.external_attr = (0o40755 << 16) | 0x10
                z.writestr(info, b"")
            for name in sorted(files):
                info = zipfile.ZipInfo(pinyin + "/" + name, DATE)
                info.create_system = 3
                info.external_attr = 0o100644 << 16
                info.compress_type = zipfile.ZIP_DEFLATED
                z.writestr(info, files[name], compress_type=zipfile.ZIP_DEFLATED, compresslevel=9)
        with open(path, "rb") as f:
            data = bytearray(f.read())
    finally:
        os.remove(path)
    for i in range(16):
        data[i] ^= 0xFF
    return bytes(data)


def offline_list(packages):
    """The cloud's city maps as the stand-in server answers a CityMaps query that includes
    country.continent (seed: stubs/data/cloud.json), in the shape MapListFragment's offline
    branch hands to AVUtils.copyPropertiesFromJsonStringToAVObject. Like the server, a city with a
    package gets mapURL, mapChecksum and mapSize from it. Others keep the seed's ""."""
    with open("stubs/data/cloud.json", encoding="utf-8") as f:
        classes = json.load(f)["classes"]

    def pick(class_name, object_id, *keys):
        obj = next(o for o in classes[class_name] if o["objectId"] == object_id)
        out = {"className": class_name}
        out.update((k, obj[k]) for k in ("objectId", "nameCn", "nameEn") + keys)
        return out
    results = []
    for city in classes["CityMaps"]:
        item = pick("CityMaps", city["objectId"], "pinyin", "isPreparing", "mapSize", "mapURL", "mapChecksum")
        data = packages.get(city["pinyin"])
        if data:
            item.update(mapURL="%s/files/maps/%s.map" % (SERVER, city["pinyin"]), mapChecksum=hashlib.md5(data).hexdigest(),
                        mapSize=len(data))
        country = pick("Countries", city["country"]["objectId"], "continent")
        country["continent"] = pick("Continents", country["continent"]["objectId"])
        country["__type"] = country["continent"]["__type"] = "Object"
        item["country"] = country
        results.append(item)
    return (json.dumps({"results": results}, ensure_ascii=False, indent=1) + "\n").encode("utf-8")


def write(path, data):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


def main():
    packages = {}
    for pinyin, city in CITIES.items():
        packages[pinyin] = package(pinyin, city)
        write("stubs/data/maps/%s.map" % pinyin, packages[pinyin])
    write("src/main/assets/i", packages[BUNDLED])
    write("src/main/assets/list", offline_list(packages))
    for pinyin, data in packages.items():
        print("%-12s %6d bytes  md5 %s" % (pinyin, len(data), hashlib.md5(data).hexdigest()))


if __name__ == "__main__":
    main()
