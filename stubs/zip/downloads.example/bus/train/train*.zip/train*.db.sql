-- The daily timetable train<yyyyMMdd>.db, the same for every date (the stand-in names the entry
-- after the requested date). Stations come from the app's train.db; trains run all day:
-- 區 (local) every 30 min each way, 自 (express) and the high-speed 直 every hour each way.
.read src/main/sql/train.db.sql
CREATE TABLE trainarea (uid INTEGER PRIMARY KEY, area INTEGER NOT NULL, areaname TEXT NOT NULL);
CREATE TABLE trainline (lineid TEXT NOT NULL, kind TEXT NOT NULL, class TEXT NOT NULL, st1 TEXT NOT NULL, st2 TEXT NOT NULL,
  line TEXT NOT NULL DEFAULT '', note TEXT NOT NULL DEFAULT '', dir TEXT NOT NULL);
CREATE TABLE traintime (lineid TEXT NOT NULL, stid TEXT NOT NULL, seq INTEGER NOT NULL, dep TEXT NOT NULL);
CREATE INDEX traintime_st ON traintime(stid);
CREATE INDEX traintime_line ON traintime(lineid, seq);
-- sitedialog lists the areas by uid with the last one moved to the front: 桃園, 台北, 台中, 高雄
INSERT INTO trainarea VALUES (1,1,'台北地區'),(2,15,'台中地區'),(3,16,'高雄地區'),(4,2,'桃園地區');

-- a service: kind, class, dir, first departure (minutes after 00:00), interval, number of
-- trains, number of the first train (the next ones step by 2), note
CREATE TEMP TABLE service (svc TEXT, kind TEXT, class TEXT, dir TEXT, first INTEGER, every INTEGER, n INTEGER, id0 INTEGER, note TEXT);
INSERT INTO service VALUES
 ('L1','tra','區','1',0,30,48,1001,''),('L0','tra','區','0',0,30,48,1002,''),
 ('E1','tra','自','1',20,60,24,101,'每日行駛'),('E0','tra','自','0',40,60,24,102,'每日行駛'),
 ('H1','hsr','直','1',10,60,24,601,''),('H0','hsr','直','0',35,60,24,602,''),
 ('L9','tra','區','1',1438,1,2,1201,''), -- 23:58 and 23:59 from 松山, so a late train is near at any time
 -- 台中 and 高雄: a local each way every 30 min, so the news footer has a train at any time
 ('C1','tra','區','1',5,30,48,2001,''),('C0','tra','區','0',20,30,48,2002,''),
 ('K1','tra','區','1',0,30,48,3001,''),('K0','tra','區','0',10,30,48,3002,'');
-- its stops: order and minutes after the first departure
CREATE TEMP TABLE stop (svc TEXT, stid TEXT, seq INTEGER, off INTEGER);
INSERT INTO stop VALUES
 ('L1','0980',1,0),('L1','0990',2,5),('L1','1000',3,12),('L1','1010',4,17),('L1','1020',5,24),('L1','1080',6,45),('L1','1100',7,55),
 ('L0','1100',1,0),('L0','1080',2,10),('L0','1020',3,31),('L0','1010',4,38),('L0','1000',5,43),('L0','0990',6,50),('L0','0980',7,55),
 ('E1','0980',1,0),('E1','0990',2,4),('E1','1000',3,10),('E1','1020',4,18),('E1','1080',5,35),('E1','1100',6,43),
 ('E0','1100',1,0),('E0','1080',2,8),('E0','1020',3,25),('E0','1000',4,33),('E0','0990',5,39),('E0','0980',6,43),
 ('H1','2010',1,0),('H1','2020',2,8),('H1','2030',3,21),
 ('H0','2030',1,0),('H0','2020',2,13),('H0','2010',3,21),
 ('L9','0990',1,0),('L9','1000',2,7),
 ('C1','3230',1,0),('C1','3300',2,15),('C1','3360',3,30),
 ('C0','3360',1,0),('C0','3300',2,15),('C0','3230',3,30),
 ('K1','4350',1,0),('K1','4400',2,10),('K1','5000',3,35),
 ('K0','5000',1,0),('K0','4400',2,25),('K0','4350',3,35);
CREATE TEMP TABLE train AS
 WITH RECURSIVE k(i) AS (SELECT 0 UNION ALL SELECT i+1 FROM k WHERE i<47)
 SELECT s.*, s.id0+2*k.i AS lineid, s.first+s.every*k.i AS t0 FROM service s, k WHERE k.i<s.n;
INSERT INTO trainline SELECT t.lineid, t.kind, t.class,
 (SELECT stname FROM trainst a, stop b WHERE a.stid=b.stid AND b.svc=t.svc ORDER BY b.seq LIMIT 1),
 (SELECT stname FROM trainst a, stop b WHERE a.stid=b.stid AND b.svc=t.svc ORDER BY b.seq DESC LIMIT 1),
 '', t.note, t.dir FROM train t;
INSERT INTO traintime SELECT t.lineid, b.stid, b.seq, printf('%02d:%02d', (t.t0+b.off)/60%24, (t.t0+b.off)%60)
 FROM train t, stop b WHERE b.svc=t.svc;
