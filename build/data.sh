#!/bin/bash
# Builds the app's data: bash build/data.sh <basedir> <builddir>
#  <builddir>/assets : src/main/assets/* as they are, and src/main/sql/<name>.sql -> <name> (sqlite3)
#  <builddir>/standin: the stand-in server's reply tree: stubs/data/* as they are, stubs/zip/**/<x>.sql
#                      -> <x> (sqlite3; a folder named *.zip is sent zipped by the server), and the
#                      TRA station pages made from the daily timetable.
# SQL runs from <basedir>, so a .sql file may `.read src/main/sql/...`.
set -e
base=$(cd "$1" && pwd); out=$2
mkdir -p "$out"; out=$(cd "$out" && pwd)
rm -rf "$out/assets" "$out/standin"
mkdir -p "$out/assets" "$out/standin"
cd "$base"
cp -r src/main/assets/. "$out/assets/"
for f in src/main/sql/*.sql; do sqlite3 "$out/assets/$(basename "$f" .sql)" < "$f"; done
cp -r stubs/data/. "$out/standin/"
(cd stubs/zip && find . -type f) | while read -r f; do
	mkdir -p "$out/standin/$(dirname "$f")"
	case "$f" in
		*.sql) sqlite3 "$out/standin/${f%.sql}" < "stubs/zip/$f" ;;
		*) cp "stubs/zip/$f" "$out/standin/$f" ;;
	esac
done

# TRA station pages (getnewstask, trainvc): every train leaving the station, as the scraper reads
# them (7 fields a train); 區 (local) trains run 2 to 8 minutes late, the others on time.
db="$out/standin/downloads.example/bus/train/train*.zip/train*.db"
tra="$out/standin/twtraffic.tra.gov.tw/twrail/mobile"
mkdir -p "$tra"
for s in $(sqlite3 "$db" "select stid from trainst where kind='tra'"); do
	{
		echo '<html><head><meta charset="utf-8"></head><body><script>'
		sqlite3 "$db" "select printf('TRSearchResult.push(''%s'');%sTRSearchResult.push(''%s'');%sTRSearchResult.push(''%s'');%sTRSearchResult.push(''%s'');%sTRSearchResult.push(''%s'');%sTRSearchResult.push(''%s'');%sTRSearchResult.push('''');',
			case b.class when '區' then '區間車' when '自' then '自強' else b.class end, char(10), b.lineid, char(10), a.dep, char(10), b.st2, char(10), b.dir, char(10),
			case b.class when '區' then 2 + b.lineid % 7 else 0 end, char(10))
			from traintime a, trainline b where a.stid='$s' and a.lineid=b.lineid order by a.dep"
		echo '</script></body></html>'
	} > "$tra/StationSearchResult.aspx?searchdate=*&fromstation=$s"
done
