-- tcbus.db: the Taichung app's route database (DB_NAME), copied from the assets on first start.
-- The same tables as bus.db; the lines are of city tc (their real-time feed is plist "301"), the
-- stops around the app's default centre 24.161586,120.646925.
CREATE TABLE line (uid INTEGER PRIMARY KEY, city TEXT NOT NULL, lineid TEXT NOT NULL, linename TEXT NOT NULL,
  linefrom0 TEXT NOT NULL DEFAULT '', lineto0 TEXT NOT NULL DEFAULT '', linefrom1 TEXT NOT NULL DEFAULT '', lineto1 TEXT NOT NULL DEFAULT '');
CREATE TABLE st (uid INTEGER PRIMARY KEY, city TEXT NOT NULL, lineid TEXT NOT NULL, linefrom TEXT NOT NULL, lineto TEXT NOT NULL, st TEXT NOT NULL);
CREATE TABLE stmap (st TEXT NOT NULL, lat REAL NOT NULL, lng REAL NOT NULL);
CREATE TABLE tmpnearstop (lineid TEXT,linefrom TEXT,lineto TEXT,st TEXT,city TEXT,linename TEXT,dirid TEXT,dir TEXT,keyst TEXT);
CREATE INDEX st_by_line ON st(lineid, city, linefrom, uid);
CREATE INDEX st_by_name ON st(st);
CREATE INDEX stmap_by_name ON stmap(st);

INSERT INTO line VALUES
 (1,'tc','300','300','台中車站','靜宜大學','靜宜大學','台中車站'),
 (2,'tc','160','160','干城站','逢甲大學','逢甲大學','干城站'),
 (3,'tc','73','73','科博館','秋紅谷','秋紅谷','科博館');

-- each direction's stops, in riding order
INSERT INTO st(city,lineid,linefrom,lineto,st) VALUES
 ('tc','300','台中車站','靜宜大學','台中車站'),('tc','300','台中車站','靜宜大學','科博館'),
 ('tc','300','台中車站','靜宜大學','臺中市政府'),('tc','300','台中車站','靜宜大學','秋紅谷'),
 ('tc','300','台中車站','靜宜大學','靜宜大學'),
 ('tc','300','靜宜大學','台中車站','靜宜大學'),('tc','300','靜宜大學','台中車站','秋紅谷'),
 ('tc','300','靜宜大學','台中車站','臺中市政府'),('tc','300','靜宜大學','台中車站','科博館'),
 ('tc','300','靜宜大學','台中車站','台中車站'),

 ('tc','160','干城站','逢甲大學','干城站'),('tc','160','干城站','逢甲大學','科博館'),
 ('tc','160','干城站','逢甲大學','臺中市政府'),('tc','160','干城站','逢甲大學','逢甲大學'),
 ('tc','160','逢甲大學','干城站','逢甲大學'),('tc','160','逢甲大學','干城站','臺中市政府'),
 ('tc','160','逢甲大學','干城站','科博館'),('tc','160','逢甲大學','干城站','干城站'),

 ('tc','73','科博館','秋紅谷','科博館'),('tc','73','科博館','秋紅谷','臺中市政府'),
 ('tc','73','科博館','秋紅谷','秋紅谷'),
 ('tc','73','秋紅谷','科博館','秋紅谷'),('tc','73','秋紅谷','科博館','臺中市政府'),
 ('tc','73','秋紅谷','科博館','科博館');

INSERT INTO stmap VALUES
 ('臺中市政府',24.1617,120.6472),('秋紅谷',24.1679,120.6404),('科博館',24.1573,120.6660),
 ('逢甲大學',24.1789,120.6466),('干城站',24.1441,120.6864),('台中車站',24.1372,120.6869),
 ('靜宜大學',24.2257,120.5790);
