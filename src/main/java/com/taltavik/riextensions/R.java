package com.taltavik.riextensions;

/**
 * Wrapper class for R.
 */
public final class R
{

    public static final class anim
    {
        public static final int fadein = 2130771993;
        public static final int fadeout = 2130771994;
        public static final int anim_button = 2130771980;

        private anim()
        {
        }
    }

    public static final class bool
    {
        public static final int isDeviceLarge = 2131034119;

        private bool()
        {
        }
    }

    public static final class dimen
    {
        public static final int font_size = 2131165340;

        private dimen()
        {
        }
    }

    public static final class drawable
    {
        public static final int ic_launcher = 2131231003;
        public static final int notification_icon = 2131231150;
        public static final int age_consent = 2131230818;
        public static final int age_consent_button = 2131230819;
        public static final int age_consent_button_selector = 2131230820;
        public static final int age_consent_picker = 2131230821;
        public static final int blue_button_background = 2131230860;
        public static final int boxpatch = 2131230861;
        public static final int boxpatch_progress = 2131230862;
        public static final int boxpatchbutton = 2131230863;
        public static final int boxpatchbutton1 = 2131230864;
        public static final int boxpatchbutton2 = 2131230865;
        public static final int buttonpatch = 2131230874;
        public static final int buttonpatch_progress = 2131230875;
        public static final int custom_dialog_background = 2131230918;
        public static final int custom_loading_bar = 2131230919;
        public static final int frame = 2131230999;
        public static final int picker_focus = 2131231156;
        public static final int webview_scroller = 2131231165;

        private drawable()
        {
        }
    }

    public static final class font
    {
        public static final int consent = 2131296256;

        private font()
        {
        }
    }

    public static final class id
    {
        public static final int notification_title = 2131362191;
        public static final int buttonPanel = 2131361881;
        public static final int btn = 2131361879;
        public static final int box_layout = 2131361873;
        public static final int parentLayout = 2131362198;
        public static final int icon = 2131361981;
        public static final int dialogWebView = 2131361912;
        public static final int promo_ad_container = 2131362205;
        public static final int webview = 2131362294;
        public static final int title = 2131362278;
        public static final int progress_bar = 2131362201;
        public static final int message = 2131362164;
        public static final int promo_webview = 2131362206;
        public static final int progress = 2131362200;
        public static final int serverAdWebview = 2131362233;
        public static final int serverside_ad_container = 2131362234;
        public static final int progress_layout = 2131362204;

        private id()
        {
        }
    }

    public static final class layout
    {
        public static final int layout_button = 2131558453;
        public static final int layout_dialog_box = 2131558455;
        public static final int layout_progres_dialog_box = 2131558457;
        public static final int notification_hud = 2131558523;
        public static final int notification_small = 2131558526;
        public static final int notification_big_picture = 2131558522;
        public static final int custom_dialog = 2131558438;
        public static final int promo_layout = 2131558554;
        public static final int content_view_final = 2131558437;
        public static final int serverside_adview_final = 2131558559;
        public static final int dialog_button = 2131558439;
        public static final int layout_button_default = 2131558454;
        public static final int layout_dialog_default = 2131558456;
        public static final int layout_webview = 2131558458;
        public static final int server_ad_webview = 2131558558;
        public static final int web_view_layout = 2131558561;

        private layout()
        {
        }
    }

    public static final class raw
    {
        public static final int button_click = 2131820544;

        private raw()
        {
        }
    }

    public static final class string
    {
        public static final int app_name = 2131886113;
        public static final int appsflyer_dev_key = 2131886115;
        public static final int facebook_app_id = 2131886237;
        public static final int facebook_client_token = 2131886238;
        public static final int fb_login_protocol_scheme = 2131886242;
        public static final int gpgs_id = 2131886251;
        public static final int google_cloud_server_client_id = 2131886248;

        private string()
        {
        }
    }

    public static final class style
    {
        public static final int AppTheme_Picker = 2131951622;
        public static final int CustomProgressBarHorizontal = 2131951786;

        private style()
        {
        }
    }

    public static final class xml
    {
        public static final int remote_config_defaults = 2132082692;
        public static final int mtg_provider_paths = 2132082690;
        public static final int network_security_config = 2132082691;

        private xml()
        {
        }
    }

    private R()
    {
    }
}
