{"status": "ok", "userPK": "4711"}
