#!/usr/bin/env bash
# 打印 reminder_server.py 的示例数据：会话 alice 有两条 14 天内的提醒和一条已过期的，
# 时间相对于现在，所以任何时候启动都能排上闹钟。
at() { date -u -d "$1" +%Y-%m-%dT%H:%M:%SZ; }
cat <<JSON
{"alice": [
  {"id": "r1", "title": "喝水", "body": "起来喝杯水", "fireAt": "$(at '+1 hour')", "tag": "r1", "url": "https://app.example/reminders.html"},
  {"id": "r2", "title": "周会", "body": "十点开周会", "fireAt": "$(at '+3 days')", "tag": "r2", "url": "https://app.example/reminders.html"},
  {"id": "r0", "title": "已过期", "body": "昨天的提醒", "fireAt": "$(at '-1 day')", "tag": "r0", "url": "https://app.example/reminders.html"}
]}
JSON
