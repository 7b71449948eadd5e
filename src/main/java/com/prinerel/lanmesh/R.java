package com.prinerel.lanmesh;

/**
 * Auto-generated resource map.
 */
public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int accent = 0x7f050019;

        public static int accent_dim = 0x7f05001a;

        public static int bg = 0x7f050023;

        public static int black = 0x7f050024;

        public static int danger = 0x7f05002d;

        public static int glass = 0x7f050036;

        public static int glass_night = 0x7f050037;

        public static int nav_text = 0x7f050046;

        public static int on_accent = 0x7f050049;

        public static int panel = 0x7f05004a;

        public static int panel_hi = 0x7f05004b;

        public static int scrim = 0x7f050056;

        public static int segment_text = 0x7f05005b;

        public static int shadow = 0x7f05005c;

        public static int stroke = 0x7f05005d;

        public static int stroke_strong = 0x7f05005e;

        public static int text = 0x7f050065;

        public static int text_dim = 0x7f050066;

        public static int text_faint = 0x7f050067;

        public static int warn = 0x7f05006a;

        public static int white = 0x7f05006b;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_btn_ghost = 0x7f07004f;

        public static int bg_btn_primary = 0x7f070050;

        public static int bg_bubble_in = 0x7f070051;

        public static int bg_bubble_out = 0x7f070052;

        public static int bg_card_row = 0x7f070053;

        public static int bg_circle_ghost = 0x7f070054;

        public static int bg_dot_accent = 0x7f070055;

        public static int bg_dot_off = 0x7f070056;

        public static int bg_input = 0x7f070057;

        public static int bg_nav = 0x7f070058;

        public static int bg_nav_active = 0x7f070059;

        public static int bg_panel = 0x7f07005a;

        public static int bg_panel_hi = 0x7f07005b;

        public static int bg_peer_card = 0x7f07005c;

        public static int bg_pill = 0x7f07005d;

        public static int bg_progress = 0x7f07005e;

        public static int bg_seg_slider = 0x7f07005f;

        public static int bg_segment = 0x7f070060;

        public static int bg_segment_active = 0x7f070061;

        public static int bg_sheet = 0x7f070062;

        public static int bg_toggle_off = 0x7f070063;

        public static int bg_toggle_on = 0x7f070064;

        public static int ic_nav_lan = 0x7f07006d;

        public static int ic_nav_p2p = 0x7f07006e;

        public static int ic_nav_settings = 0x7f07006f;

        public static int ic_pause = 0x7f070070;

        public static int ic_play = 0x7f070071;

        public static int ic_stat_notify = 0x7f070072;
    }

    public static final class id {
        private id() {}

        public static int btn_back = 0x7f080041;

        public static int btn_chat_menu = 0x7f080042;

        public static int btn_copy_diag = 0x7f080043;

        public static int btn_manual = 0x7f080044;

        public static int btn_more = 0x7f080045;

        public static int btn_nickname = 0x7f080046;

        public static int btn_open_web = 0x7f080047;

        public static int btn_p2p_answer = 0x7f080048;

        public static int btn_p2p_clear_log = 0x7f080049;

        public static int btn_p2p_close = 0x7f08004a;

        public static int btn_p2p_join = 0x7f08004b;

        public static int btn_p2p_offer = 0x7f08004c;

        public static int btn_p2p_retry = 0x7f08004d;

        public static int btn_p2p_send = 0x7f08004e;

        public static int btn_p2p_show_code = 0x7f08004f;

        public static int btn_refresh_peers = 0x7f080050;

        public static int btn_send = 0x7f080051;

        public static int btn_web_toggle = 0x7f080052;

        public static int chat_root = 0x7f080056;

        public static int dlg_file_cancel = 0x7f080063;

        public static int dlg_file_delete = 0x7f080064;

        public static int dlg_file_locate = 0x7f080065;

        public static int dlg_file_name = 0x7f080066;

        public static int dlg_file_open = 0x7f080067;

        public static int dlg_file_path = 0x7f080068;

        public static int dlg_input = 0x7f080069;

        public static int dlg_message = 0x7f08006a;

        public static int dlg_primary = 0x7f08006b;

        public static int dlg_secondary = 0x7f08006c;

        public static int dlg_sig_close = 0x7f08006d;

        public static int dlg_sig_code = 0x7f08006e;

        public static int dlg_sig_copy = 0x7f08006f;

        public static int dlg_sig_hint = 0x7f080070;

        public static int dlg_sig_qr = 0x7f080071;

        public static int dlg_sig_title = 0x7f080072;

        public static int dlg_title = 0x7f080073;

        public static int et_input = 0x7f080076;

        public static int et_p2p_text = 0x7f080077;

        public static int iv_nav_lan = 0x7f080087;

        public static int iv_nav_p2p = 0x7f080088;

        public static int iv_nav_settings = 0x7f080089;

        public static int list_messages = 0x7f08008e;

        public static int list_peers = 0x7f08008f;

        public static int main_root = 0x7f080090;

        public static int msg_body = 0x7f080093;

        public static int msg_bubble = 0x7f080094;

        public static int msg_file_box = 0x7f080095;

        public static int msg_file_info = 0x7f080096;

        public static int msg_file_name = 0x7f080097;

        public static int msg_file_status = 0x7f080098;

        public static int msg_meta = 0x7f080099;

        public static int msg_progress = 0x7f08009a;

        public static int msg_root = 0x7f08009b;

        public static int nav_container = 0x7f08009d;

        public static int nav_lan = 0x7f08009e;

        public static int nav_p2p = 0x7f08009f;

        public static int nav_settings = 0x7f0800a0;

        public static int nav_slider = 0x7f0800a1;

        public static int notif_icon = 0x7f0800a5;

        public static int notif_text = 0x7f0800a6;

        public static int notif_title = 0x7f0800a7;

        public static int p2p_send_bar = 0x7f0800ad;

        public static int page_lan = 0x7f0800ae;

        public static int page_p2p = 0x7f0800af;

        public static int page_row = 0x7f0800b0;

        public static int page_settings = 0x7f0800b1;

        public static int panel_pager = 0x7f0800b2;

        public static int row_app_settings = 0x7f0800b9;

        public static int row_auto_accept = 0x7f0800ba;

        public static int row_autostart_perm = 0x7f0800bb;

        public static int row_battery_opt = 0x7f0800bc;

        public static int row_clean_transfers = 0x7f0800bd;

        public static int row_clear_download = 0x7f0800be;

        public static int row_clear_web = 0x7f0800bf;

        public static int row_lan_main = 0x7f0800c0;

        public static int row_nav_manager = 0x7f0800c1;

        public static int row_nickname = 0x7f0800c2;

        public static int row_open_download = 0x7f0800c3;

        public static int row_save_tree = 0x7f0800c4;

        public static int seg_container = 0x7f0800d3;

        public static int seg_dark = 0x7f0800d4;

        public static int seg_follow = 0x7f0800d5;

        public static int seg_light = 0x7f0800d6;

        public static int seg_tabs = 0x7f0800d7;

        public static int seg_wrap = 0x7f0800d8;

        public static int sw_auto_accept = 0x7f0800e6;

        public static int sw_lan_main = 0x7f0800e7;

        public static int theme_slider = 0x7f0800fa;

        public static int tv_about = 0x7f080101;

        public static int tv_address = 0x7f080102;

        public static int tv_api = 0x7f080103;

        public static int tv_badge = 0x7f080104;

        public static int tv_battery_state = 0x7f080105;

        public static int tv_count = 0x7f080106;

        public static int tv_diag = 0x7f080107;

        public static int tv_dot = 0x7f080108;

        public static int tv_download_hint = 0x7f080109;

        public static int tv_empty = 0x7f08010a;

        public static int tv_lan_state = 0x7f08010b;

        public static int tv_name = 0x7f08010c;

        public static int tv_nav_lan = 0x7f08010d;

        public static int tv_nav_p2p = 0x7f08010e;

        public static int tv_nav_settings = 0x7f08010f;

        public static int tv_own_id = 0x7f080110;

        public static int tv_p2p_log = 0x7f080111;

        public static int tv_p2p_state = 0x7f080112;

        public static int tv_peer_name = 0x7f080113;

        public static int tv_save_tree = 0x7f080114;

        public static int tv_settings_nickname = 0x7f080115;

        public static int tv_short_id = 0x7f080116;

        public static int tv_status = 0x7f080117;

        public static int tv_sub = 0x7f080118;

        public static int tv_web_url = 0x7f080119;
    }

    public static final class layout {
        private layout() {}

        public static int activity_chat = 0x7f0b001c;

        public static int activity_main = 0x7f0b001d;

        public static int dialog_alert = 0x7f0b001f;

        public static int dialog_file = 0x7f0b0020;

        public static int dialog_signal = 0x7f0b0021;

        public static int item_message = 0x7f0b0022;

        public static int item_peer = 0x7f0b0023;

        public static int notification_service = 0x7f0b0026;

        public static int view_lan = 0x7f0b002f;

        public static int view_p2p = 0x7f0b0030;

        public static int view_settings = 0x7f0b0031;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class string {
        private string() {}

        public static int about = 0x7f0e001b;

        public static int address_label = 0x7f0e001c;

        public static int app_name = 0x7f0e001e;

        public static int appearance = 0x7f0e0020;

        public static int attach = 0x7f0e0021;

        public static int cancel = 0x7f0e0022;

        public static int chat_hint = 0x7f0e0023;

        public static int close = 0x7f0e0024;

        public static int confirm = 0x7f0e0025;

        public static int conn_connecting = 0x7f0e0026;

        public static int conn_direct = 0x7f0e0027;

        public static int conn_offline = 0x7f0e0028;

        public static int connect_failed = 0x7f0e0029;

        public static int connecting_to = 0x7f0e002a;

        public static int copy_diag = 0x7f0e002b;

        public static int devices_hint = 0x7f0e002d;

        public static int devices_title = 0x7f0e002e;

        public static int diag_copy = 0x7f0e002f;

        public static int diagnostics = 0x7f0e0030;

        public static int edit = 0x7f0e0031;

        public static int edit_nickname = 0x7f0e0032;

        public static int empty_devices = 0x7f0e0033;

        public static int file_cancelled = 0x7f0e0034;

        public static int file_done = 0x7f0e0035;

        public static int file_failed = 0x7f0e0036;

        public static int file_size_fmt = 0x7f0e0037;

        public static int file_verifying = 0x7f0e0038;

        public static int identity = 0x7f0e0039;

        public static int know = 0x7f0e003a;

        public static int lan_sub = 0x7f0e003b;

        public static int lan_title = 0x7f0e003c;

        public static int manual_add = 0x7f0e0046;

        public static int manual_add_short = 0x7f0e0047;

        public static int manual_hint = 0x7f0e0048;

        public static int manual_invalid = 0x7f0e0049;

        public static int manual_title = 0x7f0e004a;

        public static int msg_failed = 0x7f0e004b;

        public static int msg_sending = 0x7f0e004c;

        public static int nearby_count = 0x7f0e004d;

        public static int nickname_hint = 0x7f0e004e;

        public static int nickname_label = 0x7f0e004f;

        public static int nickname_title = 0x7f0e0050;

        public static int own_id_fmt = 0x7f0e0051;

        public static int own_id_name_fmt = 0x7f0e0052;

        public static int p2p_api_fmt = 0x7f0e0053;

        public static int p2p_checking = 0x7f0e0054;

        public static int p2p_entry = 0x7f0e0055;

        public static int p2p_low_version_msg = 0x7f0e0056;

        public static int p2p_low_version_title = 0x7f0e0057;

        public static int p2p_ok = 0x7f0e0058;

        public static int p2p_retry = 0x7f0e0059;

        public static int p2p_stage2_hint = 0x7f0e005a;

        public static int p2p_sub = 0x7f0e005b;

        public static int p2p_title = 0x7f0e005c;

        public static int p2p_unsupported = 0x7f0e005d;

        public static int p2p_unsupported_title = 0x7f0e005e;

        public static int pick_file = 0x7f0e005f;

        public static int pick_image = 0x7f0e0060;

        public static int reject = 0x7f0e0061;

        public static int retry = 0x7f0e0062;

        public static int save = 0x7f0e0063;

        public static int send = 0x7f0e0065;

        public static int service_channel_desc = 0x7f0e0066;

        public static int service_channel_name = 0x7f0e0067;

        public static int service_text = 0x7f0e0068;

        public static int service_title = 0x7f0e0069;

        public static int settings_sub = 0x7f0e006a;

        public static int settings_title = 0x7f0e006b;

        public static int short_id = 0x7f0e006c;

        public static int status_direct = 0x7f0e006e;

        public static int status_offline = 0x7f0e006f;

        public static int stop_transfer = 0x7f0e0070;

        public static int tab_lan = 0x7f0e0071;

        public static int tab_p2p = 0x7f0e0072;

        public static int tab_settings = 0x7f0e0073;

        public static int theme_dark = 0x7f0e0074;

        public static int theme_follow = 0x7f0e0075;

        public static int theme_light = 0x7f0e0076;

        public static int transfer_notif_done = 0x7f0e0077;

        public static int transfer_notif_text = 0x7f0e0078;

        public static int transfer_notif_title = 0x7f0e0079;

        public static int transfer_progress_fmt = 0x7f0e007a;

        public static int trust_allow = 0x7f0e007b;

        public static int trust_deny = 0x7f0e007c;

        public static int trust_msg = 0x7f0e007d;

        public static int trust_title = 0x7f0e007e;

        public static int unknown_peer = 0x7f0e007f;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f0f0005;

        public static int DarkDialogTheme = 0x7f0f00a2;

        public static int GhostButton = 0x7f0f00a3;

        public static int NavItem = 0x7f0f00a4;

        public static int PanelCard = 0x7f0f00a5;

        public static int PrimaryButton = 0x7f0f00b0;

        public static int ScanTheme = 0x7f0f00c2;

        public static int TextBody = 0x7f0f00fb;

        public static int TextCaption = 0x7f0f00fc;

        public static int TextDisplay = 0x7f0f00fd;

        public static int TextLabel = 0x7f0f00fe;

        public static int TextMono = 0x7f0f00ff;

        public static int TextTitle1 = 0x7f0f0100;

        public static int TextTitle2 = 0x7f0f0101;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 0x7f110000;
    }
}
