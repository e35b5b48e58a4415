#!/usr/bin/env python3
"""Builds src/main/res/raw/devb.zip, the database SetupActivity installs as DEV_BIBLE_DB.

Run from the repository root (not part of the build; the zip is committed):

    apt-get install -y bible-kjv      # Debian's KJV text and its `bible` command
    python3 tools/make-devb.py

The zip holds one entry, the SQLite file (user_version 9 = SwSqliteDb.VERSION): the tables of
SwSqliteDb.onCreate, filled with the 66 books, their chapters, the whole KJV (other translation
columns ""), a verse of the day (_quo_), a three-part reading plan (_dbr_: OT, NT, Psalms and
Proverbs) and a short devotional (swdev) for each day of the year 1..366. Output is reproducible.
"""
import datetime
import os
import random
import re
import sqlite3
import subprocess
import tempfile
import zipfile

OUT = os.path.normpath(os.path.join(os.path.dirname(os.path.abspath(__file__)), "../src/main/res/raw/devb.zip"))
DAYS = 366

# osis, name, short name, division; ids 1..66 in this order, 1..39 Old Testament
BOOKS = [b.split(",") for b in """Gen,Genesis,GEN,Law|Exod,Exodus,EXO,Law|Lev,Leviticus,LEV,Law|Num,Numbers,NUM,Law
|Deut,Deuteronomy,DEU,Law|Josh,Joshua,JOS,History|Judg,Judges,JDG,History|Ruth,Ruth,RUT,History
|1Sam,1 Samuel,1SA,History|2Sam,2 Samuel,2SA,History|1Kgs,1 Kings,1KI,History|2Kgs,2 Kings,2KI,History
|1Chr,1 Chronicles,1CH,History|2Chr,2 Chronicles,2CH,History|Ezra,Ezra,EZR,History|Neh,Nehemiah,NEH,History
|Esth,Esther,EST,History|Job,Job,JOB,Poetry|Ps,Psalms,PSA,Poetry|Prov,Proverbs,PRO,Poetry
|Eccl,Ecclesiastes,ECC,Poetry|Song,Song of Solomon,SNG,Poetry|Isa,Isaiah,ISA,Major Prophets
|Jer,Jeremiah,JER,Major Prophets|Lam,Lamentations,LAM,Major Prophets|Ezek,Ezekiel,EZK,Major Prophets
|Dan,Daniel,DAN,Major Prophets|Hos,Hosea,HOS,Minor Prophets|Joel,Joel,JOL,Minor Prophets
|Amos,Amos,AMO,Minor Prophets|Obad,Obadiah,OBA,Minor Prophets|Jonah,Jonah,JON,Minor Prophets
|Mic,Micah,MIC,Minor Prophets|Nah,Nahum,NAM,Minor Prophets|Hab,Habakkuk,HAB,Minor Prophets
|Zeph,Zephaniah,ZEP,Minor Prophets|Hag,Haggai,HAG,Minor Prophets|Zech,Zechariah,ZEC,Minor Prophets
|Mal,Malachi,MAL,Minor Prophets|Matt,Matthew,MAT,Gospels|Mark,Mark,MRK,Gospels|Luke,Luke,LUK,Gospels
|John,John,JHN,Gospels|Acts,Acts,ACT,Acts|Rom,Romans,ROM,Pauline Epistles
|1Cor,1 Corinthians,1CO,Pauline Epistles|2Cor,2 Corinthians,2CO,Pauline Epistles
|Gal,Galatians,GAL,Pauline Epistles|Eph,Ephesians,EPH,Pauline Epistles|Phil,Philippians,PHP,Pauline Epistles
|Col,Colossians,COL,Pauline Epistles|1Thess,1 Thessalonians,1TH,Pauline Epistles
|2Thess,2 Thessalonians,2TH,Pauline Epistles|1Tim,1 Timothy,1TI,Pauline Epistles
|2Tim,2 Timothy,2TI,Pauline Epistles|Titus,Titus,TIT,Pauline Epistles|Phlm,Philemon,PHM,Pauline Epistles
|Heb,Hebrews,HEB,General Epistles|Jas,James,JAS,General Epistles|1Pet,1 Peter,1PE,General Epistles
|2Pet,2 Peter,2PE,General Epistles|1John,1 John,1JN,General Epistles|2John,2 John,2JN,General Epistles
|3John,3 John,3JN,General Epistles|Jude,Jude,JUD,General Epistles|Rev,Revelation,REV,Prophecy""".replace("\n", "").split("|")]

# Themes with well-known verses; verses of the day and devotionals are drawn from them.
THEMES = [t.split(": ") for t in """God's Great Love: John.3.16-17 Rom.5.8 1John.4.9-11 1John.4.16 1John.4.19 Jer.31.3 Eph.2.4-5 Rom.8.38-39
Trust in the Lord: Prov.3.5-6 Ps.37.3-5 Isa.26.3-4 Ps.56.3 Ps.62.8 Jer.17.7-8 Ps.20.7
Strength for Today: Isa.40.28-31 Phil.4.13 Ps.46.1-3 Neh.8.10 2Cor.12.9-10 Ps.28.7 Isa.41.10 Deut.31.6
The Lord Is My Shepherd: Ps.23.1-6 John.10.10-11 John.10.27-29
Peace That Guards the Heart: Phil.4.6-7 John.14.27 John.16.33 Col.3.15 Num.6.24-26 Rom.15.13
Love in Action: 1Cor.13.4-8 1Cor.13.13 John.13.34-35 Rom.12.9-10 1John.3.18 1Pet.4.8
Living by Faith: Heb.11.1 Heb.11.6 Rom.10.17 2Cor.5.7 Mark.11.22-24 Gal.2.20 Eph.2.8-9
Learning to Pray: Matt.6.9-13 Matt.7.7-8 1Thess.5.16-18 Jas.5.16 1John.5.14-15 Jer.33.3
Blessed Are They: Matt.5.3-12
Light of the World: Matt.5.13-16 John.8.12 Ps.119.105 1John.1.5-7
Wisdom from Above: Jas.1.5 Prov.1.7 Prov.2.6 Prov.9.10 Prov.4.7 Prov.16.3 Prov.16.9 Ps.90.12 Jas.3.17
The Living Word: 2Tim.3.16-17 Heb.4.12 Ps.119.11 Josh.1.8-9 Isa.40.8 Matt.4.4 Ps.19.7-8 Isa.55.10-11
Saved by Grace: Rom.3.23 Rom.6.23 Rom.10.9-10 Acts.4.12 Titus.3.5 John.14.6 John.1.12 1John.1.9
Do Not Fear: Isa.43.1-2 2Tim.1.7 Ps.27.1 Ps.34.4 Ps.118.6 Isa.35.4 Luke.12.32 Zeph.3.17
Great Is Thy Faithfulness: Lam.3.22-26 Deut.7.9 1Cor.10.13 2Thess.3.3 Heb.10.23 Ps.36.5 Ps.100.5 Mal.3.6
Rest for the Weary: Matt.11.28-30 Ps.62.1-2 Ps.4.8 Exod.33.14 Heb.4.9-10 Ps.127.2
Joy in the Lord: Ps.16.11 Ps.118.24 Phil.4.4 Rom.14.17 Jas.1.2-4 Ps.30.5 John.15.11 Hab.3.17-19
A Living Hope: Jer.29.11-13 Rom.5.3-5 Heb.6.19 Ps.42.11 Rom.8.24-25 1Pet.1.3
Forgiven and Forgiving: Eph.4.31-32 Col.3.13 Matt.6.14-15 Ps.103.8-12 Mic.7.18-19 Isa.1.18 Luke.6.37
Walking Humbly: Mic.6.8 Phil.2.3-8 Jas.4.6-7 Jas.4.10 1Pet.5.5-7 Prov.22.4
God Will Provide: Matt.6.25-34 Phil.4.19 Ps.37.25 Gen.22.14
The Fruit of the Spirit: Gal.5.22-26 Gal.6.9-10 John.15.4-5 John.15.7-8
A New Creation: 2Cor.5.17-21 Ezek.36.26 Rom.12.1-2 Eph.4.22-24
Give Thanks: Ps.100.1-4 Ps.107.1 Ps.136.1 Col.3.16-17 Eph.5.19-20 Ps.103.1-5
The Greatest Commandment: Matt.22.37-40 Deut.6.4-9 Mark.12.30-31
Obedience Is Key: John.14.15 John.14.21 1Sam.15.22 Deut.28.1-2 Jas.1.22-25 Luke.11.28 John.15.10 1John.5.3
Under His Wings: Ps.91.1-16
My Help Comes from the Lord: Ps.121.1-8
Known by God: Ps.139.1-18 Ps.139.23-24
The Heavens Declare: Gen.1.1 Gen.1.27 Gen.1.31 Ps.19.1-4 John.1.1-5 Col.1.16-17 Heb.11.3
The Word Made Flesh: John.1.13-14 Isa.9.6-7 Luke.2.10-14 Matt.1.21-23 Gal.4.4-5
The Message of the Cross: Isa.53.3-6 1Pet.2.24 John.19.30 Heb.12.1-3 Gal.6.14 Col.2.13-14
He Is Risen: Matt.28.5-7 John.11.25-26 1Cor.15.3-4 1Cor.15.55-58 Rom.6.4 Rev.1.17-18
Go and Tell: Matt.28.18-20 Acts.1.8 Rom.1.16 Mark.16.15 Isa.6.8 Rom.10.14-15
Eternal Life: John.14.1-3 Rev.21.3-5 2Cor.4.16-18 Phil.3.20-21 1John.5.11-13 John.17.3
Serving One Another: Mark.10.43-45 Gal.5.13-14 1Pet.4.10-11 Col.3.23-24 Matt.25.35-40
A Generous Heart: 2Cor.9.6-8 Acts.20.35 Prov.11.24-25 Luke.6.38 Mal.3.10 Prov.3.9-10
Guard Your Heart: Prov.4.23 Prov.15.1 Eph.4.29 Jas.1.19-20 Ps.19.14 Ps.141.3 Prov.18.21
Be Strong in the Lord: Deut.31.8 Ps.27.14 1Cor.16.13-14 Eph.6.10-18
Waiting on God: Ps.40.1-3 Isa.30.18 Eccl.3.1 Eccl.3.11 Jas.5.7-8 Ps.130.5
Learning Contentment: Phil.4.11-12 1Tim.6.6-8 Heb.13.5-6 Ps.73.25-26
Comfort in Trouble: 2Cor.1.3-4 Ps.34.18-19 Ps.147.3 Isa.41.13 Ps.55.22 Rom.8.26-28 Nah.1.7 Ps.46.10
One in Christ: Ps.133.1 Eph.4.1-6 John.17.20-21 1Cor.12.12 Gal.3.28 Rom.12.4-5
Be Holy: 1Pet.1.15-16 Heb.12.14 Ps.51.10-12 Rom.6.11-14 2Tim.2.22
Walking in Integrity: Prov.10.9 Prov.11.3 Ps.15.1-5 Prov.22.1 Col.3.9-10
Draw Near to God: Matt.18.20 Ps.145.18 Jas.4.8 Deut.4.29 Ps.16.8 Rev.3.20 Ps.42.1-2""".split("\n")]


def read_kjv():
    """Returns [(bid, cid, vnum, text)] in canonical order from `bible -f` (one verse a line)."""
    out = subprocess.run(["bible", "-f", "Gen1:1-Rev22:21"], check=True, capture_output=True, text=True).stdout
    verses, bid, last = [], 0, None
    for line in out.splitlines():
        m = re.match(r"(\w+?)(\d+):(\d+) (.*)", line)
        if m.group(1) != last:
            bid, last = bid + 1, m.group(1)
        verses.append((bid, int(m.group(2)), int(m.group(3)), m.group(4).strip()))
    assert bid == 66 and len(verses) == 31102 and not any("%" in v[3] for v in verses)
    return verses


def split_days(stream, nverse):
    """Cuts a verse list into DAYS readings of about equal length, ending on chapter ends when near."""
    n, cuts = len(stream), [0]
    starts = [i for i, v in enumerate(stream) if v[2] == 1]
    for d in range(1, DAYS):
        t = round(d * n / DAYS)
        c = min(starts, key=lambda s: abs(s - t))
        b = c if abs(c - t) <= n / DAYS / 3 and c > cuts[-1] else max(t, cuts[-1] + 1)
        cuts.append(b)
    cuts.append(n)
    parts = []
    for a, b in zip(cuts, cuts[1:]):
        (b1, c1, v1, _), (b2, c2, v2, _) = stream[a], stream[b - 1]
        o1, o2 = BOOKS[b1 - 1][0], BOOKS[b2 - 1][0]
        if v1 == 1 and v2 == nverse[(b2, c2)]:  # whole chapters (VerseFetch: "X.C" or "X.C-Y.D")
            parts.append(f"{o1}.{c1}" if (b1, c1) == (b2, c2) else f"{o1}.{c1}-{o2}.{c2}")
        else:  # verse span, also for a single verse ("X.C.V" alone would match nothing)
            parts.append(f"{o1}.{c1}.{v1}-{o2}.{c2}.{v2}")
    return parts


def main():
    verses = read_kjv()
    text = {(b, c, v): t for b, c, v, t in verses}
    nverse, noc = {}, {}
    for b, c, v, _ in verses:
        nverse[(b, c)] = v
        noc[b] = c
    osis = {bk[0]: i + 1 for i, bk in enumerate(BOOKS)}

    pool = []  # (theme, (bid, cid, vnum)), every verse once
    for theme, refs in THEMES:
        for ref in refs.split():
            book, c, v = ref.split(".")
            v1, _, v2 = v.partition("-")
            pool += [(theme, (osis[book], int(c), n)) for n in range(int(v1), int(v2 or v1) + 1)]
    assert len({p[1] for p in pool}) == len(pool) >= DAYS and all(p[1] in text for p in pool)
    random.Random(9).shuffle(pool)
    quotes = pool[:DAYS]
    devs = [pool[(d + DAYS // 2) % len(pool)] for d in range(DAYS)]
    devs[287] = ("Obedience Is Key", (43, 14, 15))  # the v635 migration renames DV_0288 to this title

    ot = [v for v in verses if v[0] <= 39 and v[0] not in (19, 20)]
    nt = [v for v in verses if v[0] >= 40]
    pp = [v for v in verses if v[0] in (19, 20)]
    plan = list(zip(split_days(ot, nverse), split_days(nt, nverse), split_days(pp, nverse)))

    os.makedirs(os.path.dirname(OUT), exist_ok=True)
    tmp = os.path.join(tempfile.gettempdir(), "devb-build.db")
    if os.path.exists(tmp):
        os.remove(tmp)
    db = sqlite3.connect(tmp)
    db.executescript("""  -- the tables of SwSqliteDb.onCreate, as its CREATE statements define them
    CREATE TABLE bobs(bkname VARCHAR(20), bdiv VARCHAR ,noc VARCHAR(3),sname VARCHAR(4), oname VARCHAR(4),
        testa VARCHAR(3), bid VARCHAR(2), UNIQUE(bid) ON CONFLICT IGNORE );
    CREATE TABLE bobsChapts(cid VARCHAR(3), nverse VARCHAR(3),bid VARCHAR(2), UNIQUE(bid,cid) ON CONFLICT IGNORE );
    CREATE TABLE bobsVerses(vnum VARCHAR(3), cid VARCHAR(3),oref VARCHAR(20), vid INT( 5 ), kjv_vtxt VARCHAR,
        bid VARCHAR(2), niv_vtxt VARCHAR, nlt_vtxt VARCHAR, amp_vtxt TEXT, esv_vtxt VARCHAR, msb_vtxt VARCHAR,
        nkjv_vtxt VARCHAR, isBg VARCHAR(1) DEFAULT 0, bgcolor INT, isfav INT, redtxt VARCHAR, com TEXT,
        comm_time LONG  DEFAULT 0,  UNIQUE(bid,cid,vnum) ON CONFLICT IGNORE );
    CREATE TABLE swdev(_id_ INTEGER, dv_did VARCHAR(10), dv_date VARCHAR(10), dv_mins VARCHAR(10),
        dv_title VARCHAR(255), dv_mv TEXT, dv_text VARCHAR(100), dv_prayer TEXT, dv_body TEXT,
        dv_imgurl VARCHAR(255), dv_saved VARCHAR(1) DEFAULT 0, UNIQUE(dv_did) ON CONFLICT IGNORE );
    CREATE TABLE swdev_bkm(_id_ INTEGER PRIMARY KEY, dv_did VARCHAR(10), dv_date VARCHAR(10), dv_mins VARCHAR(10),
        dv_title VARCHAR(255), dv_mv TEXT, dv_text VARCHAR(100), dv_prayer TEXT, dv_body TEXT,
        dv_imgurl VARCHAR(255), dv_saved VARCHAR(1) DEFAULT 0, UNIQUE(dv_did) ON CONFLICT IGNORE );
    CREATE TABLE insp_tb(dv_did INTEGER PRIMARY KEY, dv_title VARCHAR, dv_mv VARCHAR, dv_iurl VARCHAR,
        dv_imgurl VARCHAR, dv_saved VARCHAR(1) DEFAULT 0);
    CREATE TABLE _dbr_(_id_ INTEGER PRIMARY KEY, dv_dbr VARCHAR);
    CREATE TABLE _quo_(_id_ INTEGER PRIMARY KEY, cid VARCHAR(3), vnum VARCHAR(3),bid VARCHAR(2),
        UNIQUE(bid,cid,vnum) ON CONFLICT IGNORE );
    CREATE TABLE _my_fav_(uid VARCHAR , oref VARCHAR,  UNIQUE(uid,oref) ON CONFLICT IGNORE );
    CREATE TABLE _my_jotter_(_myj_nbody_ TEXT, myj_ntitle VARCHAR, _myj_time_ VARCHAR, myj_nid VARCHAR,
        UNIQUE(myj_nid) ON CONFLICT IGNORE );
    """)
    db.executemany("INSERT INTO bobs VALUES (?,?,?,?,?,?,?)",
                   [(name, div, str(noc[i]), short, o, "Old" if i <= 39 else "New", str(i))
                    for i, (o, name, short, div) in enumerate(BOOKS, 1)])
    db.executemany("INSERT INTO bobsChapts VALUES (?,?,?)", [(str(c), str(n), str(b)) for (b, c), n in nverse.items()])
    db.executemany("INSERT INTO bobsVerses (vnum, cid, oref, vid, kjv_vtxt, bid, niv_vtxt, nlt_vtxt, amp_vtxt,"
                   " esv_vtxt, msb_vtxt, nkjv_vtxt, isBg, isfav, comm_time)"
                   " VALUES (?,?,?,?,?,?,'','','','','','','0',0,0)",
                   [(str(v), str(c), f"{BOOKS[b - 1][0]}.{c}.{v}", i, t, str(b)) for i, (b, c, v, t) in enumerate(verses, 1)])
    db.executemany("INSERT INTO _quo_ VALUES (?,?,?,?)",
                   [(d, str(c), str(v), str(b)) for d, (_, (b, c, v)) in enumerate(quotes, 1)])
    db.executemany("INSERT INTO _dbr_ VALUES (?,?)", [(d, ",".join(p)) for d, p in enumerate(plan, 1)])
    rows = []
    for d, (theme, (b, c, v)) in enumerate(devs, 1):
        name = BOOKS[b - 1][1]
        ref = f"{name} {c}:{v}"
        date = datetime.date(2024, 1, 1) + datetime.timedelta(d - 1)  # 2024 is a leap year: day 60 = Feb 29
        body = (f"<p>The theme for today is \"{theme}\". Read {ref} slowly, then read the whole of "
                f"{name} chapter {c} to see the verse in its place.</p>"
                "<p>Ask yourself what this verse shows about God, and what it asks of you today. "
                "Write down one thing you will do because of it, and say the verse again before you sleep.</p>")
        rows.append((d, f"DV_{d:04d}", date.isoformat(), "app", theme, f"{text[(b, c, v)]} ({ref}, KJV)",
                     f"Bible reading: {name} {c}", f"Lord, thank you for your word in {ref}. "
                     "Help me to believe it and live by it today. Amen.", body, "", "0"))
    db.executemany("INSERT INTO swdev VALUES (?,?,?,?,?,?,?,?,?,?,?)", rows)
    db.execute("PRAGMA user_version = 9")
    db.commit()
    db.execute("VACUUM")
    db.close()

    info = zipfile.ZipInfo("dev_bible_db.db", (2024, 1, 1, 0, 0, 0))
    info.compress_type, info.external_attr = zipfile.ZIP_DEFLATED, 0o644 << 16
    with zipfile.ZipFile(OUT, "w") as z, open(tmp, "rb") as f:
        z.writestr(info, f.read(), compresslevel=9)
    os.remove(tmp)
    print(OUT, os.path.getsize(OUT), "bytes")


if __name__ == "__main__":
    main()
