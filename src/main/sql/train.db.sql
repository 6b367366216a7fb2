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
