package com.ralnevan.android.shellappsdk;

public final class R {
    public static final class style {
        public static final int RalnevanSASFullscreenDialog = 0x7f0a0000;
        public static final int RalnevanSASProductChooserDialog = 0x7f0a0001;
        public static final int RalnevanSASProductChooserDialog_Button = 0x7f0a0002;
        public static final int RalnevanSASProductChooserDialog_List = 0x7f0a0003;
        public static final int RalnevanSASProductChooserDialog_ListItem = 0x7f0a0004;
        public static final int RalnevanSASProductChooserDialog_SmallText = 0x7f0a0005;
        public static final int RalnevanSASProductChooserDialog_Title = 0x7f0a0006;
    }
    public static final class string {
        public static final int ralnevan_sas_corresponding_app_has_not_been_installed_on_the_device = 0x7f090028;
        public static final int ralnevan_sas_could_not_display_advertisement = 0x7f090029;
        public static final int ralnevan_sas_could_not_get_advertising_information = 0x7f09002a;
        public static final int ralnevan_sas_network_error = 0x7f09002b;
        public static final int ralnevan_sas_ok = 0x7f09002c;
        public static final int ralnevan_sas_please_check_your_internet_connection = 0x7f09002d;
        public static final int ralnevan_sas_product_chooser_faq = 0x7f09002e;
        public static final int ralnevan_sas_product_chooser_notes = 0x7f09002f;
        public static final int ralnevan_sas_product_chooser_purchase_limit = 0x7f090030;
        public static final int ralnevan_sas_product_chooser_term = 0x7f090031;
        public static final int ralnevan_sas_product_chooser_title = 0x7f090032;
        public static final int ralnevan_sas_product_chooser_tokushouhou = 0x7f090033;
        public static final int ralnevan_sas_server_connection_error = 0x7f090034;
        public static final int ralnevan_sas_system_error = 0x7f090035;
    }
    public static final class layout {
        public static final int ralnevan_sas_dialog = 0x7f030003;
        public static final int ralnevan_sas_dialog_footer = 0x7f030004;
        public static final int ralnevan_sas_notification_largeicon = 0x7f030005;
        public static final int ralnevan_sas_notification_normal = 0x7f030006;
        public static final int ralnevan_sas_product_chooser_list_item = 0x7f030007;
        public static final int ralnevan_sas_product_chooser_view = 0x7f030008;
    }
    public static final class id {
        public static final int ralnevan_sas_dialog_back = 0x7f0b001b;
        public static final int ralnevan_sas_dialog_close = 0x7f0b001d;
        public static final int ralnevan_sas_dialog_footer = 0x7f0b0018;
        public static final int ralnevan_sas_dialog_game_icon = 0x7f0b001c;
        public static final int ralnevan_sas_dialog_progress_view = 0x7f0b001a;
        public static final int ralnevan_sas_dialog_webview_holder = 0x7f0b0019;
        public static final int ralnevan_sas_notification_image = 0x7f0b001e;
        public static final int ralnevan_sas_notification_text = 0x7f0b0021;
        public static final int ralnevan_sas_notification_time = 0x7f0b0020;
        public static final int ralnevan_sas_notification_title = 0x7f0b001f;
        public static final int ralnevan_sas_product_chooser_button_faq = 0x7f0b0029;
        public static final int ralnevan_sas_product_chooser_button_notes = 0x7f0b0027;
        public static final int ralnevan_sas_product_chooser_button_term = 0x7f0b0026;
        public static final int ralnevan_sas_product_chooser_button_tokushouhou = 0x7f0b0028;
        public static final int ralnevan_sas_product_chooser_list = 0x7f0b0025;
        public static final int ralnevan_sas_product_chooser_purchase_limit = 0x7f0b0024;
        public static final int ralnevan_sas_product_chooser_title = 0x7f0b0023;
        public static final int ralnevan_sas_top_layout = 0x7f0b0022;
    }
    public static final class drawable {
        public static final int ralnevan_sas_dialog_back = 0x7f020034;
        public static final int ralnevan_sas_dialog_back_disable = 0x7f020035;
        public static final int ralnevan_sas_dialog_back_normal = 0x7f020036;
        public static final int ralnevan_sas_dialog_back_pressed = 0x7f020037;
        public static final int ralnevan_sas_dialog_close = 0x7f020038;
        public static final int ralnevan_sas_dialog_close_normal = 0x7f020039;
        public static final int ralnevan_sas_dialog_close_pressed = 0x7f02003a;
        public static final int ralnevan_sas_dialog_spinner_background = 0x7f02003b;
        public static final int ralnevan_sas_product_chooser_link_button_background = 0x7f02003c;
        public static final int ralnevan_sas_product_chooser_list_background = 0x7f02003d;
        public static final int ralnevan_sas_product_chooser_list_item_background = 0x7f02003e;
    }
}
