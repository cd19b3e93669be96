package com.tellera.app;

public final class R {
    private R() {
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int bg_btn = 0x7f07004f;
        public static int bg_card = 0x7f070050;
        public static int bg_fab = 0x7f070051;
        public static int ic_launcher_foreground = 0x7f070062;
        public static int ic_splash_icon = 0x7f070067;
        public static int ic_stat = 0x7f070068;
        public static int ic_shortcut_chat = 0x7f070064;
        public static int ic_shortcut_bell = 0x7f070063;
        public static int ic_shortcut_game = 0x7f070065;
        public static int ic_shortcut_gear = 0x7f070066;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f0d001c;
        public static int settings_title = 0x7f0d003f;
        public static int settings_reminder_enable = 0x7f0d0034;
        public static int settings_reminder_enable_desc = 0x7f0d0035;
        public static int settings_reminder_exact = 0x7f0d0036;
        public static int settings_reminder_exact_desc = 0x7f0d0037;
        public static int settings_reminder_sync_now = 0x7f0d0039;
        public static int settings_reminder_exact_grant = 0x7f0d0038;
        public static int settings_exact_granted = 0x7f0d0030;
        public static int settings_syncing = 0x7f0d003e;
        public static int settings_section_reminder = 0x7f0d003c;
        public static int settings_section_general = 0x7f0d003b;
        public static int settings_clear_cache = 0x7f0d002d;
        public static int settings_clear_cache_desc = 0x7f0d002e;
        public static int settings_cleared = 0x7f0d002f;
        public static int settings_logout = 0x7f0d0032;
        public static int settings_logout_desc = 0x7f0d0033;
        public static int settings_logged_out = 0x7f0d0031;
        public static int settings_section_about = 0x7f0d003a;
        public static int settings_server = 0x7f0d003d;
        public static int settings_version = 0x7f0d0040;
        public static int settings_about_text = 0x7f0d002c;
        public static int shortcut_assistant_short = 0x7f0d0042;
        public static int shortcut_assistant_long = 0x7f0d0041;
        public static int shortcut_reminders_long = 0x7f0d0045;
        public static int shortcut_games_short = 0x7f0d0044;
        public static int shortcut_games_long = 0x7f0d0043;
        public static int shortcut_settings_short = 0x7f0d0047;
        public static int shortcut_settings_long = 0x7f0d0046;
        public static int notif_channel_name = 0x7f0d002a;
        public static int notif_channel_desc = 0x7f0d0029;
        public static int keepalive_title = 0x7f0d0028;
        public static int keepalive_text = 0x7f0d0027;
        public static int keepalive_open = 0x7f0d0025;
        public static int keepalive_stop = 0x7f0d0026;
        public static int keepalive_channel_name = 0x7f0d0024;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_settings = 0x7f0b001c;
    }

    public static final class color {
        private color() {
        }

        public static int teal = 0x7f05005b;
        public static int teal_dark = 0x7f05005c;
        public static int launcher_bg = 0x7f050038;
        public static int card_bg = 0x7f05002b;
        public static int fab_bg = 0x7f050033;
        public static int text_primary = 0x7f05005d;
        public static int text_secondary = 0x7f05005e;
        public static int divider = 0x7f050030;
        public static int white = 0x7f050061;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_TelleRa = 0x7f0e0114;
        public static int Theme_TelleRa_Splash = 0x7f0e0115;
    }

    public static final class id {
        private id() {
        }

        public static int switchReminder = 0x7f080096;
        public static int btnSync = 0x7f080042;
        public static int btnExact = 0x7f080041;
        public static int rowLogout = 0x7f080079;
        public static int rowClearCache = 0x7f080078;
        public static int txtVersion = 0x7f0800b0;
        public static int txtServer = 0x7f0800af;
    }

    public static final class xml {
        private xml() {
        }

        public static int shortcuts = 0x7f100000;
    }
}
