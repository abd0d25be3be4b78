/*
 * Groups fixed integer style resource ids as static fields of the nested Style class, so SDK code
 * can refer to each style by name.
 */
package com.ralnevan.android.shellappsdk;

/**
 * Style resource ids referenced by the SDK
 */
public final class LegacyResourceIds {
    /**
     * These fields are static but not final, so they are not compile-time constants: each read
     * fetches the current value, and code may assign different ids at runtime.
     */
    public static final class Style {
        public static int Theme_IAPTheme = 0x7f040000;
        public static int RalnevanSASFullscreenDialog = 0x7f040005;
        public static int RalnevanSASProductChooserDialog = 0x7f040006;
        public static int RalnevanSASProductChooserDialog_SmallText = 0x7f040008;
        public static int RalnevanSASProductChooserDialog_Title = 0x7f040007;
        public static int RalnevanSASProductChooserDialog_List = 0x7f040009;
        public static int RalnevanSASProductChooserDialog_ListItem = 0x7f04000a;
        public static int RalnevanSASProductChooserDialog_Button = 0x7f04000b;
        public static int WalletFragmentDefaultDetailsTextAppearance = 0x7f040001;
        public static int WalletFragmentDefaultDetailsHeaderTextAppearance = 0x7f040002;
        public static int WalletFragmentDefaultButtonTextAppearance = 0x7f040003;
        public static int WalletFragmentDefaultStyle = 0x7f040004;
    }
}
