package oracle.idm.mobile.authenticator;

/**
 * Holds the integer IDs of the string resources, one constant per name. Each value is a
 * compile-time constant, so javac copies the number into every class that reads it. If only this
 * file changes, classes compiled earlier keep the old numbers until they are rebuilt too. Because
 * they are constant expressions, the values can also serve as switch case labels.
 */
public final class R$string {
  /**
   * The private constructor keeps the class from being instantiated; it only groups the static
   * IDs.
   */
  private R$string() {
  }

  /**
   * The values follow the Android resource ID layout 0xPPTTEEEE: package byte, type byte, then a
   * 16-bit entry index. This first value, 2131820544, is 0x7F110000, so its entry index is 0.
   * Every later constant is one higher than the one above it, in alphabetical order of the names.
   * For example, about at 2131820583 sits at index 2131820583 - 2131820544 = 39. A value must
   * match the entry at that position in the compiled resource table. A mismatched number either
   * resolves to a different string or fails the lookup.
   */
  public static final int abc_action_bar_home_description = 2131820544;
  public static final int abc_action_bar_up_description = 2131820545;
  public static final int abc_action_menu_overflow_description = 2131820546;
  public static final int abc_action_mode_done = 2131820547;
  public static final int abc_activity_chooser_view_see_all = 2131820548;
  public static final int abc_activitychooserview_choose_application = 2131820549;
  public static final int abc_capital_off = 2131820550;
  public static final int abc_capital_on = 2131820551;
  public static final int abc_font_family_body_1_material = 2131820552;
  public static final int abc_font_family_body_2_material = 2131820553;
  public static final int abc_font_family_button_material = 2131820554;
  public static final int abc_font_family_caption_material = 2131820555;
  public static final int abc_font_family_display_1_material = 2131820556;
  public static final int abc_font_family_display_2_material = 2131820557;
  public static final int abc_font_family_display_3_material = 2131820558;
  public static final int abc_font_family_display_4_material = 2131820559;
  public static final int abc_font_family_headline_material = 2131820560;
  public static final int abc_font_family_menu_material = 2131820561;
  public static final int abc_font_family_subhead_material = 2131820562;
  public static final int abc_font_family_title_material = 2131820563;
  public static final int abc_menu_alt_shortcut_label = 2131820564;
  public static final int abc_menu_ctrl_shortcut_label = 2131820565;
  public static final int abc_menu_delete_shortcut_label = 2131820566;
  public static final int abc_menu_enter_shortcut_label = 2131820567;
  public static final int abc_menu_function_shortcut_label = 2131820568;
  public static final int abc_menu_meta_shortcut_label = 2131820569;
  public static final int abc_menu_shift_shortcut_label = 2131820570;
  public static final int abc_menu_space_shortcut_label = 2131820571;
  public static final int abc_menu_sym_shortcut_label = 2131820572;
  public static final int abc_prepend_shortcut_label = 2131820573;
  public static final int abc_search_hint = 2131820574;
  public static final int abc_searchview_description_clear = 2131820575;
  public static final int abc_searchview_description_query = 2131820576;
  public static final int abc_searchview_description_search = 2131820577;
  public static final int abc_searchview_description_submit = 2131820578;
  public static final int abc_searchview_description_voice = 2131820579;
  public static final int abc_shareactionprovider_share_with = 2131820580;
  public static final int abc_shareactionprovider_share_with_application = 2131820581;
  public static final int abc_toolbar_collapse_description = 2131820582;
  /**
   * Entries are sorted by name alone. Names with different prefixes share one run of numbers here,
   * with no break between groups.
   */
  public static final int about = 2131820583;
  public static final int accept = 2131820584;
  public static final int account = 2131820585;
  public static final int account_added = 2131820586;
  public static final int account_deleted = 2131820587;
  public static final int account_edited = 2131820588;
  public static final int account_empty = 2131820589;
  public static final int account_exits_text = 2131820590;
  public static final int account_max_char = 2131820591;
  public static final int account_migration_failed = 2131820592;
  public static final int account_migration_failure = 2131820593;
  public static final int account_name = 2131820594;
  public static final int account_sync_failure = 2131820595;
  public static final int account_synced = 2131820596;
  public static final int accounts = 2131820597;
  public static final int add_account = 2131820598;
  public static final int adjust_clock = 2131820599;
  public static final int alert = 2131820600;
  public static final int allow = 2131820601;
  public static final int allowing_login = 2131820602;
  public static final int already_configured = 2131820603;
  public static final int app_locked = 2131820604;
  public static final int app_name = 2131820605;
  public static final int app_name_descriptive = 2131820606;
  public static final int app_protection = 2131820607;
  public static final int app_protection_disabled = 2131820608;
  public static final int app_protection_settings = 2131820609;
  public static final int app_version = 2131820610;
  /**
   * This is still a string resource ID like the rest, not a class reference. Code that needs the
   * text stored under it must resolve it through the resources first.
   */
  public static final int appbar_scrolling_view_behavior = 2131820611;
  public static final int approved = 2131820612;
  public static final int bottom_sheet_behavior = 2131820613;
  public static final int browser = 2131820614;
  public static final int camera_open = 2131820615;
  public static final int camera_permission_rationale = 2131820616;
  public static final int cancel = 2131820617;
  public static final int cannot_disable_fingerprint = 2131820618;
  public static final int cannot_disable_pin = 2131820619;
  public static final int certificate_details = 2131820620;
  public static final int change_pin = 2131820621;
  public static final int channel_description = 2131820622;
  public static final int channel_name = 2131820623;
  public static final int character_counter_content_description = 2131820624;
  public static final int character_counter_pattern = 2131820625;
  public static final int clear = 2131820626;
  public static final int clear_history = 2131820627;
  public static final int clear_history_confirmation = 2131820628;
  public static final int clear_pending = 2131820629;
  public static final int clear_pending_confirmation = 2131820630;
  /**
   * These names sit in the same numbering as the app's own strings. Their values carry no separate
   * range, so they can't be told apart from the others by number.
   */
  public static final int common_google_play_services_enable_button = 2131820631;
  public static final int common_google_play_services_enable_text = 2131820632;
  public static final int common_google_play_services_enable_title = 2131820633;
  public static final int common_google_play_services_install_button = 2131820634;
  public static final int common_google_play_services_install_text = 2131820635;
  public static final int common_google_play_services_install_title = 2131820636;
  public static final int common_google_play_services_notification_channel_name = 2131820637;
  public static final int common_google_play_services_notification_ticker = 2131820638;
  public static final int common_google_play_services_unknown_issue = 2131820639;
  public static final int common_google_play_services_unsupported_text = 2131820640;
  public static final int common_google_play_services_update_button = 2131820641;
  public static final int common_google_play_services_update_text = 2131820642;
  public static final int common_google_play_services_update_title = 2131820643;
  public static final int common_google_play_services_updating_text = 2131820644;
  public static final int common_google_play_services_wear_update_text = 2131820645;
  public static final int common_open_on_phone = 2131820646;
  public static final int common_signin_button_text = 2131820647;
  public static final int common_signin_button_text_long = 2131820648;
  public static final int company = 2131820649;
  public static final int company_empty = 2131820650;
  public static final int company_icon = 2131820651;
  public static final int company_list_view = 2131820652;
  public static final int company_logo = 2131820653;
  public static final int company_max_char = 2131820654;
  public static final int compliance_issue = 2131820655;
  public static final int configure_manually = 2131820656;
  public static final int configuring = 2131820657;
  public static final int configuring_account_error = 2131820658;
  public static final int confirm_new_pin_empty = 2131820659;
  public static final int confirm_new_pin_max_numbers = 2131820660;
  public static final int confirm_pin_empty = 2131820661;
  public static final int confirm_pin_max_numbers = 2131820662;
  public static final int continue_button = 2131820663;
  public static final int copy_otp = 2131820664;
  public static final int copyright = 2131820665;
  public static final int could_not_overwrite_account = 2131820666;
  public static final int create_new = 2131820667;
  public static final int current_new_pin_same = 2131820668;
  /**
   * Passing these constants where text is expected passes the integer itself. The stored value has
   * to be looked up through the resources by this ID before use.
   */
  public static final int default_web_client_id = 2131820669;
  public static final int delete = 2131820670;
  public static final int delete_account = 2131820671;
  public static final int delete_account_desc = 2131820672;
  public static final int denied = 2131820673;
  public static final int deny = 2131820674;
  public static final int deny_login = 2131820675;
  public static final int denying_login = 2131820676;
  public static final int device_rooted_msg = 2131820677;
  public static final int disable = 2131820678;
  public static final int disable_notification_failed = 2131820679;
  public static final int disable_pin_confirmation = 2131820680;
  public static final int disabled = 2131820681;
  public static final int domain = 2131820682;
  public static final int done = 2131820683;
  public static final int edit = 2131820684;
  public static final int edit_account = 2131820685;
  public static final int edit_push_channel_failed = 2131820686;
  public static final int empty_account_list_text1 = 2131820687;
  public static final int empty_account_list_text2 = 2131820688;
  public static final int empty_account_list_text2_deeplink_only = 2131820689;
  public static final int enable = 2131820690;
  public static final int enable_notification_failed = 2131820691;
  public static final int enabled = 2131820692;
  public static final int enrollment_cancelled = 2131820693;
  public static final int enrollment_error = 2131820694;
  public static final int enrollment_failed = 2131820695;
  public static final int enter_account_name_msg = 2131820696;
  public static final int enter_password = 2131820697;
  public static final int error = 2131820698;
  public static final int error_import_certificate = 2131820699;
  public static final int error_invalid_configurl = 2131820700;
  public static final int error_invalid_credentials = 2131820701;
  public static final int eula_deny_msg = 2131820702;
  public static final int eula_text = 2131820703;
  public static final int expired = 2131820704;
  public static final int fab_transformation_scrim_behavior = 2131820705;
  public static final int fab_transformation_sheet_behavior = 2131820706;
  public static final int fatal_error_desc = 2131820707;
  public static final int fcm_fallback_notification_channel_label = 2131820708;
  public static final int fingerprint = 2131820709;
  public static final int fingerprint_description = 2131820710;
  public static final int fingerprint_disabled = 2131820711;
  public static final int fingerprint_hint = 2131820712;
  public static final int fingerprint_icon_content_description = 2131820713;
  public static final int fingerprint_not_available = 2131820714;
  public static final int fingerprint_not_recognized = 2131820715;
  public static final int fingerprint_re_enable_failed = 2131820716;
  public static final int fingerprint_success = 2131820717;
  public static final int firebase_database_url = 2131820718;
  public static final int forgot_pin = 2131820719;
  public static final int forgot_pin_confirm_message = 2131820720;
  public static final int forgot_pin_confirm_title = 2131820721;
  public static final int forgot_pin_message = 2131820722;
  public static final int forgot_pin_title = 2131820723;
  public static final int gcm_connection_error = 2131820724;
  /**
   * As with every entry here, the constant is only an index into the resource table, not the
   * stored value. Reading the stored text takes a resource lookup.
   */
  public static final int gcm_defaultSenderId = 2131820725;
  public static final int google_api_key = 2131820726;
  public static final int google_app_id = 2131820727;
  public static final int google_crash_reporting_api_key = 2131820728;
  public static final int google_storage_bucket = 2131820729;
  public static final int grid_view = 2131820730;
  public static final int help = 2131820731;
  public static final int hide_bottom_view_on_scroll_behavior = 2131820732;
  public static final int history = 2131820733;
  public static final int host = 2131820734;
  public static final int hours = 2131820735;
  public static final int hours_lock_msg = 2131820736;
  public static final int icon = 2131820737;
  public static final int icon_list_view = 2131820738;
  public static final int idcs_version = 2131820739;
  public static final int image = 2131820740;
  public static final int in_progress = 2131820741;
  public static final int internal_error = 2131820742;
  public static final int invalid_configuration = 2131820743;
  public static final int invalid_enrollment_url = 2131820744;
  public static final int invalid_qr_code = 2131820745;
  public static final int ip_address = 2131820746;
  public static final int issued_by = 2131820747;
  public static final int issued_to = 2131820748;
  public static final int issuer = 2131820749;
  public static final int key = 2131820750;
  public static final int key_empty = 2131820751;
  public static final int key_invalid = 2131820752;
  public static final int key_max_char = 2131820753;
  public static final int legal_terms = 2131820754;
  public static final int list_view = 2131820755;
  public static final int loading = 2131820756;
  public static final int location = 2131820757;
  public static final int location_permission_rationale = 2131820758;
  public static final int lock_screen_msg = 2131820759;
  public static final int lock_screen_unknown = 2131820760;
  public static final int login_allowed = 2131820761;
  public static final int login_denied = 2131820762;
  public static final int login_description = 2131820763;
  public static final int login_failed = 2131820764;
  public static final int login_required = 2131820765;
  public static final int min_app_version_msg = 2131820766;
  public static final int min_os_version_msg = 2131820767;
  public static final int minutes = 2131820768;
  public static final int mtrl_chip_close_icon_content_description = 2131820769;
  public static final int navigation_drawer = 2131820770;
  public static final int navigation_drawer_close = 2131820771;
  public static final int navigation_drawer_list_view = 2131820772;
  public static final int navigation_drawer_open = 2131820773;
  public static final int network_not_available = 2131820774;
  public static final int new_confirm_dont_match = 2131820775;
  public static final int new_pin_empty = 2131820776;
  public static final int new_pin_max_numbers = 2131820777;
  public static final int new_pin_too_short = 2131820778;
  public static final int no_notifications = 2131820779;
  public static final int no_qr_code = 2131820780;
  public static final int notification = 2131820781;
  public static final int notification_history_list_view = 2131820782;
  public static final int notification_list_view = 2131820783;
  public static final int notification_login_text = 2131820784;
  public static final int notification_login_text_simple = 2131820785;
  public static final int notification_ticker_text = 2131820786;
  public static final int notifications = 2131820787;
  public static final int notifications_refreshed = 2131820788;
  public static final int number_match_dialog_body = 2131820789;
  public static final int number_match_dialog_title = 2131820790;
  public static final int oam_version = 2131820791;
  public static final int off = 2131820792;
  public static final int offline_service_name = 2131820793;
  public static final int ok = 2131820794;
  public static final int on = 2131820795;
  public static final int others = 2131820796;
  public static final int otp_information = 2131820797;
  public static final int overwrite = 2131820798;
  public static final int passcode = 2131820799;
  public static final int passcode_copied = 2131820800;
  public static final int passcode_description = 2131820801;
  public static final int password = 2131820802;
  public static final int password_empty = 2131820803;
  public static final int password_toggle_content_description = 2131820804;
  public static final int path_password_eye = 2131820805;
  public static final int path_password_eye_mask_strike_through = 2131820806;
  public static final int path_password_eye_mask_visible = 2131820807;
  public static final int path_password_strike_through = 2131820808;
  public static final int pending = 2131820809;
  public static final int phone_state_permission_rationale = 2131820810;
  public static final int pin = 2131820811;
  public static final int pin_confirm = 2131820812;
  public static final int pin_confirm_new_pin = 2131820813;
  public static final int pin_current = 2131820814;
  public static final int pin_current_pin_empty = 2131820815;
  public static final int pin_disabled = 2131820816;
  public static final int pin_empty = 2131820817;
  public static final int pin_empty_new = 2131820818;
  public static final int pin_enter = 2131820819;
  public static final int pin_login_failed = 2131820820;
  /**
   * Related messages are spread out by the alphabetical order, not kept next to each other.
   * Neighbouring numbers say nothing about how the strings are used.
   */
  public static final int pin_login_failed_with_lockout_warning = 2131820821;
  public static final int pin_max_numbers = 2131820822;
  public static final int pin_mismatch = 2131820823;
  public static final int pin_new = 2131820824;
  public static final int pin_new_mismatch = 2131820825;
  public static final int pin_required_for_fingerprint = 2131820826;
  public static final int pin_set_successfully = 2131820827;
  public static final int pin_too_short = 2131820828;
  public static final int pin_update_failed = 2131820829;
  public static final int pin_update_successful = 2131820830;
  public static final int pins_dont_match = 2131820831;
  public static final int policy_fingerprint_not_available = 2131820832;
  public static final int policy_setup_fingerprint_mandatory = 2131820833;
  public static final int policy_setup_fingerprint_optional = 2131820834;
  public static final int policy_wrong_pin_lockout = 2131820835;
  public static final int privacy_policy = 2131820836;
  public static final int privacy_policy_name = 2131820837;
  public static final int project_id = 2131820838;
  public static final int push_enrollment_failed = 2131820839;
  public static final int push_enrollment_failed_message = 2131820840;
  public static final int push_enrollment_failed_title = 2131820841;
  public static final int push_enrollment_successful = 2131820842;
  public static final int qr_code_expired = 2131820843;
  public static final int reason_deny_login_text = 2131820844;
  public static final int refresh_notifications = 2131820845;
  public static final int refreshing_notifications = 2131820846;
  public static final int reject = 2131820847;
  public static final int remove = 2131820848;
  public static final int remove_app_protection = 2131820849;
  public static final int remove_fingerprint = 2131820850;
  public static final int remove_pin = 2131820851;
  public static final int reorder_items = 2131820852;
  public static final int reset_app_data = 2131820853;
  public static final int reset_fingerprint = 2131820854;
  public static final int retry = 2131820855;
  public static final int save = 2131820856;
  public static final int save_as = 2131820857;
  public static final int scan_qr_code = 2131820858;
  public static final int screen_protection = 2131820859;
  public static final int screen_protection_disable = 2131820860;
  public static final int screen_protection_info = 2131820861;
  public static final int search_menu_title = 2131820862;
  public static final int seconds = 2131820863;
  public static final int security_alert = 2131820864;
  public static final int select_account_type = 2131820865;
  public static final int select_icon = 2131820866;
  public static final int server_returned_error = 2131820867;
  public static final int set_pin = 2131820868;
  public static final int setup_fingerprint = 2131820869;
  public static final int sign_in = 2131820870;
  public static final int skip = 2131820871;
  public static final int ssl_exception = 2131820872;
  public static final int status_bar_notification_info_overflow = 2131820873;
  public static final int sync_account = 2131820874;
  public static final int sync_accounts = 2131820875;
  public static final int sync_accounts_msg = 2131820876;
  public static final int sync_successful_msg = 2131820877;
  public static final int sync_unsuccessful_msg = 2131820878;
  public static final int tenant = 2131820879;
  public static final int time = 2131820880;
  public static final int try_later = 2131820881;
  public static final int unable_to_connect_to_server = 2131820882;
  public static final int unlock_app = 2131820883;
  public static final int untrusted_connection = 2131820884;
  public static final int use_pin = 2131820885;
  public static final int username = 2131820886;
  public static final int username_empty = 2131820887;
  public static final int valid_from = 2131820888;
  public static final int verify_fingerprint_description = 2131820889;
  public static final int verify_fingerprint_login = 2131820890;
  public static final int verify_fingerprint_open = 2131820891;
  public static final int verify_fingerprint_unlock = 2131820892;
  public static final int verify_pin = 2131820893;
  public static final int version = 2131820894;
  /**
   * This last value, 2131820895, is index 351, so the table holds 352 consecutive string entries,
   * from index 0 to 351. A name added before this point would move every later value up by one,
   * and hard-coded numbers elsewhere would then point at the wrong string.
   */
  public static final int warning = 2131820895;
}
