<!DOCTYPE html>
<html>
<head>
<meta name="viewport" content="width=device-width">
<link rel="stylesheet" href="promo.css">
</head>
<body>
<!-- The promo page: its buttons call the app through the bridge "Android" (PromoAdInterface). -->
<img src="yes.png" onclick="Android.logAnalyticsEvent('promo_click', '{&quot;spot&quot;:&quot;menu&quot;}')">
<a href="market://details?id=com.taltavik.deadtownzombie3d">Get it</a>
<button onclick="Android.openURLInWebView('https://promo.example/promo/page.php')">Offer</button>
<button onclick="Android.openURL('https://promo.example/promo/page.php')">Browser</button>
<button onclick="Android.showMessage('Promo', 'Thanks for playing', null)">Message</button>
<button onclick="Android.closeAd()">X</button>
</body>
</html>
