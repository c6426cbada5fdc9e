package tv.belsario.utils;

public final class R {

    private R() {}

    public static final class attr {

        private attr() {}

        public static int alpha = 2130968626;
        public static int font = 2130968887;
        public static int fontProviderAuthority = 2130968889;
        public static int fontProviderCerts = 2130968890;
        public static int fontProviderFetchStrategy = 2130968892;
        public static int fontProviderFetchTimeout = 2130968893;
        public static int fontProviderPackage = 2130968894;
        public static int fontProviderQuery = 2130968895;
        public static int fontStyle = 2130968897;
        public static int fontVariationSettings = 2130968898;
        public static int fontWeight = 2130968899;
        public static int ttcIndex = 2130969302;
    }

    public static final class color {

        private color() {}

        public static int notification_action_color_filter = 2131099777;
        public static int notification_icon_bg_color = 2131099778;
        public static int notification_material_background_media_default_color = 2131099779;
        public static int primary_text_default_material_dark = 2131099785;
        public static int ripple_material_light = 2131099790;
        public static int secondary_text_default_material_dark = 2131099791;
        public static int secondary_text_default_material_light = 2131099792;
    }

    public static final class dimen {

        private dimen() {}

        public static int compat_button_inset_horizontal_material = 2131165303;
        public static int compat_button_inset_vertical_material = 2131165304;
        public static int compat_button_padding_horizontal_material = 2131165305;
        public static int compat_button_padding_vertical_material = 2131165306;
        public static int compat_control_corner_material = 2131165307;
        public static int compat_notification_large_icon_max_height = 2131165308;
        public static int compat_notification_large_icon_max_width = 2131165309;
        public static int notification_action_icon_size = 2131165346;
        public static int notification_action_text_size = 2131165347;
        public static int notification_big_circle_margin = 2131165348;
        public static int notification_content_margin_start = 2131165349;
        public static int notification_large_icon_height = 2131165350;
        public static int notification_large_icon_width = 2131165351;
        public static int notification_main_column_padding_top = 2131165352;
        public static int notification_media_narrow_margin = 2131165353;
        public static int notification_right_icon_size = 2131165354;
        public static int notification_right_side_padding_top = 2131165355;
        public static int notification_small_icon_background_padding = 2131165356;
        public static int notification_small_icon_size_as_large = 2131165357;
        public static int notification_subtext_size = 2131165358;
        public static int notification_top_pad = 2131165359;
        public static int notification_top_pad_large_text = 2131165360;
    }

    public static final class drawable {

        private drawable() {}

        public static int notification_action_background = 2131231212;
        public static int notification_bg = 2131231213;
        public static int notification_bg_low = 2131231214;
        public static int notification_bg_low_normal = 2131231215;
        public static int notification_bg_low_pressed = 2131231216;
        public static int notification_bg_normal = 2131231217;
        public static int notification_bg_normal_pressed = 2131231218;
        public static int notification_icon_background = 2131231219;
        public static int notification_template_icon_bg = 2131231221;
        public static int notification_template_icon_low_bg = 2131231222;
        public static int notification_tile_bg = 2131231223;
        public static int notify_panel_notification_icon_bg = 2131231224;
    }

    public static final class id {

        private id() {}

        public static int action0 = 2131361836;
        public static int action_container = 2131361847;
        public static int action_divider = 2131361849;
        public static int action_image = 2131361850;
        public static int action_text = 2131361856;
        public static int actions = 2131361857;
        public static int async = 2131361884;
        public static int blocking = 2131361898;
        public static int bottom = 2131361900;
        public static int cancel_action = 2131361920;
        public static int chronometer = 2131361943;
        public static int end = 2131361991;
        public static int end_padder = 2131361992;
        public static int forever = 2131362009;
        public static int icon = 2131362028;
        public static int icon_group = 2131362030;
        public static int info = 2131362039;
        public static int italic = 2131362043;
        public static int left = 2131362049;
        public static int line1 = 2131362052;
        public static int line3 = 2131362053;
        public static int media_actions = 2131362065;
        public static int none = 2131362140;
        public static int normal = 2131362141;
        public static int notification_background = 2131362143;
        public static int notification_main_column = 2131362144;
        public static int notification_main_column_container = 2131362145;
        public static int right = 2131362170;
        public static int right_icon = 2131362171;
        public static int right_side = 2131362172;
        public static int start = 2131362223;
        public static int status_bar_latest_event_content = 2131362230;
        public static int tag_transition_group = 2131362252;
        public static int tag_unhandled_key_event_manager = 2131362253;
        public static int tag_unhandled_key_listeners = 2131362254;
        public static int text = 2131362256;
        public static int text2 = 2131362257;
        public static int time = 2131362275;
        public static int title = 2131362276;
        public static int top = 2131362284;
    }

    public static final class integer {

        private integer() {}

        public static int cancel_button_image_alpha = 2131427330;
        public static int google_play_services_version = 2131427333;
        public static int status_bar_notification_info_maxnum = 2131427340;
    }

    public static final class layout {

        private layout() {}

        public static int notification_action = 2131558459;
        public static int notification_action_tombstone = 2131558460;
        public static int notification_media_action = 2131558461;
        public static int notification_media_cancel_action = 2131558462;
        public static int notification_template_big_media = 2131558463;
        public static int notification_template_big_media_custom = 2131558464;
        public static int notification_template_big_media_narrow = 2131558465;
        public static int notification_template_big_media_narrow_custom = 2131558466;
        public static int notification_template_custom_big = 2131558467;
        public static int notification_template_icon_group = 2131558468;
        public static int notification_template_lines_media = 2131558469;
        public static int notification_template_media = 2131558470;
        public static int notification_template_media_custom = 2131558471;
        public static int notification_template_part_chronometer = 2131558472;
        public static int notification_template_part_time = 2131558473;
    }

    public static final class string {

        private string() {}

        public static int common_google_play_services_unknown_issue = 2131820646;
        public static int status_bar_notification_info_overflow = 2131820859;
    }

    public static final class style {

        private style() {}

        public static int TextAppearance_Compat_Notification = 2131886368;
        public static int TextAppearance_Compat_Notification_Info = 2131886369;
        public static int TextAppearance_Compat_Notification_Info_Media = 2131886370;
        public static int TextAppearance_Compat_Notification_Line2 = 2131886371;
        public static int TextAppearance_Compat_Notification_Line2_Media = 2131886372;
        public static int TextAppearance_Compat_Notification_Media = 2131886373;
        public static int TextAppearance_Compat_Notification_Time = 2131886374;
        public static int TextAppearance_Compat_Notification_Time_Media = 2131886375;
        public static int TextAppearance_Compat_Notification_Title = 2131886376;
        public static int TextAppearance_Compat_Notification_Title_Media = 2131886377;
        public static int Widget_Compat_NotificationActionContainer = 2131886505;
        public static int Widget_Compat_NotificationActionText = 2131886506;
    }

    public static final class styleable {

        private styleable() {}

        public static int[] ColorStateListItem = {
                16843173, 16843551, 16844359, 2130968626, 2130968934
        };
        public static int ColorStateListItem_android_alpha = 1;
        public static int ColorStateListItem_android_color = 0;
        public static int ColorStateListItem_android_lStar = 2;
        public static int ColorStateListItem_alpha = 3;
        public static int ColorStateListItem_lStar = 4;

        public static int[] FontFamily = {
                2130968889, 2130968890, 2130968891, 2130968892, 2130968893,
                2130968894, 2130968895, 2130968896
        };
        public static int FontFamily_fontProviderAuthority = 0;
        public static int FontFamily_fontProviderCerts = 1;
        public static int FontFamily_fontProviderFallbackQuery = 2;
        public static int FontFamily_fontProviderFetchStrategy = 3;
        public static int FontFamily_fontProviderFetchTimeout = 4;
        public static int FontFamily_fontProviderPackage = 5;
        public static int FontFamily_fontProviderQuery = 6;
        public static int FontFamily_fontProviderSystemFontFamily = 7;

        public static int[] FontFamilyFont = {
                16844082, 16844083, 16844095, 16844143, 16844144,
                2130968887, 2130968897, 2130968898, 2130968899, 2130969302
        };
        public static int FontFamilyFont_android_font = 0;
        public static int FontFamilyFont_android_fontStyle = 2;
        public static int FontFamilyFont_android_fontVariationSettings = 4;
        public static int FontFamilyFont_android_fontWeight = 1;
        public static int FontFamilyFont_android_ttcIndex = 3;
        public static int FontFamilyFont_font = 5;
        public static int FontFamilyFont_fontStyle = 6;
        public static int FontFamilyFont_fontVariationSettings = 7;
        public static int FontFamilyFont_fontWeight = 8;
        public static int FontFamilyFont_ttcIndex = 9;

        public static int[] GradientColor = {
                16843165, 16843166, 16843169, 16843170, 16843171,
                16843172, 16843265, 16843275, 16844048, 16844049,
                16844050, 16844051
        };
        public static int GradientColor_android_centerColor = 7;
        public static int GradientColor_android_centerX = 3;
        public static int GradientColor_android_centerY = 4;
        public static int GradientColor_android_endColor = 1;
        public static int GradientColor_android_endX = 10;
        public static int GradientColor_android_endY = 11;
        public static int GradientColor_android_gradientRadius = 5;
        public static int GradientColor_android_startColor = 0;
        public static int GradientColor_android_startX = 8;
        public static int GradientColor_android_startY = 9;
        public static int GradientColor_android_tileMode = 6;
        public static int GradientColor_android_type = 2;

        public static int[] GradientColorItem = {
                16843173, 16844052
        };
        public static int GradientColorItem_android_color = 0;
        public static int GradientColorItem_android_offset = 1;
    }
}
