-- The route database the stand-in serves as the update named by the served key plist's
-- dbversion3: the bundled bus.db plus line 621.
.read src/main/sql/bus.db.sql
INSERT INTO line VALUES (6,'taipei','10621','621','松山車站','台北車站','台北車站','松山車站');
INSERT INTO st(city,lineid,linefrom,lineto,st) VALUES
 ('taipei','10621','松山車站','台北車站','松山車站'),('taipei','10621','松山車站','台北車站','市府站'),
 ('taipei','10621','松山車站','台北車站','市政府'),('taipei','10621','松山車站','台北車站','忠孝復興'),
 ('taipei','10621','松山車站','台北車站','台北車站'),
 ('taipei','10621','台北車站','松山車站','台北車站'),('taipei','10621','台北車站','松山車站','忠孝復興'),
 ('taipei','10621','台北車站','松山車站','市政府'),('taipei','10621','台北車站','松山車站','市府站'),
 ('taipei','10621','台北車站','松山車站','松山車站');
