<!DOCTYPE html>
<html>
<head><meta name="viewport" content="width=device-width, initial-scale=1"></head>
<body style="font-family: sans-serif; text-align: center;">
<h3>Privacy policy</h3>
<p>The game and its ad and analytics partners use your data to show ads and to improve the game.</p>
<button onclick="Android.getConsentFromWebView(true)">Accept</button>
<button onclick="Android.getConsentFromWebView(false)">Decline</button>
</body>
</html>
