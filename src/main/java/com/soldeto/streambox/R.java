package com.soldeto.streambox;

public final class R {
    private R() {
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;
    }

    public static final class string {
        private string() {
        }

        public static int nav_home = 2131886402;
        public static int nav_movies = 2131886403;
        public static int nav_series = 2131886407;
        public static int nav_doramas = 2131886401;
        public static int nav_tv = 2131886408;
        public static int nav_profile = 2131886404;
        public static int action_search = 2131886111;
        public static int action_notifications = 2131886110;
        public static int home_featured = 2131886259;
        public static int home_featured_music = 2131886261;
        public static int home_featured_channels = 2131886260;
        public static int home_featured_radios = 2131886262;
        public static int home_continue = 2131886258;
        public static int home_recent_movies = 2131886266;
        public static int home_football = 2131886263;
        public static int home_recent_series = 2131886267;
        public static int home_top10 = 2131886268;
        public static int home_latest = 2131886264;
        public static int home_recent_doramas = 2131886265;
        public static int action_view_all = 2131886112;
        public static int action_enter = 2131886108;
        public static int action_more = 2131886109;
        public static int open_section = 2131886420;
        public static int action_close = 2131886107;
        public static int login_tagline = 2131886284;
        public static int login_signin = 2131886281;
        public static int login_register = 2131886280;
        public static int login_wait = 2131886286;
        public static int login_fill = 2131886274;
        public static int login_email = 2131886271;
        public static int login_password = 2131886277;
        public static int login_name = 2131886276;
        public static int login_phone = 2131886278;
        public static int login_referral = 2131886279;
        public static int login_switch_signin = 2131886283;
        public static int login_switch_register = 2131886282;
        public static int login_google = 2131886275;
        public static int login_explore = 2131886272;
        public static int login_failed = 2131886273;
        public static int login_trial = 2131886285;
        public static int profile_title = 2131886427;
        public static int profile_language = 2131886426;
        public static int setting_language = 2131886439;
        public static int dorama_discover = 2131886159;
        public static int dorama_loading = 2131886164;
        public static int dorama_empty = 2131886160;
        public static int dorama_choose = 2131886158;
        public static int dorama_intro = 2131886162;
        public static int dorama_all = 2131886156;
        public static int dorama_all_titles = 2131886157;
        public static int dorama_load_more = 2131886163;
        public static int dorama_recent = 2131886167;
        public static int dorama_episode_count = 2131886161;
        public static int dorama_view_count = 2131886168;
        public static int dorama_popular = 2131886166;
        public static int dorama_meta = 2131886165;
    }

    public static final class color {
        private color() {
        }

        public static int app_bg = 2131099677;
        public static int app_surface = 2131099680;
        public static int app_surface2 = 2131099681;
        public static int app_red = 2131099679;
        public static int app_text = 2131099682;
        public static int app_muted = 2131099678;
        public static int black = 2131099690;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int avatar_01 = 2131230842;
        public static int avatar_02 = 2131230843;
        public static int avatar_03 = 2131230844;
        public static int avatar_04 = 2131230845;
        public static int avatar_05 = 2131230846;
        public static int avatar_06 = 2131230847;
        public static int avatar_07 = 2131230848;
        public static int avatar_08 = 2131230849;
        public static int avatar_09 = 2131230850;
        public static int avatar_10 = 2131230851;
        public static int default_audio_banner = 2131230881;
        public static int default_audio_cover = 2131230882;
        public static int games_arcade_hero = 2131230971;
        public static int ic_streambox_logo = 2131231049;
        public static int ic_play = 2131231033;
        public static int ic_info = 2131231005;
        public static int ic_like = 2131231008;
        public static int ic_list = 2131231009;
        public static int ic_theme_palette = 2131231050;
        public static int ic_back = 2131230976;
        public static int ic_chat = 2131230983;
        public static int ic_send_arrow = 2131231038;
        public static int ic_emoji_face = 2131230993;
        public static int ic_photo_add = 2131231032;
        public static int ic_fullscreen = 2131231000;
        public static int ic_settings = 2131231039;
        public static int ic_dorama_catalog = 2131230988;
        public static int ic_dorama_chat = 2131230989;
        public static int ic_dorama_heart = 2131230990;
        public static int ic_dorama_bookmark = 2131230987;
        public static int ic_dorama_star = 2131230992;
        public static int ic_dorama_share = 2131230991;
        public static int ic_add = 2131230974;
        public static int ic_mt_trailer = 2131231015;
        public static int ic_mt_download = 2131231014;
        public static int ic_crown = 2131230986;
        public static int ic_filter_trending = 2131230999;
        public static int ic_filter_recent = 2131230998;
        public static int ic_filter_category = 2131230996;
        public static int ic_filter_grid = 2131230997;
        public static int ic_login = 2131231010;
        public static int ic_user = 2131231054;
        public static int ic_social_facebook = 2131231040;
        public static int ic_social_instagram = 2131231041;
        public static int ic_social_tiktok = 2131231044;
        public static int ic_social_youtube = 2131231047;
        public static int ic_social_whatsapp = 2131231046;
        public static int ic_social_telegram = 2131231043;
        public static int ic_social_website = 2131231045;
        public static int ic_social_other = 2131231042;
        public static int ic_globe_menu = 2131231002;
        public static int ic_tv = 2131231051;
        public static int ic_heart = 2131231003;
        public static int ic_notifications = 2131231022;
        public static int ic_outline_home = 2131231025;
        public static int ic_outline_movie = 2131231027;
        public static int ic_outline_tv = 2131231028;
        public static int ic_outline_dorama = 2131231024;
        public static int ic_outline_list = 2131231026;
        public static int ic_outline_user = 2131231029;
        public static int ic_launcher_cartoon = 2131231007;
        public static int ic_playlist = 2131231034;
        public static int ic_search = 2131231036;
        public static int ic_music = 2131231021;
        public static int ic_games_menu = 2131231001;
        public static int ic_radio = 2131231035;
        public static int ic_star = 2131231048;
        public static int ic_home = 2131231004;
        public static int ic_tv_monogram = 2131231053;
        public static int ic_tv_banner = 2131231052;
        public static int notification_action_background = 2131231192;
        public static int notification_feature_background = 2131231199;
    }

    public static final class id {
        private id() {
        }

        public static int match_content = 2131362119;
        public static int match_kind = 2131362123;
        public static int match_status = 2131362126;
        public static int match_home = 2131362120;
        public static int match_home_crest = 2131362121;
        public static int match_home_fallback = 2131362122;
        public static int match_score = 2131362125;
        public static int match_away = 2131362115;
        public static int match_away_crest = 2131362116;
        public static int match_away_fallback = 2131362117;
        public static int push_content = 2131362253;
        public static int push_kind = 2131362254;
        public static int push_title = 2131362256;
        public static int push_brand = 2131362252;
        public static int push_body = 2131362251;
        public static int push_action = 2131362250;
        public static int push_poster = 2131362255;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_StreamBox = 2131952353;
    }

    public static final class xml {
        private xml() {
        }

        public static int file_paths = 2132082688;
        public static int locales_config = 2132082690;
        public static int network_security_config = 2132082695;
    }

    public static final class layout {
        private layout() {
        }

        public static int notification_feature_card = 2131558525;
        public static int notification_football_card = 2131558526;
    }

    public static final class raw {
        private raw() {
        }

        public static int click_digital = 2131820544;
        public static int click_pop = 2131820545;
        public static int click_soft = 2131820546;
    }
}
