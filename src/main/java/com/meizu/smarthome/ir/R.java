package com.meizu.smarthome.ir;

/**
 * IR Remote packages' classes reference resource R
 */

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int disableSrc = 2130969001;

        public static final int enableSrc = 2130969045;
        /**
         * 具体键的名称
         */
        public static final int keyName = 2130969280;
        /**
         * 是否需要触摸监听事件
         */
        public static final int needChildListener = 2130970003;
        /**
         * AttrRef bigMode ID.
         */
        public static final int bigMode = 2130968724;

        private attr() {
        }
    }

    public static final class drawable {

        public static final int ic_transparent_delete = 2131231281;
        public static final int ic_transparent_add = 2131231280;

        public static final int bg_ir_add_shortcut = 2131230860;
        public static final int bg_ir_search_tip = 2131230861;

        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_ctrl_bg_acond_operation = 2131231129;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_ctrl_acond_more = 2131231104;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_ctrl_acond_power = 2131231106;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_ctrl_acond_mode = 2131231095;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_ctrl_acond_temp = 2131231123;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_ctrl_acond_wind_ver = 2131231126;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_ctrl_acond_wind_hor = 2131231125;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_ctrl_acond_wind_amount = 2131231124;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_ctrl_acond_mode_hot_dis = 2131231101;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_ctrl_acond_mode_cool_dis = 2131231097;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_ctrl_acond_mode_dry_dis = 2131231099;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_ctrl_acond_mode_wind_dis = 2131231103;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_ctrl_acond_mode_hot = 2131231100;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_ctrl_acond_mode_cool = 2131231096;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_ctrl_acond_mode_dry = 2131231098;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_ctrl_acond_mode_wind = 2131231102;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_ctrl_acond_power_on = 2131231107;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_ctrl_acond_state_wind_ver_nor = 2131231122;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_ctrl_acond_state_wind_hor_nor = 2131231109;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_ctrl_acond_state_wind_mode_1 = 2131231110;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_ctrl_acond_state_wind_mode_2 = 2131231112;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_ctrl_acond_state_wind_mode_3 = 2131231114;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_ctrl_acond_state_wind_mode_4 = 2131231116;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_ctrl_acond_state_wind_ver_dis = 2131231121;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_ctrl_acond_state_wind_hor_dis = 2131231108;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_ctrl_acond_state_wind_mode_dis = 2131231120;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_ctrl_acond_state_wind_mode_auto = 2131231118;

        public static final int ic_ir_ctrl_acond_state_wind_mode_1_dis = 2131231111;
        public static final int ic_ir_ctrl_acond_state_wind_mode_2_dis = 2131231113;
        public static final int ic_ir_ctrl_acond_state_wind_mode_3_dis = 2131231115;
        public static final int ic_ir_ctrl_acond_state_wind_mode_4_dis = 2131231117;
        public static final int ic_ir_ctrl_acond_state_wind_mode_auto_dis = 2131231119;
        public static final int ic_ir_ctrl_acond_wind_ver_close = 2131231127;
        public static final int ic_ir_ctrl_acond_wind_ver_open = 2131231128;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_ctrl_tv_add_vol = 2131231158;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_ctrl_tv_del_vol = 2131231160;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_ctrl_nor_panel = 2131231139;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_ctrl_panel_base_bg = 2131231156;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_ctrl_nor_menu = 2131231136;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_ctrl_nor_wind = 2131231154;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_ctrl_nor_head_shaking = 2131231134;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_ctrl_nor_power = 2131231146;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_ctrl_nor_mute = 2131231138;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_ctrl_tv_power = 2131231166;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_ctrl_nor_home = 2131231135;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_ctrl_nor_fan = 2131231132;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_ctrl_nor_back = 2131231130;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_ctrl_tv_left = 2131231162;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_ctrl_tv_top = 2131231168;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_ctrl_tv_right = 2131231167;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_ctrl_tv_bottom = 2131231159;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_ctrl_tv_home = 2131231161;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_ctrl_tv_more = 2131231164;

        public static final int ic_ir_ctrl_tv_middle = 2131231163;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_ctrl_nor_vol_down = 2131231152;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_ctrl_nor_vol = 2131231151;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_ctrl_nor_vol_up = 2131231153;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_ctrl_nor_power_dis = 2131231147;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_ctrl_nor_panel_ok = 2131231142;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_ctrl_nor_panel_left = 2131231141;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_ctrl_nor_panel_top = 2131231144;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_ctrl_nor_panel_right = 2131231143;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_ctrl_nor_panel_bottom = 2131231140;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_ctrl_acond_panel = 2131231105;

        public static final int ic_ir_ctrl_panel = 2131231155;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_ctrl_panel_second_bg = 2131231157;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_ctrl_tv_panel = 2131231165;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_ctrl_nor_more = 2131231137;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_ctrl_nor_channel = 2131231131;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_ctrl_nor_forwaed = 2131231133;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_ctrl_nor_rewind = 2131231148;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_ctrl_nor_play_pause = 2131231145;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_ctrl_nor_slip_top = 2131231150;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_ctrl_nor_slip_bottom = 2131231149;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_add = 2131231082;

        public static final int ic_ir_de = 2131231169;
        public static final int ic_ir_failed = 2131231170;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_remote_home = 2131231193;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_remote_more = 2131231194;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_remote_power = 2131231195;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_item_tv = 2131231178;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_item_air_cond = 2131231171;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_item_fan = 2131231174;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_item_amp = 2131231172;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_item_stb = 2131231177;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_item_dvd = 2131231173;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_item_ott_box = 2131231175;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_item_projector = 2131231176;
        /**
         * Drawable reference ID.
         */
        public static final int img_ir_empty = 2131231337;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_pair_nor = 2131231186;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_pair_wind_amount = 2131231192;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_pair_back = 2131231179;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_pair_home = 2131231182;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_pair_channel = 2131231180;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_pair_vol_down = 2131231190;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_pair_vol_up = 2131231191;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_pair_mode = 2131231184;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_pair_menu = 2131231183;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_pair_mute = 2131231185;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_pair_num = 2131231187;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_pair_power = 2131231188;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_pair_head_shaking = 2131231181;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_pair_temp = 2131231189;


        /**
         * Drawable reference ID.
         */
        public static final int ic_arrow_left = 2131231033;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_arrow_left = 2131231084;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_arrow_top = 2131231086;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_arrow_right = 2131231085;
        /**
         * Drawable reference ID.
         */
        public static final int ic_arrow_right = 2131231034;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_arrow_bottom = 2131231083;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_shortcut_foreground_air_cond = 2131231201;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_shortcut_foreground_tv = 2131231208;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_shortcut_foreground_fan = 2131231204;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_shortcut_foreground_amp = 2131231202;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_shortcut_foreground_stb = 2131231207;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_shortcut_foreground_ott_box = 2131231205;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_shortcut_foreground_dvd = 2131231203;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_shortcut_foreground_projector = 2131231206;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_shortcut_background = 2131231198;

        public static final int ic_ir_shortcut_air_cond = 2131231196;
        public static final int ic_ir_shortcut_amp = 2131231197;
        public static final int ic_ir_shortcut_dvd = 2131231199;
        public static final int ic_ir_shortcut_fan = 2131231200;
        public static final int ic_ir_shortcut_ott_box = 2131231209;
        public static final int ic_ir_shortcut_projector = 2131231210;
        public static final int ic_ir_shortcut_stb = 2131231211;
        public static final int ic_ir_shortcut_tv = 2131231212;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_category_air_cond = 2131231087;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_category_amp = 2131231088;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_category_tv = 2131231094;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_category_dvd = 2131231089;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_category_stb = 2131231093;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_category_ott_box = 2131231091;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_category_fan = 2131231090;
        /**
         * Drawable reference ID.
         */
        public static final int ic_ir_category_proj = 2131231092;

        public static final int ic_mute_off = 2131231235;
        public static final int ic_mute_on = 2131231236;
        public static final int ic_pair_match_power_dvd = 2131231242;
        public static final int ic_pair_match_power_tv = 2131231243;
        public static final int ic_power_saving_off = 2131231244;
        public static final int ic_power_saving_on = 2131231245;
        public static final int ic_tab_ir_remote_air_cond = 2131231271;
        public static final int ic_tab_ir_remote_tv = 2131231272;
        public static final int ic_timing_off = 2131231274;
        public static final int ic_timing_on = 2131231275;
        public static final int ic_volume_down = 2131231286;
        public static final int ic_volume_up = 2131231287;
        public static final int icon_tab_ir = 2131231327;
        public static final int icon_tab_ir_selected = 2131231328;

        private drawable() {
        }
    }

    public static final class id {
        public static final int iv_icon = 2131296786;

        public static final int tv_name = 2131297583;

        public static final int v_bottom = 2131297655;

        public static final int v_left = 2131297669;

        public static final int v_ok = 2131297677;

        public static final int v_pro_down = 2131297681;

        public static final int v_pro_up = 2131297682;

        public static final int v_right = 2131297686;

        public static final int v_top = 2131297697;
        /**
         * 音量减少的键
         */
        public static final int v_vol_down = 2131297700;
        /**
         * 音量增加的键
         */
        public static final int v_vol_up = 2131297701;

        private id() {
        }
    }

    public static final class layout {
        public static final int layout_remote_key = 2131493103;

        public static final int layout_remote_key_big = 2131493104;

        public static final int layout_remote_ctrl_panel = 2131493101;

        public static final int layout_remote_ctrl_channel = 2131493100;

        public static final int layout_remote_ctrl_vol = 2131493102;

        private layout() {
        }
    }

    public static final class string {

        public static final int ir_mode = 2131886403;

        public static final int ir_max_temp_tip = 2131886400;
        /**
         * String reference ID.
         */
        public static final int ir_min_temp_tip = 2131886401;
        /**
         * String reference ID.
         */
        public static final int ir_missing_config_info = 2131886402;
        /**
         * String reference ID.
         */
        public static final int ir_model = 2131886404;
        /**
         * String reference ID.
         */
        public static final int ir_more = 2131886405;
        /**
         * String reference ID.
         */
        public static final int ir_one = 2131886407;
        /**
         * String reference ID.
         */
        public static final int ir_nine = 2131886406;
        /**
         * String reference ID.
         */
        public static final int ir_ott_box = 2131886408;
        /**
         * String reference ID.
         */
        public static final int ir_pair_failed_tip = 2131886409;
        /**
         * String reference ID.
         */
        public static final int ir_pair_key = 2131886410;
        /**
         * String reference ID.
         */
        public static final int ir_pair_key_power = 2131886411;
        /**
         * String reference ID.
         */
        public static final int ir_pair_key_summary = 2131886412;
        /**
         * String reference ID.
         */
        public static final int ir_pair_key_vol_down = 2131886413;
        /**
         * String reference ID.
         */
        public static final int ir_pair_key_vol_up = 2131886414;
        /**
         * String reference ID.
         */
        public static final int ir_pair_match_power_tip = 2131886415;
        /**
         * String reference ID.
         */
        public static final int ir_pair_no = 2131886416;
        /**
         * String reference ID.
         */
        public static final int ir_pair_power_off = 2131886417;
        /**
         * String reference ID.
         */
        public static final int ir_pair_power_on = 2131886418;
        /**
         * String reference ID.
         */
        public static final int ir_pair_remote_summary = 2131886419;
        /**
         * String reference ID.
         */
        public static final int ir_pair_title_by_brand = 2131886420;
        /**
         * String reference ID.
         */
        public static final int ir_pair_yes = 2131886421;
        /**
         * String reference ID.
         */
        public static final int ir_power = 2131886422;
        /**
         * String reference ID.
         */
        public static final int ir_projector = 2131886423;
        /**
         * String reference ID.
         */
        public static final int ir_remote = 2131886424;
        /**
         * String reference ID.
         */
        public static final int ir_stb = 2131886427;
        /**
         * String reference ID.
         */
        public static final int ir_temp = 2131886428;
        /**
         * String reference ID.
         */
        public static final int ir_three = 2131886429;
        /**
         * String reference ID.
         */
        public static final int ir_track = 2131886430;
        /**
         * String reference ID.
         */
        public static final int ir_tv = 2131886431;
        /**
         * String reference ID.
         */
        public static final int ir_two = 2131886432;

        public static final int ir_wind_ver = 2131886436;

        public static final int ir_zero = 2131886437;

        public static final int ir_air_cond = 2131886283;

        public static final int ir_fan = 2131886290;
        /**
         * String reference ID.
         */
        public static final int ir_add_remote_tip = 2131886281;

        public static final int ir_extra_button = 2131886289;

        public static final int ir_wind_hor = 2131886435;

        public static final int ir_key_power_on = 2131886369;

        /**
         * String reference ID.
         */
        @SuppressWarnings("all")
        public static final int ir_keydigital_ = 2131886399;

        public static final int ir_key_air_power_saving = 2131886299;

        public static final int ir_key_air_clean = 2131886295;

        public static final int ir_key_cool_wind = 2131886329;

        public static final int ir_key_air_aid_hot = 2131886293;

        public static final int ir_key_air_sleep = 2131886302;

        public static final int ir_key_air_wet = 2131886306;

        public static final int ir_key_air_comfort = 2131886296;


        public static final int ir_key_air_quick_cool = 2131886300;

        /**
         * String reference ID.
         */
        public static final int ir_key_auto = 2131886308;
        /**
         * String reference ID.
         */
        public static final int ir_key_mute = 2131886356;
        /**
         * String reference ID.
         */
        public static final int ir_key_power_off = 2131886368;
        /**
         * String reference ID.
         */
        public static final int ir_key_vol_down = 2131886392;
        /**
         * String reference ID.
         */
        public static final int ir_key_vol_up = 2131886393;

        /**
         * String reference ID.
         */
        public static final int ir_add_ir_rc = 2131886280;
        /**
         * String reference ID.
         */
        public static final int ir_add_ic_rc_by_brand = 2131886279;

        public static final int ir_eight = 2131886288;

        public static final int ir_five = 2131886291;

        public static final int ir_four = 2131886292;

        public static final int ir_choose_brand = 2131886286;

        public static final int ir_six = 2131886426;


        public static final int ir_key_home = 2131886340;
        /**
         * 模式的键
         */
        public static final int ir_key_mode = 2131886355;
        /**
         * 菜单的键
         */
        public static final int ir_key_menu = 2131886349;
        /**
         * 频道减少的键
         */
        public static final int ir_key_channel_down = 2131886322;
        /**
         * 频道增加的键
         */
        public static final int ir_key_channel_up = 2131886323;

        public static final int ir_key_top_menu = 2131886390;

        public static final int ir_key_exit = 2131886335;

        public static final int ir_key_back = 2131886309;

        public static final int ir_key_menu_up = 2131886354;

        public static final int ir_key_menu_down = 2131886350;

        public static final int ir_key_menu_left = 2131886351;

        public static final int ir_key_menu_right = 2131886353;

        public static final int ir_key_menu_ok = 2131886352;

        public static final int ir_key_favorites = 2131886336;

        public static final int ir_key_pause = 2131886361;

        public static final int ir_key_previous = 2131886371;

        public static final int ir_key_step_slow = 2131886382;

        public static final int ir_key_stop = 2131886383;

        public static final int ir_key_next = 2131886357;

        public static final int ir_key_freeze = 2131886338;

        public static final int ir_key_head_shaking = 2131886339;


        public static final int ir_key_d_zoom_up = 2131886332;

        public static final int ir_key_numbers = 2131886358;

        public static final int ir_key_forward = 2131886337;

        public static final int ir_key_continue_down = 2131886325;

        public static final int ir_key_continue_left = 2131886326;

        public static final int ir_key_continue_up = 2131886328;

        public static final int ir_key_order_bath = 2131886360;

        public static final int ir_key_continue_right = 2131886327;

        public static final int ir_key_play_pause = 2131886365;


        public static final int ir_key_open = 2131886359;

        public static final int ir_key_hyphem = 2131886341;

        public static final int ir_key_brightness = 2131886321;

        public static final int ir_key_air_light = 2131886298;

        public static final int ir_key_screen = 2131886375;

        public static final int ir_key_video = 2131886391;

        public static final int ir_key_setting = 2131886376;

        public static final int ir_key_pjt_signal = 2131886363;

        public static final int ir_key_look_back = 2131886345;

        public static final int ir_key_wind_vertical = 2131886398;

        public static final int ir_key_wind_horizontal = 2131886396;

        public static final int ir_key_memorykey = 2131886346;

        public static final int ir_key_memorykey_one = 2131886347;

        public static final int ir_key_memorykey_two = 2131886348;

        public static final int ir_key_shutter_one = 2131886377;

        public static final int ir_key_d_zoom_down = 2131886331;

        public static final int ir_key_shutter_two = 2131886378;

        public static final int ir_key_pc = 2131886362;

        public static final int ir_key_custom = 2131886330;

        public static final int ir_key_keep_middle_warm = 2131886343;

        public static final int ir_key_language = 2131886344;

        public static final int ir_key_signal = 2131886379;

        public static final int ir_key_air_anion = 2131886294;

        public static final int ir_key_air_flash_air = 2131886297;

        public static final int ir_key_subtitles = 2131886384;

        public static final int ir_key_power = 2131886367;

        public static final int ir_key_title = 2131886388;

        public static final int ir_key_dot = 2131886333;

        public static final int ir_key_dual_screen = 2131886334;

        public static final int ir_key_ten_plus = 2131886387;

        public static final int ir_key_sound_channel = 2131886380;

        public static final int ir_key_base_round = 2131886318;

        public static final int ir_key_base_oval = 2131886310;

        public static final int ir_key_base_square = 2131886319;

        public static final int ir_add_shortcut = 2131886282;

        public static final int ir_amplifier = 2131886284;

        public static final int ir_brand = 2131886285;

        public static final int ir_dvd = 2131886287;

        public static final int ir_seven = 2131886425;

        public static final int ir_vol = 2131886433;

        public static final int ir_wind_amount = 2131886434;

        public static final int ir_key_air_quick_hot = 2131886301;

        public static final int ir_key_air_super = 2131886303;

        public static final int ir_key_air_temp_display = 2131886304;

        public static final int ir_key_air_time = 2131886305;

        public static final int ir_key_air_wind_direct = 2131886307;

        public static final int ir_key_base_oval_blue = 2131886311;

        public static final int ir_key_base_oval_cyan = 2131886312;

        public static final int ir_key_base_oval_green = 2131886313;

        public static final int ir_key_base_oval_orange = 2131886314;

        public static final int ir_key_base_oval_purple = 2131886315;

        public static final int ir_key_base_oval_red = 2131886316;

        public static final int ir_key_base_oval_yellow = 2131886317;

        public static final int ir_key_bottom = 2131886320;

        public static final int ir_key_confirm = 2131886324;

        public static final int ir_key_information = 2131886342;

        public static final int ir_key_play = 2131886364;

        public static final int ir_key_pop_menu = 2131886366;

        public static final int ir_key_power_second = 2131886370;

        public static final int ir_key_record = 2131886372;

        public static final int ir_key_reset = 2131886373;

        public static final int ir_key_rewind = 2131886374;

        public static final int ir_key_standard = 2131886381;

        public static final int ir_key_temp_down = 2131886385;

        public static final int ir_key_temp_up = 2131886386;

        public static final int ir_key_top = 2131886389;

        public static final int ir_key_wind_amount = 2131886394;

        public static final int ir_key_wind_class = 2131886395;

        public static final int ir_key_wind_velocity = 2131886397;

        private string() {
        }
    }

    public static final class mipmap {
        public static final int ic_ir_shortcut_air_cond = 2131689472;

        public static final int ic_ir_shortcut_tv = 2131689479;

        public static final int ic_ir_shortcut_fan = 2131689475;

        public static final int ic_ir_shortcut_amp = 2131689473;

        public static final int ic_ir_shortcut_stb = 2131689478;

        public static final int ic_ir_shortcut_ott_box = 2131689476;

        public static final int ic_ir_shortcut_dvd = 2131689474;

        public static final int ic_ir_shortcut_projector = 2131689477;

        private mipmap() {
        }
    }

    public static final class styleable {
        public static final int[] ChildScaleFrameLayout = {
                R.attr.needChildListener
        };

        public static final int ChildScaleFrameLayout_needChildListener = 0;

        public static final int[] RemoteKeyView = {
                R.attr.bigMode, R.attr.disableSrc, R.attr.enableSrc, R.attr.keyName
        };

        public static final int RemoteKeyView_bigMode = 0;

        public static final int RemoteKeyView_disableSrc = 1;

        public static final int RemoteKeyView_enableSrc = 2;

        public static final int RemoteKeyView_keyName = 3;

        /**
         * Empty constructor.
         */
        private styleable() {
        }
    }

    public static final class xml {

        public static final int network_security_config = 2132148228;

        /**
         * Empty constructor.
         */
        private xml() {
        }
    }
}
