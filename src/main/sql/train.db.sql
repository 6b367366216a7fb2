-- train.db: the station list (trainst) copied from the assets on first start; getnewstask adds
-- the delay table. The daily timetable train<yyyyMMdd>.db (stubs/zip) reads this file for the
-- same stations.
CREATE TABLE trainst (uid INTEGER PRIMARY KEY, stid TEXT NOT NULL, stname TEXT NOT NULL, kind TEXT NOT NULL,
  area INTEGER NOT NULL, seq INTEGER NOT NULL, lat REAL NOT NULL, lng REAL NOT NULL);
INSERT INTO trainst VALUES
 (1,'0980','南港','tra',1,1,25.0532,121.6071),(2,'0990','松山','tra',1,2,25.0493,121.5782),
 (3,'1000','台北','tra',1,3,25.0478,121.5170),(4,'1010','萬華','tra',1,4,25.0333,121.5000),
 (5,'1020','板橋','tra',1,5,25.0143,121.4637),(6,'1080','桃園','tra',2,1,24.9892,121.3140),
 (7,'1100','中壢','tra',2,2,24.9536,121.2256),
 (8,'2010','台北','hsr',1,6,25.0478,121.5170),(9,'2020','板橋','hsr',1,7,25.0143,121.4637),
 (10,'2030','桃園','hsr',2,3,25.0130,121.2150);
-- area 14 (the line's far end, no trains stop here): trainvc pads the strip of a station with
-- uid < 11 with these, so the strip has the 21 stations its centring (page 31) expects.
INSERT INTO trainst VALUES
 (11,'7350','猴硐','tra',14,1,25.0870,121.8270),(12,'7330','瑞芳','tra',14,2,25.1088,121.8060),
 (13,'7320','四腳亭','tra',14,3,25.1020,121.7620),(14,'7310','暖暖','tra',14,4,25.1020,121.7400),
 (15,'0920','八堵','tra',14,5,25.1085,121.7290),(16,'0930','七堵','tra',14,6,25.0930,121.7140),
 (17,'0940','百福','tra',14,7,25.0800,121.6930),(18,'0950','五堵','tra',14,8,25.0780,121.6680),
 (19,'0960','汐科','tra',14,9,25.0620,121.6470),(20,'0970','汐止','tra',14,10,25.0680,121.6620);
-- 台中 and 高雄, each the nearest station to its app's centre, with a station on either side.
-- Areas 15 and 16: trainvc's strip for such an area is its own stations, rotated so the chosen
-- one is in the middle (found by location, unrotated, page 31 % 3 is the middle one too), so three
-- stations centre right; read by uid window, an area would need ten stations on each side.
-- uids from 31, out of the windows of the stations above (uid 20 + 10).
INSERT INTO trainst VALUES
 (31,'3230','豐原','tra',15,1,24.2544,120.7237),(32,'3300','台中','tra',15,2,24.1372,120.6869),
 (33,'3360','彰化','tra',15,3,24.0818,120.5385),
 (34,'4350','新左營','tra',16,1,22.6873,120.3074),(35,'4400','高雄','tra',16,2,22.6394,120.3025),
 (36,'5000','屏東','tra',16,3,22.6694,120.4862);
