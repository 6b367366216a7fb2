<!DOCTYPE html>
<html lang="zh-TW"><head><meta charset="utf-8"><title>YouBike微笑單車 新北市 場站資訊</title></head>
<body>
<div id="map"></div>
<script type="text/javascript">
var arealist='{"1001":{"sno":"1001","sna":"板橋車站(新站路)","tot":"56","sbi":"31","sarea":"板橋區","mday":"20240201140212","lat":"25.0139","lng":"121.4640","ar":"新站路/縣民大道二段(東北側)","bemp":"25","act":"1"},"1002":{"sno":"1002","sna":"新北市政府","tot":"44","sbi":"3","sarea":"板橋區","mday":"20240201140241","lat":"25.0121","lng":"121.4652","ar":"中山路一段161號(東側廣場)","bemp":"41","act":"1"},"1003":{"sno":"1003","sna":"捷運府中站(1號出口)","tot":"38","sbi":"17","sarea":"板橋區","mday":"20240201140157","lat":"25.0085","lng":"121.4593","ar":"縣民大道一段/府中路口","bemp":"21","act":"1"},"1004":{"sno":"1004","sna":"捷運頂溪站(1號出口)","tot":"50","sbi":"44","sarea":"永和區","mday":"20240201140226","lat":"25.0138","lng":"121.5154","ar":"永和路二段/中正路口(東南側)","bemp":"6","act":"1"}}';
var arealen=4;
</script>
</body></html>
