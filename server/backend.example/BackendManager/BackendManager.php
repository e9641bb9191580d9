{
  "remote_config": {
    "sd_rule_number": "1",
    "params": {
      "level_cap": "60",
      "log_data": "{\"tutorial_funnel\": {\"step\": \"intro\"}}",
      "user_property": "{\"player_segment\": \"new_player\"}"
    }
  },
  "ads": [{"spot": "start", "order": [{"name": "admob", "timeout": "5000"}]}]
}
