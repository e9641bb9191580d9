{"is_valid_purchase": "1"}
