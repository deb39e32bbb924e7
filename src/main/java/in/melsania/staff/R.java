package in.melsania.staff;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0f001c;
        public static int title_activity_main = 0x7f0f0055;
        public static int package_name = 0x7f0f004a;
        public static int custom_url_scheme = 0x7f0f0037;
        public static int project_id = 0x7f0f004b;
        public static int google_storage_bucket = 0x7f0f0048;
        public static int gcm_defaultSenderId = 0x7f0f0041;
        public static int google_app_id = 0x7f0f0046;
        public static int soundbox_allowed_audio_hosts = 0x7f0f0053;
        public static int google_api_key = 0x7f0f0045;
        public static int google_crash_reporting_api_key = 0x7f0f0047;
        public static int shortcut_attendance_short = 0x7f0f004e;
        public static int shortcut_attendance_long = 0x7f0f004d;
        public static int shortcut_messages_short = 0x7f0f0052;
        public static int shortcut_messages_long = 0x7f0f0051;
        public static int shortcut_batches_short = 0x7f0f0050;
        public static int shortcut_batches_long = 0x7f0f004f;
    }

    public static final class drawable {
        private drawable() {}
        public static int splash_blank = 0x7f080087;
        public static int splash = 0x7f080086;
        public static int ic_stat_icon = 0x7f080076;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f060044;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0014;
        public static int ic_launcher_foreground = 0x7f0d0010;
        public static int ic_launcher_diwali = 0x7f0d000a;
        public static int ic_launcher_diwali_round = 0x7f0d000c;
        public static int ic_launcher_diwali_foreground = 0x7f0d000b;
        public static int ic_launcher_eid = 0x7f0d000d;
        public static int ic_launcher_eid_round = 0x7f0d000f;
        public static int ic_launcher_eid_foreground = 0x7f0d000e;
        public static int ic_launcher_vaisakhi = 0x7f0d0015;
        public static int ic_launcher_vaisakhi_round = 0x7f0d0017;
        public static int ic_launcher_vaisakhi_foreground = 0x7f0d0016;
        public static int ic_launcher_holi = 0x7f0d0011;
        public static int ic_launcher_holi_round = 0x7f0d0013;
        public static int ic_launcher_holi_foreground = 0x7f0d0012;
        public static int ic_launcher_christmas = 0x7f0d0001;
        public static int ic_launcher_christmas_round = 0x7f0d0003;
        public static int ic_launcher_christmas_foreground = 0x7f0d0002;
        public static int ic_launcher_custom1 = 0x7f0d0004;
        public static int ic_launcher_custom1_round = 0x7f0d0006;
        public static int ic_launcher_custom1_foreground = 0x7f0d0005;
        public static int ic_launcher_custom2 = 0x7f0d0007;
        public static int ic_launcher_custom2_round = 0x7f0d0009;
        public static int ic_launcher_custom2_foreground = 0x7f0d0008;
    }

    public static final class raw {
        private raw() {}
        public static int cash_ching = 0x7f0e0001;
        public static int alarm_chime = 0x7f0e0000;
        public static int coin_ding = 0x7f0e0002;
        // Bundled per-channel class-nudge alarms.
        public static int martial_bell = 0x7f0e0005;
        public static int high_siren = 0x7f0e0004;
        public static int whistle = 0x7f0e0006;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0c001c;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f100005;
        public static int AppTheme_NoActionBar = 0x7f100006;
        public static int AppTheme_NoActionBarLaunch = 0x7f100007;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f120002;
        public static int file_paths = 0x7f120001;
        public static int shortcuts = 0x7f120003;
        public static int config = 0x7f120000;
    }
}
