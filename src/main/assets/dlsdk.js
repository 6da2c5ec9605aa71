{
  "trackid": 1001,
  "api_url": "http://127.0.0.1:8089/",
  "provider_entries": "com.sydato.gamesdk.pay.MMProvider,com.sydato.gamesdk.pay.EgameProvider,com.sydato.gamesdk.pay.WoProvider",
  "providers": {
    "mm": {
      "appid": "000000000000",
      "appkey": "00000000000000000000000000000000",
      "phone": "客服电话：000-00000000",
      "paycodes": [
        {"id": "30000000000001", "name": "金币礼包", "fee": "4", "key": "gold"},
        {"id": "30000000000002", "name": "充值大礼包", "fee": "2", "key": "813"},
        {"id": "30000000000003", "name": "钻石礼包", "fee": "6", "key": "814"},
        {"id": "30000000000004", "name": "至尊礼包", "fee": "10", "key": "815"}
      ]
    },
    "egame": {
      "paycodes": [
        {"id": "TOOLS0001", "name": "金币礼包", "fee": "4", "key": "gold"}
      ]
    },
    "wo": {
      "paycodes": [
        {"id": "001", "name": "金币礼包", "fee": "4", "key": "gold"}
      ]
    }
  }
}
