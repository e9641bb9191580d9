{
  "remote_config": {
    "sd_rule_number": "1",
    "params": {
      "level_cap": "60",
      "notificationConfig": {
        "1": {"title": "Zombies at the gate", "message": ["Your base needs you!"],
          "image_url": "https://assets.example/notifications/horde.png", "payload": {"reward": "coins"}},
        "2": {"title": "Supply drop", "message": ["A crate has landed near your base."],
          "banner": {"url": "https://assets.example/notifications/banner.png"},
          "banner_expanded": {"url": "https://assets.example/notifications/banner_expanded.png"}}
      },
      "log_data": "{\"tutorial_funnel\": {\"step\": \"intro\"}}",
      "user_property": "{\"player_segment\": \"new_player\"}",
      "perSessionFirstAdTime": "6",
      "adInterval": "20"
    }
  },
  "notification": {
    "signature": "news-1", "notification_type": "STICKY", "maximum_launch_count": "3", "expire_on_time": "4102444800000",
    "actions": [{"type": "dialogbox", "dialogbox": {"title": "New weapons", "body": "The armoury has new guns.",
      "buttons": [{"text": "Open", "actions": [{"type": "url", "url": "https://www.example/news", "thread": "ui"}]},
        {"text": "Later"}]}},
      {"type": "promo_anim", "files": ["assets/donotdelete/yes.png"], "spots": [
        {"name": "menu", "files": ["https://promo.example/promo/page.php", "https://promo.example/promo/promo.css", "assets/donotdelete/yes.png"],
          "echoExtensions": "page.php:html", "promo_url": "internal:page.php", "adDimensions": "320,180", "position": "40,600", "rotation": "0", "scale": "1,1"},
        {"name": "shop", "promo_url": "https://promo.example/promo/page.php", "adDimensions": "320,180", "position": "480,600", "rotation": "0", "scale": "1,1"}]}]
  },
  "iap_pack": {
    "sd_rule_number": "1",
    "params": {"signature": "shop-1", "save_data": {"shop_theme": "winter"}, "iap_product": [
      {"iap_product_id": "starter_pack", "expire_time": 4102444800000, "maximum_launch_count": "5",
        "attributes": {"asset_id": "starter", "spot": ["menu"], "output_ids": ["coins|500"]},
        "files": ["https://assets.example/dynamiciap/starter/skeleton.json", "https://assets.example/dynamiciap/starter/skeleton.atlas",
          "https://assets.example/dynamiciap/starter/skeleton.png"]},
      {"iap_product_id": "unlisted_pack", "attributes": {"asset_id": null, "spot": ["shop"]},
        "files": ["assets/loading_skeleton/skeleton.json"]}]}
  },
  "dialog": {
    "signature": "update-1", "notification_type": "STICKY", "maximum_launch_count": "2", "expire_on_time": "4102444800000",
    "delay": "1000", "title": "Update available", "body": "A new version is out. Quit to update?",
    "buttons": [{"text": "Quit", "actions": [{"type": "exit"}]}, {"text": "Stay"}]
  },
  "ads": [
    {"spot": "start", "order": [
      {"name": "admob", "timeout": "10", "adUnitId": "test-admob-start"},
      {"name": "unity", "timeout": "10", "adUnitId": "test-unity-start"},
      {"name": "chartboost", "timeout": "10", "adUnitId": "NA"},
      {"name": "facebook", "timeout": "10", "adUnitId": "test-audience-start"},
      {"name": "serverside", "timeout": "10", "adUnitId": "NA"}
    ]},
    {"spot": "middle", "order": [
      {"name": "serverside", "timeout": "10", "adUnitId": "NA"}
    ]}
  ],
  "videoAds": [
    {"name": "admobVideo", "timeout": "10", "adUnitId": "test-admob-rewarded"},
    {"name": "unityVideo", "timeout": "10", "adUnitId": "test-unity-rewarded"},
    {"name": "chartboostVideo", "timeout": "10", "adUnitId": "NA"},
    {"name": "facebookVideo", "timeout": "10", "adUnitId": "test-audience-rewarded"}
  ]
}
