<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>C-Bike 租賃站</title></head>
<body>
<div id="map"></div>
<script type="text/javascript">
var markers = [{ lat: '22.6258', lng: '120.3170', name: '文化中心站', info: '<a href="#">文化中心站</a><br>0201<br>地址：高雄市苓雅區五福一路<br>目前數量：5　剩餘空位：10' },
{ lat: '22.6242', lng: '120.3013', name: '捷運中央公園站', info: '<a href="#">捷運中央公園站</a><br>0101<br>地址：高雄市新興區中山一路<br>目前數量：8　剩餘空位：22' },
{ lat: '22.6139', lng: '120.3046', name: '捷運三多商圈站', info: '<a href="#">捷運三多商圈站</a><br>0102<br>地址：高雄市前鎮區三多三路<br>目前數量：0　剩餘空位：30' }];
</script>
</body></html>
