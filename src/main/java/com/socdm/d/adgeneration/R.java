package com.socdm.d.adgeneration;

public final class R {
    public static final class string {
        public static final int app_name=0x7f0b0021;
    }
    public static final class layout {
        public static final int adg_native_ad_template_banner_view=0x7f09001f;
        public static final int adg_native_ad_template_rect_view=0x7f090020;
    }
    public static final class id {
        public static final int adg_native_ad_template_banner_view=0x7f070088;
        public static final int adg_native_ad_template_banner_view_cta_text=0x7f070089;
        public static final int adg_native_ad_template_banner_view_media_container=0x7f07008a;
        public static final int adg_native_ad_template_banner_view_sponsored=0x7f07008b;
        public static final int adg_native_ad_template_banner_view_title=0x7f07008c;
        public static final int adg_native_ad_template_rect_view=0x7f07008d;
        public static final int adg_native_ad_template_rect_view_cta_text=0x7f07008e;
        public static final int adg_native_ad_template_rect_view_media_container=0x7f07008f;
        public static final int adg_native_ad_template_rect_view_sponsored=0x7f070090;
        public static final int adg_native_ad_template_rect_view_title=0x7f070091;
    }
    public static final class drawable {
        public static final int adg_native_ad_template_banner_cta=0x7f060053;
        public static final int adg_native_ad_template_rect_cta=0x7f060054;
    }
}
