package com.rennerex.bavua;

public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static int paywall_features_business = 0x7f030005;
        public static int paywall_features_pro = 0x7f030006;
    }

    public static final class color {
        private color() {}

        public static int control_bar_bg = 0x7f06003f;
        public static int md_theme_error = 0x7f060372;
        public static int md_theme_onError = 0x7f060373;
        public static int md_theme_onPrimary = 0x7f060374;
        public static int md_theme_onPrimaryContainer = 0x7f060375;
        public static int md_theme_onSecondary = 0x7f060376;
        public static int md_theme_onSecondaryContainer = 0x7f060377;
        public static int md_theme_onSurface = 0x7f060378;
        public static int md_theme_onSurfaceVariant = 0x7f060379;
        public static int md_theme_onTertiary = 0x7f06037a;
        public static int md_theme_outline = 0x7f06037b;
        public static int md_theme_primary = 0x7f06037c;
        public static int md_theme_primaryContainer = 0x7f06037d;
        public static int md_theme_secondary = 0x7f06037e;
        public static int md_theme_secondaryContainer = 0x7f06037f;
        public static int md_theme_surface = 0x7f060380;
        public static int md_theme_tertiary = 0x7f060381;
    }

    public static final class dimen {
        private dimen() {}

        public static int paywall_bullet_gap = 0x7f070402;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_google_24 = 0x7f0800ac;
        public static int ic_launcher_background = 0x7f0800ae;
        public static int ic_launcher_foreground = 0x7f0800af;
        public static int ic_launcher_monochrome = 0x7f0800b0;
    }

    public static final class id {
        private id() {}

        public static int accountButton = 0x7f090031;
        public static int accountDevices = 0x7f090032;
        public static int accountEmail = 0x7f090033;
        public static int accountName = 0x7f090034;
        public static int accountPlanCard = 0x7f090035;
        public static int accountPlanElsewhere = 0x7f090036;
        public static int accountPlanName = 0x7f090037;
        public static int accountPlanRenewal = 0x7f090038;
        public static int accountPlanRow = 0x7f090039;
        public static int accountProgress = 0x7f09003a;
        public static int accountTier = 0x7f09003b;
        public static int btnBack = 0x7f09007c;
        public static int btnBuy = 0x7f09007d;
        public static int btnClose = 0x7f09007e;
        public static int btnDeleteAccount = 0x7f09007f;
        public static int btnGoogle = 0x7f090080;
        public static int btnManageSubscription = 0x7f090081;
        public static int btnNotNow = 0x7f090082;
        public static int btnPlans = 0x7f090083;
        public static int btnPrivacyPolicy = 0x7f090084;
        public static int btnRestore = 0x7f090085;
        public static int btnSignOut = 0x7f090086;
        public static int btnTermsOfService = 0x7f090087;
        public static int btnTryAgain = 0x7f090088;
        public static int connectButton = 0x7f0900a2;
        public static int connectionBar = 0x7f0900a3;
        public static int displayModeGroup = 0x7f0900c7;
        public static int displayModeRow = 0x7f0900c8;
        public static int hostInput = 0x7f09010a;
        public static int logText = 0x7f090127;
        public static int loginButtonContainer = 0x7f090128;
        public static int loginFooter = 0x7f090129;
        public static int loginProgress = 0x7f09012a;
        public static int loginStatus = 0x7f09012b;
        public static int logsSection = 0x7f09012c;
        public static int modeExtend = 0x7f09014a;
        public static int modeMirror = 0x7f09014b;
        public static int paywallAccount = 0x7f09019f;
        public static int paywallLinks = 0x7f0901a0;
        public static int paywallMessage = 0x7f0901a1;
        public static int paywallNotice = 0x7f0901a2;
        public static int paywallProgress = 0x7f0901a3;
        public static int paywallTerms = 0x7f0901a4;
        public static int paywallTiers = 0x7f0901a5;
        public static int planCurrent = 0x7f0901a9;
        public static int planPer = 0x7f0901aa;
        public static int planPeriod = 0x7f0901ab;
        public static int planPrice = 0x7f0901ac;
        public static int planRenewal = 0x7f0901ad;
        public static int planTrial = 0x7f0901ae;
        public static int positionSelector = 0x7f0901b0;
        public static int positionSpinner = 0x7f0901b1;
        public static int shareScreenButton = 0x7f0901d9;
        public static int statsText = 0x7f0901fc;
        public static int statusText = 0x7f0901fd;
        public static int tierFeatures = 0x7f090223;
        public static int tierName = 0x7f090224;
        public static int tierPlans = 0x7f090225;
        public static int toggleControlsButton = 0x7f09022b;
        public static int toggleLogsButton = 0x7f09022c;
        public static int videoSurface = 0x7f090243;
    }

    public static final class layout {
        private layout() {}

        public static int activity_account = 0x7f0c001c;
        public static int activity_login = 0x7f0c001d;
        public static int activity_main = 0x7f0c001e;
        public static int activity_paywall = 0x7f0c001f;
        public static int item_paywall_plan = 0x7f0c0035;
        public static int item_paywall_tier = 0x7f0c0036;
        public static int item_sign_in_provider = 0x7f0c0037;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;
    }

    public static final class plurals {
        private plurals() {}

        public static int account_devices = 0x7f0f0000;
        public static int duration_days = 0x7f0f0001;
        public static int duration_months = 0x7f0f0002;
        public static int duration_weeks = 0x7f0f0003;
        public static int duration_years = 0x7f0f0004;
        public static int period_days = 0x7f0f0006;
        public static int period_months = 0x7f0f0007;
        public static int period_weeks = 0x7f0f0008;
        public static int period_years = 0x7f0f0009;
    }

    public static final class string {
        private string() {}

        public static int account_back = 0x7f11001b;
        public static int account_button_desc = 0x7f11001c;
        public static int account_deleted = 0x7f11001d;
        public static int account_loading = 0x7f11001e;
        public static int account_plan = 0x7f11001f;
        public static int account_profile = 0x7f110020;
        public static int account_title = 0x7f110021;
        public static int account_working = 0x7f110022;
        public static int app_name = 0x7f110026;
        public static int change_plan = 0x7f110034;
        public static int connect = 0x7f11004c;
        public static int delete_account = 0x7f11004f;
        public static int delete_account_action = 0x7f110050;
        public static int delete_account_confirm = 0x7f110051;
        public static int delete_account_failed = 0x7f110052;
        public static int delete_account_play_subscription = 0x7f110053;
        public static int delete_account_subscription = 0x7f110054;
        public static int display_mode_label = 0x7f110055;
        public static int error_account_exists = 0x7f110057;
        public static int error_browser_sign_in = 0x7f110058;
        public static int error_google_failed = 0x7f110059;
        public static int error_google_interrupted = 0x7f11005a;
        public static int error_google_no_account = 0x7f11005b;
        public static int error_google_unavailable = 0x7f11005c;
        public static int error_network = 0x7f11005e;
        public static int error_no_browser = 0x7f11005f;
        public static int error_session_ended = 0x7f110060;
        public static int error_store_session = 0x7f110061;
        public static int google_web_client_id = 0x7f110072;
        public static int hide_logs = 0x7f110074;
        public static int host_hint = 0x7f110075;
        public static int host_not_found = 0x7f110076;
        public static int login_footer = 0x7f110079;
        public static int login_subtitle = 0x7f11007a;
        public static int logs_label = 0x7f11007b;
        public static int manage_subscription = 0x7f11008d;
        public static int mode_extend = 0x7f1100a4;
        public static int mode_mirror = 0x7f1100a5;
        public static int notice_change_recorded = 0x7f1100ea;
        public static int notice_could_not_start = 0x7f1100eb;
        public static int notice_nothing_to_restore = 0x7f1100ec;
        public static int notice_payment_pending = 0x7f1100ed;
        public static int notice_plan_active = 0x7f1100ee;
        public static int notice_play_failed = 0x7f1100ef;
        public static int notice_play_unreachable = 0x7f1100f0;
        public static int notice_subscribed = 0x7f1100f1;
        public static int notice_unconfirmed = 0x7f1100f2;
        public static int paywall_account = 0x7f1100f8;
        public static int paywall_billing_unavailable = 0x7f1100f9;
        public static int paywall_close = 0x7f1100fa;
        public static int paywall_every = 0x7f1100fb;
        public static int paywall_held_by_another_account = 0x7f1100fc;
        public static int paywall_intro = 0x7f1100fd;
        public static int paywall_links = 0x7f1100fe;
        public static int paywall_loading = 0x7f1100ff;
        public static int paywall_needs_no_plan = 0x7f110100;
        public static int paywall_none_on_sale = 0x7f110101;
        public static int paywall_not_held_here = 0x7f110102;
        public static int paywall_not_now = 0x7f110103;
        public static int paywall_not_the_current_plan = 0x7f110104;
        public static int paywall_not_yet_available = 0x7f110105;
        public static int paywall_per = 0x7f110106;
        public static int paywall_plans_unavailable = 0x7f110107;
        public static int paywall_renews = 0x7f110108;
        public static int paywall_terms = 0x7f110109;
        public static int paywall_title = 0x7f11010a;
        public static int paywall_trial = 0x7f11010b;
        public static int plan_active_until = 0x7f11010c;
        public static int plan_being_renewed = 0x7f11010d;
        public static int plan_bought_elsewhere = 0x7f11010e;
        public static int plan_ends = 0x7f11010f;
        public static int plan_hint_devices = 0x7f110110;
        public static int plan_hint_limit = 0x7f110111;
        public static int plan_hint_none = 0x7f110112;
        public static int plan_monthly = 0x7f110113;
        public static int plan_payment_fix = 0x7f110114;
        public static int plan_payment_retried = 0x7f110115;
        public static int plan_renews = 0x7f110116;
        public static int plan_trial_ends = 0x7f110117;
        public static int plan_with_interval = 0x7f110118;
        public static int plan_yearly = 0x7f110119;
        public static int position_above = 0x7f11011a;
        public static int position_below = 0x7f11011b;
        public static int position_label = 0x7f11011c;
        public static int position_left_of = 0x7f11011d;
        public static int position_right_of = 0x7f11011e;
        public static int privacy_policy = 0x7f11011f;
        public static int quic_unavailable = 0x7f110120;
        public static int restore_purchases = 0x7f110121;
        public static int see_plans = 0x7f110126;
        public static int share_screen = 0x7f110127;
        public static int share_screen_desc = 0x7f110128;
        public static int show_logs = 0x7f110129;
        public static int sign_in_google = 0x7f11012c;
        public static int sign_in_provider = 0x7f11012d;
        public static int sign_out = 0x7f11012e;
        public static int sign_out_confirm = 0x7f11012f;
        public static int signing_in = 0x7f110130;
        public static int status_connected = 0x7f110132;
        public static int status_connecting = 0x7f110133;
        public static int status_handshake = 0x7f110134;
        public static int status_idle = 0x7f110135;
        public static int stop_sharing = 0x7f110136;
        public static int subscribe = 0x7f110137;
        public static int switch_plan = 0x7f110138;
        public static int terms_of_service = 0x7f110139;
        public static int tier_free_extend_disabled = 0x7f11013a;
        public static int tier_free_host_disabled = 0x7f11013b;
        public static int toggle_controls_desc = 0x7f11013c;
        public static int try_again = 0x7f11013d;
        public static int upgrade = 0x7f11013e;
        public static int url_privacy = 0x7f11013f;
        public static int url_terms = 0x7f110140;
        public static int use_quic = 0x7f110141;
        public static int video_surface_desc = 0x7f110142;
        public static int your_plan = 0x7f110143;
    }

    public static final class style {
        private style() {}

        public static int Theme_Bavua = 0x7f120265;
        public static int Theme_Bavua_DynamicColors = 0x7f120266;
        public static int Theme_Bavua_Streaming = 0x7f120267;
        public static int Theme_DisplayGenClient = 0x7f12026e;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f140000;
        public static int data_extraction_rules = 0x7f140002;
    }
}
