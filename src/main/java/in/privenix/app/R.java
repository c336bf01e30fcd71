package in.privenix.app;

/**
 * Resource IDs for in.privenix.app.
 */
public final class R {

    private R() {
    }

    public static final class id {
        public static int btnDismissAlert = 2131296346;
        public static int btnOpenDashboard = 2131296347;
        public static int btn_erp_action = 2131296348;
        public static int btn_voice_panel_close = 2131296349;
        public static int btn_voice_panel_mic = 2131296350;
        public static int btn_voice_panel_minimize = 2131296351;
        public static int container_ai_response = 2131296373;
        public static int container_user_transcript = 2131296374;
        public static int floating_root = 2131296444;
        public static int floating_voice_bubble_root = 2131296445;
        public static int floating_voice_panel_root = 2131296446;
        public static int tvAlertBody = 2131296714;
        public static int tvAlertTitle = 2131296715;
        public static int tv_ai_response = 2131296716;
        public static int tv_bubble_icon = 2131296717;
        public static int tv_mic_icon = 2131296718;
        public static int tv_mic_sublabel = 2131296719;
        public static int tv_user_transcript = 2131296720;
        public static int tv_voice_bubble_icon = 2131296721;
        public static int tv_voice_bubble_label = 2131296722;
        public static int tv_voice_panel_status = 2131296723;
        public static int tv_voice_panel_subtitle = 2131296724;
        public static int view_status_indicator_dot = 2131296731;
        public static int view_voice_bubble_status_dot = 2131296736;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_emergency_alert = 2131492892;
        public static int activity_main = 2131492893;
        public static int layout_floating_sos_bubble = 2131492915;
        public static int layout_floating_voice_bubble = 2131492916;
        public static int layout_floating_voice_panel = 2131492917;

        private layout() {
        }
    }

    public static final class drawable {
        public static int btn_action_pill_bg = 2131230842;
        public static int btn_floating_mic_bg = 2131230847;
        public static int btn_floating_mic_listening_bg = 2131230848;
        public static int dialogue_card_bg = 2131230879;
        public static int emergency_btn_primary = 2131230880;
        public static int emergency_btn_secondary = 2131230881;
        public static int emergency_card_bg = 2131230882;
        public static int floating_sos_bg = 2131230885;
        public static int floating_voice_bubble_bg = 2131230886;
        public static int floating_voice_panel_bg = 2131230887;
        public static int ic_launcher_background = 2131230900;
        public static int ic_launcher_foreground = 2131230901;
        public static int splash = 2131230984;

        private drawable() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131886091;
        public static int AppTheme_EmergencyDialog = 2131886092;
        public static int AppTheme_NoActionBar = 2131886093;
        public static int AppTheme_NoActionBarLaunch = 2131886094;

        private style() {
        }
    }

    public static final class color {
        public static int colorAccent = 2131099696;
        public static int colorPrimary = 2131099697;
        public static int colorPrimaryDark = 2131099698;
        public static int ic_launcher_background = 2131099758;
        public static int splashBackground = 2131100429;
        public static int windowBackground = 2131100438;

        private color() {
        }
    }

    public static final class string {
        public static int app_name = 2131820572;
        public static int custom_url_scheme = 2131820610;
        public static int gcm_defaultSenderId = 2131820625;
        public static int google_api_key = 2131820629;
        public static int google_app_id = 2131820630;
        public static int google_crash_reporting_api_key = 2131820631;
        public static int google_storage_bucket = 2131820632;
        public static int package_name = 2131820737;
        public static int project_id = 2131820743;
        public static int title_activity_main = 2131820751;

        private string() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int emergency_siren = 2131755008;

        private raw() {
        }
    }

    public static final class xml {
        public static int config = 2132017152;
        public static int file_paths = 2132017153;

        private xml() {
        }
    }
}
