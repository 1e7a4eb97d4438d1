package com.norretro;

public final class R {

    public static final class anim {
        public static final int alpha_in=0x7f05000a;
        public static final int alpha_out=0x7f05000b;
        public static final int bottom_icon_rotate_anim=0x7f05000c;
        public static final int bottom_in=0x7f05000d;
        public static final int bottom_out=0x7f05000e;
        public static final int dialog_enter=0x7f05001c;
        public static final int dialog_exit=0x7f05001d;
        public static final int dialog_top_in=0x7f05001e;
        public static final int dialog_top_out=0x7f05001f;
        public static final int enter_alpha=0x7f050020;
        public static final int exit_alpha=0x7f050021;
        public static final int left_out=0x7f050030;
        public static final int loading_more=0x7f050032;
        public static final int more_feature_pop_enter=0x7f050034;
        public static final int more_feature_pop_exit=0x7f050035;
        public static final int right_in=0x7f050042;
        public static final int right_out=0x7f050043;
        public static final int tip_window_pop_enter=0x7f050046;
        public static final int top_in=0x7f050047;
        public static final int top_out=0x7f050048;
        public static final int zoom_in=0x7f05004b;
        public static final int zoom_out=0x7f05004c;
    }

    public static final class attr {
        public static final int BorderColor=0x7f010173;
        public static final int BorderWidth=0x7f010174;
        public static final int actionColor=0x7f01023c;
        public static final int actionIcon=0x7f01023b;
        public static final int bottom_tab_txt_dynamic_normal=0x7f010000;
        public static final int bottom_tab_txt_select=0x7f010001;
        public static final int buttonColor=0x7f01016b;
        public static final int buttonHollow=0x7f01016f;
        public static final int buttonState=0x7f01016e;
        public static final int buttonState2Color=0x7f01016c;
        public static final int buttonState3Color=0x7f01016d;
        public static final int cornerRadius=0x7f010172;
        public static final int cpb_btn_stroke_width=0x7f01011a;
        public static final int cpb_colorComplete=0x7f0100fe;
        public static final int cpb_colorError=0x7f010105;
        public static final int cpb_colorIdle=0x7f0100fc;
        public static final int cpb_colorIndicator=0x7f010113;
        public static final int cpb_colorIndicatorBackground=0x7f010114;
        public static final int cpb_colorInstalling=0x7f0100ff;
        public static final int cpb_colorMerge=0x7f010102;
        public static final int cpb_colorOpen=0x7f010104;
        public static final int cpb_colorPause=0x7f010101;
        public static final int cpb_colorProcess=0x7f010100;
        public static final int cpb_colorProgress=0x7f010112;
        public static final int cpb_colorWait=0x7f0100fd;
        public static final int cpb_colorWaitWifi=0x7f010103;
        public static final int cpb_cornerRadius=0x7f010117;
        public static final int cpb_hollow=0x7f0100fb;
        public static final int cpb_iconComplete=0x7f010116;
        public static final int cpb_iconError=0x7f010115;
        public static final int cpb_paddingProgress=0x7f010118;
        public static final int cpb_progress_enable=0x7f010119;
        public static final int cpb_textComplete=0x7f010108;
        public static final int cpb_textError=0x7f01010b;
        public static final int cpb_textIdle=0x7f01010a;
        public static final int cpb_textInstalled=0x7f010111;
        public static final int cpb_textInstalling=0x7f010106;
        public static final int cpb_textMerge=0x7f010110;
        public static final int cpb_textOpen=0x7f010107;
        public static final int cpb_textPause=0x7f01010e;
        public static final int cpb_textProcess=0x7f01010d;
        public static final int cpb_textProgress=0x7f01010c;
        public static final int cpb_textWait=0x7f010109;
        public static final int cpb_textWaitWifi=0x7f01010f;
        public static final int gif=0x7f010195;
        public static final int gifMoviewViewStyle=0x7f010137;
        public static final int iconPadding=0x7f010198;
        public static final int indicator_centered=0x7f01023d;
        public static final int indicator_default_edge_strokeColor=0x7f010246;
        public static final int indicator_default_edge_strokeWidth=0x7f010244;
        public static final int indicator_fillColor=0x7f01023e;
        public static final int indicator_fill_edge_strokeColor=0x7f010245;
        public static final int indicator_fill_edge_strokeWidth=0x7f010243;
        public static final int indicator_radius=0x7f01023f;
        public static final int indicator_snap=0x7f010240;
        public static final int indicator_spacing=0x7f010247;
        public static final int indicator_strokeColor=0x7f010241;
        public static final int indicator_strokeWidth=0x7f010242;
        public static final int layoutManager=0x7f0101bc;
        public static final int loadingText=0x7f01019f;
        public static final int loadingTextAppearance=0x7f0101a0;
        public static final int mrl_rippleAlpha=0x7f0101c3;
        public static final int mrl_rippleBackground=0x7f0101c7;
        public static final int mrl_rippleColor=0x7f0101c0;
        public static final int mrl_rippleDelayClick=0x7f0101c8;
        public static final int mrl_rippleDimension=0x7f0101c1;
        public static final int mrl_rippleDuration=0x7f0101c4;
        public static final int mrl_rippleFadeDuration=0x7f0101c5;
        public static final int mrl_rippleHover=0x7f0101c6;
        public static final int mrl_rippleInAdapter=0x7f0101ca;
        public static final int mrl_rippleOverlay=0x7f0101c2;
        public static final int mrl_ripplePadding=0x7f0101cc;
        public static final int mrl_ripplePaddingBottom=0x7f0101d0;
        public static final int mrl_ripplePaddingLeft=0x7f0101ce;
        public static final int mrl_ripplePaddingRight=0x7f0101cf;
        public static final int mrl_ripplePaddingTop=0x7f0101cd;
        public static final int mrl_ripplePersistent=0x7f0101c9;
        public static final int mrl_rippleRoundedCorners=0x7f0101cb;
        public static final int paused=0x7f010196;
        public static final int ptrAdapterViewBackground=0x7f010236;
        public static final int ptrHeaderBackground=0x7f010237;
        public static final int ptrHeaderSubTextColor=0x7f010239;
        public static final int ptrHeaderTextColor=0x7f010238;
        public static final int ptrMode=0x7f01023a;
        public static final int radioWh=0x7f0101eb;
        public static final int repeatCount=0x7f010197;
        public static final int reverseLayout=0x7f0101be;
        public static final int shadowColor=0x7f010170;
        public static final int shadowEnabled=0x7f01016a;
        public static final int shadowHeight=0x7f010171;
        public static final int spanCount=0x7f0101bd;
        public static final int stackFromEnd=0x7f0101bf;
        public static final int themeAppGroupIconFocus=0x7f010005;
        public static final int themeAppGroupIconMore=0x7f010006;
        public static final int themeAppGroupRecComment=0x7f010007;
        public static final int themeAppGroupRecRead=0x7f010008;
        public static final int themeAppGroupRecTag=0x7f010009;
        public static final int themeAppGroupRecZan=0x7f01000a;
        public static final int themeAppGroupTagManageBg=0x7f01000b;
        public static final int themeAppInfoLiveBg=0x7f01000c;
        public static final int themeAppUpdateExpandDrawable=0x7f01000d;
        public static final int themeAppinfoIconMoreDrawable=0x7f01000e;
        public static final int themeAppinfoIconSaveDrawable=0x7f01000f;
        public static final int themeBackgroundColorValue=0x7f010010;
        /**  边框颜色 - Values Styles.xml中用的属性
         */
        public static final int themeBorderColorValue=0x7f010011;
        /**  底部导航栏应用项
         */
        public static final int themeBottomAppGroupIconNormal=0x7f010012;
        /**  底部导航底部背景色
         */
        public static final int themeBottomBgColorValue=0x7f010013;
        public static final int themeBottomBgRetain=0x7f010014;
        /**  底部导航栏游戏项
         */
        public static final int themeBottomGameIconNormal=0x7f010015;
        /**  底部导航栏主页项
         */
        public static final int themeBottomHomeIconNormal=0x7f010016;
        public static final int themeBottomManagerIconNormal=0x7f010017;
        public static final int themeBottomNewsIconNormal=0x7f010018;
        public static final int themeBottomShadowColorValue=0x7f010019;
        /**  底部导航栏软件项
         */
        public static final int themeBottomSoftIconNormal=0x7f01001a;
        public static final int themeButton=0x7f01001b;
        /**  按钮主题背景色 - Values Styles.xml中用的属性
         */
        public static final int themeButtonColorValue=0x7f01001c;
        public static final int themeButtonNegativeColor=0x7f01001d;
        /**  CircularProgressButton主题 Declare custom theme attributes that allow changing which styles are
         used for button backgrounds and text colors in different themes.
         */
        public static final int themeCPButton=0x7f01001e;
        public static final int themeCPButtonHollow=0x7f01001f;
        public static final int themeCPButtonTranslucent=0x7f010020;
        public static final int themeCheckBoxUnchecked=0x7f010021;
        public static final int themeCommonTitleIconDownloadArrows=0x7f010022;
        public static final int themeCommonTitleIconDownloadDrawable=0x7f010023;
        public static final int themeCommonTitleIconDownloadFoundation=0x7f010024;
        public static final int themeCommonTitleIconSearchDrawable=0x7f010025;
        public static final int themeDialogButtonNegative=0x7f010026;
        public static final int themeDialogButtonPositive=0x7f010027;
        public static final int themeDownloadRecommendBg=0x7f010028;
        public static final int themeEditTextBg=0x7f010029;
        /**  顶部背景 - Values Styles.xml中用的属性
         */
        public static final int themeHeadColorValue=0x7f01002a;
        public static final int themeHomeIconDownloadDrawable=0x7f01002b;
        public static final int themeHomeIconShakeDrawable=0x7f01002c;
        public static final int themeIconBackDrawable=0x7f01002d;
        public static final int themeIconColorValue=0x7f01002e;
        public static final int themeIconSearchDrawable=0x7f01002f;
        public static final int themeIconSettingDrawable=0x7f010030;
        public static final int themeIconshadowColorValue=0x7f010031;
        public static final int themeInnerColorValue=0x7f010032;
        public static final int themeInnerTextColorValue=0x7f010033;
        public static final int themeItemArrowIcon=0x7f010034;
        public static final int themeListItemBackground=0x7f010035;
        public static final int themeListItemBackground2=0x7f010036;
        /**  列表的包含圆角的颜色
         */
        public static final int themeListItemCornerBg=0x7f010037;
        /**  列表的文字颜色
         */
        public static final int themeListItemDescColor=0x7f010038;
        /**  列表Desc样式
         */
        public static final int themeListItemDescStyle=0x7f010039;
        /**  列表中分割线颜色
         */
        public static final int themeListItemDividerColor=0x7f01003a;
        /**  列表Icon背景.
         */
        public static final int themeListItemIconBg=0x7f01003b;
        /**  列表的线的颜色
         */
        public static final int themeListItemLineColor=0x7f01003c;
        /**  列表多的Tittle样式.
         */
        public static final int themeListItemMultiTitleStyle=0x7f01003d;
        /**  列表的文字颜色
         */
        public static final int themeListItemTitleColor=0x7f01003e;
        /**  列表Tittle样式.
         */
        public static final int themeListItemTitleStyle=0x7f01003f;
        /**  列表中垂直的分割线颜色
         */
        public static final int themeListItemVerticalDividerColor=0x7f010040;
        public static final int themeMenuDayNightModeDrawable=0x7f010041;
        public static final int themeMenuDayNightModeString=0x7f010042;
        /**  进度条Drawable - Values Styles.xml中用的属性
         */
        public static final int themeProgressDrawable=0x7f010043;
        /**  进度条Background - Values Styles.xml中用的属性
         */
        public static final int themeProgressbarHorizontalBackground=0x7f010044;
        /**  进度条Drawable - Values Styles.xml中用的属性
         */
        public static final int themeProgressbarHorizontalDrawable=0x7f010045;
        public static final int themeSearchIconDrawble=0x7f010046;
        public static final int themeSearchIconDrawbleRight=0x7f010047;
        public static final int themeSidebarDayNightModeDrawable=0x7f010048;
        public static final int themeSidebarDayNightModeString=0x7f010049;
        public static final int themeSpecialCardTagBg=0x7f01004a;
        public static final int themeStatusbarColorValue=0x7f01004b;
        public static final int themeSuggestTextColorValue=0x7f01004c;
        public static final int themeTagBgValue=0x7f01004d;
        public static final int themeTextColorValue=0x7f01004e;
        public static final int themeToolbarBgValue=0x7f01004f;
        public static final int themeToolbarDownloadingColor=0x7f010050;
        public static final int themeTransitBgDrawable=0x7f010051;
        public static final int themeViewpagerIndicatorColorValue=0x7f010052;
        public static final int themeWindowBackground=0x7f010053;
    }

    public static final class bool {
        public static final int default_circle_indicator_centered=0x7f0a0005;
        public static final int default_circle_indicator_snap=0x7f0a0006;
    }

    public static final class color {
        public static final int border_black=0x7f0c0015;
        public static final int border_red=0x7f0c0016;
        public static final int circle=0x7f0c002e;
        public static final int color_adadad=0x7f0c0039;
        public static final int color_translucent=0x7f0c004c;
        public static final int common_border_color=0x7f0c004e;
        public static final int common_list_bg_color=0x7f0c0054;
        public static final int common_list_desc_color=0x7f0c0056;
        public static final int common_list_title_color=0x7f0c005a;
        public static final int common_result_battery=0x7f0c005b;
        public static final int common_result_clean=0x7f0c005c;
        public static final int cpb_blue=0x7f0c005e;
        public static final int cpb_blue_dark=0x7f0c005f;
        public static final int cpb_green=0x7f0c0060;
        public static final int cpb_green_dark=0x7f0c0061;
        public static final int cpb_grey=0x7f0c0062;
        public static final int cpb_red=0x7f0c0063;
        public static final int cpb_red_dark=0x7f0c0064;
        public static final int cpb_white=0x7f0c0065;
        public static final int default_circle_indicator_fill_color=0x7f0c0067;
        public static final int default_circle_indicator_stroke_color=0x7f0c0068;
        public static final int default_indicator_default_edge_strokeColor=0x7f0c0069;
        public static final int default_indicator_fill_edge_strokeColor=0x7f0c006a;
        public static final int fbutton_color_transparent=0x7f0c007c;
        public static final int fbutton_default_color=0x7f0c007d;
        public static final int fbutton_default_shadow_color=0x7f0c007e;
        public static final int leak_level_high=0x7f0c008b;
        public static final int leak_level_middle=0x7f0c008c;
        public static final int partial_transparent_black=0x7f0c00a8;
        public static final int pull_to_refresh_black=0x7f0c00b2;
        public static final int rect=0x7f0c00bf;
        public static final int shadow=0x7f0c00cb;
        public static final int themeColorRed=0x7f0c00d1;
        public static final int theme_black=0x7f0c00d2;
        public static final int theme_blue=0x7f0c00d3;
        public static final int theme_boy=0x7f0c00d4;
        public static final int theme_dark_bg=0x7f0c00d5;
        public static final int theme_female=0x7f0c00d6;
        public static final int theme_green=0x7f0c00d7;
        public static final int theme_light_bg=0x7f0c00d8;
        public static final int theme_male=0x7f0c00d9;
        public static final int theme_old=0x7f0c00da;
        public static final int theme_orange=0x7f0c00db;
        public static final int theme_pink=0x7f0c00dc;
        public static final int theme_purple=0x7f0c00dd;
        public static final int theme_red=0x7f0c00de;
        public static final int theme_yellow=0x7f0c00df;
        public static final int transparent=0x7f0c00e3;
        public static final int triangle=0x7f0c00e5;
        public static final int view_bg=0x7f0c00f9;
        public static final int white=0x7f0c00fa;
    }

    public static final class dimen {
        public static final int bottom_bar_height=0x7f0800c6;
        public static final int comment_list_foot_end_height=0x7f0800e0;
        public static final int comment_list_foot_height=0x7f0800e1;
        public static final int common_dialog_body_margining_bottom=0x7f0800e6;
        public static final int common_dialog_body_margining_left=0x7f0800e7;
        public static final int common_dialog_body_margining_right=0x7f0800e8;
        public static final int common_dialog_body_padding_left=0x7f0800e9;
        public static final int common_dialog_body_padding_right=0x7f0800ea;
        public static final int common_dialog_circle_height=0x7f0800eb;
        public static final int common_dialog_circle_width=0x7f0800ec;
        public static final int common_dialog_content_margin_bottom=0x7f0800ed;
        public static final int common_dialog_content_margin_top=0x7f0800ee;
        public static final int common_dialog_custom_view_margin_bottom=0x7f0800ef;
        public static final int common_dialog_custom_view_margin_top=0x7f0800f0;
        public static final int common_dialog_title_margin_top=0x7f0800f1;
        public static final int common_dialog_top_img_default_height=0x7f0800f2;
        public static final int common_dialog_top_img_height=0x7f0800f3;
        public static final int cpb_btn_stroke_width=0x7f0800fb;
        public static final int cpb_stroke_width=0x7f0800fc;
        public static final int default_circle_indicator_radius=0x7f080101;
        public static final int default_circle_indicator_spacing=0x7f080102;
        public static final int default_circle_indicator_stroke_width=0x7f080103;
        public static final int default_indicator_default_edge_strokeWidth=0x7f080104;
        public static final int default_indicator_fill_edge_strokeWidth=0x7f080105;
        public static final int fab_action_icon_size=0x7f080130;
        public static final int fab_inner_circle_offset=0x7f080131;
        public static final int fbutton_default_conner_radius=0x7f080132;
        public static final int fbutton_default_padding_bottom=0x7f080133;
        public static final int fbutton_default_padding_left=0x7f080134;
        public static final int fbutton_default_padding_right=0x7f080135;
        public static final int fbutton_default_padding_top=0x7f080136;
        public static final int fbutton_default_shadow_height=0x7f080137;
        public static final int item_touch_helper_max_drag_scroll_per_frame=0x7f08014a;
        public static final int item_touch_helper_swipe_escape_max_velocity=0x7f08014b;
        public static final int item_touch_helper_swipe_escape_velocity=0x7f08014c;
        public static final int oval_drawable_shadow_height=0x7f08017a;
        public static final int speech_drawable_iconsize=0x7f0801b1;
        public static final int speech_drawable_iconsize_bottom=0x7f0801b2;
        public static final int speech_drawable_radius=0x7f0801b3;
        public static final int speech_drawable_text_padding_bottom=0x7f0801b4;
        public static final int speech_drawable_textsize=0x7f0801b5;
    }

    public static final class drawable {
        public static final int app_group_focus_icon=0x7f020063;
        public static final int app_group_focus_icon_night=0x7f020064;
        public static final int app_group_loading=0x7f02006c;
        public static final int app_group_loading_icon=0x7f02006d;
        public static final int app_group_more_icon=0x7f02006e;
        public static final int app_group_more_icon_night=0x7f02006f;
        public static final int app_group_my_tag_manage_item_day_bg=0x7f020073;
        public static final int app_group_my_tag_manage_item_night_bg=0x7f020074;
        public static final int app_group_rec_comment=0x7f02007e;
        public static final int app_group_rec_comment_night=0x7f02007f;
        public static final int app_group_rec_read=0x7f020081;
        public static final int app_group_rec_read_night=0x7f020082;
        public static final int app_group_rec_tag=0x7f020083;
        public static final int app_group_rec_tag_night=0x7f020084;
        public static final int app_group_rec_zan=0x7f020085;
        public static final int app_group_rec_zan_night=0x7f020086;
        public static final int app_group_title_more_layer=0x7f02008f;
        public static final int app_group_title_more_white_layer=0x7f020090;
        public static final int app_group_title_more_white_layer2=0x7f020091;
        public static final int app_info_progress_bar_blue=0x7f02009a;
        public static final int app_info_progress_bar_boy=0x7f02009b;
        public static final int app_info_progress_bar_female=0x7f02009c;
        public static final int app_info_progress_bar_hongbao=0x7f02009d;
        public static final int app_info_progress_bar_male=0x7f02009e;
        public static final int app_info_progress_bar_night=0x7f02009f;
        public static final int app_info_progress_bar_normal=0x7f0200a0;
        public static final int app_info_progress_bar_old=0x7f0200a1;
        public static final int app_info_progress_bar_orange=0x7f0200a2;
        public static final int app_info_progress_bar_pink=0x7f0200a3;
        public static final int app_info_progress_bar_purple=0x7f0200a4;
        public static final int app_info_progress_bar_red=0x7f0200a5;
        public static final int app_ops_guide_close_btn=0x7f0200b3;
        public static final int app_ops_guide_round_rectangle_bg=0x7f0200b6;
        public static final int appinfo_live_title_bg=0x7f0200cd;
        public static final int appinfo_live_title_bg_night=0x7f0200ce;
        public static final int appinfo_title_more=0x7f0200d6;
        public static final int appinfo_title_more_white=0x7f0200d7;
        public static final int category_content_area_item_arrows=0x7f020141;
        public static final int category_content_area_item_arrows_night=0x7f020142;
        public static final int cb_no=0x7f02014f;
        public static final int cb_yes=0x7f020150;
        public static final int cb_yes_day=0x7f020151;
        public static final int cb_yes_night=0x7f020152;
        public static final int checkbox_unchecked=0x7f020154;
        public static final int checkbox_unchecked_night=0x7f020155;
        public static final int common_check_box_no=0x7f020187;
        public static final int common_check_box_yes_day=0x7f020188;
        public static final int common_default_avatar=0x7f02018a;
        public static final int common_default_icon_1=0x7f02018c;
        public static final int common_dialog_bg_corner_theme=0x7f02018f;
        public static final int common_dialog_bg_corner_white=0x7f020190;
        public static final int common_dialog_btn_selector=0x7f020191;
        public static final int common_dialog_btn_selector1=0x7f020192;
        public static final int common_dialog_btn_selector2=0x7f020193;
        public static final int common_dialog_tip_alert=0x7f020194;
        public static final int common_dialog_tip_hint=0x7f020195;
        public static final int common_dialog_tip_question=0x7f020196;
        public static final int common_dialog_tip_update=0x7f020197;
        public static final int common_icon_search_qrcode=0x7f020199;
        public static final int common_icon_search_qrcode_white=0x7f02019a;
        public static final int common_list_item_round_cornerbg=0x7f02019e;
        public static final int common_list_item_round_cornerbg_night=0x7f02019f;
        public static final int common_refresh_loading_day=0x7f0201b1;
        public static final int common_refresh_loading_night=0x7f0201b2;
        public static final int common_setting_icon=0x7f0201b8;
        public static final int common_sys_dialog_bg_corner=0x7f0201b9;
        public static final int common_sys_dialog_btn_selector=0x7f0201ba;
        public static final int common_sys_dialog_btn_selector1=0x7f0201bb;
        public static final int common_sys_dialog_btn_selector2=0x7f0201bc;
        public static final int common_toobar_icon_back=0x7f0201bf;
        public static final int common_toobar_icon_back_center=0x7f0201c0;
        public static final int common_toobar_icon_back_layer=0x7f0201c1;
        public static final int common_toobar_icon_back_white=0x7f0201c2;
        public static final int common_toobar_icon_back_white_center_layer2=0x7f0201c3;
        public static final int common_toobar_icon_back_white_layer=0x7f0201c4;
        public static final int common_toobar_icon_back_white_layer2=0x7f0201c5;
        public static final int common_toobar_icon_search=0x7f0201c8;
        public static final int common_toobar_icon_search_normal_layer=0x7f0201ca;
        public static final int common_toobar_icon_search_normal_white_layer=0x7f0201cb;
        public static final int common_toobar_icon_search_white=0x7f0201cc;
        public static final int common_toolbar_download_arrows_day=0x7f0201d0;
        public static final int common_toolbar_download_arrows_night=0x7f0201d1;
        public static final int common_toolbar_download_foundation_day=0x7f0201d2;
        public static final int common_toolbar_download_foundation_night=0x7f0201d3;
        public static final int common_toolbar_icon_download_day_bg=0x7f0201d4;
        public static final int common_toolbar_icon_download_night_bg=0x7f0201d5;
        public static final int cpb_background=0x7f0201da;
        public static final int dlg_bg_download=0x7f0201f5;
        public static final int dlg_bg_update=0x7f0201f6;
        public static final int downrefresh_section_1=0x7f020244;
        public static final int downrefresh_section_10=0x7f020245;
        public static final int downrefresh_section_12=0x7f020246;
        public static final int downrefresh_section_13=0x7f020247;
        public static final int downrefresh_section_14=0x7f020248;
        public static final int downrefresh_section_15=0x7f020249;
        public static final int downrefresh_section_2=0x7f02024a;
        public static final int downrefresh_section_3=0x7f02024b;
        public static final int downrefresh_section_4=0x7f02024c;
        public static final int downrefresh_section_5=0x7f02024d;
        public static final int downrefresh_section_6=0x7f02024e;
        public static final int downrefresh_section_7=0x7f02024f;
        public static final int downrefresh_section_8=0x7f020250;
        public static final int downrefresh_section_9=0x7f020251;
        public static final int edittext_bg=0x7f020252;
        public static final int edittext_bg_night=0x7f020253;
        public static final int ems_apk=0x7f020255;
        public static final int ems_book=0x7f020256;
        public static final int ems_book_group=0x7f020257;
        public static final int ems_file=0x7f020258;
        public static final int ems_file_group=0x7f020259;
        public static final int ems_html=0x7f02025a;
        public static final int ems_mp3=0x7f02025b;
        public static final int ems_msgtxt=0x7f02025c;
        public static final int ems_photo=0x7f02025d;
        public static final int ems_photo_group=0x7f02025e;
        public static final int ems_pull_to_refresh_down_arrow=0x7f02025f;
        public static final int ems_pull_to_refresh_up_arrow=0x7f020260;
        public static final int ems_ring=0x7f020261;
        public static final int ems_ring_group=0x7f020262;
        public static final int ems_video=0x7f020263;
        public static final int ems_video_group=0x7f020264;
        public static final int ems_web=0x7f020265;
        public static final int explorer_default_fileicon=0x7f02026b;
        public static final int explorer_file_archive=0x7f02026c;
        public static final int explorer_folder=0x7f02026d;
        public static final int explorer_pdf=0x7f02026e;
        public static final int explorer_ppt=0x7f02026f;
        public static final int explorer_txt=0x7f020270;
        public static final int explorer_word=0x7f020271;
        public static final int explorer_xls=0x7f020272;
        public static final int explorer_xml=0x7f020273;
        public static final int floatingview_shadow_layer=0x7f020283;
        public static final int game_on_line=0x7f0202b3;
        public static final int home_title_arrow_down=0x7f0202c0;
        public static final int home_title_arrow_up=0x7f0202c1;
        public static final int ic_network_error=0x7f020307;
        public static final int ic_no_content=0x7f020309;
        public static final int icon_common_list_not_data=0x7f020324;
        public static final int icon_info_bgprogress=0x7f02032d;
        public static final int icon_microphone_day=0x7f02033f;
        public static final int icon_microphone_listening=0x7f020340;
        public static final int icon_microphone_normal=0x7f020341;
        public static final int line=0x7f02036c;
        public static final int loading_1=0x7f020376;
        public static final int loading_2=0x7f020377;
        public static final int loading_3=0x7f020378;
        public static final int loading_4=0x7f020379;
        public static final int loading_5=0x7f02037a;
        public static final int loading_6=0x7f02037b;
        public static final int loading_7=0x7f02037c;
        public static final int loading_error_1=0x7f02037e;
        public static final int loading_error_10=0x7f02037f;
        public static final int loading_error_2=0x7f020380;
        public static final int loading_error_3=0x7f020381;
        public static final int loading_error_4=0x7f020382;
        public static final int loading_error_5=0x7f020383;
        public static final int loading_error_6=0x7f020384;
        public static final int loading_error_7=0x7f020385;
        public static final int loading_error_8=0x7f020386;
        public static final int loading_error_9=0x7f020387;
        public static final int loading_more_1=0x7f020388;
        public static final int loading_more_2=0x7f020389;
        public static final int loading_more_3=0x7f02038a;
        public static final int loading_more_4=0x7f02038b;
        public static final int loading_more_5=0x7f02038c;
        public static final int loading_more_6=0x7f02038d;
        public static final int loading_more_7=0x7f02038e;
        public static final int loading_more_8=0x7f02038f;
        public static final int loading_shadow=0x7f020390;
        public static final int m_menu_day=0x7f020396;
        public static final int m_menu_night=0x7f020397;
        public static final int refresh_list_divide=0x7f0204ee;
        public static final int refresh_view_anmation=0x7f0204ef;
        public static final int shadow_left=0x7f02052e;
        public static final int shake_icon_black=0x7f020540;
        public static final int shake_icon_black_layer=0x7f020541;
        public static final int shake_icon_white=0x7f020542;
        public static final int shake_icon_white_layer=0x7f020543;
        public static final int slide_bottom_day_mode=0x7f020571;
        public static final int slide_bottom_night_mode=0x7f020572;
        public static final int slide_bottom_night_setting=0x7f020573;
        public static final int slide_bottom_setting=0x7f020574;
        public static final int text_action_down_img=0x7f0205a7;
        public static final int text_action_down_img_night=0x7f0205a8;
        public static final int theme_transit_day=0x7f0205aa;
        public static final int theme_transit_earth=0x7f0205ab;
        public static final int theme_transit_night=0x7f0205ac;
        public static final int theme_transit_shadow=0x7f0205ae;
        public static final int transparent=0x7f0205b7;
        public static final int wallpaper_shared=0x7f0205e6;
        public static final int white_close=0x7f0205ea;
        public static final int zyj_dialog_blue=0x7f0205f2;
        public static final int zyj_dialog_btn=0x7f0205f3;
    }

    public static final class id {
        public static final int EndFooter=0x7f0e01b6;
        public static final int RefreshBar=0x7f0e01b5;
        public static final int RefreshLayout=0x7f0e01b3;
        public static final int RefreshLinear=0x7f0e00c7;
        public static final int RefreshLinear_layout=0x7f0e00c8;
        public static final int RefreshProgress=0x7f0e01b4;
        public static final int RefreshRetry=0x7f0e01b8;
        public static final int both=0x7f0e004f;
        public static final int btn_goto_game_center=0x7f0e01c4;
        public static final int card8_button_more=0x7f0e01c2;
        public static final int card8_recyclerview=0x7f0e01c3;
        public static final int card8_title_name=0x7f0e01c1;
        public static final int check_box_bg=0x7f0e01aa;
        public static final int checkbox=0x7f0e006c;
        public static final int checkbox_container=0x7f0e01a9;
        public static final int checkbox_desc=0x7f0e01ab;
        public static final int circle_on_oval_shadow=0x7f0e01a0;
        public static final int close=0x7f0e01c9;
        public static final int comment_retry_btn=0x7f0e00c2;
        public static final int common_dialog_body_background_layout=0x7f0e019f;
        public static final int common_dialog_btn=0x7f0e01c8;
        public static final int common_dialog_btn_desc=0x7f0e01b1;
        public static final int common_dialog_btn_layout=0x7f0e01ae;
        public static final int common_dialog_button_above_line=0x7f0e01c6;
        public static final int common_dialog_center_space=0x7f0e01c7;
        public static final int common_dialog_content=0x7f0e01a7;
        public static final int common_dialog_content_and_title_layout=0x7f0e01a2;
        public static final int common_dialog_content_paddingView=0x7f0e01a1;
        public static final int common_dialog_content_scroll=0x7f0e01a6;
        public static final int common_dialog_image=0x7f0e01a8;
        public static final int common_dialog_negative_btn=0x7f0e01af;
        public static final int common_dialog_position_mask=0x7f0e01ad;
        public static final int common_dialog_positive_btn=0x7f0e01b0;
        public static final int common_dialog_title=0x7f0e01a4;
        public static final int common_dialog_title_layout=0x7f0e01a3;
        public static final int common_dialog_wrapper_layout=0x7f0e01c5;
        public static final int common_goto_essential=0x7f0e01bd;
        public static final int common_goto_feedback=0x7f0e01be;
        public static final int common_loading_content=0x7f0e01bc;
        public static final int common_not_content=0x7f0e00bd;
        public static final int common_not_content_feedback=0x7f0e01ba;
        public static final int common_not_content_feedback_inflator=0x7f0e01bb;
        public static final int common_not_content_inflator=0x7f0e00c9;
        public static final int common_not_content_msg=0x7f0e00c0;
        public static final int common_recommend_apps=0x7f0e01c0;
        public static final int common_refresh_retry=0x7f0e00c5;
        public static final int common_refresh_retry_content=0x7f0e00c4;
        public static final int common_retry_layout=0x7f0e00ca;
        public static final int common_retry_layout_inflator=0x7f0e00cb;
        public static final int custom_dialog_content=0x7f0e01a5;
        public static final int custom_dialog_view_below_content=0x7f0e01ac;
        public static final int download_tip=0x7f0e00bc;
        public static final int extra_view=0x7f0e01b7;
        public static final int footer_refresh_retry=0x7f0e01b9;
        public static final int full_custom_dialog_content=0x7f0e01b2;
        public static final int head_content=0x7f0e019e;
        public static final int icon=0x7f0e005a;
        public static final int icon_solid=0x7f0e03fc;
        public static final int indication=0x7f0e027a;
        public static final int item_touch_helper_previous_elevation=0x7f0e0008;
        public static final int line=0x7f0e01bf;
        public static final int loading=0x7f0e00bb;
        public static final int loading_content=0x7f0e00ba;
        public static final int network_error_img=0x7f0e00c3;
        public static final int promptTV=0x7f0e027b;
        public static final int pullDownFromTop=0x7f0e0050;
        public static final int pullUpFromBottom=0x7f0e0051;
        public static final int pull_to_refresh_image=0x7f0e0277;
        public static final int pull_to_refresh_progress=0x7f0e0276;
        public static final int pull_to_refresh_sub_text=0x7f0e0275;
        public static final int pull_to_refresh_text=0x7f0e0274;
        public static final int refresh_content_tv=0x7f0e03af;
        public static final int refresh_dancer_ig=0x7f0e03ae;
        public static final int refresh_layout=0x7f0e00c6;
        public static final int root=0x7f0e018f;
        public static final int shapeLoadingView=0x7f0e027c;
        public static final int tag_unsign_mask=0x7f0e000c;
    }

    public static final class integer {
        public static final int default_circle_indicator_orientation=0x7f0b0006;
    }

    public static final class layout {
        public static final int comment_list_refresh_complete_layout=0x7f04004c;
        public static final int common_dialog=0x7f04004d;
        public static final int common_list_foot_refresh=0x7f04004e;
        public static final int common_list_view=0x7f04004f;
        public static final int common_listview_refreshroot_stub=0x7f040050;
        public static final int common_loading=0x7f040051;
        public static final int common_loading_content=0x7f040052;
        public static final int common_not_content=0x7f040054;
        public static final int common_not_content_feedback=0x7f040055;
        public static final int common_not_network=0x7f040056;
        public static final int common_sys_dialog=0x7f040057;
        public static final int common_sys_top_notification=0x7f040058;
        public static final int ems_pull_to_refresh_header=0x7f040086;
        public static final int load_view=0x7f04008a;
        public static final int refresh_start_layout=0x7f0400ce;
    }

    public static final class string {
        public static final int Downloading=0x7f070098;
        public static final int Ending=0x7f070099;
        public static final int FootDownloading=0x7f07009a;
        public static final int RetryMessge=0x7f0700a1;
        public static final int app_name=0x7f070149;
        public static final int btn_text_complete=0x7f07018f;
        public static final int btn_text_continue=0x7f070190;
        public static final int btn_text_dowanload_direct=0x7f070191;
        public static final int btn_text_download=0x7f070192;
        public static final int btn_text_error=0x7f070193;
        public static final int btn_text_installed=0x7f070194;
        public static final int btn_text_installing=0x7f070195;
        public static final int btn_text_merge=0x7f070196;
        public static final int btn_text_open=0x7f070197;
        public static final int btn_text_pause=0x7f070198;
        public static final int btn_text_pausing=0x7f070199;
        public static final int btn_text_pending=0x7f07019a;
        public static final int btn_text_process=0x7f07019b;
        public static final int click_ref=0x7f0701d1;
        public static final int device_admin_desc=0x7f070234;
        public static final int dialog_title=0x7f07023c;
        public static final int ems_pull_to_refresh_from_bottom_pull_label=0x7f0702ca;
        public static final int ems_pull_to_refresh_from_bottom_refreshing_label=0x7f0702cb;
        public static final int ems_pull_to_refresh_from_bottom_release_label=0x7f0702cc;
        public static final int ems_pull_to_refresh_pull_label=0x7f0702cd;
        public static final int ems_pull_to_refresh_refreshing_label=0x7f0702ce;
        public static final int ems_pull_to_refresh_release_label=0x7f0702cf;
        public static final int few_days_ago=0x7f07031c;
        public static final int few_hours_ago=0x7f07031d;
        public static final int few_minute_ago=0x7f07031e;
        public static final int few_month_ago=0x7f07031f;
        public static final int few_years_ago=0x7f070320;
        public static final int game_go_to_feedback=0x7f07034d;
        public static final int global_date_one_years_ago=0x7f070375;
        public static final int menu_day_mode=0x7f070403;
        public static final int menu_night_mode=0x7f070404;
        public static final int not_content=0x7f070442;
        public static final int recognizer_failed=0x7f07052a;
        public static final int recognizer_loading=0x7f07052b;
        public static final int recognizer_title_end=0x7f07052c;
        public static final int recognizer_title_retry=0x7f07052d;
        public static final int recognizer_title_start=0x7f07052e;
        public static final int search_result_fragment_no_content=0x7f07058e;
        public static final int send_share_intent_error=0x7f0705a3;
        public static final int slide_bottom_day_mode=0x7f070623;
        public static final int slide_bottom_night_mode=0x7f070624;
        public static final int ten_thousand=0x7f070673;
        public static final int text_not_same_signature=0x7f07067b;
        public static final int update_text_hot=0x7f07071a;
        public static final int update_text_install_in_oneday=0x7f07071b;
        public static final int update_text_often_update=0x7f07071c;
        public static final int update_text_reason_big=0x7f07071d;
        public static final int update_text_reason_downloaded=0x7f07071e;
        public static final int update_text_reason_oftenuse=0x7f07071f;
        public static final int view_office_video=0x7f070757;
    }

    public static final class style {
        public static final int AppThemeDayBase=0x7f0900b5;
        public static final int AppThemeDayBase_black=0x7f0900b6;
        public static final int AppThemeDayBase_blue=0x7f0900b7;
        public static final int AppThemeDayBase_boy=0x7f0900b8;
        public static final int AppThemeDayBase_female=0x7f0900b9;
        public static final int AppThemeDayBase_green=0x7f0900ba;
        public static final int AppThemeDayBase_male=0x7f0900bb;
        public static final int AppThemeDayBase_old=0x7f0900bc;
        public static final int AppThemeDayBase_orange=0x7f0900bd;
        public static final int AppThemeDayBase_pink=0x7f0900be;
        public static final int AppThemeDayBase_purple=0x7f0900bf;
        public static final int AppThemeDayBase_red=0x7f0900c0;
        public static final int AppThemeNightBase=0x7f0900cd;
        public static final int AppThemeNightBase_black=0x7f0900ce;
        public static final int AppThemeNightBase_blue=0x7f0900cf;
        public static final int AppThemeNightBase_boy=0x7f0900d0;
        public static final int AppThemeNightBase_female=0x7f0900d1;
        public static final int AppThemeNightBase_green=0x7f0900d2;
        public static final int AppThemeNightBase_male=0x7f0900d3;
        public static final int AppThemeNightBase_old=0x7f0900d4;
        public static final int AppThemeNightBase_orange=0x7f0900d5;
        public static final int AppThemeNightBase_pink=0x7f0900d6;
        public static final int AppThemeNightBase_purple=0x7f0900d7;
        public static final int AppThemeNightBase_red=0x7f0900d8;
        public static final int BaseAppTheme=0x7f09011a;
        public static final int BaseAppThemeImage=0x7f09011d;
        public static final int BaseAppTheme_NoDisplay=0x7f09011b;
        public static final int BaseAppTheme_NoDisplay_windowIsTranslucent=0x7f09011c;
        public static final int CPbutton=0x7f09011e;
        public static final int CPbutton_Translucent=0x7f09011f;
        public static final int CPbutton_Translucent_black=0x7f090120;
        public static final int CPbutton_Translucent_blue=0x7f090121;
        public static final int CPbutton_Translucent_boy=0x7f090122;
        public static final int CPbutton_Translucent_female=0x7f090123;
        public static final int CPbutton_Translucent_green=0x7f090124;
        public static final int CPbutton_Translucent_male=0x7f090125;
        public static final int CPbutton_Translucent_old=0x7f090126;
        public static final int CPbutton_Translucent_orange=0x7f090127;
        public static final int CPbutton_Translucent_pink=0x7f090128;
        public static final int CPbutton_Translucent_purple=0x7f090129;
        public static final int CPbutton_Translucent_red=0x7f09012a;
        public static final int CPbutton_battery=0x7f09012b;
        public static final int CPbutton_clean=0x7f09012c;
        public static final int CPbutton_clean_hollow=0x7f09012d;
        public static final int CPbutton_day=0x7f09012e;
        public static final int CPbutton_day_black=0x7f09012f;
        public static final int CPbutton_day_black_hollow=0x7f090130;
        public static final int CPbutton_day_blue=0x7f090131;
        public static final int CPbutton_day_blue_hollow=0x7f090132;
        public static final int CPbutton_day_boy=0x7f090133;
        public static final int CPbutton_day_boy_hollow=0x7f090134;
        public static final int CPbutton_day_female=0x7f090135;
        public static final int CPbutton_day_female_hollow=0x7f090136;
        public static final int CPbutton_day_green=0x7f090137;
        public static final int CPbutton_day_green_hollow=0x7f090138;
        public static final int CPbutton_day_male=0x7f090139;
        public static final int CPbutton_day_male_hollow=0x7f09013a;
        public static final int CPbutton_day_old=0x7f09013b;
        public static final int CPbutton_day_old_hollow=0x7f09013c;
        public static final int CPbutton_day_orange=0x7f09013d;
        public static final int CPbutton_day_orange_hollow=0x7f09013e;
        public static final int CPbutton_day_pink=0x7f09013f;
        public static final int CPbutton_day_pink_hollow=0x7f090140;
        public static final int CPbutton_day_purple=0x7f090141;
        public static final int CPbutton_day_purple_hollow=0x7f090142;
        public static final int CPbutton_day_red=0x7f090143;
        public static final int CPbutton_day_red_hollow=0x7f090144;
        public static final int CPbutton_night=0x7f090145;
        public static final int CPbutton_night_black=0x7f090146;
        public static final int CPbutton_night_black_hollow=0x7f090147;
        public static final int CPbutton_night_blue=0x7f090148;
        public static final int CPbutton_night_blue_hollow=0x7f090149;
        public static final int CPbutton_night_boy=0x7f09014a;
        public static final int CPbutton_night_boy_hollow=0x7f09014b;
        public static final int CPbutton_night_female=0x7f09014c;
        public static final int CPbutton_night_female_hollow=0x7f09014d;
        public static final int CPbutton_night_green=0x7f09014e;
        public static final int CPbutton_night_green_hollow=0x7f09014f;
        public static final int CPbutton_night_male=0x7f090150;
        public static final int CPbutton_night_male_hollow=0x7f090151;
        public static final int CPbutton_night_old=0x7f090152;
        public static final int CPbutton_night_old_hollow=0x7f090153;
        public static final int CPbutton_night_orange=0x7f090154;
        public static final int CPbutton_night_orange_hollow=0x7f090155;
        public static final int CPbutton_night_pink=0x7f090156;
        public static final int CPbutton_night_pink_hollow=0x7f090157;
        public static final int CPbutton_night_purple=0x7f090158;
        public static final int CPbutton_night_purple_hollow=0x7f090159;
        public static final int CPbutton_night_red=0x7f09015a;
        public static final int CPbutton_night_red_hollow=0x7f09015b;
        public static final int CommonResultBatteryTheme=0x7f09015c;
        public static final int CommonResultCleanTheme=0x7f09015d;
        public static final int MySoftTheme=0x7f09015e;
        public static final int Widget_GifMoviewView=0x7f090210;
        public static final int activity_animation=0x7f090211;
        public static final int activity_noexit_animation=0x7f090212;
        public static final int bottom_in_dialog_style=0x7f090216;
        public static final int bottom_in_dialog_theme=0x7f090217;
        public static final int bottom_in_dialog_theme_transparent=0x7f090218;
        public static final int common_fbutton=0x7f09022c;
        public static final int common_fbutton_battery=0x7f09022d;
        public static final int common_fbutton_clean=0x7f09022e;
        public static final int common_fbutton_day=0x7f09022f;
        public static final int common_fbutton_day_black=0x7f090230;
        public static final int common_fbutton_day_blue=0x7f090231;
        public static final int common_fbutton_day_boy=0x7f090232;
        public static final int common_fbutton_day_female=0x7f090233;
        public static final int common_fbutton_day_green=0x7f090234;
        public static final int common_fbutton_day_male=0x7f090235;
        public static final int common_fbutton_day_old=0x7f090236;
        public static final int common_fbutton_day_orange=0x7f090237;
        public static final int common_fbutton_day_pink=0x7f090238;
        public static final int common_fbutton_day_purple=0x7f090239;
        public static final int common_fbutton_day_red=0x7f09023a;
        public static final int common_fbutton_dialog=0x7f090247;
        public static final int common_fbutton_dialog_negative_day=0x7f090248;
        public static final int common_fbutton_dialog_negative_night=0x7f090249;
        public static final int common_fbutton_dialog_positive=0x7f09024a;
        public static final int common_fbutton_dialog_positive_black=0x7f09024b;
        public static final int common_fbutton_dialog_positive_blue=0x7f09024c;
        public static final int common_fbutton_dialog_positive_boy=0x7f09024d;
        public static final int common_fbutton_dialog_positive_female=0x7f09024e;
        public static final int common_fbutton_dialog_positive_green=0x7f09024f;
        public static final int common_fbutton_dialog_positive_male=0x7f090250;
        public static final int common_fbutton_dialog_positive_night=0x7f090251;
        public static final int common_fbutton_dialog_positive_old=0x7f090252;
        public static final int common_fbutton_dialog_positive_orange=0x7f090253;
        public static final int common_fbutton_dialog_positive_pink=0x7f090254;
        public static final int common_fbutton_dialog_positive_purple=0x7f090255;
        public static final int common_fbutton_dialog_positive_red=0x7f090256;
        public static final int common_fbutton_night=0x7f09023b;
        public static final int common_fbutton_night_black=0x7f09023c;
        public static final int common_fbutton_night_blue=0x7f09023d;
        public static final int common_fbutton_night_boy=0x7f09023e;
        public static final int common_fbutton_night_female=0x7f09023f;
        public static final int common_fbutton_night_green=0x7f090240;
        public static final int common_fbutton_night_male=0x7f090241;
        public static final int common_fbutton_night_old=0x7f090242;
        public static final int common_fbutton_night_orange=0x7f090243;
        public static final int common_fbutton_night_pink=0x7f090244;
        public static final int common_fbutton_night_purple=0x7f090245;
        public static final int common_fbutton_night_red=0x7f090246;
        public static final int common_loading_dialog_theme=0x7f090257;
        public static final int morefeature_popwindow_anim_style=0x7f090264;
        public static final int style_block_list_desc=0x7f09028c;
        public static final int style_block_list_title=0x7f09028d;
        public static final int style_common_list_desc_dark=0x7f09028e;
        public static final int style_common_list_desc_light=0x7f09028f;
        public static final int style_common_list_multi_title_dark=0x7f090290;
        public static final int style_common_list_multi_title_light=0x7f090291;
        public static final int style_common_list_title_dark=0x7f090292;
        public static final int style_common_list_title_light=0x7f090293;
        public static final int style_progress=0x7f090296;
        public static final int style_progress_bar=0x7f090297;
        public static final int tip_window_anim_style=0x7f09029d;
        public static final int tip_window_anim_style2=0x7f09029e;
        public static final int top_in_dialog_style=0x7f09029f;
    }

    public static final class styleable {
        public static final int[] CircularProgressButton={
            0x7f0100fb, 0x7f0100fc, 0x7f0100fd, 0x7f0100fe, 0x7f0100ff, 0x7f010100,
            0x7f010101, 0x7f010102, 0x7f010103, 0x7f010104, 0x7f010105, 0x7f010106,
            0x7f010107, 0x7f010108, 0x7f010109, 0x7f01010a, 0x7f01010b, 0x7f01010c,
            0x7f01010d, 0x7f01010e, 0x7f01010f, 0x7f010110, 0x7f010111, 0x7f010112,
            0x7f010113, 0x7f010114, 0x7f010115, 0x7f010116, 0x7f010117, 0x7f010118,
            0x7f010119, 0x7f01011a
        };
        public static final int CircularProgressButton_cpb_btn_stroke_width=31;
        public static final int CircularProgressButton_cpb_colorComplete=3;
        public static final int CircularProgressButton_cpb_colorError=10;
        public static final int CircularProgressButton_cpb_colorIdle=1;
        public static final int CircularProgressButton_cpb_colorIndicator=24;
        public static final int CircularProgressButton_cpb_colorIndicatorBackground=25;
        public static final int CircularProgressButton_cpb_colorInstalling=4;
        public static final int CircularProgressButton_cpb_colorMerge=7;
        public static final int CircularProgressButton_cpb_colorOpen=9;
        public static final int CircularProgressButton_cpb_colorPause=6;
        public static final int CircularProgressButton_cpb_colorProcess=5;
        public static final int CircularProgressButton_cpb_colorProgress=23;
        public static final int CircularProgressButton_cpb_colorWait=2;
        public static final int CircularProgressButton_cpb_colorWaitWifi=8;
        public static final int CircularProgressButton_cpb_cornerRadius=28;
        public static final int CircularProgressButton_cpb_hollow=0;
        public static final int CircularProgressButton_cpb_iconComplete=27;
        public static final int CircularProgressButton_cpb_iconError=26;
        public static final int CircularProgressButton_cpb_paddingProgress=29;
        public static final int CircularProgressButton_cpb_progress_enable=30;
        public static final int CircularProgressButton_cpb_textComplete=13;
        public static final int CircularProgressButton_cpb_textError=16;
        public static final int CircularProgressButton_cpb_textIdle=15;
        public static final int CircularProgressButton_cpb_textInstalled=22;
        public static final int CircularProgressButton_cpb_textInstalling=11;
        public static final int CircularProgressButton_cpb_textMerge=21;
        public static final int CircularProgressButton_cpb_textOpen=12;
        public static final int CircularProgressButton_cpb_textPause=19;
        public static final int CircularProgressButton_cpb_textProcess=18;
        public static final int CircularProgressButton_cpb_textProgress=17;
        public static final int CircularProgressButton_cpb_textWait=14;
        public static final int CircularProgressButton_cpb_textWaitWifi=20;
        public static final int[] CustomTheme={
            0x7f010137
        };
        public static final int CustomTheme_gifMoviewViewStyle=0;
        public static final int[] FButton={
            0x7f01016a, 0x7f01016b, 0x7f01016c, 0x7f01016d, 0x7f01016e, 0x7f01016f,
            0x7f010170, 0x7f010171, 0x7f010172, 0x7f010173, 0x7f010174
        };
        public static final int FButton_BorderColor=9;
        public static final int FButton_BorderWidth=10;
        public static final int FButton_buttonColor=1;
        public static final int FButton_buttonHollow=5;
        public static final int FButton_buttonState=4;
        public static final int FButton_buttonState2Color=2;
        public static final int FButton_buttonState3Color=3;
        public static final int FButton_cornerRadius=8;
        public static final int FButton_shadowColor=6;
        public static final int FButton_shadowEnabled=0;
        public static final int FButton_shadowHeight=7;
        public static final int[] GifMoviewView={
            0x7f010195, 0x7f010196, 0x7f010197
        };
        public static final int GifMoviewView_gif=0;
        public static final int GifMoviewView_paused=1;
        public static final int GifMoviewView_repeatCount=2;
        public static final int[] IconButton={
            0x7f010198
        };
        public static final int IconButton_iconPadding=0;
        public static final int[] LoadingView={
            0x7f01019f, 0x7f0101a0
        };
        public static final int LoadingView_loadingText=0;
        public static final int LoadingView_loadingTextAppearance=1;
        public static final int[] RecyclerView={
            0x010100c4, 0x010100f1, 0x7f0101bc, 0x7f0101bd, 0x7f0101be, 0x7f0101bf
        };
        public static final int RecyclerView_android_descendantFocusability=1;
        public static final int RecyclerView_android_orientation=0;
        public static final int RecyclerView_layoutManager=2;
        public static final int RecyclerView_reverseLayout=4;
        public static final int RecyclerView_spanCount=3;
        public static final int RecyclerView_stackFromEnd=5;
        public static final int[] RippleView={
            0x7f0101c0, 0x7f0101c1, 0x7f0101c2, 0x7f0101c3, 0x7f0101c4, 0x7f0101c5,
            0x7f0101c6, 0x7f0101c7, 0x7f0101c8, 0x7f0101c9, 0x7f0101ca, 0x7f0101cb,
            0x7f0101cc, 0x7f0101cd, 0x7f0101ce, 0x7f0101cf, 0x7f0101d0
        };
        public static final int RippleView_mrl_rippleAlpha=3;
        public static final int RippleView_mrl_rippleBackground=7;
        public static final int RippleView_mrl_rippleColor=0;
        public static final int RippleView_mrl_rippleDelayClick=8;
        public static final int RippleView_mrl_rippleDimension=1;
        public static final int RippleView_mrl_rippleDuration=4;
        public static final int RippleView_mrl_rippleFadeDuration=5;
        public static final int RippleView_mrl_rippleHover=6;
        public static final int RippleView_mrl_rippleInAdapter=10;
        public static final int RippleView_mrl_rippleOverlay=2;
        public static final int RippleView_mrl_ripplePadding=12;
        public static final int RippleView_mrl_ripplePaddingBottom=16;
        public static final int RippleView_mrl_ripplePaddingLeft=14;
        public static final int RippleView_mrl_ripplePaddingRight=15;
        public static final int RippleView_mrl_ripplePaddingTop=13;
        public static final int RippleView_mrl_ripplePersistent=9;
        public static final int RippleView_mrl_rippleRoundedCorners=11;
        public static final int[] SizeFitImageView={
            0x7f0101eb
        };
        public static final int SizeFitImageView_radioWh=0;
        public static final int[] ems_PullToRefresh={
            0x7f010236, 0x7f010237, 0x7f010238, 0x7f010239, 0x7f01023a
        };
        public static final int ems_PullToRefresh_ptrAdapterViewBackground=0;
        public static final int ems_PullToRefresh_ptrHeaderBackground=1;
        public static final int ems_PullToRefresh_ptrHeaderSubTextColor=3;
        public static final int ems_PullToRefresh_ptrHeaderTextColor=2;
        public static final int ems_PullToRefresh_ptrMode=4;
        public static final int[] floatingview={
            0x7f01023b, 0x7f01023c
        };
        public static final int floatingview_actionColor=1;
        public static final int floatingview_actionIcon=0;
        public static final int[] pageIndicator={
            0x7f01023d, 0x7f01023e, 0x7f01023f, 0x7f010240, 0x7f010241, 0x7f010242,
            0x7f010243, 0x7f010244, 0x7f010245, 0x7f010246, 0x7f010247
        };
        public static final int pageIndicator_indicator_centered=0;
        public static final int pageIndicator_indicator_default_edge_strokeColor=9;
        public static final int pageIndicator_indicator_default_edge_strokeWidth=7;
        public static final int pageIndicator_indicator_fillColor=1;
        public static final int pageIndicator_indicator_fill_edge_strokeColor=8;
        public static final int pageIndicator_indicator_fill_edge_strokeWidth=6;
        public static final int pageIndicator_indicator_radius=2;
        public static final int pageIndicator_indicator_snap=3;
        public static final int pageIndicator_indicator_spacing=10;
        public static final int pageIndicator_indicator_strokeColor=4;
        public static final int pageIndicator_indicator_strokeWidth=5;
    }

}
