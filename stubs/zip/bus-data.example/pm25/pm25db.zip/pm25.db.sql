-- pm25.db for the news footer: the 12 horoscope signs, PM2.5 stations (fpmi is a level 0..10
-- stored as text, '' when a station has no reading) and weather by town, around Taipei (and one each in Taichung and Kaohsiung).
CREATE TABLE horoscope (horoid TEXT PRIMARY KEY, horoname TEXT NOT NULL, comment TEXT NOT NULL);
CREATE TABLE aqx (sitename TEXT NOT NULL, county TEXT NOT NULL, fpmi TEXT, publishtime TEXT NOT NULL, lat REAL NOT NULL, lng REAL NOT NULL);
CREATE TABLE cwb (sitename TEXT NOT NULL, geocode TEXT NOT NULL, lat REAL NOT NULL, lng REAL NOT NULL,
  am TEXT, atam TEXT, pm TEXT, atpm TEXT, nextam TEXT, atnextam TEXT);
INSERT INTO horoscope VALUES
 ('0','牡羊座','今日運勢平穩，適合整理手邊工作'),('1','金牛座','宜出門走走，搭公車有好心情'),
 ('2','雙子座','溝通順利，適合與朋友聚會'),('3','巨蟹座','家庭運佳，早點回家吃飯'),
 ('4','獅子座','工作表現亮眼，把握機會'),('5','處女座','細心可以避開小失誤'),
 ('6','天秤座','人緣好，容易得到幫助'),('7','天蠍座','專注一件事會有收穫'),
 ('8','射手座','適合安排短程旅行'),('9','摩羯座','穩紮穩打，進度超前'),
 ('10','水瓶座','新點子多，記得寫下來'),('11','雙魚座','財運佳，小心衝動購物');
INSERT INTO aqx VALUES
 ('松山','臺北市','4','2024-01-02 10:00',25.0500,121.5780),
 ('中山','臺北市','','2024-01-02 10:00',25.0620,121.5265),
 ('古亭','臺北市','2','2024-01-02 10:00',25.0206,121.5295),
 ('萬華','臺北市','6','2024-01-02 10:00',25.0465,121.5080),
 ('汐止','新北市','8','2024-01-02 10:00',25.0670,121.6400),
 ('板橋','新北市','10','2024-01-02 10:00',25.0129,121.4580),
 ('西屯','臺中市','3','2024-01-02 10:00',24.1621,120.6169),
 ('前鎮','高雄市','5','2024-01-02 10:00',22.6054,120.3075);
INSERT INTO cwb VALUES
 ('信義區','6300200',25.0330,121.5654,'晴','18','多雲','16','晴','17'),
 ('松山區','6300100',25.0497,121.5776,'晴','18','多雲','16','陰','17'),
 ('大安區','6300300',25.0264,121.5436,'多雲','19','短暫雨','17','多雲','18'),
 ('中正區','6300500',25.0324,121.5198,'多雲','19','陰','17','多雲','18'),
 ('板橋區','6500100',25.0097,121.4592,'陰','18','短暫雨','16','陰','17'),
 ('西屯區','6600600',24.1816,120.6280,'晴','22','晴','19','多雲','21'),
 ('苓雅區','6400300',22.6218,120.3120,'晴','25','多雲','21','晴','24');
