package game.syronor.activation;

public final class R {
    public static final class drawable {
        public static final int ic_launcher = 2131165282;
    }
    public static final class string {
        public static final int hello_world = 2131558429;
        public static final int ka_access_3g = 2131558430;
        public static final int ka_access_timed_out = 2131558431;
        public static final int ka_bracket_c = 2131558432;
        public static final int ka_bracket_d = 2131558433;
        public static final int ka_bracket_o = 2131558434;
        public static final int ka_buy_button = 2131558435;
        public static final int ka_cancel = 2131558436;
        public static final int ka_checking_license = 2131558437;
        public static final int ka_contacting_server = 2131558438;
        public static final int ka_different_device = 2131558439;
        public static final int ka_empty_error = 2131558440;
        public static final int ka_error = 2131558441;
        public static final int ka_failed = 2131558442;
        public static final int ka_failed_message = 2131558443;
        public static final int ka_failed_message2 = 2131558444;
        public static final int ka_failed_message3 = 2131558445;
        public static final int ka_invalid_cookie = 2131558446;
        public static final int ka_invalid_device = 2131558447;
        public static final int ka_syronor_web = 2131558448;
        public static final int ka_licensing = 2131558449;
        public static final int ka_licensing_title = 2131558450;
        public static final int ka_mail_button = 2131558451;
        public static final int ka_mailbody = 2131558452;
        public static final int ka_mailconfirm = 2131558453;
        public static final int ka_mailtitle = 2131558454;
        public static final int ka_not_purchased = 2131558455;
        public static final int ka_over_quota = 2131558456;
        public static final int ka_proceed = 2131558457;
        public static final int ka_quit_button = 2131558458;
        public static final int ka_server_error = 2131558459;
        public static final int ka_server_failure = 2131558460;
        public static final int ka_success = 2131558461;
        public static final int ka_success_dialog = 2131558462;
        public static final int ka_thanks_purchase = 2131558463;
        public static final int ka_thanks_title = 2131558464;
        public static final int ka_tstore_auth_error = 2131558465;
        public static final int ka_tstore_no_internet_error = 2131558466;
        public static final int ka_tstore_no_tstore_error = 2131558467;
        public static final int ka_tstore_unknown_error = 2131558468;
        public static final int ka_unknown_error = 2131558469;
        public static final int ka_unlicensed_dialog_body = 2131558470;
        public static final int ka_version = 2131558471;
        public static final int menu_settings = 2131558526;
        public static final int title_activity_tstore_activations = 2131558538;
    }
}
