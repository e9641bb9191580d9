/*
 * Holds shared constants: string keys for stored preferences, remote config parameters and JSON
 * fields, integer spot and view identifiers, animation event ids, and request and result codes.
 * Nothing here is computed; callers compare or look up these values, so changing a string changes
 * which stored or remote entry is read. Compile-time constants (static final primitives and
 * strings) are copied into calling classes when those are compiled, so after editing one every
 * user must be recompiled.
 */
package com.taltavik.riextensions;

public class ExtensionConstants {

    //generic Ids
    public static final int DONT_CARE_VALUE = -999;
    public static final String UNKNOWN_SOURCE = "UnknownSource";

    public static final String EXPIRE_ON_TIME = "expire_on_time";

    public static final String ANIMATION = "animation";
    public static final String DIALOGBOX = "dialogbox";
    public static final String NOTIFICATION = "notification";
    public static final String THREAD_TYPE = "thread";
    public static final String PROMO_URL = "promo_url";
    public static final String PROMO_ANIM = "promo_anim";

    public static final String DELAY = "delay";
    public static final String SPOT = "spot";
    public static final String URL = "url";
    public static final String NAME = "name";
    public static final String ACTION_TYPE = "type";
    public static final String ACTIONS = "actions";
    public static final String SIGNATURE = "signature";
    public static final String POSITION = "position";
    public static final String FILES = "files";
    public static final String SOUND = "sound";
    public static final String SCALE = "scale";
    public static final String ICON = "icon";
    public static final String DIALOG = "dialog";
    public static final String EXIT = "exit";
    public static final String NOTIFICATION_TYPE = "notification_type";
    public static final String ROTATION = "rotation";
    public static final String PROMO_ANIMATION_DIR = "promoAnim";
    public static final String ANIMATION_EVENTS = "promo_animation_events";
    public static final String PROMO_ACTION_JSON = "promo_action_json";

    public static final String PROMO_ACTION_ISREGISTERED = "promo_action_isregistered";
    public static final String FIRST_LAUNCH_DATE = "firstLaunchDate";
    public static final String PROMO_ANIM_IMPORT_SCALE = "import_scale";

    public static final String CHARTBOOST_SIGNATURE = "chartboost_signature";
    public static final String CHARTBOOST_APP_ID = "chartboost_app_id";


    /**
     * Not final, so this and the other non-final keys are read at runtime rather than inlined,
     * cannot be used as switch case labels, and can be reassigned by any code.
     */
    public static String ANALYTICS_EXCLUDE_LIST = "analyticsExcludeList";
    public static final String SPOTS                = "spots";

    /**
     * Spot ids run from 0 to 11 without gaps, one per game screen or moment named below.
     */
    public static final int SPOT_MENU               = 0;
    public static final int SPOT_LEVEL_SELECT       = 1;
    public static final int SPOT_CHARACTER_SELECT   = 2;
    public static final int SPOT_LEVEL_LOADING      = 3;
    public static final int SPOT_LEVEL_PAUSE        = 4;
    public static final int SPOT_LEVEL_COMPLETE     = 5;
    public static final int SPOT_LEVEL_OVER         = 6;
    public static final int SPOT_HELP               = 7;
    public static final int SPOT_CREDITS            = 8;
    public static final int SPOT_GAMEPLAY           = 9;
    public static final int SPOT_SHOP               = 10;
    public static final int SPOT_SAVE_ME            = 11;

    public static final String APP_NAME_KEY = "appNameKey"; //Key for App Name

    public static final String MUTE_SOUND_ON_AD_SHOWN = "mute_sound_on_ad_shown";
    public static final String SESSION_TIMEOUT_CONFIG = "sessionTimeoutConfig";
    public static final String RI_ANALYTICS_CONFIG = "ri_analytics_config";
    public static String CRITICAL_EVENTS = "criticalAnalyticsEvents";
    public static String INIT_AD_SDK_ON_LAUNCH = "initAdSDKOnLaunch";
    /**
     * Unlike the camelCase keys, this one keeps its mixed-case underscore spelling, and lookups by
     * key are case-sensitive.
     */
    public static final String IABTCF_PURPOSE_CONSENTS = "IABTCF_PurposeConsents";
    public static String DISABLE_ADS_FOR_PURCHASER = "disableAdsForPurchasers";
    public static String ENABLE_MINTEGRAL_GDPR = "enableMintegralGdpr";
    public static String ENABLE_APPLOVIN_GDPR = "enableAppLovinGDPR";
    public static final String SERVER_AD = "serverAdLocal";
    public static final String LOAD_EMPTY_WEB_VIEW = "loadEmptyWebView";
    public static final String SHOW_EVENT_LOG_TOAST = "show_event_log_toast";
    public static final String REMOTE_ASSET_DIR = "remoteAssets";
    public static final String REMOTE_ASSET_JSON_KEY = "remote_asset_json_key";
    public static final String CLOUD_SYNC_CONFIG = "cloud_sync_config";

    // PanelCreator
    public static final String PANEL_SYSTEM_CONFIG = "panelManagerConfig";



    public static final String ANR_WATCH_DOG_CONFIG = "anr_watchdog_config";
    public static String SHOW_NO_INTERNET_POPUP = "no_internet_popup_config";

    public static final String LOG_DATA = "log_data";

    public static final String MAXIMUM_LAUNCH_COUNT = "maximum_launch_count";
    public static final String MINIMUM_LAUNCH_COUNT = "minimum_launch_count";

    public static final String USER_PROPERTY = "user_property";

    /**
     * The two names differ only by the "ri" segment, and "_remote_config_" is a substring of
     * "_ri_remote_config_", so code matching by substring would see both.
     */
    public static final String XML_FILE_FOR_RI_REMOTE_CONFIG_KEYS = "_ri_remote_config_";
    public static final String XML_FILE_FOR_STORE_DATA_KEYS = "_remote_config_";

    // VIEW IDs

    public class VIEW_IDS {
        /**
         * View ids 12 and 13 follow directly after the last spot id; VIEW_IDS is an inner class,
         * but its compile-time constants are reached through the class name without an instance.
         */
        public static final int PANEL_CREATOR_VIEW = 12;
        public static final int CLOUD_SYNC_CONFLICT_VIEW = 13;
    }

    public class REMOTE_CONFIG {
        /**
         * Parameter key for choosing the source; the source ids below are 0, 1 and 3.
         */
        public static final String REMOTE_CONFIG_SOURCE = "remote_config_source";

        public static final int SOURCE_FIREBASE = 0;
        public static final int SOURCE_FLURRY = 1;
        public static final int SOURCE_RI_REMOTE_CONFIG = 3;
    }

    //Keys
    public static final String GAME_ANALYTICS_SDK_CONFIG = "gameAnalyticsSDKConfig";
    public static final String GAME_ANALYTICS_CLIENT_KEY = "gameAnalytics_clientKey";
    public static final String GAME_ANALYTICS_CLIENT_SECRET = "gameAnalytics_clientSecret";

    public static final String GAME_MUSIC_KEY = "gameMusicKey";


    /**
     * Particle Effect
     */
    public static class ParticleEffect {
        // Event Ids
        public static final int START_EVENT = 6000;
        public static final int STOP_EVENT = 6001;
    }
    /**
     * Slow Motion
     */
    public static class SlowMotion {
        // Event Ids
        public static final int START_EVENT = 620;
    }
    /**
     * Constants related to Sound class
     */
    public static class SOUNDS {
        /**
         * Each exit-behaviour string has a matching int code: stopOnAnimChange is 1 and
         * continuePlaying is 2; code mapping one to the other must keep the pairs aligned.
         */
        public static final String STR_EXIT_BEHAVIOUR_STOP_ON_ANIM_CHANGE = "stopOnAnimChange";
        public static final String STR_EXIT_BEHAVIOUR_CONTINUE_PLAYING = "continuePlaying";

        public static final int EXIT_BEHAVIOUR_STOP_ON_ANIM_CHANGE = 1;
        public static final int EXIT_BEHAVIOUR_CONTINUE_PLAYING = 2;

        /**
         * Play, stop and looped play are consecutive ids 555, 556 and 557.
         */
        public static final int ANIM_EVENT_PLAY = 555;
        public static final int ANIM_EVENT_STOP = 556;
        public static final int ANIM_EVENT_PLAY_LOOPED = 557;

    }

    /**
     * Network codes 99 to 101 are distinct from the request code 501 and the attribution results.
     */
    public static final int NETWORK_CODE_SERVER_FEEDBACK = 99;
    public static final int NETWORK_CODE_APP_INITIALIZE_CONFIG = 100;
    public static final int NETWORK_CODE_SERVER_FEEDBACK_REFETCH = 101;

    public static final int REQUEST_CODE_POST_NOTIFICATION         = 501;

    /**
     * Attribution outcome codes: 0 for success, 1 for failure.
     */
    public static final int APPSFLYER_ATTRIBUTION_SUCCESS = 0;
    public static final int APPSFLYER_ATTRIBUTION_FAILED = 1;

}
