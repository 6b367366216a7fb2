-- settings.db: the user's own database, copied from the assets by SettingHelper.createDataBase on
-- a fresh install. favh = favourite groups, favd = saved stops of a group; both start empty (the
-- code creates linefav, routefav and pref itself).
CREATE TABLE favh (uid INTEGER PRIMARY KEY AUTOINCREMENT, oid NUMERIC, favname TEXT NOT NULL);
CREATE TABLE favd (uid INTEGER PRIMARY KEY AUTOINCREMENT, favid INTEGER NOT NULL, oid NUMERIC,
  city TEXT NOT NULL, dir TEXT NOT NULL DEFAULT '', dirid TEXT NOT NULL, lineid TEXT NOT NULL,
  linename TEXT NOT NULL, linefrom TEXT NOT NULL, lineto TEXT NOT NULL, st TEXT NOT NULL);
