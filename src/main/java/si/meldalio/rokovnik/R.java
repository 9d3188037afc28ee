package si.meldalio.rokovnik;

public final class R {
    // Type 0x0d, not 0x01: aapt (the build's packager) always gives type 0x01 to attr.
    public static final class array {
        public static final int last_name_prefixes = 0x7f0d0000;
        public static final int name_conjunctions = 0x7f0d0001;
        public static final int name_prefixes = 0x7f0d0002;
        public static final int name_suffixes = 0x7f0d0003;
        public static final int sync_intervals_values = 0x7f0d0004;
    }

    public static final class attr {
        public static final int coordinatorLayoutStyle = 0x7f020000;
        public static final int font = 0x7f020001;
        public static final int fontProviderAuthority = 0x7f020002;
        public static final int fontProviderCerts = 0x7f020003;
        public static final int fontProviderFetchStrategy = 0x7f020004;
        public static final int fontProviderFetchTimeout = 0x7f020005;
        public static final int fontProviderPackage = 0x7f020006;
        public static final int fontProviderQuery = 0x7f020007;
        public static final int fontStyle = 0x7f020008;
        public static final int fontWeight = 0x7f020009;
        public static final int keylines = 0x7f02000a;
        public static final int layout_anchor = 0x7f02000b;
        public static final int layout_anchorGravity = 0x7f02000c;
        public static final int layout_behavior = 0x7f02000d;
        public static final int layout_dodgeInsetEdges = 0x7f02000e;
        public static final int layout_insetEdge = 0x7f02000f;
        public static final int layout_keyline = 0x7f020010;
        public static final int statusBarBackground = 0x7f020011;
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 0x7f030000;
        public static final int config_contactImport = 0x7f030001;
        public static final int config_createUser = 0x7f030002;
        public static final int config_createUserBeforeLogin = 0x7f030003;
        public static final int config_liveFeatures = 0x7f030004;
        public static final int config_singleSignOn = 0x7f030005;
        public static final int config_syncAllAccounts = 0x7f030006;
        public static final int config_termsOfService = 0x7f030007;
    }

    public static final class color {
        public static final int button_disabled = 0x7f040000;
        public static final int button_disabled_outline = 0x7f040001;
        public static final int database_disabled_text = 0x7f040002;
        public static final int database_enabled_text = 0x7f040003;
        public static final int default_button_background = 0x7f040004;
        public static final int default_button_selected_background = 0x7f040005;
        public static final int default_button_text = 0x7f040006;
        public static final int default_dark_text = 0x7f040007;
        public static final int default_darkest_text = 0x7f040008;
        public static final int default_light_text = 0x7f040009;
        public static final int divider_line_color = 0x7f04000a;
        public static final int editor_edit_divider = 0x7f04000b;
        public static final int import_search_item_background = 0x7f04000c;
        public static final int import_search_item_text = 0x7f04000d;
        public static final int main_background = 0x7f04000e;
        public static final int negative_button_text = 0x7f04000f;
        public static final int notification_action_color_filter = 0x7f040010;
        public static final int notification_icon_bg_color = 0x7f040011;
        public static final int notification_material_background_media_default_color = 0x7f040012;
        public static final int primary_text_default_material_dark = 0x7f040013;
        public static final int ripple_material_light = 0x7f040014;
        public static final int secondary_text_default_material_dark = 0x7f040015;
        public static final int secondary_text_default_material_light = 0x7f040016;
        public static final int tab_text_active = 0x7f040017;
        public static final int tab_text_inactive = 0x7f040018;
        public static final int top_bar_center = 0x7f040019;
        public static final int top_bar_end = 0x7f04001a;
        public static final int top_bar_start = 0x7f04001b;
        public static final int transparent = 0x7f04001c;
    }

    public static final class dimen {
        public static final int account_name_height = 0x7f050000;
        public static final int compat_button_inset_horizontal_material = 0x7f050001;
        public static final int compat_button_inset_vertical_material = 0x7f050002;
        public static final int compat_button_padding_horizontal_material = 0x7f050003;
        public static final int compat_button_padding_vertical_material = 0x7f050004;
        public static final int compat_control_corner_material = 0x7f050005;
        public static final int contact_shortcut_frame_height = 0x7f050006;
        public static final int contact_shortcut_frame_width = 0x7f050007;
        public static final int editor_edit_photo_size = 0x7f050008;
        public static final int notification_action_icon_size = 0x7f050009;
        public static final int notification_action_text_size = 0x7f05000a;
        public static final int notification_big_circle_margin = 0x7f05000b;
        public static final int notification_content_margin_start = 0x7f05000c;
        public static final int notification_large_icon_height = 0x7f05000d;
        public static final int notification_large_icon_width = 0x7f05000e;
        public static final int notification_main_column_padding_top = 0x7f05000f;
        public static final int notification_media_narrow_margin = 0x7f050010;
        public static final int notification_right_icon_size = 0x7f050011;
        public static final int notification_right_side_padding_top = 0x7f050012;
        public static final int notification_small_icon_background_padding = 0x7f050013;
        public static final int notification_small_icon_size_as_large = 0x7f050014;
        public static final int notification_subtext_size = 0x7f050015;
        public static final int notification_top_pad = 0x7f050016;
        public static final int notification_top_pad_large_text = 0x7f050017;
        public static final int quickcontact_shadow_horiz = 0x7f050018;
        public static final int quickcontact_shadow_touch = 0x7f050019;
        public static final int quickcontact_shadow_vert = 0x7f05001a;
        public static final int tab_height = 0x7f05001b;
    }

    public static final class drawable {
        public static final int app_background = 0x7f060000;
        public static final int app_bar = 0x7f060001;
        public static final int app_button_default = 0x7f060002;
        public static final int app_button_negative = 0x7f060003;
        public static final int app_button_pressed = 0x7f060004;
        public static final int app_button_standard = 0x7f060005;
        public static final int app_card = 0x7f060006;
        public static final int app_card_background = 0x7f060007;
        public static final int app_checkable_checkbox = 0x7f060008;
        public static final int app_checkbox = 0x7f060009;
        public static final int app_checkbox_checked = 0x7f06000a;
        public static final int app_divider = 0x7f06000b;
        public static final int app_frame_background = 0x7f06000c;
        public static final int app_icon = 0x7f06000d;
        public static final int app_icon_launcher = 0x7f06000e;
        public static final int app_icon_small = 0x7f06000f;
        public static final int app_name = 0x7f060010;
        public static final int app_radiobutton = 0x7f060011;
        public static final int app_radiobutton_on = 0x7f060012;
        public static final int app_selectable_radiobutton = 0x7f060013;
        public static final int app_tab = 0x7f060014;
        public static final int app_tab_text = 0x7f060015;
        public static final int app_text_logo_black = 0x7f060016;
        public static final int app_text_logo_white = 0x7f060017;
        public static final int app_top_bar_background = 0x7f060018;
        public static final int app_wave = 0x7f060019;
        public static final int editor_google_btn_circle = 0x7f06001a;
        public static final int editor_google_btn_circle_disable = 0x7f06001b;
        public static final int editor_google_btn_circle_disable_focused = 0x7f06001c;
        public static final int editor_google_btn_circle_normal = 0x7f06001d;
        public static final int editor_google_btn_circle_pressed = 0x7f06001e;
        public static final int editor_google_btn_circle_selected = 0x7f06001f;
        public static final int editor_google_btn_contact_picture = 0x7f060020;
        public static final int editor_google_contact_picture_border_highlight = 0x7f060021;
        public static final int editor_google_contact_picture_border_in_list = 0x7f060022;
        public static final int editor_google_contact_picture_border_normal = 0x7f060023;
        public static final int editor_google_contact_picture_border_pressed = 0x7f060024;
        public static final int editor_google_ic_btn_round_minus = 0x7f060025;
        public static final int editor_google_ic_btn_round_more = 0x7f060026;
        public static final int editor_google_ic_btn_round_plus = 0x7f060027;
        public static final int editor_google_ic_menu_add_picture = 0x7f060028;
        public static final int editor_icon = 0x7f060029;
        public static final int ic_launcher_background = 0x7f06002a;
        public static final int ic_launcher_foreground = 0x7f06002b;
        public static final int message_icon = 0x7f06002c;
        public static final int notification_action_background = 0x7f06002d;
        public static final int notification_bg = 0x7f06002e;
        public static final int notification_bg_low = 0x7f06002f;
        public static final int notification_bg_low_normal = 0x7f060030;
        public static final int notification_bg_low_pressed = 0x7f060031;
        public static final int notification_bg_normal = 0x7f060032;
        public static final int notification_bg_normal_pressed = 0x7f060033;
        public static final int notification_icon = 0x7f060034;
        public static final int notification_icon_background = 0x7f060035;
        public static final int notification_template_icon_bg = 0x7f060036;
        public static final int notification_template_icon_low_bg = 0x7f060037;
        public static final int notification_tile_bg = 0x7f060038;
        public static final int notify_panel_notification_icon_bg = 0x7f060039;
        public static final int stat_notify_sms = 0x7f06003a;
        public static final int sync_ux_statusbar_icon = 0x7f06003b;
    }

    public static final class id {
        public static final int ScrollView01 = 0x7f070000;
        public static final int account_name = 0x7f070001;
        public static final int account_type = 0x7f070002;
        public static final int action0 = 0x7f070003;
        public static final int action_container = 0x7f070004;
        public static final int action_divider = 0x7f070005;
        public static final int action_image = 0x7f070006;
        public static final int action_text = 0x7f070007;
        public static final int actions = 0x7f070008;
        public static final int all = 0x7f070009;
        public static final int async = 0x7f07000a;
        public static final int blocking = 0x7f07000b;
        public static final int bottom = 0x7f07000c;
        public static final int btn_discard = 0x7f07000d;
        public static final int btn_done = 0x7f07000e;
        public static final int cancel_action = 0x7f07000f;
        public static final int captcha_image = 0x7f070010;
        public static final int center = 0x7f070011;
        public static final int center_horizontal = 0x7f070012;
        public static final int center_vertical = 0x7f070013;
        public static final int checkbox = 0x7f070014;
        public static final int checkbox_text_main = 0x7f070015;
        public static final int chronometer = 0x7f070016;
        public static final int clip_horizontal = 0x7f070017;
        public static final int clip_vertical = 0x7f070018;
        public static final int contact_items = 0x7f070019;
        public static final int databases = 0x7f07001a;
        public static final int description = 0x7f07001b;
        public static final int edit_captcha = 0x7f07001c;
        public static final int edit_delete = 0x7f07001d;
        public static final int edit_fields = 0x7f07001e;
        public static final int edit_label = 0x7f07001f;
        public static final int edit_more = 0x7f070020;
        public static final int edit_password = 0x7f070021;
        public static final int edit_phonenumber = 0x7f070022;
        public static final int edit_photo = 0x7f070023;
        public static final int edit_username = 0x7f070024;
        public static final int end = 0x7f070025;
        public static final int end_padder = 0x7f070026;
        public static final int fill = 0x7f070027;
        public static final int fill_horizontal = 0x7f070028;
        public static final int fill_vertical = 0x7f070029;
        public static final int forever = 0x7f07002a;
        public static final int fragment_container = 0x7f07002b;
        public static final int head_secondary_divider = 0x7f07002c;
        public static final int header = 0x7f07002d;
        public static final int header_account_name = 0x7f07002e;
        public static final int header_account_type = 0x7f07002f;
        public static final int header_color_bar = 0x7f070030;
        public static final int header_icon = 0x7f070031;
        public static final int icon = 0x7f070032;
        public static final int icon_group = 0x7f070033;
        public static final int info = 0x7f070034;
        public static final int italic = 0x7f070035;
        public static final int kind_editors = 0x7f070036;
        public static final int kind_header = 0x7f070037;
        public static final int kind_plus_sign = 0x7f070038;
        public static final int kind_title = 0x7f070039;
        public static final int last_sync = 0x7f07003a;
        public static final int last_sync_title = 0x7f07003b;
        public static final int layout = 0x7f07003c;
        public static final int layout_root = 0x7f07003d;
        public static final int left = 0x7f07003e;
        public static final int line1 = 0x7f07003f;
        public static final int line3 = 0x7f070040;
        public static final int login_button = 0x7f070041;
        public static final int logo_image = 0x7f070042;
        public static final int main_contact_editor = 0x7f070043;
        public static final int maintext = 0x7f070044;
        public static final int media_actions = 0x7f070045;
        public static final int none = 0x7f070046;
        public static final int normal = 0x7f070047;
        public static final int notification_background = 0x7f070048;
        public static final int notification_main_column = 0x7f070049;
        public static final int notification_main_column_container = 0x7f07004a;
        public static final int ok_button = 0x7f07004b;
        public static final int progress_bar = 0x7f07004c;
        public static final int radio_auto = 0x7f07004d;
        public static final int radio_manual = 0x7f07004e;
        public static final int radiobutton = 0x7f07004f;
        public static final int read_only_name = 0x7f070050;
        public static final int register_button = 0x7f070051;
        public static final int right = 0x7f070052;
        public static final int right_icon = 0x7f070053;
        public static final int right_side = 0x7f070054;
        public static final int row = 0x7f070055;
        public static final int scrollLayout = 0x7f070056;
        public static final int sect_general = 0x7f070057;
        public static final int sms_hint = 0x7f070058;
        public static final int start = 0x7f070059;
        public static final int status = 0x7f07005a;
        public static final int status_bar_latest_event_content = 0x7f07005b;
        public static final int stub_photo = 0x7f07005c;
        public static final int subtext = 0x7f07005d;
        public static final int sync_button = 0x7f07005e;
        public static final int sync_status = 0x7f07005f;
        public static final int sync_status_title = 0x7f070060;
        public static final int tab_settings = 0x7f070061;
        public static final int tab_sync = 0x7f070062;
        public static final int table = 0x7f070063;
        public static final int tag_transition_group = 0x7f070064;
        public static final int text = 0x7f070065;
        public static final int text2 = 0x7f070066;
        public static final int time = 0x7f070067;
        public static final int title = 0x7f070068;
        public static final int toast_message = 0x7f070069;
        public static final int top = 0x7f07006a;
        public static final int top_spacer = 0x7f07006b;
        public static final int uninstall_button = 0x7f07006c;
        public static final int use_button = 0x7f07006d;
    }

    public static final class integer {
        public static final int cancel_button_image_alpha = 0x7f080000;
        public static final int status_bar_notification_info_maxnum = 0x7f080001;
    }

    public static final class layout {
        public static final int app_activity_create = 0x7f090000;
        public static final int app_activity_empty = 0x7f090001;
        public static final int app_activity_login = 0x7f090002;
        public static final int app_activity_main = 0x7f090003;
        public static final int app_activity_remove_mobical = 0x7f090004;
        public static final int app_activity_start = 0x7f090005;
        public static final int app_database_setting = 0x7f090006;
        public static final int app_database_syncitem = 0x7f090007;
        public static final int app_dialog_rest = 0x7f090008;
        public static final int app_search_result_item = 0x7f090009;
        public static final int app_whitebox_backup_service = 0x7f09000a;
        public static final int app_whitebox_backup_settings = 0x7f09000b;
        public static final int editor_contact_arbitrator_activity = 0x7f09000c;
        public static final int editor_edit_contact_activity = 0x7f09000d;
        public static final int editor_edit_contact_main_view = 0x7f09000e;
        public static final int editor_item_editor_field = 0x7f09000f;
        public static final int editor_item_generic_editor = 0x7f090010;
        public static final int editor_item_kind_section = 0x7f090011;
        public static final int editor_item_photo_editor = 0x7f090012;
        public static final int editor_mime_section = 0x7f090013;
        public static final int editor_pick_contact_dialog = 0x7f090014;
        public static final int editor_pick_contact_item = 0x7f090015;
        public static final int notification_action = 0x7f090016;
        public static final int notification_action_tombstone = 0x7f090017;
        public static final int notification_media_action = 0x7f090018;
        public static final int notification_media_cancel_action = 0x7f090019;
        public static final int notification_template_big_media = 0x7f09001a;
        public static final int notification_template_big_media_custom = 0x7f09001b;
        public static final int notification_template_big_media_narrow = 0x7f09001c;
        public static final int notification_template_big_media_narrow_custom = 0x7f09001d;
        public static final int notification_template_custom_big = 0x7f09001e;
        public static final int notification_template_icon_group = 0x7f09001f;
        public static final int notification_template_lines_media = 0x7f090020;
        public static final int notification_template_media = 0x7f090021;
        public static final int notification_template_media_custom = 0x7f090022;
        public static final int notification_template_part_chronometer = 0x7f090023;
        public static final int notification_template_part_time = 0x7f090024;
        public static final int sync_ux_toast_view = 0x7f090025;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f0a0000;
        public static final int ic_launcher_round = 0x7f0a0001;
    }

    public static final class string {
        public static final int accountmanager_contacts_header = 0x7f0b0000;
        public static final int accountmanager_contacts_summary = 0x7f0b0001;
        public static final int accountmanager_contacts_title = 0x7f0b0002;
        public static final int accountmanager_name = 0x7f0b0003;
        public static final int alert_dialog_cancel = 0x7f0b0004;
        public static final int alert_dialog_ok = 0x7f0b0005;
        public static final int alert_dialog_yes = 0x7f0b0006;
        public static final int app_backup_button_cancel = 0x7f0b0007;
        public static final int app_backup_button_start = 0x7f0b0008;
        public static final int app_backup_error_no_databases = 0x7f0b0009;
        public static final int app_backup_error_not_ready = 0x7f0b000a;
        public static final int app_backup_error_startup_generic = 0x7f0b000b;
        public static final int app_backup_service_box_header = 0x7f0b000c;
        public static final int app_backup_settings_automatic = 0x7f0b000d;
        public static final int app_backup_settings_box_header = 0x7f0b000e;
        public static final int app_backup_settings_info = 0x7f0b000f;
        public static final int app_backup_settings_manual = 0x7f0b0010;
        public static final int app_backup_status_box_activities = 0x7f0b0011;
        public static final int app_backup_status_box_contacts = 0x7f0b0012;
        public static final int app_backup_status_box_lastsync = 0x7f0b0013;
        public static final int app_backup_status_box_lastsync_neversynced = 0x7f0b0014;
        public static final int app_backup_status_box_live_connect = 0x7f0b0015;
        public static final int app_backup_status_box_live_disconnect = 0x7f0b0016;
        public static final int app_backup_status_box_result_cancelled = 0x7f0b0017;
        public static final int app_backup_status_box_result_failed = 0x7f0b0018;
        public static final int app_backup_status_box_result_ok = 0x7f0b0019;
        public static final int app_backup_status_box_start_backup = 0x7f0b001a;
        public static final int app_backup_status_box_status = 0x7f0b001b;
        public static final int app_backup_status_box_synchronizing = 0x7f0b001c;
        public static final int app_c_melterel = 0x7f0b001d;
        public static final int app_create_already_have_button = 0x7f0b001e;
        public static final int app_create_captcha_generate = 0x7f0b001f;
        public static final int app_create_captcha_help = 0x7f0b0020;
        public static final int app_create_captcha_hint = 0x7f0b0021;
        public static final int app_create_captcha_title = 0x7f0b0022;
        public static final int app_create_creating_user = 0x7f0b0023;
        public static final int app_create_error_captcha = 0x7f0b0024;
        public static final int app_create_error_not_available = 0x7f0b0025;
        public static final int app_create_error_username_taken = 0x7f0b0026;
        public static final int app_create_getting_captcha = 0x7f0b0027;
        public static final int app_create_invalid_captcha = 0x7f0b0028;
        public static final int app_create_invalid_phone = 0x7f0b0029;
        public static final int app_create_invalid_username = 0x7f0b002a;
        public static final int app_create_phone_help = 0x7f0b002b;
        public static final int app_create_phone_hint = 0x7f0b002c;
        public static final int app_create_phone_title = 0x7f0b002d;
        public static final int app_create_register_button = 0x7f0b002e;
        public static final int app_create_successful = 0x7f0b002f;
        public static final int app_create_username_hint = 0x7f0b0030;
        public static final int app_create_username_title = 0x7f0b0031;
        public static final int app_import_button = 0x7f0b0032;
        public static final int app_import_description = 0x7f0b0033;
        public static final int app_import_header = 0x7f0b0034;
        public static final int app_import_importing = 0x7f0b0035;
        public static final int app_import_initial_desc = 0x7f0b0036;
        public static final int app_import_initial_header = 0x7f0b0037;
        public static final int app_import_no_contacts_found = 0x7f0b0038;
        public static final int app_import_nothing_to_import = 0x7f0b0039;
        public static final int app_import_searching = 0x7f0b003a;
        public static final int app_import_setting_up = 0x7f0b003b;
        public static final int app_import_start_search = 0x7f0b003c;
        public static final int app_import_tip = 0x7f0b003d;
        public static final int app_import_warning_header = 0x7f0b003e;
        public static final int app_import_warning_message = 0x7f0b003f;
        public static final int app_import_were_imported = 0x7f0b0040;
        public static final int app_logging_in = 0x7f0b0041;
        public static final int app_login = 0x7f0b0042;
        public static final int app_login_check_networksettings = 0x7f0b0043;
        public static final int app_login_error_no_connection = 0x7f0b0044;
        public static final int app_login_error_wrong_credentials = 0x7f0b0045;
        public static final int app_login_sms_help = 0x7f0b0046;
        public static final int app_login_wrong_sim = 0x7f0b0047;
        public static final int app_name = 0x7f0b0048;
        public static final int app_name_r = 0x7f0b0049;
        public static final int app_password = 0x7f0b004a;
        public static final int app_remove_ok_button = 0x7f0b004b;
        public static final int app_remove_text = 0x7f0b004c;
        public static final int app_remove_title = 0x7f0b004d;
        public static final int app_remove_uninstall_button = 0x7f0b004e;
        public static final int app_saving = 0x7f0b004f;
        public static final int app_start_login_button = 0x7f0b0050;
        public static final int app_start_login_or_register = 0x7f0b0051;
        public static final int app_start_register_button = 0x7f0b0052;
        public static final int app_start_welcome = 0x7f0b0053;
        public static final int app_tab_service = 0x7f0b0054;
        public static final int app_tab_settings = 0x7f0b0055;
        public static final int app_terms_of_service = 0x7f0b0056;
        public static final int app_terms_of_service_accept = 0x7f0b0057;
        public static final int app_terms_of_service_decline = 0x7f0b0058;
        public static final int app_terms_of_service_header = 0x7f0b0059;
        public static final int app_username = 0x7f0b005a;
        public static final int app_www = 0x7f0b005b;
        public static final int bookmarks_description = 0x7f0b005c;
        public static final int bookmarks_name = 0x7f0b005d;
        public static final int calendar_description = 0x7f0b005e;
        public static final int calendar_name = 0x7f0b005f;
        public static final int contacts_description = 0x7f0b0060;
        public static final int contacts_name = 0x7f0b0061;
        public static final int devInfDeviceType = 0x7f0b0062;
        public static final int devInfFirmwareVersion = 0x7f0b0063;
        public static final int devInfHardwareVersion = 0x7f0b0064;
        public static final int devInfManufacturer = 0x7f0b0065;
        public static final int devInfModel = 0x7f0b0066;
        public static final int devInfOEM = 0x7f0b0067;
        public static final int devInfSoftwareVersion = 0x7f0b0068;
        public static final int devInfUserAgent = 0x7f0b0069;
        public static final int edit_activity_name = 0x7f0b006a;
        public static final int editor_add_contact_select_type_dialog_header = 0x7f0b006b;
        public static final int editor_add_contact_select_type_dialog_message = 0x7f0b006c;
        public static final int editor_add_contact_select_type_dialog_option_mobical = 0x7f0b006d;
        public static final int editor_add_contact_select_type_dialog_option_other = 0x7f0b006e;
        public static final int editor_arbitrator_edit_which_account = 0x7f0b006f;
        public static final int editor_attachToContact = 0x7f0b0070;
        public static final int editor_cannot_save_without_name = 0x7f0b0071;
        public static final int editor_changePicture = 0x7f0b0072;
        public static final int editor_changes_saved_toast = 0x7f0b0073;
        public static final int editor_edit_more = 0x7f0b0074;
        public static final int editor_header_contact_type = 0x7f0b0075;
        public static final int editor_header_from_account = 0x7f0b0076;
        public static final int editor_hint_email = 0x7f0b0077;
        public static final int editor_hint_first_name = 0x7f0b0078;
        public static final int editor_hint_last_name = 0x7f0b0079;
        public static final int editor_hint_middle_name = 0x7f0b007a;
        public static final int editor_hint_org_company = 0x7f0b007b;
        public static final int editor_hint_org_job = 0x7f0b007c;
        public static final int editor_hint_org_title = 0x7f0b007d;
        public static final int editor_hint_phone = 0x7f0b007e;
        public static final int editor_hint_postal_city = 0x7f0b007f;
        public static final int editor_hint_postal_country = 0x7f0b0080;
        public static final int editor_hint_postal_neighborhood = 0x7f0b0081;
        public static final int editor_hint_postal_pobox = 0x7f0b0082;
        public static final int editor_hint_postal_postcode = 0x7f0b0083;
        public static final int editor_hint_postal_region = 0x7f0b0084;
        public static final int editor_hint_postal_street = 0x7f0b0085;
        public static final int editor_hint_prefix = 0x7f0b0086;
        public static final int editor_hint_suffix = 0x7f0b0087;
        public static final int editor_menu_doNotSave = 0x7f0b0088;
        public static final int editor_menu_done = 0x7f0b0089;
        public static final int editor_mime_title_default = 0x7f0b008a;
        public static final int editor_mime_title_email = 0x7f0b008b;
        public static final int editor_mime_title_nickname = 0x7f0b008c;
        public static final int editor_mime_title_notes = 0x7f0b008d;
        public static final int editor_mime_title_organization = 0x7f0b008e;
        public static final int editor_mime_title_phone = 0x7f0b008f;
        public static final int editor_mime_title_postal = 0x7f0b0090;
        public static final int editor_mime_title_website = 0x7f0b0091;
        public static final int editor_name = 0x7f0b0092;
        public static final int editor_no_changes_saved_toast = 0x7f0b0093;
        public static final int editor_photoPickerNotFoundText = 0x7f0b0094;
        public static final int editor_removePicture = 0x7f0b0095;
        public static final int editor_select_type_label = 0x7f0b0096;
        public static final int insert_activity_name = 0x7f0b0097;
        public static final int notification_channel_alerts = 0x7f0b0098;
        public static final int notification_content_title = 0x7f0b0099;
        public static final int notification_ticker_text = 0x7f0b009a;
        public static final int permissions_required_notification_text = 0x7f0b009b;
        public static final int permissions_required_notification_title = 0x7f0b009c;
        public static final int permissions_required_text = 0x7f0b009d;
        public static final int permissions_required_title = 0x7f0b009e;
        public static final int restURL = 0x7f0b009f;
        public static final int rest_update_checking_for_new_version_text = 0x7f0b00a0;
        public static final int rest_update_no_newer_found_text = 0x7f0b00a1;
        public static final int rest_update_notification_description_text = 0x7f0b00a2;
        public static final int rest_update_notification_scroll_text = 0x7f0b00a3;
        public static final int rest_update_notification_title_text = 0x7f0b00a4;
        public static final int service_name_authenticator = 0x7f0b00a5;
        public static final int service_name_bookmark_data = 0x7f0b00a6;
        public static final int service_name_bookmark_sync = 0x7f0b00a7;
        public static final int service_name_calendar_data = 0x7f0b00a8;
        public static final int service_name_calendar_sync = 0x7f0b00a9;
        public static final int service_name_contact_data = 0x7f0b00aa;
        public static final int service_name_contact_sync = 0x7f0b00ab;
        public static final int service_name_maintenance = 0x7f0b00ac;
        public static final int service_name_sms_data = 0x7f0b00ad;
        public static final int service_name_sms_sync = 0x7f0b00ae;
        public static final int service_name_sync = 0x7f0b00af;
        public static final int sms_description = 0x7f0b00b0;
        public static final int sms_name = 0x7f0b00b1;
        public static final int status_bar_notification_info_overflow = 0x7f0b00b2;
        public static final int sync_event_data_store_error_title = 0x7f0b00b3;
        public static final int sync_event_data_store_failed = 0x7f0b00b4;
        public static final int sync_event_data_store_more = 0x7f0b00b5;
        public static final int sync_event_http_error = 0x7f0b00b6;
        public static final int sync_event_http_error_friendly = 0x7f0b00b7;
        public static final int sync_event_message_title = 0x7f0b00b8;
        public static final int sync_event_session_bad_response = 0x7f0b00b9;
        public static final int sync_event_session_bad_response_friendly = 0x7f0b00ba;
        public static final int sync_event_session_error_title = 0x7f0b00bb;
        public static final int sync_event_session_failed = 0x7f0b00bc;
        public static final int sync_event_session_no_databases = 0x7f0b00bd;
        public static final int sync_event_session_no_databases_alive = 0x7f0b00be;
        public static final int sync_event_session_no_databases_friendly = 0x7f0b00bf;
        public static final int sync_event_session_sqlite_failed = 0x7f0b00c0;
        public static final int sync_event_session_sqlite_full = 0x7f0b00c1;
        public static final int sync_event_session_sqlite_full_friendly = 0x7f0b00c2;
        public static final int sync_event_syncml_error = 0x7f0b00c3;
        public static final int sync_event_syncml_error_friendly = 0x7f0b00c4;
        public static final int sync_event_transport_bad_serveruri = 0x7f0b00c5;
        public static final int sync_event_transport_bad_serveruri_friendly = 0x7f0b00c6;
        public static final int sync_event_transport_error_title = 0x7f0b00c7;
        public static final int sync_event_transport_failed = 0x7f0b00c8;
        public static final int sync_event_transport_failed_friendly = 0x7f0b00c9;
        public static final int sync_event_transport_no_network = 0x7f0b00ca;
        public static final int sync_event_transport_no_network_friendly = 0x7f0b00cb;
        public static final int sync_event_transport_unknown_host = 0x7f0b00cc;
        public static final int sync_event_transport_unknown_host_friendly = 0x7f0b00cd;
        public static final int sync_event_unknown_data_store_error_title = 0x7f0b00ce;
        public static final int sync_foreground_notification_message = 0x7f0b00cf;
        public static final int sync_foreground_notification_title = 0x7f0b00d0;
        public static final int sync_persistent_error = 0x7f0b00d1;
        public static final int sync_please_wait = 0x7f0b00d2;
    }

    public static final class style {
        public static final int DefaultButtonStyle = 0x7f0c0000;
        public static final int LargeTextStyle = 0x7f0c0001;
        public static final int MediumTextStyle = 0x7f0c0002;
        public static final int NegativeButtonStyle = 0x7f0c0003;
        public static final int SmallTextStyle = 0x7f0c0004;
        public static final int SmallTextStyleSoft = 0x7f0c0005;
        public static final int TextAppearance_Compat_Notification = 0x7f0c0006;
        public static final int TextAppearance_Compat_Notification_Info = 0x7f0c0007;
        public static final int TextAppearance_Compat_Notification_Info_Media = 0x7f0c0008;
        public static final int TextAppearance_Compat_Notification_Line2 = 0x7f0c0009;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 0x7f0c000a;
        public static final int TextAppearance_Compat_Notification_Media = 0x7f0c000b;
        public static final int TextAppearance_Compat_Notification_Time = 0x7f0c000c;
        public static final int TextAppearance_Compat_Notification_Time_Media = 0x7f0c000d;
        public static final int TextAppearance_Compat_Notification_Title = 0x7f0c000e;
        public static final int TextAppearance_Compat_Notification_Title_Media = 0x7f0c000f;
        public static final int WhiteBoxInfoTextStyle = 0x7f0c0010;
        public static final int WhiteBoxTextStyle = 0x7f0c0011;
        public static final int Widget_Compat_NotificationActionContainer = 0x7f0c0012;
        public static final int Widget_Compat_NotificationActionText = 0x7f0c0013;
        public static final int Widget_Support_CoordinatorLayout = 0x7f0c0014;
        public static final int editor_MinusButton = 0x7f0c0015;
        public static final int editor_MoreButton = 0x7f0c0016;
        public static final int editor_PlusButton = 0x7f0c0017;
    }

    public static final class styleable {
        public static final int[] CoordinatorLayout = { 2130837514, 2130837521 };

        public static final int[] CoordinatorLayout_Layout = { 16842931, 2130837515, 2130837516, 2130837517, 2130837518, 2130837519,
                2130837520 };

        public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;

        public static final int CoordinatorLayout_Layout_layout_anchor = 1;

        public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;

        public static final int CoordinatorLayout_Layout_layout_behavior = 3;

        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;

        public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;

        public static final int CoordinatorLayout_Layout_layout_keyline = 6;

        public static final int CoordinatorLayout_keylines = 0;

        public static final int CoordinatorLayout_statusBarBackground = 1;

        public static final int FontFamilyFont_android_font = 0;

        public static final int FontFamilyFont_android_fontStyle = 2;

        public static final int FontFamilyFont_android_fontWeight = 1;

        public static final int FontFamilyFont_font = 3;

        public static final int FontFamilyFont_fontStyle = 4;

        public static final int FontFamilyFont_fontWeight = 5;

        public static final int[] FontFamily = { 2130837506, 2130837507, 2130837508, 2130837509, 2130837510, 2130837511 };

        public static final int FontFamily_fontProviderAuthority = 0;

        public static final int FontFamily_fontProviderCerts = 1;

        public static final int FontFamily_fontProviderFetchStrategy = 2;

        public static final int FontFamily_fontProviderFetchTimeout = 3;

        public static final int FontFamily_fontProviderPackage = 4;

        public static final int FontFamily_fontProviderQuery = 5;

        public static final int[] FontFamilyFont = { 16844082, 16844083, 16844095, 2130837505, 2130837512, 2130837513 };

    }

    public static final class xml {
        public static final int account_preferences = 0x7f0e0000;
        public static final int authenticator = 0x7f0e0001;
        public static final int contacts = 0x7f0e0002;
        public static final int idataservice_bookmarks = 0x7f0e0003;
        public static final int idataservice_calendar = 0x7f0e0004;
        public static final int idataservice_contacts = 0x7f0e0005;
        public static final int idataservice_sms = 0x7f0e0006;
        public static final int syncadapter_bookmarks = 0x7f0e0007;
        public static final int syncadapter_calendar = 0x7f0e0008;
        public static final int syncadapter_contacts = 0x7f0e0009;
        public static final int syncadapter_sms = 0x7f0e000a;
    }
}
