-- ksbus.db: the Kaohsiung app's route database (DB_NAME), copied from the assets on first start.
-- The same tables as bus.db; the lines are of city ks (their real-time feed is plist "api3key"),
-- the stops around the app's default centre 22.620226,120.312432.
CREATE TABLE line (uid INTEGER PRIMARY KEY, city TEXT NOT NULL, lineid TEXT NOT NULL, linename TEXT NOT NULL,
  linefrom0 TEXT NOT NULL DEFAULT '', lineto0 TEXT NOT NULL DEFAULT '', linefrom1 TEXT NOT NULL DEFAULT '', lineto1 TEXT NOT NULL DEFAULT '');
CREATE TABLE st (uid INTEGER PRIMARY KEY, city TEXT NOT NULL, lineid TEXT NOT NULL, linefrom TEXT NOT NULL, lineto TEXT NOT NULL, st TEXT NOT NULL);
CREATE TABLE stmap (st TEXT NOT NULL, lat REAL NOT NULL, lng REAL NOT NULL);
CREATE TABLE tmpnearstop (lineid TEXT,linefrom TEXT,lineto TEXT,st TEXT,city TEXT,linename TEXT,dirid TEXT,dir TEXT,keyst TEXT);
CREATE INDEX st_by_line ON st(lineid, city, linefrom, uid);
CREATE INDEX st_by_name ON st(st);
CREATE INDEX stmap_by_name ON stmap(st);

INSERT INTO line VALUES
 (1,'ks','248','248','高雄車站','鳳山','鳳山','高雄車站'),
 (2,'ks','100','100','高雄車站','小港','小港','高雄車站'),
 (3,'ks','6021','紅21','三多商圈','五塊厝','五塊厝','三多商圈');

-- each direction's stops, in riding order
INSERT INTO st(city,lineid,linefrom,lineto,st) VALUES
 ('ks','248','高雄車站','鳳山','高雄車站'),('ks','248','高雄車站','鳳山','文化中心'),
 ('ks','248','高雄車站','鳳山','五塊厝'),('ks','248','高雄車站','鳳山','鳳山'),
 ('ks','248','鳳山','高雄車站','鳳山'),('ks','248','鳳山','高雄車站','五塊厝'),
 ('ks','248','鳳山','高雄車站','文化中心'),('ks','248','鳳山','高雄車站','高雄車站'),

 ('ks','100','高雄車站','小港','高雄車站'),('ks','100','高雄車站','小港','中央公園'),
 ('ks','100','高雄車站','小港','三多商圈'),('ks','100','高雄車站','小港','小港'),
 ('ks','100','小港','高雄車站','小港'),('ks','100','小港','高雄車站','三多商圈'),
 ('ks','100','小港','高雄車站','中央公園'),('ks','100','小港','高雄車站','高雄車站'),

 ('ks','6021','三多商圈','五塊厝','三多商圈'),('ks','6021','三多商圈','五塊厝','文化中心'),
 ('ks','6021','三多商圈','五塊厝','五塊厝'),
 ('ks','6021','五塊厝','三多商圈','五塊厝'),('ks','6021','五塊厝','三多商圈','文化中心'),
 ('ks','6021','五塊厝','三多商圈','三多商圈');

INSERT INTO stmap VALUES
 ('文化中心',22.6262,120.3176),('五塊厝',22.6205,120.3262),('中央公園',22.6244,120.3014),
 ('三多商圈',22.6139,120.3046),('高雄車站',22.6394,120.3025),('鳳山',22.6268,120.3573),
 ('小港',22.5649,120.3538);
