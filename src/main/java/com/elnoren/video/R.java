package com.elnoren.video;

public final class R {
    public static final class anim {
        public static final int slide_alpha_in_bottom = 2130968612;
        public static final int slide_alpha_in_right = 2130968614;
        public static final int slide_alpha_in_top = 2130968615;
        public static final int slide_alpha_out_bottom = 2130968616;
        public static final int slide_alpha_out_right = 2130968618;
        public static final int slide_alpha_out_top = 2130968619;
    }
    public static final class attr {
        public static final int animAngle = 2130771977;
        public static final int animZ = 2130771976;
        public static final int animationDuration = 2130771974;
        public static final int cellHSpan = 2130771992;
        public static final int cellVSpan = 2130771993;
        public static final int cellX = 2130771990;
        public static final int cellY = 2130771991;
        public static final int columnWidth = 2130771968;
        public static final int dynamic = 2130771971;
        public static final int fadeColor = 2130771987;
        public static final int frame = 2130771984;
        public static final int heightPercentToParent = 2130771986;
        public static final int horizontalSpacing = 2130771969;
        public static final int icon = 2130771980;
        public static final int itemId = 2130771979;
        public static final int label = 2130771981;
        public static final int landscapeCellHSpan = 2130772000;
        public static final int landscapeCellVSpan = 2130772001;
        public static final int landscapeCellX = 2130771998;
        public static final int landscapeCellY = 2130771999;
        public static final int longAxisCells = 2130771989;
        public static final int originZ = 2130771973;
        public static final int portraitCellHSpan = 2130771996;
        public static final int portraitCellVSpan = 2130771997;
        public static final int portraitCellX = 2130771994;
        public static final int portraitCellY = 2130771995;
        public static final int selected = 2130771982;
        public static final int shortAxisCells = 2130771988;
        public static final int tabLayout = 2130771983;
        public static final int translateAnimationInterpolator = 2130771970;
        public static final int verticalSpacing = 2130771978;
        public static final int widthPercentToParent = 2130771985;
        public static final int zdeep = 2130771975;
        public static final int zOrderOnTop = 2130771972;
    }
    public static final class color {
        public static final int audio_bg = 2131165269;
        public static final int black = 2131165187;
        public static final int gray = 2131165186;
        public static final int trans = 2131165184;
        public static final int white = 2131165185;
        public static final int btn_video_download_access = 2131165302;
        public static final int btn_video_download_forbiden = 2131165301;
        public static final int list_content_text = 2131165213;
        public static final int video_list_btn_normal = 2131165299;
        public static final int video_list_btn_selected = 2131165300;
    }
    public static final class drawable {
        public static final int activity_back__press = 2130837506;
        public static final int activity_back_normal = 2130837507;
        public static final int all_black_button_xml = 2130837509;
        public static final int all_black_null_default = 2130837510;
        public static final int all_black_null_selected = 2130837511;
        public static final int audio_bottom_bg = 2130837518;
        public static final int audio_gridview_item_bg = 2130837522;
        public static final int audio_pause = 2130837523;
        public static final int audio_start = 2130837525;
        public static final int audio_top_bg = 2130837526;
        public static final int audio_view_loading = 2130837527;
        public static final int black_normal = 2130837566;
        public static final int black_press = 2130837567;
        public static final int btn_black_bg = 2130837615;
        public static final int btn_video_download_left = 2130837683;
        public static final int ic_launcher = 2130837800;
        public static final int media_bottom_bg = 2130837858;
        public static final int media_control_bgr = 2130837859;
        public static final int media_list_btn_disabled = 2130837860;
        public static final int media_list_btn_normal = 2130837861;
        public static final int media_list_btn_press = 2130837862;
        public static final int media_screen_play = 2130837863;
        public static final int media_toolbar_bgr = 2130837864;
        public static final int media_top_bg = 2130837865;
        public static final int notify_audio = 2130837962;
        public static final int seekbar_process_img = 2130838156;
        public static final int seekbar_process_style = 2130838157;
        public static final int seekbar_process_thumb = 2130838158;
        public static final int seekbar_volume_img = 2130838165;
        public static final int seekbar_volume_thumb = 2130838166;
        public static final int video_download = 2130838253;
        public static final int video_download_arrow = 2130838254;
        public static final int video_download_pause = 2130838255;
        public static final int video_download_progress_bg = 2130838256;
        public static final int video_download_wait = 2130838257;
        public static final int video_downloading = 2130838258;
        public static final int video_list_btn_normal_bg = 2130838259;
        public static final int video_list_btn_selected_bg = 2130838260;
        public static final int video_menu = 2130838262;
        public static final int video_menu_bg = 2130838263;
        public static final int video_menu_catalog_nor = 2130838264;
        public static final int video_menu_catalog_sel = 2130838265;
        public static final int video_menu_catalog_selector = 2130838266;
        public static final int video_menu_download_nor = 2130838267;
        public static final int video_menu_download_sel = 2130838268;
        public static final int video_menu_download_selector = 2130838269;
        public static final int video_menu_summary_nor = 2130838270;
        public static final int video_menu_summary_sel = 2130838271;
        public static final int video_menu_summary_selector = 2130838272;
        public static final int video_view_episode_default = 2130838274;
        public static final int video_view_episode_selected = 2130838275;
        public static final int video_view_loading = 2130838276;
        public static final int video_view_pause = 2130838277;
        public static final int video_view_play = 2130838278;
        public static final int video_view_process_adjust_ball2 = 2130838279;
        public static final int video_view_process_back2 = 2130838280;
        public static final int video_view_process_forward2 = 2130838281;
        public static final int video_view_toolbar_back = 2130838282;
        public static final int video_view_volume_adjust_ball = 2130838283;
        public static final int video_view_volume_back = 2130838284;
        public static final int video_view_volume_forward = 2130838285;
        public static final int video_view_volume_switch = 2130838286;
        public static final int video_view_volume_switch_mute = 2130838287;
        public static final int xlistview_arrow = 2130838306;
    }
    public static final class id {
        public static final int SecondaryProgress = 16842752;
        public static final int audio_pb_wait = 2131427436;
        public static final int bottom = 2131427335;
        public static final int bottom_bar = 2131427430;
        public static final int btnDownloadVideos = 2131428442;
        public static final int dialog_detail_abstract = 2131427803;
        public static final int dialog_detail_score = 2131427800;
        public static final int dialog_detail_score_count = 2131427801;
        public static final int dialog_detail_speaker = 2131427802;
        public static final int dialog_detail_subject = 2131427799;
        public static final int dialog_detail_title = 2131427798;
        public static final int flMenuContent = 2131428437;
        public static final int glView = 2131428416;
        public static final int grlContainer = 2131427424;
        public static final int gvConten = 2131427446;
        public static final int gvContent = 2131427426;
        public static final int gvDownloadContent = 2131428441;
        public static final int ibtnMenuCatalog = 2131428435;
        public static final int ibtnMenuDownload = 2131428436;
        public static final int ibtnMenuSummary = 2131428434;
        public static final int ibtn_play = 2131427432;
        public static final int ivDownloadArrow = 2131428432;
        public static final int ivNotifyCtrl = 2131427423;
        public static final int ivNotifyIcon = 2131427420;
        public static final int iv_screen_paly = 2131427444;
        public static final int llCatalog = 2131428440;
        public static final int llDownload = 2131427575;
        public static final int llHandle = 2131428433;
        public static final int llSummary = 2131428438;
        public static final int ll_seekbar = 2131427433;
        public static final int loadingBar1 = 2131427429;
        public static final int loadingBar2 = 2131427431;
        public static final int lv_download_file_list = 2131427828;
        public static final int pbDownloadSize = 2131428431;
        public static final int pb_download_item_progress = 2131427830;
        public static final int relayout = 2131427437;
        public static final int rlWaitNext = 2131427427;
        public static final int rlWaitPrevious = 2131427428;
        public static final int seekbar_play = 2131427435;
        public static final int tab_button_icon = 2131428414;
        public static final int tab_button_label = 2131428415;
        public static final int top = 2131427334;
        public static final int top_bar = 2131427425;
        public static final int tvNotifyText = 2131427422;
        public static final int tvNotifyTitle = 2131427421;
        public static final int tvNum = 2131427438;
        public static final int tvSummary = 2131428439;
        public static final int tvTitle = 2131427365;
        public static final int tv_current_time = 2131427434;
        public static final int tv_download_item_file_size = 2131427833;
        public static final int tv_download_item_progress = 2131427831;
        public static final int tv_download_item_speed = 2131427834;
        public static final int tv_download_item_status = 2131427832;
        public static final int tv_download_item_video_name = 2131427829;
        public static final int video_ib_download = 2131427461;
        public static final int video_ib_play_pause = 2131427450;
        public static final int video_ib_video_detail_info = 2131427460;
        public static final int video_ib_volume_switch = 2131427456;
        public static final int video_iv_wait = 2131427440;
        public static final int video_list_btn = 2131427459;
        public static final int video_list_view = 2131427445;
        public static final int video_pb_wait = 2131427441;
        public static final int video_pb_wait_left = 2131427442;
        public static final int video_relativeLayout_toolbar = 2131427457;
        public static final int video_sb_process_play = 2131427454;
        public static final int video_sb_volume = 2131427455;
        public static final int video_screen_paly = 2131427443;
        public static final int video_sv_show_video = 2131427439;
        public static final int video_tv_current_time = 2131427453;
        public static final int video_tv_time = 2131427451;
        public static final int video_tv_total_time = 2131427452;
        public static final int video_tv_video_name = 2131427458;
        public static final int video_hScrollView_episode_buttons = 2131427447;
        public static final int video_linearLayout_episode_buttons = 2131427448;
        public static final int view_video_ctrl = 2131427449;
        public static final int xlistview_footer_content = 2131427920;
        public static final int xlistview_footer_hint_textview = 2131427922;
        public static final int xlistview_footer_progressbar = 2131427921;
        public static final int xlistview_header_arrow = 2131427927;
        public static final int xlistview_header_content = 2131427923;
        public static final int xlistview_header_hint_textview = 2131427925;
        public static final int xlistview_header_progressbar = 2131427928;
        public static final int xlistview_header_text = 2131427924;
        public static final int xlistview_header_time = 2131427926;
    }
    public static final class layout {
        public static final int audio_notify = 2130903062;
        public static final int audio_play = 2130903063;
        public static final int audio_play_list_item = 2130903064;
        public static final int audio_player3 = 2130903065;
        public static final int detail_info_dialog = 2130903156;
        public static final int file_download = 2130903163;
        public static final int file_download_item = 2130903164;
        public static final int ixlistview_footer = 2130903196;
        public static final int ixlistview_header = 2130903197;
        public static final int media_footer_view = 2130903219;
        public static final int ssvideo_player = 2130903347;
        public static final int tab_button = 2130903351;
        public static final int tab_host_activity = 2130903352;
        public static final int video_download_list_item = 2130903368;
        public static final int video_menu = 2130903369;
        public static final int video_play_list_item = 2130903370;
    }
    public static final class string {
        public static final int app_name = 2131230729;
        public static final int download_videos = 2131231225;
        public static final int loading_episodes = 2131231222;
        public static final int loading_more = 2131231040;
        public static final int paused = 2131231223;
        public static final int trying_to_load = 2131230726;
        public static final int waiting = 2131231224;
        public static final int xlistview_footer_hint_normal = 2131230724;
        public static final int xlistview_footer_hint_ready = 2131230725;
        public static final int xlistview_header_hint_loading = 2131230722;
        public static final int xlistview_header_hint_normal = 2131230720;
        public static final int xlistview_header_hint_ready = 2131230721;
        public static final int xlistview_header_last_time = 2131230723;
    }
    public static final class style {
        public static final int AppTheme = 2131296274;
        public static final int Text_Content_14 = 2131296298;
        public static final int app_logo_shadow = 2131296332;
        public static final int text_black = 2131296261;
        public static final int text_black_11 = 2131296262;
        public static final int text_black_12 = 2131296263;
        public static final int text_black_13 = 2131296264;
        public static final int text_black_14 = 2131296265;
        public static final int text_black_15 = 2131296266;
        public static final int text_white = 2131296256;
        public static final int text_white_10 = 2131296257;
        public static final int text_white_14 = 2131296258;
        public static final int text_white_16 = 2131296259;
        public static final int text_white_18 = 2131296260;
        public static final int text_wood = 2131296270;
        public static final int text_wood_16 = 2131296267;
        public static final int text_wood_dark = 2131296271;
        public static final int text_wood_dark_13 = 2131296268;
        public static final int text_wood_dark_15 = 2131296269;
        public static final int text_wood_dark_16 = 2131296272;
    }
    public static final class styleable {
        public static final int[] AbsAdapterView = new int[] {
                android.R.attr.minWidth,
                android.R.attr.minHeight,
                com.elnoren.video.R.attr.columnWidth,
                com.elnoren.video.R.attr.horizontalSpacing,
                com.elnoren.video.R.attr.translateAnimationInterpolator
        };
        public static final int AbsAdapterView_android_minHeight = 1;
        public static final int AbsAdapterView_android_minWidth = 0;
        public static final int AbsAdapterView_columnWidth = 2;
        public static final int AbsAdapterView_horizontalSpacing = 3;
        public static final int AbsAdapterView_translateAnimationInterpolator = 4;
        public static final int[] CellLayout = new int[] {
                com.elnoren.video.R.attr.shortAxisCells,
                com.elnoren.video.R.attr.longAxisCells
        };
        public static final int[] CellLayout_Layout = new int[] {
                com.elnoren.video.R.attr.cellX,
                com.elnoren.video.R.attr.cellY,
                com.elnoren.video.R.attr.cellHSpan,
                com.elnoren.video.R.attr.cellVSpan,
                com.elnoren.video.R.attr.portraitCellX,
                com.elnoren.video.R.attr.portraitCellY,
                com.elnoren.video.R.attr.portraitCellHSpan,
                com.elnoren.video.R.attr.portraitCellVSpan,
                com.elnoren.video.R.attr.landscapeCellX,
                com.elnoren.video.R.attr.landscapeCellY,
                com.elnoren.video.R.attr.landscapeCellHSpan,
                com.elnoren.video.R.attr.landscapeCellVSpan
        };
        public static final int CellLayout_Layout_cellHSpan = 2;
        public static final int CellLayout_Layout_cellVSpan = 3;
        public static final int CellLayout_Layout_cellX = 0;
        public static final int CellLayout_Layout_cellY = 1;
        public static final int CellLayout_Layout_landscapeCellHSpan = 10;
        public static final int CellLayout_Layout_landscapeCellVSpan = 11;
        public static final int CellLayout_Layout_landscapeCellX = 8;
        public static final int CellLayout_Layout_landscapeCellY = 9;
        public static final int CellLayout_Layout_portraitCellHSpan = 6;
        public static final int CellLayout_Layout_portraitCellVSpan = 7;
        public static final int CellLayout_Layout_portraitCellX = 4;
        public static final int CellLayout_Layout_portraitCellY = 5;
        public static final int CellLayout_longAxisCells = 1;
        public static final int CellLayout_shortAxisCells = 0;
        public static final int[] ExtAttribute = new int[] {
                com.elnoren.video.R.attr.fadeColor
        };
        public static final int ExtAttribute_fadeColor = 0;
        public static final int[] GLViewSwitcher = new int[] {
                com.elnoren.video.R.attr.dynamic,
                com.elnoren.video.R.attr.zOrderOnTop,
                com.elnoren.video.R.attr.originZ,
                com.elnoren.video.R.attr.animationDuration,
                com.elnoren.video.R.attr.zdeep
        };
        public static final int GLViewSwitcher_animationDuration = 3;
        public static final int GLViewSwitcher_dynamic = 0;
        public static final int GLViewSwitcher_originZ = 2;
        public static final int GLViewSwitcher_zdeep = 4;
        public static final int GLViewSwitcher_zOrderOnTop = 1;
        public static final int[] GridView = new int[] {
                com.elnoren.video.R.attr.verticalSpacing
        };
        public static final int GridView_verticalSpacing = 0;
        public static final int[] MaskView = new int[] {
                com.elnoren.video.R.attr.frame,
                com.elnoren.video.R.attr.widthPercentToParent,
                com.elnoren.video.R.attr.heightPercentToParent
        };
        public static final int MaskView_frame = 0;
        public static final int MaskView_heightPercentToParent = 2;
        public static final int MaskView_widthPercentToParent = 1;
        public static final int[] SliderViewSwitcher = new int[] {
                com.elnoren.video.R.attr.animZ,
                com.elnoren.video.R.attr.animAngle
        };
        public static final int SliderViewSwitcher_animAngle = 1;
        public static final int SliderViewSwitcher_animZ = 0;
        public static final int[] TabButton = new int[] {
                com.elnoren.video.R.attr.itemId,
                com.elnoren.video.R.attr.icon,
                com.elnoren.video.R.attr.label,
                com.elnoren.video.R.attr.selected,
                com.elnoren.video.R.attr.tabLayout
        };
        public static final int TabButton_icon = 1;
        public static final int TabButton_itemId = 0;
        public static final int TabButton_label = 2;
        public static final int TabButton_selected = 3;
        public static final int TabButton_tabLayout = 4;
    }
}
