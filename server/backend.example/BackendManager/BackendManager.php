{
  "remote_config": {
    "sd_rule_number": "1",
    "params": {
      "level_cap": "60"
    }
  }
}
