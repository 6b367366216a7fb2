-- bus.db: the Taipei app's route database (DB_NAME), copied from the assets on first start.
-- line holds both directions of a line; st lists the stops of each direction in uid order;
-- stmap places the stops around the default centre 25.037534,121.563795.
CREATE TABLE line (uid INTEGER PRIMARY KEY, city TEXT NOT NULL, lineid TEXT NOT NULL, linename TEXT NOT NULL,
  linefrom0 TEXT NOT NULL DEFAULT '', lineto0 TEXT NOT NULL DEFAULT '', linefrom1 TEXT NOT NULL DEFAULT '', lineto1 TEXT NOT NULL DEFAULT '');
CREATE TABLE st (uid INTEGER PRIMARY KEY, city TEXT NOT NULL, lineid TEXT NOT NULL, linefrom TEXT NOT NULL, lineto TEXT NOT NULL, st TEXT NOT NULL);
CREATE TABLE stmap (st TEXT NOT NULL, lat REAL NOT NULL, lng REAL NOT NULL);
CREATE TABLE tmpnearstop (lineid TEXT,linefrom TEXT,lineto TEXT,st TEXT,city TEXT,linename TEXT,dirid TEXT,dir TEXT,keyst TEXT);
CREATE INDEX st_by_line ON st(lineid, city, linefrom, uid);
CREATE INDEX st_by_name ON st(st);
CREATE INDEX stmap_by_name ON stmap(st);

INSERT INTO line VALUES
 (1,'taipei','10307','307','市府站','西門站','西門站','市府站'),
 (2,'taipei','10020','20','松山車站','中正紀念堂','中正紀念堂','松山車站'),
 (3,'taipei','10830','紅30','松山車站','世貿中心','世貿中心','松山車站'),
 (4,'newtaipei','16935','935','板橋車站','松山車站','松山車站','板橋車站'),
 (5,'newtaipei','16101','F101','板橋車站','台北101','',''),
 (7,'taipei','11101','市民小巴1','捷運劍潭站','天母','天母','捷運劍潭站');

-- each direction's stops, in riding order
INSERT INTO st(city,lineid,linefrom,lineto,st) VALUES
 ('taipei','10307','市府站','西門站','市府站'),('taipei','10307','市府站','西門站','國父紀念館'),
 ('taipei','10307','市府站','西門站','忠孝敦化'),('taipei','10307','市府站','西門站','忠孝復興'),
 ('taipei','10307','市府站','西門站','台北車站'),('taipei','10307','市府站','西門站','西門站'),
 ('taipei','10307','西門站','市府站','西門站'),('taipei','10307','西門站','市府站','台北車站'),
 ('taipei','10307','西門站','市府站','忠孝復興'),('taipei','10307','西門站','市府站','忠孝敦化'),
 ('taipei','10307','西門站','市府站','國父紀念館'),('taipei','10307','西門站','市府站','市府站'),

 ('taipei','10020','松山車站','中正紀念堂','松山車站'),('taipei','10020','松山車站','中正紀念堂','市府站'),
 ('taipei','10020','松山車站','中正紀念堂','市政府'),('taipei','10020','松山車站','中正紀念堂','國父紀念館'),
 ('taipei','10020','松山車站','中正紀念堂','忠孝復興'),('taipei','10020','松山車站','中正紀念堂','中正紀念堂'),
 ('taipei','10020','中正紀念堂','松山車站','中正紀念堂'),('taipei','10020','中正紀念堂','松山車站','忠孝復興'),
 ('taipei','10020','中正紀念堂','松山車站','國父紀念館'),('taipei','10020','中正紀念堂','松山車站','市政府'),
 ('taipei','10020','中正紀念堂','松山車站','市府站'),('taipei','10020','中正紀念堂','松山車站','松山車站'),

 ('taipei','10830','松山車站','世貿中心','松山車站'),('taipei','10830','松山車站','世貿中心','市府站'),
 ('taipei','10830','松山車站','世貿中心','市政府'),('taipei','10830','松山車站','世貿中心','信義行政中心'),
 ('taipei','10830','松山車站','世貿中心','台北101'),('taipei','10830','松山車站','世貿中心','世貿中心'),
 ('taipei','10830','世貿中心','松山車站','世貿中心'),('taipei','10830','世貿中心','松山車站','台北101'),
 ('taipei','10830','世貿中心','松山車站','信義行政中心'),('taipei','10830','世貿中心','松山車站','市政府'),
 ('taipei','10830','世貿中心','松山車站','市府站'),('taipei','10830','世貿中心','松山車站','松山車站'),

 ('newtaipei','16935','板橋車站','松山車站','板橋車站'),('newtaipei','16935','板橋車站','松山車站','西門站'),
 ('newtaipei','16935','板橋車站','松山車站','台北車站'),('newtaipei','16935','板橋車站','松山車站','忠孝復興'),
 ('newtaipei','16935','板橋車站','松山車站','國父紀念館'),('newtaipei','16935','板橋車站','松山車站','市政府'),
 ('newtaipei','16935','板橋車站','松山車站','市府站'),('newtaipei','16935','板橋車站','松山車站','松山車站'),
 ('newtaipei','16935','松山車站','板橋車站','松山車站'),('newtaipei','16935','松山車站','板橋車站','市府站'),
 ('newtaipei','16935','松山車站','板橋車站','市政府'),('newtaipei','16935','松山車站','板橋車站','國父紀念館'),
 ('newtaipei','16935','松山車站','板橋車站','忠孝復興'),('newtaipei','16935','松山車站','板橋車站','台北車站'),
 ('newtaipei','16935','松山車站','板橋車站','西門站'),('newtaipei','16935','松山車站','板橋車站','板橋車站'),

 ('newtaipei','16101','板橋車站','台北101','板橋車站'),('newtaipei','16101','板橋車站','台北101','中正紀念堂'),
 ('newtaipei','16101','板橋車站','台北101','忠孝復興'),('newtaipei','16101','板橋車站','台北101','市政府'),
 ('newtaipei','16101','板橋車站','台北101','台北101');

-- 市政府 has a stop on each side of the road
INSERT INTO stmap VALUES
 ('市政府',25.0373,121.5640),('市政府',25.0377,121.5636),('信義行政中心',25.0364,121.5652),
 ('市府站',25.0410,121.5652),('台北101',25.0336,121.5648),('世貿中心',25.0334,121.5611),
 ('國父紀念館',25.0412,121.5577),('松山車站',25.0493,121.5782),('忠孝敦化',25.0414,121.5510),
 ('忠孝復興',25.0416,121.5437),('台北車站',25.0478,121.5170),('西門站',25.0420,121.5081),
 ('中正紀念堂',25.0327,121.5180),('板橋車站',25.0143,121.4637);
