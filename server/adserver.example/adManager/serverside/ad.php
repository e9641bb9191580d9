{
  "render": [{"type": "image", "url": "https://adserver.example/adManager/serverside/house.png"}],
  "action": [{"type": "url", "url": "https://studio.example/games", "action": "1"}],
  "beacon": ["https://adserver.example/adManager/serverside/beacon.php"]
}
