package jp.ralnevan.am.g12021837.lite;

public final class R {
    public static final class array {
        public static final int domain_white_list=0x7f050000;
    }
    public static final class attr {
        public static final int circleCrop=0x7f010002;
        public static final int imageAspectRatio=0x7f010001;
        public static final int imageAspectRatioAdjust=0x7f010000;
    }
    public static final class bool {
        public static final int is_use_partytrack_sdk=0x7f060000;
    }
    public static final class color {
        public static final int common_action_bar_splitter=0x7f070000;
        public static final int common_signin_btn_dark_text_default=0x7f070001;
        public static final int common_signin_btn_dark_text_disabled=0x7f070002;
        public static final int common_signin_btn_dark_text_focused=0x7f070003;
        public static final int common_signin_btn_dark_text_pressed=0x7f070004;
        public static final int common_signin_btn_default_background=0x7f070005;
        public static final int common_signin_btn_light_text_default=0x7f070006;
        public static final int common_signin_btn_light_text_disabled=0x7f070007;
        public static final int common_signin_btn_light_text_focused=0x7f070008;
        public static final int common_signin_btn_light_text_pressed=0x7f070009;
        public static final int common_signin_btn_text_dark=0x7f07000a;
        public static final int common_signin_btn_text_light=0x7f07000b;
    }
    public static final class drawable {
        public static final int btn_breeding_normal=0x7f020000;
        public static final int btn_breeding_pushed=0x7f020001;
        public static final int btn_gacha_normal=0x7f020002;
        public static final int btn_gacha_pushed=0x7f020003;
        public static final int btn_mypage_normal=0x7f020004;
        public static final int btn_mypage_pushed=0x7f020005;
        public static final int btn_quest_event_normal=0x7f020006;
        public static final int btn_quest_event_pushed=0x7f020007;
        public static final int btn_quest_normal=0x7f020008;
        public static final int btn_quest_pushed=0x7f020009;
        public static final int btn_relic_normal=0x7f02000a;
        public static final int btn_relic_pushed=0x7f02000b;
        public static final int btn_reload_base_normal=0x7f02000c;
        public static final int btn_reload_base_pushed=0x7f02000d;
        public static final int btn_reload_battle_normal=0x7f02000e;
        public static final int btn_reload_battle_pushed=0x7f02000f;
        public static final int btn_reload_flash_normal=0x7f020010;
        public static final int btn_reload_flash_pushed=0x7f020011;
        public static final int btn_unit_normal=0x7f020012;
        public static final int btn_unit_pushed=0x7f020013;
        public static final int common_full_open_on_phone=0x7f020014;
        public static final int common_ic_googleplayservices=0x7f020015;
        public static final int common_signin_btn_icon_dark=0x7f020016;
        public static final int common_signin_btn_icon_disabled_dark=0x7f020017;
        public static final int common_signin_btn_icon_disabled_focus_dark=0x7f020018;
        public static final int common_signin_btn_icon_disabled_focus_light=0x7f020019;
        public static final int common_signin_btn_icon_disabled_light=0x7f02001a;
        public static final int common_signin_btn_icon_focus_dark=0x7f02001b;
        public static final int common_signin_btn_icon_focus_light=0x7f02001c;
        public static final int common_signin_btn_icon_light=0x7f02001d;
        public static final int common_signin_btn_icon_normal_dark=0x7f02001e;
        public static final int common_signin_btn_icon_normal_light=0x7f02001f;
        public static final int common_signin_btn_icon_pressed_dark=0x7f020020;
        public static final int common_signin_btn_icon_pressed_light=0x7f020021;
        public static final int common_signin_btn_text_dark=0x7f020022;
        public static final int common_signin_btn_text_disabled_dark=0x7f020023;
        public static final int common_signin_btn_text_disabled_focus_dark=0x7f020024;
        public static final int common_signin_btn_text_disabled_focus_light=0x7f020025;
        public static final int common_signin_btn_text_disabled_light=0x7f020026;
        public static final int common_signin_btn_text_focus_dark=0x7f020027;
        public static final int common_signin_btn_text_focus_light=0x7f020028;
        public static final int common_signin_btn_text_light=0x7f020029;
        public static final int common_signin_btn_text_normal_dark=0x7f02002a;
        public static final int common_signin_btn_text_normal_light=0x7f02002b;
        public static final int common_signin_btn_text_pressed_dark=0x7f02002c;
        public static final int common_signin_btn_text_pressed_light=0x7f02002d;
        public static final int footer_background=0x7f02002e;
        public static final int ic_launcher=0x7f02002f;
        public static final int ic_plusone_medium_off_client=0x7f020030;
        public static final int ic_plusone_small_off_client=0x7f020031;
        public static final int ic_plusone_standard_off_client=0x7f020032;
        public static final int ic_plusone_tall_off_client=0x7f020033;
        public static final int ralnevan_sas_dialog_back=0x7f020034;
        public static final int ralnevan_sas_dialog_back_disable=0x7f020035;
        public static final int ralnevan_sas_dialog_back_normal=0x7f020036;
        public static final int ralnevan_sas_dialog_back_pressed=0x7f020037;
        public static final int ralnevan_sas_dialog_close=0x7f020038;
        public static final int ralnevan_sas_dialog_close_normal=0x7f020039;
        public static final int ralnevan_sas_dialog_close_pressed=0x7f02003a;
        public static final int ralnevan_sas_dialog_spinner_background=0x7f02003b;
        public static final int ralnevan_sas_product_chooser_link_button_background=0x7f02003c;
        public static final int ralnevan_sas_product_chooser_list_background=0x7f02003d;
        public static final int ralnevan_sas_product_chooser_list_item_background=0x7f02003e;
        public static final int splash=0x7f02003f;
        public static final int src_btn_breeding=0x7f020040;
        public static final int src_btn_gacha=0x7f020041;
        public static final int src_btn_mypage=0x7f020042;
        public static final int src_btn_quest=0x7f020043;
        public static final int src_btn_quest_event=0x7f020044;
        public static final int src_btn_relic=0x7f020045;
        public static final int src_btn_reload_base=0x7f020046;
        public static final int src_btn_reload_battle=0x7f020047;
        public static final int src_btn_reload_flash=0x7f020048;
        public static final int src_btn_unit=0x7f020049;
    }
    public static final class id {
        public static final int adjust_height=0x7f0b0000;
        public static final int adjust_width=0x7f0b0001;
        public static final int baseChangeFrame=0x7f0b000b;
        public static final int baseFrame=0x7f0b0008;
        public static final int battleFrame=0x7f0b0006;
        public static final int breedingBaseButton=0x7f0b000f;
        public static final int flashFrame=0x7f0b0004;
        public static final int footer=0x7f0b0017;
        public static final int footerBackgroundFrame=0x7f0b0009;
        public static final int footerButtonFrame=0x7f0b000a;
        public static final int footerFrame=0x7f0b0003;
        public static final int gachaBaseButton=0x7f0b0011;
        public static final int imageView=0x7f0b002a;
        public static final int loading_dialog=0x7f0b0013;
        public static final int mainFrame=0x7f0b0015;
        public static final int ralnevan_sas_dialog_back=0x7f0b001b;
        public static final int ralnevan_sas_dialog_close=0x7f0b001d;
        public static final int ralnevan_sas_dialog_footer=0x7f0b0018;
        public static final int ralnevan_sas_dialog_game_icon=0x7f0b001c;
        public static final int ralnevan_sas_dialog_progress_view=0x7f0b001a;
        public static final int ralnevan_sas_dialog_webview_holder=0x7f0b0019;
        public static final int ralnevan_sas_notification_image=0x7f0b001e;
        public static final int ralnevan_sas_notification_text=0x7f0b0021;
        public static final int ralnevan_sas_notification_time=0x7f0b0020;
        public static final int ralnevan_sas_notification_title=0x7f0b001f;
        public static final int ralnevan_sas_product_chooser_button_faq=0x7f0b0029;
        public static final int ralnevan_sas_product_chooser_button_notes=0x7f0b0027;
        public static final int ralnevan_sas_product_chooser_button_term=0x7f0b0026;
        public static final int ralnevan_sas_product_chooser_button_tokushouhou=0x7f0b0028;
        public static final int ralnevan_sas_product_chooser_list=0x7f0b0025;
        public static final int ralnevan_sas_product_chooser_purchase_limit=0x7f0b0024;
        public static final int ralnevan_sas_product_chooser_title=0x7f0b0023;
        public static final int ralnevan_sas_top_layout=0x7f0b0022;
        public static final int mypageBaseButton=0x7f0b000c;
        public static final int none=0x7f0b0002;
        public static final int product_image_loading=0x7f0b0014;
        public static final int questBaseButton=0x7f0b000d;
        public static final int relicBaseButton=0x7f0b0010;
        public static final int reloadBaseButton=0x7f0b0012;
        public static final int reloadBattleButton=0x7f0b0007;
        public static final int reloadFlashButton=0x7f0b0005;
        public static final int unitBaseButton=0x7f0b000e;
        public static final int webView=0x7f0b0016;
    }
    public static final class integer {
        public static final int google_play_services_version=0x7f080000;
        public static final int partytrack_app_id=0x7f080001;
    }
    public static final class layout {
        public static final int footer=0x7f030000;
        public static final int loading_dialog=0x7f030001;
        public static final int main=0x7f030002;
        public static final int ralnevan_sas_dialog=0x7f030003;
        public static final int ralnevan_sas_dialog_footer=0x7f030004;
        public static final int ralnevan_sas_notification_largeicon=0x7f030005;
        public static final int ralnevan_sas_notification_normal=0x7f030006;
        public static final int ralnevan_sas_product_chooser_list_item=0x7f030007;
        public static final int ralnevan_sas_product_chooser_view=0x7f030008;
        public static final int splash=0x7f030009;
    }
    public static final class raw {
        public static final int gtm_analytics=0x7f040000;
    }
    public static final class string {
        public static final int app_name=0x7f090000;
        public static final int btn_id_breeding_index=0x7f090001;
        public static final int btn_id_gacha_index=0x7f090002;
        public static final int btn_id_mypage=0x7f090003;
        public static final int btn_id_quest_index=0x7f090004;
        public static final int btn_id_relic_index=0x7f090005;
        public static final int btn_id_unit_index=0x7f090006;
        public static final int common_android_wear_notification_needs_update_text=0x7f090007;
        public static final int common_android_wear_update_text=0x7f090008;
        public static final int common_android_wear_update_title=0x7f090009;
        public static final int common_google_play_services_enable_button=0x7f09000a;
        public static final int common_google_play_services_enable_text=0x7f09000b;
        public static final int common_google_play_services_enable_title=0x7f09000c;
        public static final int common_google_play_services_error_notification_requested_by_msg=0x7f09000d;
        public static final int common_google_play_services_install_button=0x7f09000e;
        public static final int common_google_play_services_install_text_phone=0x7f09000f;
        public static final int common_google_play_services_install_text_tablet=0x7f090010;
        public static final int common_google_play_services_install_title=0x7f090011;
        public static final int common_google_play_services_invalid_account_text=0x7f090012;
        public static final int common_google_play_services_invalid_account_title=0x7f090013;
        public static final int common_google_play_services_needs_enabling_title=0x7f090014;
        public static final int common_google_play_services_network_error_text=0x7f090015;
        public static final int common_google_play_services_network_error_title=0x7f090016;
        public static final int common_google_play_services_notification_needs_installation_title=0x7f090017;
        public static final int common_google_play_services_notification_needs_update_title=0x7f090018;
        public static final int common_google_play_services_notification_ticker=0x7f090019;
        public static final int common_google_play_services_unknown_issue=0x7f09001a;
        public static final int common_google_play_services_unsupported_text=0x7f09001b;
        public static final int common_google_play_services_unsupported_title=0x7f09001c;
        public static final int common_google_play_services_update_button=0x7f09001d;
        public static final int common_google_play_services_update_text=0x7f09001e;
        public static final int common_google_play_services_update_title=0x7f09001f;
        public static final int common_open_on_phone=0x7f090020;
        public static final int common_signin_button_text=0x7f090021;
        public static final int common_signin_button_text_long=0x7f090022;
        public static final int device_base_ratio=0x7f090023;
        public static final int finish_dialog_cancel=0x7f090024;
        public static final int finish_dialog_message=0x7f090025;
        public static final int finish_dialog_ok=0x7f090026;
        public static final int finish_dialog_title=0x7f090027;
        public static final int ralnevan_sas_corresponding_app_has_not_been_installed_on_the_device=0x7f090028;
        public static final int ralnevan_sas_could_not_display_advertisement=0x7f090029;
        public static final int ralnevan_sas_could_not_get_advertising_information=0x7f09002a;
        public static final int ralnevan_sas_network_error=0x7f09002b;
        public static final int ralnevan_sas_ok=0x7f09002c;
        public static final int ralnevan_sas_please_check_your_internet_connection=0x7f09002d;
        public static final int ralnevan_sas_product_chooser_faq=0x7f09002e;
        public static final int ralnevan_sas_product_chooser_notes=0x7f09002f;
        public static final int ralnevan_sas_product_chooser_purchase_limit=0x7f090030;
        public static final int ralnevan_sas_product_chooser_term=0x7f090031;
        public static final int ralnevan_sas_product_chooser_title=0x7f090032;
        public static final int ralnevan_sas_product_chooser_tokushouhou=0x7f090033;
        public static final int ralnevan_sas_server_connection_error=0x7f090034;
        public static final int ralnevan_sas_system_error=0x7f090035;
        public static final int partytrack_app_key=0x7f090036;
        public static final int path_mypage=0x7f090037;
        public static final int path_top=0x7f090038;
        public static final int url=0x7f090039;
    }
    public static final class style {
        public static final int RalnevanSASFullscreenDialog=0x7f0a0000;
        public static final int RalnevanSASProductChooserDialog=0x7f0a0001;
        public static final int RalnevanSASProductChooserDialog_Button=0x7f0a0002;
        public static final int RalnevanSASProductChooserDialog_List=0x7f0a0003;
        public static final int RalnevanSASProductChooserDialog_ListItem=0x7f0a0004;
        public static final int RalnevanSASProductChooserDialog_SmallText=0x7f0a0005;
        public static final int RalnevanSASProductChooserDialog_Title=0x7f0a0006;
        public static final int SACProgressDialog=0x7f0a0007;
    }
    public static final class styleable {
        public static final int[] LoadingImageView = { 0x7f010000, 0x7f010001, 0x7f010002 };
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int LoadingImageView_circleCrop = 2;
    }
}
