<!DOCTYPE html>
<html lang="zh-TW"><head><meta charset="utf-8"><title>YouBike微笑單車 臺中市 場站資訊</title></head>
<body>
<div id="map"></div>
<script type="text/javascript">
var arealist='{"3001":{"sno":"3001","sna":"臺中市政府","tot":"40","sbi":"12","sarea":"西屯區","mday":"20240201140251","lat":"24.16185","lng":"120.64735","ar":"臺灣大道三段/市政北二路口","bemp":"28","act":"1"},"3002":{"sno":"3002","sna":"秋紅谷","tot":"30","sbi":"7","sarea":"西屯區","mday":"20240201140112","lat":"24.16735","lng":"120.64055","ar":"朝富路/市政北七路口","bemp":"23","act":"1"},"3003":{"sno":"3003","sna":"國立自然科學博物館","tot":"50","sbi":"31","sarea":"北區","mday":"20240201140208","lat":"24.15705","lng":"120.66602","ar":"館前路/科博館側","bemp":"19","act":"1"}}';
var arealen=3;
</script>
</body></html>
