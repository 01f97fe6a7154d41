package com.meizu.smarthome;

public final class R {
  private R() {
  }

  public static final class anim {
    public static final int activity_pop_right_out = 2130771981;

    public static final int activity_push_left_in = 2130771982;

    public static final int dialog_popup_enter = 2130772000;

    public static final int dialog_popup_exit = 2130772001;

    private anim() {
    }
    public static final int activity_pop_left_out = 2130771980;

    public static final int activity_push_right_in = 2130771983;

    public static final int activity_spring_in = 2130772002;

    public static final int activity_spring_out = 2130772003;

  }

  public static final class array {
    public static final int outlet_month = 2130903051;

    public static final int outlet_weeks = 2130903052;

    public static final int room_size_choices = 2130903053;

    public static final int txt_ai_sleep_time = 2130903054;

    public static final int txt_basic_mode_dialog = 2130903055;

    public static final int txt_complete_mode_dialog = 2130903056;

    public static final int txt_new_app_content = 2130903057;

    private array() {
    }
  }

  public static final class attr {
    public static final int ExCircleRadius = 2130968576;

    public static final int SmartCircleRadius = 2130968610;

    public static final int border = 2130968726;

    public static final int borderColor = 2130968727;

    public static final int cacheUriBitmap = 2130968771;

    public static final int circleBgColor = 2130968828;

    public static final int circleRadius = 2130968829;

    public static final int cornerType = 2130968966;

    public static final int endTextSize = 2130969054;

    public static final int extra_bound = 2130969089;

    public static final int infoTextColor = 2130969230;

    public static final int infoTextSize = 2130969231;

    public static final int infoTextTop = 2130969232;

    public static final int isCircle = 2130969237;

    public static final int isLeftAndRightZeroDis = 2130969238;

    public static final int isRound = 2130969244;

    public static final int isTouchEffectEnable = 2130969247;

    public static final int itemWidth = 2130969279;

    public static final int lineColor = 2130969373;

    public static final int lineLength = 2130969375;

    public static final int lineNumSize = 2130969377;

    public static final int lineStrokeAlphaEndMax = 2130969379;

    public static final int lineStrokeAlphaEndMin = 2130969380;

    public static final int lineStrokeAlphaStartMax = 2130969381;

    public static final int lineStrokeAlphaStartMin = 2130969382;

    public static final int lineStrokeWidthEndMax = 2130969383;

    public static final int lineStrokeWidthEndMin = 2130969384;

    public static final int lineStrokeWidthStartMax = 2130969385;

    public static final int lineStrokeWidthStartMin = 2130969386;

    public static final int maxHeight = 2130969479;

    public static final int npv_AlternativeHint = 2130970008;

    public static final int npv_AlternativeTextArrayWithMeasureHint = 2130970009;

    public static final int npv_AlternativeTextArrayWithoutMeasureHint = 2130970010;

    public static final int npv_DividerColor = 2130970011;

    public static final int npv_DividerHeight = 2130970012;

    public static final int npv_DividerMarginLeft = 2130970013;

    public static final int npv_DividerMarginRight = 2130970014;

    public static final int npv_EmptyItemHint = 2130970015;

    public static final int npv_HintText = 2130970016;

    public static final int npv_ItemPaddingHorizontal = 2130970017;

    public static final int npv_ItemPaddingVertical = 2130970018;

    public static final int npv_MarginEndOfHint = 2130970019;

    public static final int npv_MarginStartOfHint = 2130970020;

    public static final int npv_MaxValue = 2130970021;

    public static final int npv_MinValue = 2130970022;

    public static final int npv_RespondChangeInMainThread = 2130970023;

    public static final int npv_RespondChangeOnDetached = 2130970024;

    public static final int npv_SelectedItemBackground = 2130970025;

    public static final int npv_ShowDivider = 2130970026;

    public static final int npv_ShownCount = 2130970027;

    public static final int npv_TextArray = 2130970028;

    public static final int npv_TextColorHint = 2130970029;

    public static final int npv_TextColorNormal = 2130970030;

    public static final int npv_TextColorSelected = 2130970031;

    public static final int npv_TextEllipsize = 2130970032;

    public static final int npv_TextSizeHint = 2130970033;

    public static final int npv_TextSizeNormal = 2130970034;

    public static final int npv_TextSizeSelected = 2130970035;

    public static final int npv_WrapSelectorWheel = 2130970036;

    public static final int numberTextColor = 2130970038;

    public static final int numberTextSize = 2130970039;

    public static final int numberTextTop = 2130970040;

    public static final int placeHolder = 2130970079;

    public static final int pressEffect = 2130970098;

    public static final int roundRadius = 2130970138;

    public static final int roundRadiusBottomLeft = 2130970139;

    public static final int roundRadiusBottomRight = 2130970140;

    public static final int roundRadiusTopLeft = 2130970141;

    public static final int roundRadiusTopRight = 2130970142;

    public static final int sameUriAnimation = 2130970143;

    public static final int scaleType = 2130970146;

    public static final int vaborderWidth = 2130970451;

    public static final int x_radius = 2130970479;

    public static final int y_radius = 2130970480;

    private attr() {
    }
    public static final int mzCornerRadiusX = 2130969892;

    public static final int mzCornerRadiusY = 2130969893;

  }

  public static final class color {
    public static final int actionbar_progress_color = 2131099695;

    public static final int activity_background = 2131099696;

    public static final int app_button_positive_text_default = 2131099699;

    public static final int app_switch_track_on_color = 2131099700;

    public static final int black = 2131099706;

    public static final int black_10 = 2131099707;

    public static final int black_2 = 2131099708;

    public static final int black_20 = 2131099709;

    public static final int black_25 = 2131099710;

    public static final int black_30 = 2131099711;

    public static final int black_35 = 2131099712;

    public static final int black_4 = 2131099713;

    public static final int black_40 = 2131099714;

    public static final int black_45 = 2131099715;

    public static final int black_50 = 2131099716;

    public static final int black_6 = 2131099717;

    public static final int black_80 = 2131099718;

    public static final int black_85 = 2131099719;

    public static final int black_90 = 2131099720;

    public static final int button_white_text_color_states = 2131099729;

    public static final int card_bg_disable = 2131099732;

    public static final int colorAccent = 2131099737;

    public static final int colorPrimaryDark = 2131099739;

    public static final int color_themed = 2131099740;

    public static final int color_themed_disable = 2131099741;

    public static final int divider_line = 2131099784;

    public static final int door_sensor_list_divider_color = 2131099785;

    public static final int gray = 2131099795;

    public static final int gray_10 = 2131099796;

    public static final int gray_20 = 2131099797;

    public static final int menu_background = 2131100465;

    public static final int outlet_chart_divider_color = 2131100773;

    public static final int outlet_chart_divider_text_color = 2131100774;

    public static final int outlet_detail_page_color = 2131100775;

    public static final int outlet_month_average_line = 2131100776;

    public static final int permission_custom_terms_color = 2131100777;

    public static final int please_login_summary = 2131100782;

    public static final int red = 2131100796;

    public static final int select_text = 2131100803;

    public static final int selector_btn_text_color = 2131100804;

    public static final int selector_error_tip = 2131100805;

    public static final int selector_icon_text_color = 2131100806;

    public static final int selector_icon_text_select = 2131100807;

    public static final int selector_minute_text_select = 2131100808;

    public static final int selector_room_text_color = 2131100809;

    public static final int selector_timer_text_select = 2131100810;

    public static final int tab_text_color = 2131100817;

    public static final int text_theme_color_states = 2131100818;

    private color() {
    }
    public static final int mz_alert_showat_bottom_red = 2131100822;

    public static final int white = 2131100824;

  }

  public static final class dimen {
    public static final int add_device_title_margin_top = 2131165265;

    public static final int axis_x_to_label_y = 2131165269;

    public static final int card_device_name_padding_lr = 2131165270;

    public static final int card_device_name_text_size = 2131165271;

    public static final int chart_bar_max_height = 2131165275;

    public static final int chart_select_line_top = 2131165276;

    public static final int chart_tips_margin_lr = 2131165277;

    public static final int chart_tips_width = 2131165278;

    public static final int checkbox_width_height = 2131165279;

    public static final int device_brightness_seekbar_max_height = 2131165338;

    public static final int device_card_height = 2131165339;

    public static final int device_card_item_name_margin_end = 2131165340;

    public static final int device_category_tab_height = 2131165341;

    public static final int device_list_divider_height = 2131165342;

    public static final int device_seekbar_width = 2131165343;

    public static final int device_temperature_seekbar_bar_height = 2131165344;

    public static final int device_temperature_seekbar_padding_view_to_bar_horizontal = 2131165345;

    public static final int device_temperature_seekbar_padding_view_to_bar_vertical = 2131165346;

    public static final int device_temperature_seekbar_radius = 2131165347;

    public static final int device_temperature_seekbar_ring_width = 2131165348;

    public static final int device_temperature_seekbar_view_height = 2131165349;

    public static final int device_temperature_seekbar_view_height_half = 2131165350;

    public static final int door_sensor_height = 2131165353;

    public static final int door_sensor_magnet_height = 2131165354;

    public static final int heater_gear_btn_size = 2131165382;

    public static final int heater_icon_text_margin = 2131165383;

    public static final int list_padding_left_right = 2131165415;

    public static final int main_action_height = 2131165778;

    public static final int main_no_network_bar_height = 2131165779;

    public static final int main_no_network_bar_top = 2131165780;

    public static final int manual_device_title_height = 2131165781;

    public static final int menu_container_height_with_padding = 2131166158;

    public static final int menu_container_padding_bottom = 2131166159;

    public static final int month_axis_x_padding_end = 2131166160;

    public static final int month_axis_x_padding_start = 2131166161;

    public static final int month_gap_width = 2131166162;

    public static final int outlet_average_font_size = 2131167013;

    public static final int outlet_card_height = 2131167014;

    public static final int outlet_card_padding_bottom = 2131167015;

    public static final int outlet_card_padding_start = 2131167016;

    public static final int outlet_card_top_view_height = 2131167017;

    public static final int outlet_divider_label_margin_top = 2131167018;

    public static final int outlet_divider_label_text_size = 2131167019;

    public static final int outlet_month_bar_width = 2131167020;

    public static final int outlet_week_bar_width = 2131167021;

    public static final int room_check_box_and_margin_start = 2131167039;

    public static final int room_list_divider_height = 2131167040;

    public static final int scan_title_margin_top = 2131167041;

    public static final int sensor_move_img_offset = 2131167042;

    public static final int setting_login_icon_height = 2131167043;

    public static final int setting_login_icon_width = 2131167044;

    public static final int sp_16 = 2131167045;

    public static final int switch_icon_name = 2131167048;

    public static final int title_expanded_text_size = 2131167058;

    public static final int titled_anim_trans_x = 2131167059;

    public static final int titled_anim_trans_y = 2131167060;

    public static final int titled_list_top = 2131167061;

    public static final int user_cloud_divider_margin = 2131167070;

    public static final int user_help_divider_margin = 2131167071;

    public static final int user_help_header_top = 2131167072;

    public static final int week_axis_x_padding_end = 2131167073;

    public static final int week_axis_x_padding_start = 2131167074;

    private dimen() {
    }
  }

  public static final class drawable {
    public static final int aeration_strong_disable = 2131230840;

    public static final int aeration_strong_off = 2131230841;

    public static final int aeration_strong_on = 2131230842;

    public static final int aeration_weak_disable = 2131230843;

    public static final int aeration_weak_off = 2131230844;

    public static final int aeration_weak_on = 2131230845;

    public static final int app_btn_check_button_square_on = 2131230846;

    public static final int app_btn_check_button_square_on_disable = 2131230847;

    public static final int app_btn_check_multiple_color = 2131230848;

    public static final int app_progress_indeterminate = 2131230849;

    public static final int bg_controller_ota = 2131230854;

    public static final int bg_fan_mode_1 = 2131230855;

    public static final int bg_fan_mode_2 = 2131230856;

    public static final int bg_fan_mode_3 = 2131230857;

    public static final int bg_fan_mode_4 = 2131230858;

    public static final int bg_fan_mode_selected = 2131230859;

    public static final int bg_matter = 2131230862;

    public static final int bg_matter2 = 2131230863;

    public static final int bg_switch_icon_bg_1 = 2131230864;

    public static final int bg_switch_icon_bg_10 = 2131230865;

    public static final int bg_switch_icon_bg_11 = 2131230866;

    public static final int bg_switch_icon_bg_2 = 2131230867;

    public static final int bg_switch_icon_bg_3 = 2131230868;

    public static final int bg_switch_icon_bg_4 = 2131230869;

    public static final int bg_switch_icon_bg_5 = 2131230870;

    public static final int bg_switch_icon_bg_6 = 2131230871;

    public static final int bg_switch_icon_bg_7 = 2131230872;

    public static final int bg_switch_icon_bg_8 = 2131230873;

    public static final int bg_switch_icon_bg_9 = 2131230874;

    public static final int bg_temperature_color_d1 = 2131230875;

    public static final int bg_temperature_color_d2 = 2131230876;

    public static final int bg_temperature_color_d3 = 2131230877;

    public static final int bg_temperature_color_infant = 2131230878;

    public static final int bg_temperature_ring_d1 = 2131230879;

    public static final int bg_temperature_ring_d2 = 2131230880;

    public static final int bg_temperature_ring_d3 = 2131230881;

    public static final int border_blue_r8dp = 2131230882;

    public static final int btn_bg_ripple = 2131230883;

    public static final int btn_round_bg = 2131230892;

    public static final int btn_round_bg_white = 2131230893;

    public static final int btn_round_bg_white_12dp = 2131230894;

    public static final int button_bg_disable = 2131230895;

    public static final int button_bg_disable_12dp = 2131230896;

    public static final int button_bg_disable_8dp = 2131230897;

    public static final int button_bg_enabled = 2131230898;

    public static final int button_bg_gray = 2131230899;

    public static final int button_bg_normal_12dp = 2131230900;

    public static final int button_bg_normal_8dp = 2131230901;

    public static final int button_bg_ripple = 2131230902;

    public static final int button_bg_selected_12dp = 2131230903;

    public static final int button_bg_selected_8dp = 2131230904;

    public static final int button_bg_selector_12dp = 2131230905;

    public static final int button_bg_selector_8dp = 2131230906;

    public static final int card_round_bg = 2131230907;

    public static final int card_round_bg_12dp = 2131230908;

    public static final int card_round_bg_12dp_gray = 2131230909;

    public static final int card_round_bg_14dp = 2131230910;

    public static final int card_round_bg_16dp = 2131230911;

    public static final int card_round_bg_16dp_disable = 2131230912;

    public static final int card_round_bg_16dp_gray = 2131230913;

    public static final int card_round_bg_20dp_gray = 2131230914;

    public static final int card_round_bg_24dp_top = 2131230915;

    public static final int card_round_bg_black2_8dp = 2131230916;

    public static final int card_round_bg_blue_14dp = 2131230917;

    public static final int card_round_bg_blue_8dp = 2131230918;

    public static final int card_round_bg_gray_11dp = 2131230919;

    public static final int card_round_bg_gray_14dp = 2131230920;

    public static final int card_round_bg_gray_16dp = 2131230921;

    public static final int card_round_bg_gray_border_green_11dp = 2131230922;

    public static final int card_round_bg_gray_border_green_14dp = 2131230923;

    public static final int card_round_bg_gray_border_green_16dp = 2131230924;

    public static final int card_round_bg_green_11dp = 2131230925;

    public static final int checked_btn = 2131230926;

    public static final int circle_fan_mode_4 = 2131230928;

    public static final int color_fan_mode_option_dis = 2131230930;

    public static final int color_temperature_d1 = 2131230931;

    public static final int color_temperature_d2 = 2131230932;

    public static final int color_temperature_d3 = 2131230933;

    public static final int color_temperature_infant = 2131230934;

    public static final int color_temperature_option_dis = 2131230935;

    public static final int curtain_close_disable = 2131230936;

    public static final int curtain_close_normal = 2131230937;

    public static final int curtain_close_pressed = 2131230938;

    public static final int curtain_disable = 2131230939;

    public static final int curtain_gan_shuangkai = 2131230940;

    public static final int curtain_gan_youkai = 2131230941;

    public static final int curtain_gan_zuokai = 2131230942;

    public static final int curtain_open_disable = 2131230943;

    public static final int curtain_open_normal = 2131230944;

    public static final int curtain_open_pressed = 2131230945;

    public static final int curtain_seek_left = 2131230946;

    public static final int curtain_seek_right = 2131230947;

    public static final int curtain_stop_disable = 2131230948;

    public static final int curtain_stop_normal = 2131230949;

    public static final int curtain_stop_pressed = 2131230950;

    public static final int curtain_style_shuangkai = 2131230951;

    public static final int curtain_style_youkai = 2131230952;

    public static final int curtain_style_zuokai = 2131230953;

    public static final int curtain_window = 2131230954;

    public static final int curtain_window_left = 2131230955;

    public static final int curtain_window_right = 2131230956;

    public static final int detail_degree = 2131230962;

    public static final int detail_power = 2131230963;

    public static final int device_brightness_seekbar = 2131230964;

    public static final int device_brightness_seekbar_2 = 2131230965;

    public static final int device_brightness_seekbar_3 = 2131230966;

    public static final int device_brightness_seekbar_drawable_background = 2131230967;

    public static final int device_brightness_seekbar_drawable_background_disable = 2131230968;

    public static final int device_brightness_seekbar_drawable_background_enable = 2131230969;

    public static final int device_brightness_seekbar_drawable_progress = 2131230970;

    public static final int device_brightness_seekbar_drawable_progress_2 = 2131230971;

    public static final int device_brightness_seekbar_drawable_progress_3 = 2131230972;

    public static final int device_brightness_seekbar_drawable_progress_disable = 2131230973;

    public static final int device_brightness_seekbar_drawable_progress_enable = 2131230974;

    public static final int device_brightness_seekbar_drawable_progress_enable_2 = 2131230975;

    public static final int device_brightness_seekbar_drawable_progress_enable_3 = 2131230976;

    public static final int device_fan_seekbar = 2131230977;

    public static final int device_fan_seekbar_drawable_progress = 2131230978;

    public static final int device_fan_seekbar_drawable_progress_disable = 2131230979;

    public static final int device_fan_seekbar_drawable_progress_enable = 2131230980;

    public static final int device_switch_off = 2131230981;

    public static final int device_switch_on = 2131230982;

    public static final int device_temperature_seekbar_drawable = 2131230983;

    public static final int device_temperature_seekbar_drawable_background = 2131230984;

    public static final int device_temperature_seekbar_drawable_progress = 2131230985;

    public static final int device_temperature_seekbar_thumb = 2131230986;

    public static final int device_temperature_seekbar_view_background = 2131230987;

    public static final int doorsensor_pic1 = 2131230989;

    public static final int doorsensor_pic2 = 2131230990;

    public static final int doorsensor_pic3 = 2131230991;

    public static final int ed_cursor = 2131230992;

    public static final int ed_cursor_2dp = 2131230993;

    public static final int edit_background = 2131230994;

    public static final int edit_bg_dialog_error_tip = 2131230995;

    public static final int edit_bg_timer_error_tip = 2131230996;

    public static final int edit_bg_timer_selected = 2131230997;

    public static final int edt_bg_normal = 2131230998;

    public static final int edt_bg_selected = 2131230999;

    public static final int edt_bg_selector = 2131231000;

    public static final int gray_r8dp = 2131231007;

    public static final int heater_degree_seekbar_drawable = 2131231008;

    public static final int heater_disable = 2131231009;

    public static final int heater_light_seekbar_drawable = 2131231010;

    public static final int heater_light_seekbar_thumb = 2131231011;

    public static final int heater_off = 2131231012;

    public static final int heater_on = 2131231013;

    public static final int hot_wind_auto_disable = 2131231014;

    public static final int hot_wind_auto_edit = 2131231015;

    public static final int hot_wind_auto_off = 2131231016;

    public static final int hot_wind_strong_disable = 2131231017;

    public static final int hot_wind_strong_off = 2131231018;

    public static final int hot_wind_strong_on = 2131231019;

    public static final int hot_wind_weak_disable = 2131231020;

    public static final int hot_wind_weak_off = 2131231021;

    public static final int hot_wind_weak_on = 2131231022;

    public static final int ic_add = 2131231023;

    public static final int ic_add_icon = 2131231024;

    public static final int ic_add_room = 2131231025;

    public static final int ic_add_room_2 = 2131231026;

    public static final int ic_alarm = 2131231027;

    public static final int ic_alarm_grey = 2131231028;

    public static final int ic_app_check_box_off = 2131231029;

    public static final int ic_app_check_box_on = 2131231030;

    public static final int ic_arrow_air_gesture = 2131231031;

    public static final int ic_avatar = 2131231035;

    public static final int ic_battery_charging = 2131231036;

    public static final int ic_battery_level_1 = 2131231037;

    public static final int ic_battery_level_10 = 2131231038;

    public static final int ic_battery_level_11 = 2131231039;

    public static final int ic_battery_level_2 = 2131231040;

    public static final int ic_battery_level_3 = 2131231041;

    public static final int ic_battery_level_4 = 2131231042;

    public static final int ic_battery_level_5 = 2131231043;

    public static final int ic_battery_level_6 = 2131231044;

    public static final int ic_battery_level_7 = 2131231045;

    public static final int ic_battery_level_8 = 2131231046;

    public static final int ic_battery_level_9 = 2131231047;

    public static final int ic_brightness_expand = 2131231048;

    public static final int ic_btn_close = 2131231049;

    public static final int ic_card_add_device = 2131231056;

    public static final int ic_card_add_room = 2131231057;

    public static final int ic_check = 2131231058;

    public static final int ic_checkmark = 2131231059;

    public static final int ic_clean = 2131231060;

    public static final int ic_complete = 2131231063;

    public static final int ic_controller_ota = 2131231064;

    public static final int ic_copy = 2131231065;

    public static final int ic_copy2 = 2131231066;

    public static final int ic_copy3 = 2131231067;

    public static final int ic_cutain_status_icon = 2131231068;

    public static final int ic_delete = 2131231069;

    public static final int ic_delete_text = 2131231070;

    public static final int ic_download = 2131231071;

    public static final int ic_fan_dis = 2131231073;

    public static final int ic_fan_mode_1 = 2131231074;

    public static final int ic_fan_mode_2 = 2131231075;

    public static final int ic_fan_mode_3 = 2131231076;

    public static final int ic_fan_mode_4 = 2131231077;

    public static final int ic_fan_off = 2131231078;

    public static final int ic_fan_on = 2131231079;

    public static final int ic_grey_circle = 2131231080;

    public static final int ic_infant = 2131231081;

    public static final int ic_launcher_background = 2131231214;

    public static final int ic_launcher_foreground = 2131231215;

    public static final int ic_light_dis = 2131231216;

    public static final int ic_light_off = 2131231217;

    public static final int ic_light_on = 2131231218;

    public static final int ic_login_code = 2131231219;

    public static final int ic_login_flyme = 2131231220;

    public static final int ic_login_input_password_default = 2131231221;

    public static final int ic_login_input_password_pressed = 2131231222;

    public static final int ic_login_password = 2131231223;

    public static final int ic_login_register = 2131231224;

    public static final int ic_matter = 2131231228;

    public static final int ic_merge = 2131231229;

    public static final int ic_move = 2131231230;

    public static final int ic_mz_arrow_next_right_normal = 2131231237;

    public static final int ic_no_network_right = 2131231238;

    public static final int ic_notice = 2131231239;

    public static final int ic_notice_close = 2131231240;

    public static final int ic_notice_link = 2131231241;

    public static final int ic_rename = 2131231246;

    public static final int ic_rhythm = 2131231247;

    public static final int ic_room_item_add_device = 2131231248;

    public static final int ic_scene_baby_mode = 2131231249;

    public static final int ic_scene_dining_mode = 2131231250;

    public static final int ic_scene_eye_mode = 2131231251;

    public static final int ic_scene_light_mode = 2131231252;

    public static final int ic_scene_night_mode = 2131231253;

    public static final int ic_scene_relax_mode = 2131231254;

    public static final int ic_seekbar_bright_disable = 2131231256;

    public static final int ic_seekbar_bright_disable2 = 2131231257;

    public static final int ic_seekbar_bright_enable = 2131231258;

    public static final int ic_seekbar_bright_enable2 = 2131231259;

    public static final int ic_seekbar_fan_dis_1 = 2131231260;

    public static final int ic_seekbar_fan_dis_2 = 2131231261;

    public static final int ic_seekbar_fan_dis_3 = 2131231262;

    public static final int ic_seekbar_fan_off_1 = 2131231263;

    public static final int ic_seekbar_fan_off_2 = 2131231264;

    public static final int ic_seekbar_fan_off_3 = 2131231265;

    public static final int ic_seekbar_fan_on_1 = 2131231266;

    public static final int ic_seekbar_fan_on_2 = 2131231267;

    public static final int ic_seekbar_fan_on_3 = 2131231268;

    public static final int ic_seekbar_fan_on_4 = 2131231269;

    public static final int ic_sub_device = 2131231270;

    public static final int ic_timer = 2131231273;

    public static final int ic_titlebar_refresh_enabled = 2131231277;

    public static final int ic_titlebar_setting = 2131231278;

    public static final int ic_titlebar_setting_png = 2131231279;

    public static final int ic_trip_succeed = 2131231282;

    public static final int ic_user_cloud = 2131231283;

    public static final int ic_user_help = 2131231284;

    public static final int ic_user_privacy = 2131231285;

    public static final int ic_waring = 2131231288;

    public static final int ic_waring_2 = 2131231289;

    public static final int ic_waring_black = 2131231290;

    public static final int ic_wifi = 2131231291;

    public static final int ic_wifi_good = 2131231292;

    public static final int ic_wifi_poor = 2131231293;

    public static final int icon_arrow_hide = 2131231296;

    public static final int icon_arrow_left = 2131231297;

    public static final int icon_arrow_right = 2131231298;

    public static final int icon_arrow_show = 2131231299;

    public static final int icon_device = 2131231300;

    public static final int icon_edit_temp = 2131231301;

    public static final int icon_switch_bulb_light = 2131231302;

    public static final int icon_switch_bulb_light_nor = 2131231303;

    public static final int icon_switch_ceiling_light = 2131231304;

    public static final int icon_switch_ceiling_light_nor = 2131231305;

    public static final int icon_switch_default_bind = 2131231306;

    public static final int icon_switch_down_light = 2131231307;

    public static final int icon_switch_down_light_nor = 2131231308;

    public static final int icon_switch_drop_light = 2131231309;

    public static final int icon_switch_drop_light_nor = 2131231310;

    public static final int icon_switch_fan_light = 2131231311;

    public static final int icon_switch_fan_light_nor = 2131231312;

    public static final int icon_switch_other = 2131231313;

    public static final int icon_switch_other_light = 2131231314;

    public static final int icon_switch_other_light_nor = 2131231315;

    public static final int icon_switch_other_nor = 2131231316;

    public static final int icon_switch_panel_light = 2131231317;

    public static final int icon_switch_panel_light_nor = 2131231318;

    public static final int icon_switch_sport_light = 2131231319;

    public static final int icon_switch_spot_light_nor = 2131231320;

    public static final int icon_switch_strip_light = 2131231321;

    public static final int icon_switch_strip_light_nor = 2131231322;

    public static final int icon_switch_tube_light = 2131231323;

    public static final int icon_switch_tube_light_nor = 2131231324;

    public static final int icon_tab_device = 2131231325;

    public static final int icon_tab_device_selected = 2131231326;

    public static final int icon_tab_room = 2131231329;

    public static final int icon_tab_room_selected = 2131231330;

    public static final int icon_tab_setting = 2131231331;

    public static final int icon_tab_setting_selected = 2131231332;

    public static final int image_pairing_device = 2131231333;

    public static final int img_add_remote_control = 2131231334;

    public static final int img_found_remote_control = 2131231335;

    public static final int img_gray_round_bg = 2131231336;

    public static final int img_learn_more_bg = 2131231338;

    public static final int img_light_rhythm = 2131231339;

    public static final int img_light_sleep = 2131231340;

    public static final int img_welnonex_logo = 2131231341;

    public static final int img_welnonex_wx_qrcode = 2131231342;

    public static final int img_mine_setting_bg = 2131231343;

    public static final int img_pair_guide = 2131231344;

    public static final int img_pick_mesh_devices_to_add = 2131231345;

    public static final int img_pick_mesh_devices_to_create = 2131231346;

    public static final int img_please_login = 2131231347;

    public static final int img_rhythm_bg = 2131231348;

    public static final int img_setting_item_bg = 2131231349;

    public static final int img_share_usage_bg = 2131231350;

    public static final int img_switch_bg = 2131231351;

    public static final int img_switch_bg_disable = 2131231352;

    public static final int img_switch_deputy_k1 = 2131231353;

    public static final int img_switch_deputy_k2 = 2131231354;

    public static final int img_switch_deputy_k3 = 2131231355;

    public static final int img_switch_k1_dis = 2131231356;

    public static final int img_switch_k1_light = 2131231357;

    public static final int img_switch_k1_nor = 2131231358;

    public static final int img_switch_k1_pre = 2131231359;

    public static final int img_switch_k2_dis = 2131231360;

    public static final int img_switch_k2_light = 2131231361;

    public static final int img_switch_k2_nor = 2131231362;

    public static final int img_switch_k2_pre = 2131231363;

    public static final int img_switch_k3_dis = 2131231364;

    public static final int img_switch_k3_light = 2131231365;

    public static final int img_switch_k3_nor = 2131231366;

    public static final int img_switch_k3_pre = 2131231367;

    public static final int img_switch_long_press = 2131231368;

    public static final int img_toast = 2131231369;

    public static final int img_usage_share_to_bg = 2131231370;

    public static final int label_in_hello = 2131231372;

    public static final int label_in_login = 2131231373;

    public static final int light_sense_distance = 2131231374;

    public static final int main_bottom_bg = 2131231388;

    public static final int main_light_disable = 2131231389;

    public static final int main_light_off = 2131231390;

    public static final int main_light_on = 2131231391;

    public static final int mz_alert_dialog_button_bg_radius_blue = 2131231534;

    public static final int mz_arrow_next_right_normal = 2131231545;

    public static final int mz_btn_check_button_square_off_dark = 2131231566;

    public static final int mz_btn_check_button_square_off_disable = 2131231567;

    public static final int mz_btn_check_button_square_off_disable_dark = 2131231568;

    public static final int mz_btn_check_button_square_on_color_blue = 2131231569;

    public static final int mz_category_tab_indicator = 2131231657;

    public static final int mz_guide_left_color_limegreen = 2131231723;

    public static final int mz_guide_middle_down_color_limegreen = 2131231725;

    public static final int mz_guide_middle_up_color_limegreen = 2131231727;

    public static final int mz_guide_right_color_limegreen = 2131231729;

    public static final int mz_list_selector_background = 2131231828;

    public static final int mz_titlebar_ic_more_dark = 2131232214;

    public static final int mz_titlebar_ic_more_dark_normal = 2131232215;

    public static final int nature_wind_strong_disable = 2131232364;

    public static final int nature_wind_strong_off = 2131232365;

    public static final int nature_wind_strong_on = 2131232366;

    public static final int nature_wind_weak_disable = 2131232367;

    public static final int nature_wind_weak_off = 2131232368;

    public static final int nature_wind_weak_on = 2131232369;

    public static final int night_light_disable = 2131232371;

    public static final int night_light_off = 2131232372;

    public static final int night_light_on = 2131232373;

    public static final int outlet_average_line = 2131232387;

    public static final int outlet_bar = 2131232388;

    public static final int outlet_bar_normal = 2131232389;

    public static final int outlet_bar_pressed = 2131232390;

    public static final int outlet_detail_chart_card_bg = 2131232391;

    public static final int outlet_energe_tips_layout_bg = 2131232392;

    public static final int outlet_power_off = 2131232393;

    public static final int outlet_power_off_1 = 2131232394;

    public static final int outlet_power_on = 2131232395;

    public static final int outlet_power_on_1 = 2131232396;

    public static final int outlet_tab_bg = 2131232397;

    public static final int outlet_tab_layout = 2131232398;

    public static final int pair_bg = 2131232399;

    public static final int press_border_blue = 2131232406;

    public static final int progress_horizontal_color_green = 2131232407;

    public static final int rc_dialog_bg = 2131232408;

    public static final int red_point = 2131232409;

    public static final int ripple_card_round_8dp = 2131232412;

    public static final int ripple_card_round_manunal_device_11dp = 2131232413;

    public static final int ripple_round_12dp = 2131232414;

    public static final int room_round_bg_1 = 2131232415;

    public static final int room_round_bg_2 = 2131232416;

    public static final int room_round_bg_3 = 2131232417;

    public static final int room_round_bg_4 = 2131232418;

    public static final int room_round_bg_5 = 2131232419;

    public static final int selector_bg_left_and_right_wind = 2131232423;

    public static final int selector_bg_mute = 2131232424;

    public static final int selector_bg_switch = 2131232425;

    public static final int selector_bg_up_and_down_wind = 2131232426;

    public static final int selector_bg_white_green = 2131232427;

    public static final int selector_bg_white_green_lb_border = 2131232428;

    public static final int selector_bg_white_green_lt_border = 2131232429;

    public static final int selector_bg_white_green_rb_border = 2131232430;

    public static final int selector_bg_white_green_rt_border = 2131232431;

    public static final int selector_border_blue_r6dp = 2131232432;

    public static final int selector_btn_outlet_switch = 2131232433;

    public static final int selector_btn_outlet_switch_1 = 2131232434;

    public static final int selector_card_round_bg_14dp = 2131232435;

    public static final int selector_circle_state = 2131232436;

    public static final int selector_curtain_close = 2131232437;

    public static final int selector_curtain_open = 2131232438;

    public static final int selector_curtain_stop = 2131232439;

    public static final int selector_curtain_style_border = 2131232440;

    public static final int selector_device_select = 2131232441;

    public static final int selector_device_switch = 2131232442;

    public static final int selector_device_switch2 = 2131232443;

    public static final int selector_fan_mode_selected = 2131232444;

    public static final int selector_icon_select = 2131232445;

    public static final int selector_ir_ctrl_power = 2131232446;

    public static final int selector_power_saving = 2131232447;

    public static final int selector_room_bg = 2131232448;

    public static final int selector_selected_temperature_ring_d1 = 2131232449;

    public static final int selector_selected_temperature_ring_d2 = 2131232450;

    public static final int selector_selected_temperature_ring_d3 = 2131232451;

    public static final int selector_text_select_green_gray = 2131232452;

    public static final int selector_timer_edit = 2131232453;

    public static final int selector_timer_select = 2131232454;

    public static final int selector_timing = 2131232455;

    public static final int sensor_battery_low = 2131232456;

    public static final int sensor_card_round_bg = 2131232457;

    public static final int set_trip_failed = 2131232458;

    public static final int setting_user_icon_default = 2131232459;

    public static final int shape_ball = 2131232460;

    public static final int shape_bg_gray_half_radius = 2131232461;

    public static final int shape_bg_operation_button = 2131232462;

    public static final int shape_bg_product_test_lb_green = 2131232463;

    public static final int shape_bg_product_test_lb_white = 2131232464;

    public static final int shape_bg_product_test_lt_green = 2131232465;

    public static final int shape_bg_product_test_lt_white = 2131232466;

    public static final int shape_bg_product_test_rb_green = 2131232467;

    public static final int shape_bg_product_test_rb_white = 2131232468;

    public static final int shape_bg_product_test_rt_green = 2131232469;

    public static final int shape_bg_product_test_rt_white = 2131232470;

    public static final int shape_bg_round_20_black = 2131232471;

    public static final int shape_sheet_dialog_bg = 2131232472;

    public static final int shape_white_oval = 2131232473;

    public static final int tab_device_selector = 2131232475;

    public static final int tab_ir_selector = 2131232476;

    public static final int tab_room_selector = 2131232477;

    public static final int tab_setting_selector = 2131232478;

    public static final int text_round_green_bg = 2131232480;

    public static final int text_round_white_bg = 2131232481;

    public static final int toast_bg = 2131232484;

    private drawable() {
    }
    public static final int ic_ir_category_air_cond = 2131231087;

    public static final int ic_ir_category_tv = 2131231094;

    public static final int ic_ir_item_air_cond = 2131231171;

    public static final int ic_ir_item_tv = 2131231178;

    public static final int ic_ir_shortcut = 2131232487;

    public static final int text_round_gray_bg = 2131232488;

  }

  public static final class id {
    public static final int account_layout = 2131296308;

    public static final int add_icon = 2131296332;

    public static final int adjust_trip_tip = 2131296333;

    public static final int aeration_strong = 2131296334;

    public static final int aeration_strong_img = 2131296335;

    public static final int aeration_weak = 2131296336;

    public static final int aeration_weak_img = 2131296337;

    public static final int animation_view = 2131296351;

    public static final int arrow = 2131296358;

    public static final int auto_scan_title_layout = 2131296371;

    public static final int back_tv = 2131296374;

    public static final int big_title = 2131296382;

    public static final int bottom_group_fl = 2131296395;

    public static final int bright_mode_tv = 2131296400;

    public static final int brightness_cv = 2131296401;

    public static final int brightness_down_mode_tv = 2131296402;

    public static final int brightness_up_mode_tv = 2131296403;

    public static final int btn = 2131296404;

    public static final int btn_add_ir_rc = 2131296405;

    public static final int btn_add_ir_remote = 2131296406;

    public static final int btn_cancel = 2131296407;

    public static final int btn_choose = 2131296408;

    public static final int btn_confirm = 2131296409;

    public static final int btn_delete = 2131296410;

    public static final int btn_heater = 2131296411;

    public static final int btn_heater_container = 2131296412;

    public static final int btn_know = 2131296413;

    public static final int btn_main_light = 2131296414;

    public static final int btn_main_light_container = 2131296415;

    public static final int btn_night_light = 2131296416;

    public static final int btn_night_light_container = 2131296417;

    public static final int btn_ok = 2131296418;

    public static final int btn_repair = 2131296419;

    public static final int btn_reset = 2131296420;

    public static final int btn_return = 2131296421;

    public static final int btn_save = 2131296422;

    public static final int btn_share = 2131296423;

    public static final int btn_start = 2131296424;

    public static final int btn_start_pair = 2131296425;

    public static final int btn_switch = 2131296426;

    public static final int btn_timing = 2131296427;

    public static final int btn_upload = 2131296428;

    public static final int cancel = 2131296434;

    public static final int ch_cfl = 2131296449;

    public static final int chart_degree = 2131296453;

    public static final int chart_head_layout = 2131296454;

    public static final int check_box = 2131296455;

    public static final int check_box1 = 2131296456;

    public static final int check_box2 = 2131296457;

    public static final int check_box_container = 2131296458;

    public static final int checked = 2131296460;

    public static final int choose_desc = 2131296461;

    public static final int circle_bar = 2131296464;

    public static final int cl_manual_add = 2131296468;

    public static final int clockwise_rotate_tv = 2131296473;

    public static final int close = 2131296474;

    public static final int color_temperature_down_mode_tv = 2131296478;

    public static final int color_temperature_up_mode_tv = 2131296479;

    public static final int compose_view = 2131296486;

    public static final int confirm_btn = 2131296489;

    public static final int container = 2131296493;

    public static final int content_container = 2131296496;

    public static final int content_layout = 2131296497;

    public static final int control_bar = 2131296502;

    public static final int counterclockwise_rotate_tv = 2131296506;

    public static final int create_btn = 2131296508;

    public static final int current = 2131296509;

    public static final int current_version = 2131296511;

    public static final int curtain_disable = 2131296512;

    public static final int curtain_hengliang = 2131296513;

    public static final int curtain_window_left = 2131296514;

    public static final int curtain_window_parent = 2131296515;

    public static final int curtain_window_right = 2131296516;

    public static final int cv = 2131296520;

    public static final int cv_cancel = 2131296521;

    public static final int cv_control = 2131296523;

    public static final int cv_copy = 2131296524;

    public static final int cv_download = 2131296525;

    public static final int cv_net_state = 2131296526;

    public static final int date = 2131296528;

    public static final int degree = 2131296537;

    public static final int degree_value = 2131296538;

    public static final int delete_account = 2131296539;

    public static final int delete_text_icon = 2131296540;

    public static final int demist = 2131296542;

    public static final int des_tv = 2131296544;

    public static final int device_0 = 2131296553;

    public static final int device_1 = 2131296554;

    public static final int device_2 = 2131296555;

    public static final int device_3 = 2131296556;

    public static final int device_name = 2131296557;

    public static final int device_state = 2131296558;

    public static final int device_switch = 2131296559;

    public static final int device_type_name = 2131296560;

    public static final int done_btn = 2131296575;

    public static final int door_layout = 2131296576;

    public static final int double_click_tv = 2131296577;

    public static final int down_seekbar_bright = 2131296578;

    public static final int down_switch = 2131296579;

    public static final int dry = 2131296589;

    public static final int ed_rc_name = 2131296594;

    public static final int ed_suffix_pid_sku = 2131296595;

    public static final int ed_switch_name = 2131296596;

    public static final int ed_timer = 2131296597;

    public static final int edit_device_name = 2131296599;

    public static final int edit_rc_name = 2131296603;

    public static final int edit_suffix_end = 2131296604;

    public static final int edit_suffix_start = 2131296605;

    public static final int edit_timer = 2131296607;

    public static final int emptyToast = 2131296611;

    public static final int empty_btn = 2131296612;

    public static final int empty_layout = 2131296614;

    public static final int empty_scanned_tip = 2131296615;

    public static final int empty_text = 2131296617;

    public static final int empty_view = 2131296620;

    public static final int err_network = 2131296625;

    public static final int error_tip = 2131296626;

    public static final int eye_protection_mode_tv = 2131296631;

    public static final int fan_light_title_tv = 2131296633;

    public static final int fan_tv = 2131296634;

    public static final int fix_degree_title = 2131296647;

    public static final int fl_container = 2131296649;

    public static final int fl_fan_mode_1 = 2131296650;

    public static final int fl_fan_mode_2 = 2131296651;

    public static final int fl_fan_mode_3 = 2131296652;

    public static final int fl_fan_mode_4 = 2131296653;

    public static final int fl_temperature_d1 = 2131296654;

    public static final int fl_temperature_d2 = 2131296655;

    public static final int fl_temperature_d3 = 2131296656;

    public static final int fl_temperature_infant_mode = 2131296657;

    public static final int fl_timer_progress = 2131296658;

    public static final int gear_0 = 2131296666;

    public static final int gear_1 = 2131296667;

    public static final int gear_2 = 2131296668;

    public static final int gear_3 = 2131296669;

    public static final int get_error = 2131296670;

    public static final int guide_text = 2131296689;

    public static final int guideline = 2131296690;

    public static final int half_timePicker = 2131296691;

    public static final int head_icon_img = 2131296693;

    public static final int head_layout = 2131296694;

    public static final int history = 2131296700;

    public static final int history_eight_tv = 2131296701;

    public static final int history_five_tv = 2131296702;

    public static final int history_four_tv = 2131296703;

    public static final int history_nine_tv = 2131296704;

    public static final int history_one_tv = 2131296705;

    public static final int history_seven_tv = 2131296706;

    public static final int history_six_tv = 2131296707;

    public static final int history_ten_tv = 2131296708;

    public static final int history_three_tv = 2131296709;

    public static final int history_two_tv = 2131296710;

    public static final int hot_wind_auto = 2131296716;

    public static final int hot_wind_auto_img = 2131296717;

    public static final int hot_wind_strong = 2131296718;

    public static final int hot_wind_strong_img = 2131296719;

    public static final int hot_wind_weak = 2131296720;

    public static final int hot_wind_weak_img = 2131296721;

    public static final int ic_app = 2131296722;

    public static final int icon = 2131296733;

    public static final int icon0 = 2131296734;

    public static final int icon1 = 2131296735;

    public static final int icon10 = 2131296736;

    public static final int icon11 = 2131296737;

    public static final int icon12 = 2131296738;

    public static final int icon2 = 2131296739;

    public static final int icon3 = 2131296740;

    public static final int icon4 = 2131296741;

    public static final int icon5 = 2131296742;

    public static final int icon6 = 2131296743;

    public static final int icon7 = 2131296744;

    public static final int icon8 = 2131296745;

    public static final int icon9 = 2131296746;

    public static final int icon_device = 2131296747;

    public static final int icon_ir = 2131296749;

    public static final int icon_room = 2131296750;

    public static final int icon_setting = 2131296751;

    public static final int image = 2131296755;

    public static final int img_pick = 2131296756;

    public static final int item_container = 2131296766;

    public static final int item_timing_line_view = 2131296767;

    public static final int item_timing_title_tv = 2131296768;

    public static final int iv_add_rc_bg = 2131296770;

    public static final int iv_add_remote_control = 2131296771;

    public static final int iv_add_room = 2131296772;

    public static final int iv_arrow = 2131296773;

    public static final int iv_battery = 2131296774;

    public static final int iv_bg = 2131296775;

    public static final int iv_category = 2131296776;

    public static final int iv_choose = 2131296777;

    public static final int iv_close = 2131296778;

    public static final int iv_down_seekbar_bright = 2131296779;

    public static final int iv_fail = 2131296780;

    public static final int iv_failed = 2131296781;

    public static final int iv_fan = 2131296782;

    public static final int iv_fan_switch = 2131296783;

    public static final int iv_found_rc_bg = 2131296784;

    public static final int iv_head = 2131296785;

    public static final int iv_icon = 2131296786;

    public static final int iv_icon1 = 2131296787;

    public static final int iv_icon10 = 2131296788;

    public static final int iv_icon11 = 2131296789;

    public static final int iv_icon2 = 2131296790;

    public static final int iv_icon3 = 2131296791;

    public static final int iv_icon4 = 2131296792;

    public static final int iv_icon5 = 2131296793;

    public static final int iv_icon6 = 2131296794;

    public static final int iv_icon7 = 2131296795;

    public static final int iv_icon8 = 2131296796;

    public static final int iv_icon9 = 2131296797;

    public static final int iv_key = 2131296798;

    public static final int iv_light_switch = 2131296799;

    public static final int iv_matter = 2131296800;

    public static final int iv_merge_group_failed_desc = 2131296801;

    public static final int iv_ota_failed = 2131296802;

    public static final int iv_pair_bg = 2131296803;

    public static final int iv_pair_error = 2131296804;

    public static final int iv_play_pause = 2131296805;

    public static final int iv_power = 2131296806;

    public static final int iv_qr_code = 2131296807;

    public static final int iv_red_point_view = 2131296808;

    public static final int iv_rhythm = 2131296809;

    public static final int iv_seekbar_bright = 2131296810;

    public static final int iv_seekbar_fan = 2131296811;

    public static final int iv_switch_next = 2131296812;

    public static final int iv_switch_prev = 2131296813;

    public static final int iv_test = 2131296814;

    public static final int iv_timer = 2131296815;

    public static final int iv_timer_add = 2131296816;

    public static final int iv_tip = 2131296817;

    public static final int iv_upper_seekbar_bright = 2131296818;

    public static final int iv_wifi = 2131296819;

    public static final int label = 2131296822;

    public static final int layout_animator = 2131296825;

    public static final int layout_block = 2131296826;

    public static final int layout_bottom = 2131296827;

    public static final int layout_bright = 2131296828;

    public static final int layout_btn = 2131296829;

    public static final int layout_check_box1 = 2131296830;

    public static final int layout_check_box2 = 2131296831;

    public static final int layout_color_temperature = 2131296832;

    public static final int layout_content = 2131296833;

    public static final int layout_default_device = 2131296834;

    public static final int layout_fan = 2131296835;

    public static final int layout_fan_mode = 2131296836;

    public static final int layout_init = 2131296837;

    public static final int layout_mesh_device = 2131296838;

    public static final int layout_middle = 2131296839;

    public static final int layout_no_timing = 2131296840;

    public static final int layout_share = 2131296841;

    public static final int layout_share_bottom = 2131296842;

    public static final int layout_shuang_kai = 2131296843;

    public static final int layout_state = 2131296844;

    public static final int layout_top = 2131296845;

    public static final int layout_trip_fail = 2131296846;

    public static final int layout_trip_success = 2131296847;

    public static final int layout_week = 2131296848;

    public static final int layout_you_kai = 2131296849;

    public static final int layout_zuo_kai = 2131296850;

    public static final int left_and_right_wind_iv = 2131296853;

    public static final int light_tv = 2131296856;

    public static final int line1 = 2131296857;

    public static final int line2 = 2131296858;

    public static final int line_view = 2131296860;

    public static final int ll_timer_select = 2131296866;

    public static final int loading = 2131296868;

    public static final int login_click_area = 2131296870;

    public static final int logout_account = 2131296871;

    public static final int long_press_tv = 2131296872;

    public static final int loop_switch = 2131296873;

    public static final int lv_matter_faq = 2131296875;

    public static final int ly_battery = 2131296876;

    public static final int ly_device_content = 2131296877;

    public static final int ly_down_seek = 2131296878;

    public static final int ly_fan_mode_switch = 2131296879;

    public static final int ly_icon_row1 = 2131296880;

    public static final int ly_icon_row2 = 2131296881;

    public static final int ly_icon_row3 = 2131296882;

    public static final int ly_item1 = 2131296883;

    public static final int ly_item2 = 2131296884;

    public static final int ly_matter_faq = 2131296885;

    public static final int ly_mode_buttons = 2131296886;

    public static final int ly_net_item = 2131296887;

    public static final int ly_ota_failed = 2131296888;

    public static final int ly_ota_processing = 2131296889;

    public static final int ly_ota_succeed = 2131296890;

    public static final int ly_other = 2131296891;

    public static final int ly_scene_1 = 2131296892;

    public static final int ly_scene_2 = 2131296893;

    public static final int ly_scene_3 = 2131296894;

    public static final int ly_scene_4 = 2131296895;

    public static final int ly_scene_5 = 2131296896;

    public static final int ly_scene_6 = 2131296897;

    public static final int ly_scene_mode = 2131296898;

    public static final int ly_scroll = 2131296899;

    public static final int ly_second_state = 2131296900;

    public static final int ly_seek = 2131296901;

    public static final int ly_state = 2131296902;

    public static final int ly_sw = 2131296903;

    public static final int ly_swipe_horizontal = 2131296904;

    public static final int ly_switch_bg = 2131296905;

    public static final int ly_temp_buttons = 2131296906;

    public static final int ly_temperature_switch = 2131296907;

    public static final int ly_upper_seek = 2131296908;

    public static final int ly_window_closed = 2131296909;

    public static final int ly_window_open = 2131296910;

    public static final int main_root = 2131296912;

    public static final int manual_device_list = 2131296914;

    public static final int menu_btn = 2131297003;

    public static final int menu_choose_wifi = 2131297004;

    public static final int menu_container = 2131297005;

    public static final int menu_delete_device = 2131297006;

    public static final int menu_delete_room = 2131297007;

    public static final int menu_delete_timer = 2131297008;

    public static final int menu_done = 2131297009;

    public static final int menu_edit_timer = 2131297010;

    public static final int menu_help = 2131297011;

    public static final int menu_merge_mesh_device = 2131297013;

    public static final int menu_move_device = 2131297014;

    public static final int menu_move_device_by_room = 2131297015;

    public static final int menu_refresh = 2131297016;

    public static final int menu_rename = 2131297017;

    public static final int menu_rename_device = 2131297018;

    public static final int menu_rename_room = 2131297019;

    public static final int menu_reset_flag = 2131297020;

    public static final int menu_settings = 2131297021;

    public static final int menu_unbind = 2131297023;

    public static final int merge_failed = 2131297024;

    public static final int merge_result_root = 2131297025;

    public static final int merge_status_root = 2131297026;

    public static final int mesh_merge_succeed_root = 2131297027;

    public static final int mode_iv = 2131297034;

    public static final int mode_tv = 2131297035;

    public static final int month_degree = 2131297037;

    public static final int month_vp = 2131297045;

    public static final int moreTxt = 2131297046;

    public static final int mother_mode_tv = 2131297047;

    public static final int moveImg = 2131297049;

    public static final int msg = 2131297050;

    public static final int msg_indicator = 2131297051;

    public static final int mute_csl = 2131297077;

    public static final int mute_iv = 2131297078;

    public static final int my_room_container = 2131297079;

    public static final int my_room_label = 2131297080;

    public static final int my_room_scroll = 2131297081;

    public static final int nature_wind_strong = 2131297150;

    public static final int nature_wind_strong_img = 2131297151;

    public static final int nature_wind_weak = 2131297152;

    public static final int nature_wind_weak_img = 2131297153;

    public static final int newest = 2131297168;

    public static final int newest_version = 2131297169;

    public static final int nick_name = 2131297170;

    public static final int night_light_mode_tv = 2131297171;

    public static final int no_network_layout = 2131297174;

    public static final int no_network_space = 2131297175;

    public static final int open = 2131297190;

    public static final int operation_tv = 2131297191;

    public static final int outlet_img = 2131297192;

    public static final int pause = 2131297208;

    public static final int pick_merge_root = 2131297215;

    public static final int pick_wifi_btn = 2131297216;

    public static final int picker = 2131297217;

    public static final int please_add_device_container = 2131297220;

    public static final int please_add_room_container = 2131297221;

    public static final int please_login_container = 2131297222;

    public static final int power = 2131297228;

    public static final int power_iv = 2131297229;

    public static final int power_layout = 2131297230;

    public static final int power_mode_tv = 2131297231;

    public static final int power_saving_csl = 2131297232;

    public static final int power_saving_iv = 2131297233;

    public static final int press_and_clockwise_tv = 2131297236;

    public static final int press_and_counterclockwise_tv = 2131297237;

    public static final int product_test_ll = 2131297240;

    public static final int progress = 2131297241;

    public static final int progress_container = 2131297243;

    public static final int progress_status = 2131297245;

    public static final int progress_timer = 2131297246;

    public static final int pull_refresh_layout = 2131297248;

    public static final int rcl_choose_list = 2131297251;

    public static final int rcl_room = 2131297252;

    public static final int rcl_timer_list = 2131297253;

    public static final int re_scan_btn = 2131297254;

    public static final int recycleView = 2131297256;

    public static final int red_point_view = 2131297258;

    public static final int relax_mode_tv = 2131297259;

    public static final int rescan_title_layout = 2131297262;

    public static final int reset_tv = 2131297263;

    public static final int retry_btn = 2131297265;

    public static final int right_padding = 2131297274;

    public static final int rl_click_to_learn_more = 2131297279;

    public static final int rl_device_item = 2131297280;

    public static final int rl_rhythm = 2131297281;

    public static final int rl_timer = 2131297282;

    public static final int room = 2131297283;

    public static final int root = 2131297284;

    public static final int root_layout = 2131297286;

    public static final int root_mcv = 2131297287;

    public static final int rssi_tv = 2131297293;

    public static final int rv = 2131297294;

    public static final int rv_brand = 2131297295;

    public static final int rv_category = 2131297296;

    public static final int rv_devices_detail = 2131297297;

    public static final int rv_extra_key = 2131297298;

    public static final int rv_matter = 2131297299;

    public static final int rv_record = 2131297300;

    public static final int rv_remote = 2131297301;

    public static final int rv_search = 2131297302;

    public static final int rv_sub_device_list = 2131297303;

    public static final int rv_tv_provider = 2131297304;

    public static final int rv_view = 2131297305;

    public static final int save = 2131297306;

    public static final int save_btn = 2131297307;

    public static final int scan_btn_layout = 2131297312;

    public static final int scanned_device_list = 2131297313;

    public static final int scanning_devices_layout = 2131297314;

    public static final int scanning_layout = 2131297315;

    public static final int scanning_progress = 2131297316;

    public static final int scanning_tips_layout = 2131297317;

    public static final int scanning_txt = 2131297318;

    public static final int scroll_view = 2131297324;

    public static final int seek_hook = 2131297351;

    public static final int seek_tip_layout = 2131297352;

    public static final int seek_to_left = 2131297353;

    public static final int seek_to_right = 2131297354;

    public static final int seekbar = 2131297355;

    public static final int seekbar_bright = 2131297356;

    public static final int seekbar_fan = 2131297357;

    public static final int select_chart_info_layout = 2131297358;

    public static final int select_day = 2131297359;

    public static final int select_day_degree = 2131297360;

    public static final int setting_item_container = 2131297365;

    public static final int single_click_tv = 2131297375;

    public static final int sk_temp = 2131297376;

    public static final int start_btn = 2131297404;

    public static final int state = 2131297405;

    public static final int status = 2131297408;

    public static final int suggest_room_container = 2131297416;

    public static final int suggest_tip = 2131297417;

    public static final int summary = 2131297418;

    public static final int summary_dark = 2131297419;

    public static final int summary_door = 2131297420;

    public static final int sw = 2131297423;

    public static final int sw_fan = 2131297424;

    public static final int sw_k1 = 2131297425;

    public static final int sw_k2 = 2131297426;

    public static final int sw_k3 = 2131297427;

    public static final int sw_light = 2131297428;

    public static final int sw_panel_icon = 2131297429;

    public static final int sw_panel_name = 2131297430;

    public static final int sw_panel_room = 2131297431;

    public static final int switchWidget = 2131297433;

    public static final int tab = 2131297438;

    public static final int tab_device = 2131297441;

    public static final int tab_ir = 2131297442;

    public static final int tab_layout = 2131297443;

    public static final int tab_month = 2131297444;

    public static final int tab_room = 2131297445;

    public static final int tab_setting = 2131297446;

    public static final int tab_switch = 2131297447;

    public static final int tab_view_container = 2131297449;

    public static final int tab_week = 2131297450;

    public static final int tag_key_index = 2131297455;

    public static final int ted_web_progress_bar = 2131297465;

    public static final int text = 2131297466;

    public static final int text1 = 2131297467;

    public static final int text2 = 2131297468;

    public static final int text3 = 2131297469;

    public static final int text_0 = 2131297475;

    public static final int text_1 = 2131297476;

    public static final int text_2 = 2131297477;

    public static final int text_desc = 2131297478;

    public static final int text_device = 2131297479;

    public static final int text_ir = 2131297484;

    public static final int text_room = 2131297485;

    public static final int text_setting = 2131297486;

    public static final int time_cls = 2131297497;

    public static final int time_iv = 2131297498;

    public static final int timing_sw = 2131297500;

    public static final int tip_background = 2131297501;

    public static final int tip_container = 2131297502;

    public static final int title = 2131297503;

    public static final int title_fail = 2131297508;

    public static final int title_tv = 2131297514;

    public static final int today_degree = 2131297517;

    public static final int top = 2131297519;

    public static final int top_group_fl = 2131297521;

    public static final int track_cfl = 2131297523;

    public static final int tv_aeration = 2131297532;

    public static final int tv_app_version = 2131297533;

    public static final int tv_battery = 2131297534;

    public static final int tv_battery_tip = 2131297535;

    public static final int tv_brand = 2131297536;

    public static final int tv_brightness = 2131297537;

    public static final int tv_brightness2 = 2131297538;

    public static final int tv_button_icon = 2131297539;

    public static final int tv_cancel = 2131297540;

    public static final int tv_category = 2131297541;

    public static final int tv_change_direction = 2131297542;

    public static final int tv_close_time = 2131297543;

    public static final int tv_close_time_title = 2131297544;

    public static final int tv_content = 2131297545;

    public static final int tv_control_device = 2131297546;

    public static final int tv_controller_ota_tip = 2131297547;

    public static final int tv_copyright = 2131297548;

    public static final int tv_curtain_block_tips = 2131297549;

    public static final int tv_day = 2131297550;

    public static final int tv_day1 = 2131297551;

    public static final int tv_day2 = 2131297552;

    public static final int tv_day3 = 2131297553;

    public static final int tv_day4 = 2131297554;

    public static final int tv_day5 = 2131297555;

    public static final int tv_day6 = 2131297556;

    public static final int tv_day7 = 2131297557;

    public static final int tv_device_info = 2131297558;

    public static final int tv_device_name = 2131297559;

    public static final int tv_device_room = 2131297560;

    public static final int tv_device_status = 2131297561;

    public static final int tv_direction = 2131297562;

    public static final int tv_dry = 2131297563;

    public static final int tv_edit_tip = 2131297564;

    public static final int tv_empty = 2131297565;

    public static final int tv_err_mac = 2131297566;

    public static final int tv_failed_tip = 2131297567;

    public static final int tv_fan = 2131297568;

    public static final int tv_first_state = 2131297569;

    public static final int tv_gentle_wind = 2131297570;

    public static final int tv_hot_wind_high = 2131297571;

    public static final int tv_hot_wind_hold = 2131297572;

    public static final int tv_hot_wind_low = 2131297573;

    public static final int tv_icp = 2131297574;

    public static final int tv_key = 2131297575;

    public static final int tv_key_name = 2131297576;

    public static final int tv_left_swipe_tip = 2131297577;

    public static final int tv_manual_code = 2131297578;

    public static final int tv_match_power_tip = 2131297579;

    public static final int tv_mesh_node_count = 2131297580;

    public static final int tv_minute = 2131297581;

    public static final int tv_model = 2131297582;

    public static final int tv_name = 2131297583;

    public static final int tv_natural_wind = 2131297584;

    public static final int tv_net_state = 2131297585;

    public static final int tv_net_status = 2131297586;

    public static final int tv_network = 2131297587;

    public static final int tv_network_tip = 2131297588;

    public static final int tv_nor_state = 2131297589;

    public static final int tv_open_time = 2131297590;

    public static final int tv_open_time_title = 2131297591;

    public static final int tv_ota_state = 2131297592;

    public static final int tv_pair_count = 2131297593;

    public static final int tv_pair_err_code = 2131297594;

    public static final int tv_pair_error_title = 2131297595;

    public static final int tv_pair_summary = 2131297596;

    public static final int tv_pair_title = 2131297597;

    public static final int tv_provider = 2131297598;

    public static final int tv_rc_name = 2131297599;

    public static final int tv_refresh_qr_code = 2131297600;

    public static final int tv_remote_device = 2131297601;

    public static final int tv_remote_name = 2131297602;

    public static final int tv_remove = 2131297603;

    public static final int tv_rhythm_resume = 2131297604;

    public static final int tv_rhythm_state = 2131297605;

    public static final int tv_right_swipe_tip = 2131297606;

    public static final int tv_room = 2131297607;

    public static final int tv_second_state = 2131297608;

    public static final int tv_seek_tips = 2131297609;

    public static final int tv_setting_tip = 2131297610;

    public static final int tv_skip = 2131297611;

    public static final int tv_solve_fun = 2131297612;

    public static final int tv_start_or_pause = 2131297613;

    public static final int tv_state = 2131297614;

    public static final int tv_status = 2131297615;

    public static final int tv_sub_title = 2131297616;

    public static final int tv_summary = 2131297617;

    public static final int tv_swipe_tip = 2131297618;

    public static final int tv_switch_name = 2131297619;

    public static final int tv_switch_room = 2131297620;

    public static final int tv_target_device = 2131297621;

    public static final int tv_temp = 2131297622;

    public static final int tv_temp_value = 2131297623;

    public static final int tv_temperature = 2131297624;

    public static final int tv_timer_count_down = 2131297625;

    public static final int tv_tip = 2131297626;

    public static final int tv_title = 2131297627;

    public static final int tv_toast_message = 2131297628;

    public static final int tv_unfold = 2131297629;

    public static final int tv_window_time = 2131297630;

    public static final int txt_average = 2131297632;

    public static final int txt_date = 2131297633;

    public static final int txt_degree = 2131297634;

    public static final int txt_power = 2131297635;

    public static final int txt_use_days = 2131297636;

    public static final int unbind_btn = 2131297637;

    public static final int up_and_down_wind_iv = 2131297642;

    public static final int update_content = 2131297643;

    public static final int update_device_info = 2131297644;

    public static final int update_state_container = 2131297645;

    public static final int update_title = 2131297646;

    public static final int upper_seekbar_bright = 2131297647;

    public static final int upper_switch = 2131297648;

    public static final int user_id = 2131297650;

    public static final int v_add_remote_control = 2131297651;

    public static final int v_air_cond = 2131297652;

    public static final int v_back = 2131297653;

    public static final int v_bg = 2131297654;

    public static final int v_default_device = 2131297656;

    public static final int v_expand = 2131297657;

    public static final int v_factory_mode = 2131297658;

    public static final int v_fast_scroll_letter = 2131297659;

    public static final int v_forward = 2131297660;

    public static final int v_gateway_mac = 2131297661;

    public static final int v_guide = 2131297662;

    public static final int v_guide_line = 2131297663;

    public static final int v_guideline = 2131297664;

    public static final int v_head_shaking = 2131297665;

    public static final int v_home = 2131297666;

    public static final int v_infant_line = 2131297667;

    public static final int v_ip = 2131297668;

    public static final int v_mac = 2131297670;

    public static final int v_matter_mode = 2131297671;

    public static final int v_menu = 2131297672;

    public static final int v_mode = 2131297673;

    public static final int v_more = 2131297674;

    public static final int v_mute = 2131297675;

    public static final int v_net_type = 2131297676;

    public static final int v_power = 2131297678;

    public static final int v_power_off = 2131297679;

    public static final int v_power_on = 2131297680;

    public static final int v_pro_down = 2131297681;

    public static final int v_pro_up = 2131297682;

    public static final int v_repair = 2131297684;

    public static final int v_rewind = 2131297685;

    public static final int v_slip_bottom = 2131297687;

    public static final int v_slip_top = 2131297688;

    public static final int v_space = 2131297689;

    public static final int v_space2 = 2131297690;

    public static final int v_state_line = 2131297691;

    public static final int v_sub_devices = 2131297692;

    public static final int v_temp = 2131297693;

    public static final int v_temp_control = 2131297694;

    public static final int v_temp_down = 2131297695;

    public static final int v_temp_up = 2131297696;

    public static final int v_tv = 2131297698;

    public static final int v_vol_control = 2131297699;

    public static final int v_vol_down = 2131297700;

    public static final int v_vol_up = 2131297701;

    public static final int v_wifi_rssi = 2131297702;

    public static final int v_wifi_ssid = 2131297703;

    public static final int v_wind_hor = 2131297704;

    public static final int v_wind_speed = 2131297705;

    public static final int v_wind_vel = 2131297706;

    public static final int v_wind_ver = 2131297707;

    public static final int viewpager = 2131297717;

    public static final int week_vp = 2131297720;

    public static final int wifi_info = 2131297722;

    public static final int wind_amount_iv = 2131297723;

    public static final int wind_amount_tv = 2131297724;

    public static final int wrapper = 2131297732;

    public static final int wv_webview = 2131297733;

    private id() {
    }
    public static final int agree_btn = 2131297736;

    public static final int checkbox = 2131297737;

    public static final int color_temperature_1 = 2131297738;

    public static final int color_temperature_2 = 2131297739;

    public static final int color_temperature_3 = 2131297740;

    public static final int cv_captcha = 2131297741;

    public static final int disagree_btn = 2131297742;

    public static final int privacy_text = 2131297743;

    public static final int rl_add_remote_control = 2131297744;

    public static final int select = 2131297745;

    public static final int webview = 2131297746;

  }

  public static final class integer {
    public static final int device_name_max_length = 2131361818;

    public static final int rc_name_max_length = 2131361890;

    public static final int room_name_max_length = 2131361891;

    public static final int timer_max_length = 2131361894;

    public static final int titled_anim_scale = 2131361895;

    private integer() {
    }
  }

  public static final class layout {
    public static final int activity_about = 2131492893;

    public static final int activity_add_device = 2131492894;

    public static final int activity_add_device_actionbar = 2131492895;

    public static final int activity_add_device_guide = 2131492896;

    public static final int activity_add_device_list = 2131492897;

    public static final int activity_all_user_help = 2131492898;

    public static final int activity_auto_test = 2131492899;

    public static final int activity_base_module_container = 2131492900;

    public static final int activity_batch_config_device = 2131492901;

    public static final int activity_config_device = 2131492902;

    public static final int activity_container = 2131492903;

    public static final int activity_curtain_change_direction = 2131492904;

    public static final int activity_curtain_pick_style = 2131492905;

    public static final int activity_curtain_trip_setting = 2131492906;

    public static final int activity_debug_setting = 2131492907;

    public static final int activity_device_control_container = 2131492908;

    public static final int activity_device_detail = 2131492909;

    public static final int activity_device_user_help = 2131492910;

    public static final int activity_devices_in_room = 2131492911;

    public static final int activity_dual_control_manager = 2131492912;

    public static final int activity_factory_ota = 2131492913;

    public static final int activity_factory_wifi = 2131492914;

    public static final int activity_faq_detail = 2131492915;

    public static final int activity_heater_light_setting = 2131492916;

    public static final int activity_heater_panel_test = 2131492917;

    public static final int activity_heater_panel_test2 = 2131492918;

    public static final int activity_heater_temp_setting = 2131492919;

    public static final int activity_hello = 2131492920;

    public static final int activity_ir_choose_brand = 2131492921;

    public static final int activity_ir_choose_tv_provider = 2131492922;

    public static final int activity_ir_pair_failed = 2131492923;

    public static final int activity_light_control = 2131492924;

    public static final int activity_main_real = 2131492926;

    public static final int activity_main_wrap = 2131492927;

    public static final int activity_match_power = 2131492928;

    public static final int activity_mesh_group_pair = 2131492929;

    public static final int activity_mesh_pair_status = 2131492930;

    public static final int activity_net_info = 2131492931;

    public static final int activity_ota_update = 2131492933;

    public static final int activity_outlet_power_detail = 2131492934;

    public static final int activity_outlet_time_setting = 2131492935;

    public static final int activity_pair_device_status = 2131492936;

    public static final int activity_pair_error = 2131492937;

    public static final int activity_pick_devices = 2131492938;

    public static final int activity_policy = 2131492939;

    public static final int activity_remote_control_list = 2131492940;

    public static final int activity_room_size = 2131492941;

    public static final int activity_scan_devices = 2131492942;

    public static final int activity_scene_panel_test = 2131492943;

    public static final int activity_select_room = 2131492944;

    public static final int activity_select_scan_device = 2131492945;

    public static final int activity_sensor_history = 2131492946;

    public static final int activity_share_usage = 2131492947;

    public static final int activity_smart_switch_setting = 2131492948;

    public static final int activity_sub_device_list = 2131492949;

    public static final int activity_timer = 2131492951;

    public static final int activity_user_cloud = 2131492952;

    public static final int activity_user_info = 2131492953;

    public static final int activity_user_privacy = 2131492954;

    public static final int activity_wind_direction_setting = 2131492956;

    public static final int dialog_add_deputy_control = 2131492973;

    public static final int dialog_add_ir_remote_shortcut = 2131492974;

    public static final int dialog_add_ir_search_tip = 2131492975;

    public static final int dialog_add_remote_control = 2131492976;

    public static final int dialog_choose_ble_gateway = 2131492978;

    public static final int dialog_choose_control_device = 2131492979;

    public static final int dialog_choose_wifi_gateway = 2131492980;

    public static final int dialog_compose = 2131492981;

    public static final int dialog_controller_ota_tip = 2131492982;

    public static final int dialog_device_color_temperature = 2131492983;

    public static final int dialog_device_rename = 2131492984;

    public static final int dialog_edit_heater_temperature = 2131492985;

    public static final int dialog_extra_key = 2131492986;

    public static final int dialog_filter_by_pid_sku = 2131492987;

    public static final int dialog_firmware_update = 2131492988;

    public static final int dialog_found_deputy_control = 2131492989;

    public static final int dialog_found_remote_control = 2131492990;

    public static final int dialog_ir_category = 2131492991;

    public static final int dialog_matter_update_tip = 2131492993;

    public static final int dialog_mesh_merge_failed = 2131492994;

    public static final int dialog_mesh_merge_status = 2131492995;

    public static final int dialog_mesh_merge_succeed = 2131492996;

    public static final int dialog_number_picker = 2131492998;

    public static final int dialog_pick_mesh_merge_groups = 2131492999;

    public static final int dialog_rc_rename = 2131493000;

    public static final int dialog_scan_filter = 2131493001;

    public static final int dialog_timer = 2131493002;

    public static final int fragment_outlet_chart = 2131493004;

    public static final int fragment_sensor_record_history = 2131493005;

    public static final int fragment_smart_switch_setting = 2131493006;

    public static final int header_user_help_usually = 2131493007;

    public static final int include_layout_usage_share = 2131493010;

    public static final int include_layout_usage_share_to = 2131493011;

    public static final int item_add_room = 2131493012;

    public static final int item_choose_ble_gateway = 2131493013;

    public static final int item_choose_wifi_gateway = 2131493014;

    public static final int item_common = 2131493015;

    public static final int item_compose = 2131493016;

    public static final int item_default_wifi = 2131493017;

    public static final int item_deputy_device = 2131493018;

    public static final int item_device_fan_light = 2131493019;

    public static final int item_device_ir_remote = 2131493020;

    public static final int item_device_issue_help = 2131493021;

    public static final int item_device_no_switch = 2131493022;

    public static final int item_device_smart_switch = 2131493023;

    public static final int item_device_with_switch = 2131493024;

    public static final int item_door_sensor_record_item = 2131493025;

    public static final int item_door_sensor_record_title = 2131493026;

    public static final int item_extra_key_list = 2131493027;

    public static final int item_factory_ota_device = 2131493028;

    public static final int item_factory_ota_label = 2131493029;

    public static final int item_factory_ota_scanned = 2131493030;

    public static final int item_footer_add_room = 2131493031;

    public static final int item_intro_welnonex = 2131493032;

    public static final int item_ir_brand = 2131493033;

    public static final int item_ir_brand_main = 2131493034;

    public static final int item_ir_brand_search = 2131493035;

    public static final int item_ir_category_list = 2131493036;

    public static final int item_ir_remote_search = 2131493037;

    public static final int item_ir_tv_provider = 2131493038;

    public static final int item_manual_device = 2131493039;

    public static final int item_manual_device_group = 2131493040;

    public static final int item_manual_device_title = 2131493041;

    public static final int item_matter_fabric = 2131493042;

    public static final int item_pair_group = 2131493043;

    public static final int item_remote_control = 2131493044;

    public static final int item_room = 2131493045;

    public static final int item_room_size = 2131493046;

    public static final int item_scanned_device = 2131493047;

    public static final int item_scanned_more_device = 2131493048;

    public static final int item_select_room = 2131493049;

    public static final int item_sub_device = 2131493050;

    public static final int item_sub_device_title = 2131493051;

    public static final int item_switch_bind_device = 2131493052;

    public static final int item_switch_room = 2131493053;

    public static final int item_timer = 2131493054;

    public static final int item_timer_add = 2131493055;

    public static final int item_user_cloud = 2131493056;

    public static final int item_user_help = 2131493057;

    public static final int layout_activity_circle_knob_test = 2131493059;

    public static final int layout_activity_set_timing = 2131493060;

    public static final int layout_activity_timing_list = 2131493061;

    public static final int layout_brightness_setting_window = 2131493062;

    public static final int layout_component_control_body_sensor = 2131493063;

    public static final int layout_component_control_door_sensor = 2131493064;

    public static final int layout_component_control_floor_task_lamp = 2131493065;

    public static final int layout_component_control_light = 2131493066;

    public static final int layout_component_control_switch = 2131493067;

    public static final int layout_component_controller_ota = 2131493068;

    public static final int layout_component_device_pair = 2131493069;

    public static final int layout_component_ir_air_cond_control = 2131493070;

    public static final int layout_component_ir_ctrl_amp = 2131493071;

    public static final int layout_component_ir_ctrl_dvd = 2131493072;

    public static final int layout_component_ir_ctrl_fan = 2131493073;

    public static final int layout_component_ir_ctrl_ott_box = 2131493074;

    public static final int layout_component_ir_pair = 2131493075;

    public static final int layout_component_ir_tv_control = 2131493076;

    public static final int layout_component_matter_bind = 2131493077;

    public static final int layout_component_matter_unbind = 2131493078;

    public static final int layout_curtain_timing_mode = 2131493079;

    public static final int layout_device_control_curtain = 2131493080;

    public static final int layout_device_control_fan_light = 2131493081;

    public static final int layout_device_control_gateway = 2131493082;

    public static final int layout_device_control_heater = 2131493083;

    public static final int layout_device_control_switch = 2131493084;

    public static final int layout_device_door_sensor = 2131493085;

    public static final int layout_device_option_fan_mode = 2131493086;

    public static final int layout_device_option_temperature_color = 2131493087;

    public static final int layout_device_outlet = 2131493088;

    public static final int layout_fan_light_select = 2131493089;

    public static final int layout_half_time_picker_dialog = 2131493090;

    public static final int layout_item_timing = 2131493091;

    public static final int layout_net_info_item = 2131493092;

    public static final int layout_no_network_tip = 2131493093;

    public static final int layout_please_add_device = 2131493094;

    public static final int layout_please_add_room = 2131493095;

    public static final int layout_please_login = 2131493096;

    public static final int layout_red_point = 2131493098;

    public static final int layout_red_point_with_arrow = 2131493099;

    public static final int layout_scene_mode = 2131493105;

    public static final int layout_scene_mode2 = 2131493106;

    public static final int layout_scene_mode3 = 2131493107;

    public static final int layout_sensor_ota_tips = 2131493108;

    public static final int layout_switch_button = 2131493110;

    public static final int layout_toast = 2131493111;

    public static final int layout_toast2 = 2131493112;

    public static final int layout_update_dialog = 2131493113;

    public static final int layout_update_failed = 2131493114;

    public static final int layout_update_succeed = 2131493115;

    public static final int layout_updating = 2131493116;

    public static final int layout_user_usage_info_preference_item = 2131493117;

    public static final int line_room_name = 2131493118;

    public static final int menu_item = 2131493199;

    public static final int pref_switch = 2131493353;

    public static final int room_edit_text = 2131493355;

    public static final int scanning_menu_layout = 2131493356;

    public static final int tab_view_device = 2131493361;

    public static final int tab_view_ir = 2131493362;

    public static final int tab_view_room = 2131493363;

    public static final int tab_view_setting = 2131493364;

    public static final int user_info_preference_item = 2131493365;

    private layout() {
    }
    public static final int actionbar_timing_layout = 2131493367;

    public static final int activity_ir_setting = 2131493368;

    public static final int activity_permission = 2131493369;

    public static final int activity_set_curtain_timing = 2131493370;

    public static final int activity_timing_open_curtain = 2131493371;

    public static final int dialog_captcha_v5 = 2131493372;

    public static final int dialog_choose_gateway = 2131493373;

    public static final int item_curtain_timing = 2131493374;

    public static final int item_device_big = 2131493375;

    public static final int item_ir_remote_list = 2131493376;

    public static final int item_user_privacy = 2131493377;

  }

  public static final class menu {
    public static final int device_list_menu = 2131623936;

    public static final int ir_list_menu = 2131623937;

    public static final int menu_activity_add_device = 2131623938;

    public static final int menu_device_detail = 2131623939;

    public static final int menu_devices_in_room = 2131623940;

    public static final int menu_done = 2131623941;

    public static final int menu_factory_ota = 2131623942;

    public static final int menu_pick_devices = 2131623943;

    public static final int menu_remote_control = 2131623944;

    public static final int menu_timer = 2131623945;

    public static final int more_device_menu = 2131623946;

    public static final int room_list_menu = 2131623947;

    private menu() {
    }
  }

  public static final class mipmap {
    public static final int ic_launcher = 2131689480;

    private mipmap() {
    }
    public static final int icon_clock = 2131689481;

  }

  public static final class plurals {
    public static final int device_count_is = 2131755008;

    private plurals() {
    }
  }

  public static final class raw {
    public static final int data = 2131820544;

    public static final int device_configs = 2131820545;

    public static final int device_models = 2131820546;

    public static final int faq = 2131820547;

    public static final int keep = 2131820548;

    public static final int scan_animation = 2131820550;

    private raw() {
    }
  }

  public static final class string {
    public static final int account_center = 2131886107;

    public static final int add = 2131886108;

    public static final int add_desktop_shortcut = 2131886109;

    public static final int add_desktop_shortcut_failed = 2131886110;

    public static final int add_device = 2131886111;

    public static final int add_room = 2131886112;

    public static final int add_shortcut_tip = 2131886113;

    public static final int add_success = 2131886114;

    public static final int added = 2131886115;

    public static final int adjust_color_temperature_title = 2131886116;

    public static final int aeration = 2131886117;

    public static final int aeration_strong = 2131886118;

    public static final int aeration_weak = 2131886119;

    public static final int air_gesture = 2131886120;

    public static final int already_do_above_steps = 2131886121;

    public static final int app_name = 2131886124;

    public static final int ask_add_shortcut = 2131886126;

    public static final int auto = 2131886127;

    public static final int auto_scan = 2131886128;

    public static final int auto_test = 2131886129;

    public static final int auto_wind_speed = 2131886130;

    public static final int bind_at_time = 2131886132;

    public static final int brightness = 2131886139;

    public static final int brightness_value = 2131886140;

    public static final int btn_change = 2131886141;

    public static final int btn_create_timing = 2131886142;

    public static final int btn_delete_timing = 2131886143;

    public static final int btn_know = 2131886144;

    public static final int btn_ok = 2131886145;

    public static final int btn_share = 2131886146;

    public static final int cancel_merge_dialog_title = 2131886154;

    public static final int check_update = 2131886158;

    public static final int checking_update = 2131886159;

    public static final int child_info_protect_rule = 2131886160;

    public static final int choose_room = 2131886161;

    public static final int click_to_add = 2131886163;

    public static final int click_to_add_room = 2131886164;

    public static final int click_to_restart_scan = 2131886165;

    public static final int close_heater = 2131886167;

    public static final int config_error = 2131886169;

    public static final int config_network_for_device = 2131886170;

    public static final int config_room = 2131886171;

    public static final int confirm_logout_account = 2131886172;

    public static final int connecting_device = 2131886174;

    public static final int create = 2131886175;

    public static final int create_group = 2131886176;

    public static final int create_group_desc = 2131886177;

    public static final int create_group_failed = 2131886178;

    public static final int current_version = 2131886179;

    public static final int current_version_is = 2131886180;

    public static final int curtain_open_style = 2131886181;

    public static final int curtain_progress_is = 2131886182;

    public static final int curtain_progress_value = 2131886183;

    public static final int data_sharing_with_third_parties = 2131886184;

    public static final int debug_option = 2131886186;

    public static final int degree = 2131886190;

    public static final int delete = 2131886191;

    public static final int delete_account = 2131886192;

    public static final int delete_device = 2131886193;

    public static final int delete_device_in_room_prompt = 2131886194;

    public static final int delete_device_prompt = 2131886195;

    public static final int delete_multi_device = 2131886196;

    public static final int delete_room = 2131886197;

    public static final int delete_this_device = 2131886198;

    public static final int delete_this_timing = 2131886199;

    public static final int demist = 2131886200;

    public static final int device_brightness_is = 2131886201;

    public static final int device_disable = 2131886202;

    public static final int device_firmware_update = 2131886203;

    public static final int device_info = 2131886204;

    public static final int device_is_off = 2131886205;

    public static final int device_is_offline = 2131886206;

    public static final int device_is_on = 2131886207;

    public static final int device_is_online = 2131886208;

    public static final int device_is_reset = 2131886209;

    public static final int device_issues = 2131886210;

    public static final int device_name = 2131886211;

    public static final int device_offline = 2131886212;

    public static final int device_offline_summary = 2131886213;

    public static final int device_progress_init = 2131886214;

    public static final int device_reboot = 2131886215;

    public static final int device_reset_state = 2131886216;

    public static final int device_reset_summary = 2131886217;

    public static final int device_room = 2131886218;

    public static final int device_setting = 2131886219;

    public static final int device_to_power_off = 2131886220;

    public static final int device_to_power_on = 2131886221;

    public static final int done = 2131886222;

    public static final int door_state = 2131886223;

    public static final int dry = 2131886225;

    public static final int dual_control_bar_title = 2131886226;

    public static final int dual_control_dialog_title = 2131886227;

    public static final int dual_control_switch_management = 2131886228;

    public static final int empty_user_cloud = 2131886229;

    public static final int enable = 2131886230;

    public static final int enable_http_log = 2131886231;

    public static final int enable_location_dialog_title = 2131886232;

    public static final int enjoy_the_connected_family = 2131886233;

    public static final int enter_basic_mode = 2131886234;

    public static final int factory_mode = 2131886242;

    public static final int fade_power_on_off = 2131886243;

    public static final int failed_to_get_version_info = 2131886244;

    public static final int fan_speed_value = 2131886245;

    public static final int faq_web_html = 2131886246;

    public static final int faq_web_script = 2131886247;

    public static final int find_new_version = 2131886248;

    public static final int find_new_version_is = 2131886249;

    public static final int finished = 2131886250;

    public static final int flyme_internal_app_permission_location_text = 2131886251;

    public static final int gateway_is_offline = 2131886254;

    public static final int gateway_is_reset = 2131886255;

    public static final int gateway_prompt_summary = 2131886256;

    public static final int get_remote_control_failed = 2131886257;

    public static final int get_user_cloud_failed = 2131886258;

    public static final int giveup = 2131886259;

    public static final int giveup_pairing_deivice = 2131886260;

    public static final int group_add_device = 2131886261;

    public static final int group_add_devices_desc = 2131886262;

    public static final int group_add_devices_failed = 2131886263;

    public static final int group_adding_devices = 2131886264;

    public static final int group_creating = 2131886265;

    public static final int group_merging = 2131886266;

    public static final int head_icon = 2131886267;

    public static final int hello_activity_summary = 2131886268;

    public static final int help = 2131886269;

    public static final int help_and_feedback = 2131886270;

    public static final int hot_wind_auto = 2131886272;

    public static final int hot_wind_strong = 2131886273;

    public static final int hot_wind_weak = 2131886274;

    public static final int i_know = 2131886275;

    public static final int light_state = 2131886440;

    public static final int loading = 2131886441;

    public static final int log = 2131886442;

    public static final int login_now = 2131886443;

    public static final int logout_account = 2131886444;

    public static final int long_click_device = 2131886445;

    public static final int main_light = 2131886518;

    public static final int make_pair = 2131886519;

    public static final int make_pair_guide_text = 2131886520;

    public static final int mc_pattern_hour_minute_second = 2131886597;

    public static final int mc_pattern_month_day_1 = 2131886600;

    public static final int mc_pattern_month_day_hour_minute_second = 2131886603;

    public static final int mc_pattern_year_month_day_1 = 2131886612;

    public static final int menu_text_delete = 2131886676;

    public static final int menu_text_edit = 2131886677;

    public static final int menu_text_merge = 2131886678;

    public static final int menu_text_move = 2131886679;

    public static final int menu_text_rename = 2131886680;

    public static final int merge_confirm_desc = 2131886681;

    public static final int merge_confirm_title = 2131886682;

    public static final int merge_group_failed = 2131886683;

    public static final int merge_group_failed_desc = 2131886684;

    public static final int merge_group_failed_desc_ble = 2131886685;

    public static final int merge_group_succeed = 2131886686;

    public static final int merging_group = 2131886687;

    public static final int mobile_no_network = 2131886688;

    public static final int mode = 2131886689;

    public static final int mode_cool = 2131886690;

    public static final int mode_dry = 2131886691;

    public static final int mode_hot = 2131886692;

    public static final int mode_wind = 2131886693;

    public static final int month_degree = 2131886694;

    public static final int move_device_to_room = 2131886696;

    public static final int move_devices_to_room = 2131886697;

    public static final int munual_select = 2131886760;

    public static final int mute = 2131886761;

    public static final int my_room = 2131886762;

    public static final int mz_basic_mode_msg = 2131886770;

    public static final int mz_permission_policy_description_f10 = 2131886795;

    public static final int mz_withdraw_text = 2131886842;

    public static final int mzuc_msg_indicator = 2131886843;

    public static final int nature_wind_strong = 2131886844;

    public static final int nature_wind_weak = 2131886845;

    public static final int network_setting = 2131886854;

    public static final int new_room = 2131886855;

    public static final int newest_version = 2131886856;

    public static final int nick_name = 2131886857;

    public static final int night_light = 2131886858;

    public static final int no_deputy_bind_to_device = 2131886859;

    public static final int no_device_added = 2131886860;

    public static final int no_devices_in_room_btn_add = 2131886861;

    public static final int no_devices_in_room_btn_move = 2131886862;

    public static final int no_devices_in_room_text_add = 2131886863;

    public static final int no_devices_in_room_text_move = 2131886864;

    public static final int no_network = 2131886865;

    public static final int no_network_please_check_setting = 2131886866;

    public static final int no_remote_control_bind_to_device = 2131886867;

    public static final int online = 2131886869;

    public static final int open = 2131886870;

    public static final int open_bluetooth = 2131886871;

    public static final int open_heater = 2131886872;

    public static final int open_location = 2131886873;

    public static final int open_mesh_scan = 2131886874;

    public static final int open_wifi = 2131886875;

    public static final int operate_error = 2131886876;

    public static final int operate_error_device_busy = 2131886877;

    public static final int operate_error_device_offline = 2131886878;

    public static final int operate_error_device_updating = 2131886879;

    public static final int operate_error_need_login = 2131886880;

    public static final int operate_error_no_internet = 2131886881;

    public static final int operate_error_retry = 2131886882;

    public static final int operate_some_delete_error = 2131886883;

    public static final int operate_some_merge_error = 2131886884;

    public static final int ota_light_tip = 2131886885;

    public static final int ota_limit = 2131886886;

    public static final int ota_timer_tip = 2131886887;

    public static final int out_air = 2131886888;

    public static final int outlet_average_txt = 2131886889;

    public static final int outlet_average_txt1 = 2131886890;

    public static final int outlet_power = 2131886891;

    public static final int pair_error_summary = 2131886892;

    public static final int pair_error_tip = 2131886893;

    public static final int pairing_device = 2131886894;

    public static final int pause = 2131886900;

    public static final int permission_withdrawal = 2131886901;

    public static final int personal_info = 2131886909;

    public static final int personal_information_collected = 2131886910;

    public static final int pick_devices_desc = 2131886911;

    public static final int pick_group_desc = 2131886912;

    public static final int please_close_to_device = 2131886913;

    public static final int please_open_blue_permission = 2131886914;

    public static final int please_open_bluetooth_and_retry = 2131886915;

    public static final int please_open_fine_location_permission = 2131886916;

    public static final int please_open_location_and_retry = 2131886917;

    public static final int please_open_location_permission = 2131886918;

    public static final int please_open_network_and_retry = 2131886919;

    public static final int please_open_wifi_and_retry = 2131886920;

    public static final int please_sure_low_5m = 2131886921;

    public static final int please_wait_while_scanning = 2131886922;

    public static final int policy_dialog_reminder = 2131886923;

    public static final int power_saving = 2131886924;

    public static final int privacy_setting = 2131886925;

    public static final int register_device = 2131886937;

    public static final int remote_control_name = 2131886938;

    public static final int rename_room = 2131886939;

    public static final int reset_to_default = 2131886940;

    public static final int restart_scan = 2131886941;

    public static final int retry = 2131886942;

    public static final int retry_add = 2131886943;

    public static final int retry_create = 2131886944;

    public static final int retry_merge = 2131886945;

    public static final int room_name = 2131886946;

    public static final int room_name_invalid = 2131886947;

    public static final int room_size_setting = 2131886948;

    public static final int scan_device = 2131886949;

    public static final int scan_not_found_device = 2131886950;

    public static final int scan_not_found_device_summary = 2131886951;

    public static final int scanned_none_device = 2131886952;

    public static final int scanning_devices = 2131886953;

    public static final int seek_temperature_desc = 2131886959;

    public static final int select_device = 2131886960;

    public static final int select_room_size = 2131886961;

    public static final int select_room_size_desc = 2131886962;

    public static final int sensor_battery_low = 2131886964;

    public static final int sensor_door_close = 2131886965;

    public static final int sensor_door_open = 2131886966;

    public static final int sensor_door_state_close = 2131886967;

    public static final int sensor_door_state_open = 2131886968;

    public static final int sensor_history = 2131886969;

    public static final int sensor_light_dark = 2131886970;

    public static final int sensor_light_on = 2131886971;

    public static final int sensor_no_history = 2131886972;

    public static final int sensor_ota_tips = 2131886973;

    public static final int sensor_ota_tips_1 = 2131886974;

    public static final int setting_curtain_munual_start_summary = 2131886975;

    public static final int settings_user_title = 2131886976;

    public static final int shortcut_disable_message = 2131886977;

    public static final int show_auto_test = 2131886978;

    public static final int show_debug_entry = 2131886979;

    public static final int show_factory_mode = 2131886980;

    public static final int show_short_cut = 2131886981;

    public static final int smart_control_management = 2131886984;

    public static final int smart_device = 2131886985;

    public static final int start = 2131886987;

    public static final int start_experience = 2131886988;

    public static final int start_making_pair = 2131886989;

    public static final int suggest_room = 2131886998;

    public static final int tab_month = 2131887001;

    public static final int tab_to_install = 2131887002;

    public static final int tab_week = 2131887003;

    public static final int target_temperature = 2131887004;

    public static final int text_tab_device = 2131887007;

    public static final int text_tab_ir = 2131887008;

    public static final int text_tab_room = 2131887009;

    public static final int text_tab_setting = 2131887010;

    public static final int title_about_ligth_of_nature = 2131887011;

    public static final int title_month = 2131887012;

    public static final int title_more_device = 2131887013;

    public static final int title_week = 2131887014;

    public static final int today_degree = 2131887015;

    public static final int txr_timing_period_tip = 2131887018;

    public static final int txt_Friday = 2131887019;

    public static final int txt_Saturday = 2131887020;

    public static final int txt_Sunday = 2131887021;

    public static final int txt_Thursday = 2131887022;

    public static final int txt_Tuesday = 2131887023;

    public static final int txt_Wendnesday = 2131887024;

    public static final int txt_about = 2131887025;

    public static final int txt_account_guide_cancel = 2131887026;

    public static final int txt_account_guide_confirm = 2131887027;

    public static final int txt_account_guide_title = 2131887028;

    public static final int txt_account_switch_cancel = 2131887029;

    public static final int txt_account_switch_summary = 2131887030;

    public static final int txt_account_switch_title = 2131887031;

    public static final int txt_active = 2131887032;

    public static final int txt_add_deputy_control = 2131887033;

    public static final int txt_add_deputy_control_key = 2131887034;

    public static final int txt_add_deputy_key_max = 2131887035;

    public static final int txt_add_deputy_key_tip = 2131887036;

    public static final int txt_add_remote_control = 2131887037;

    public static final int txt_add_timer = 2131887038;

    public static final int txt_afternoon = 2131887039;

    public static final int txt_agree = 2131887040;

    public static final int txt_ai_sleep_companion = 2131887041;

    public static final int txt_air_gesture_tip = 2131887042;

    public static final int txt_allow = 2131887043;

    public static final int txt_amount_level = 2131887044;

    public static final int txt_and = 2131887045;

    public static final int txt_auth_summary = 2131887046;

    public static final int txt_auth_title = 2131887047;

    public static final int txt_auto_adjust_brightness = 2131887048;

    public static final int txt_auto_adjust_brightness_tip = 2131887049;

    public static final int txt_auto_led = 2131887050;

    public static final int txt_auto_led_effect = 2131887051;

    public static final int txt_auto_led_mode1 = 2131887052;

    public static final int txt_auto_led_mode2 = 2131887053;

    public static final int txt_auto_led_mode3 = 2131887054;

    public static final int txt_baby_mode = 2131887055;

    public static final int txt_back_light = 2131887056;

    public static final int txt_back_light_tip = 2131887057;

    public static final int txt_basic_mode = 2131887058;

    public static final int txt_basic_mode_desc = 2131887059;

    public static final int txt_battery_tip = 2131887060;

    public static final int txt_bedside_light_tip = 2131887061;

    public static final int txt_beep = 2131887062;

    public static final int txt_bind_failed = 2131887063;

    public static final int txt_bind_phone = 2131887064;

    public static final int txt_ble_connect_failed = 2131887065;

    public static final int txt_ble_connect_failed_reason = 2131887066;

    public static final int txt_ble_connection = 2131887067;

    public static final int txt_bluetooth_connect = 2131887068;

    public static final int txt_bluetooth_connect_fail = 2131887069;

    public static final int txt_bluetooth_connected = 2131887070;

    public static final int txt_bluetooth_connecting = 2131887071;

    public static final int txt_bluetooth_disconnected = 2131887072;

    public static final int txt_bluetooth_offline = 2131887073;

    public static final int txt_bluetooth_retry_connect = 2131887074;

    public static final int txt_bound = 2131887075;

    public static final int txt_bright_mode = 2131887076;

    public static final int txt_brightness_down_mode = 2131887077;

    public static final int txt_brightness_up_mode = 2131887078;

    public static final int txt_bulb_light = 2131887079;

    public static final int txt_cancel = 2131887080;

    public static final int txt_cancel_timing = 2131887081;

    public static final int txt_ceiling_light = 2131887082;

    public static final int txt_change_direction_note = 2131887083;

    public static final int txt_change_direction_success = 2131887084;

    public static final int txt_change_direction_tip = 2131887085;

    public static final int txt_charging = 2131887086;

    public static final int txt_charging_indicator_light = 2131887087;

    public static final int txt_charging_indicator_light_tip = 2131887088;

    public static final int txt_check_tip = 2131887089;

    public static final int txt_choose_connect_type = 2131887090;

    public static final int txt_choose_device = 2131887091;

    public static final int txt_choose_gateway_tip = 2131887092;

    public static final int txt_choose_gateway_title = 2131887093;

    public static final int txt_circle_knob_clockwise_rotate = 2131887094;

    public static final int txt_circle_knob_counterclockwise_rotate = 2131887095;

    public static final int txt_circle_knob_double_click = 2131887096;

    public static final int txt_circle_knob_long_press = 2131887097;

    public static final int txt_circle_knob_press_and_clockwise = 2131887098;

    public static final int txt_circle_knob_press_and_counterclockwise = 2131887099;

    public static final int txt_circle_knob_reset = 2131887100;

    public static final int txt_circle_knob_single_click = 2131887101;

    public static final int txt_circle_knob_test = 2131887102;

    public static final int txt_circular = 2131887103;

    public static final int txt_clear_curtain_trip = 2131887104;

    public static final int txt_clear_curtain_trip_1 = 2131887105;

    public static final int txt_click_to_learn_more = 2131887106;

    public static final int txt_click_to_restore = 2131887107;

    public static final int txt_close = 2131887108;

    public static final int txt_close_curtain_time = 2131887109;

    public static final int txt_color_temp_down_mode = 2131887110;

    public static final int txt_color_temp_up_mode = 2131887111;

    public static final int txt_complete_mode = 2131887112;

    public static final int txt_complete_mode_desc = 2131887113;

    public static final int txt_confirm_password = 2131887114;

    public static final int txt_continue = 2131887115;

    public static final int txt_control_device = 2131887116;

    public static final int txt_controller = 2131887117;

    public static final int txt_controller2 = 2131887118;

    public static final int txt_controller_ota = 2131887119;

    public static final int txt_controller_ota_failed_tip = 2131887120;

    public static final int txt_controller_ota_tip = 2131887121;

    public static final int txt_copy = 2131887122;

    public static final int txt_copy_pair_code = 2131887123;

    public static final int txt_copy_tip = 2131887124;

    public static final int txt_copyright = 2131887125;

    public static final int txt_count = 2131887126;

    public static final int txt_countdown = 2131887127;

    public static final int txt_curtain_block_tips = 2131887128;

    public static final int txt_curtain_change_direction = 2131887129;

    public static final int txt_curtain_closed = 2131887130;

    public static final int txt_curtain_closing = 2131887131;

    public static final int txt_curtain_no_trip = 2131887132;

    public static final int txt_curtain_opening = 2131887133;

    public static final int txt_curtain_opt_style = 2131887134;

    public static final int txt_curtain_reverse = 2131887135;

    public static final int txt_curtain_trip_setting_tips = 2131887136;

    public static final int txt_custom = 2131887137;

    public static final int txt_day = 2131887138;

    public static final int txt_day1 = 2131887139;

    public static final int txt_day2 = 2131887140;

    public static final int txt_day3 = 2131887141;

    public static final int txt_day4 = 2131887142;

    public static final int txt_day5 = 2131887143;

    public static final int txt_day6 = 2131887144;

    public static final int txt_day7 = 2131887145;

    public static final int txt_deep_diming_mode = 2131887146;

    public static final int txt_deep_diming_mode_desc = 2131887147;

    public static final int txt_default_power_state = 2131887148;

    public static final int txt_delete_account_confirm = 2131887149;

    public static final int txt_delete_account_successfully = 2131887150;

    public static final int txt_delete_account_summary = 2131887151;

    public static final int txt_delete_account_title = 2131887152;

    public static final int txt_delete_timer = 2131887153;

    public static final int txt_delete_timing_is = 2131887154;

    public static final int txt_deputy_control_pair_tip = 2131887155;

    public static final int txt_device_connected = 2131887156;

    public static final int txt_device_not_found = 2131887157;

    public static final int txt_device_syncing = 2131887158;

    public static final int txt_different_password = 2131887159;

    public static final int txt_dining_mode = 2131887160;

    public static final int txt_direct = 2131887161;

    public static final int txt_direct_connection = 2131887162;

    public static final int txt_direction_success_tips = 2131887163;

    public static final int txt_disable_time = 2131887164;

    public static final int txt_down_brightness = 2131887165;

    public static final int txt_down_brightness2 = 2131887166;

    public static final int txt_down_light = 2131887167;

    public static final int txt_drop_light = 2131887168;

    public static final int txt_duration = 2131887169;

    public static final int txt_edit_max_length_tip = 2131887170;

    public static final int txt_edit_temperature = 2131887171;

    public static final int txt_empty_content = 2131887172;

    public static final int txt_enable_time = 2131887173;

    public static final int txt_enter_deep_diming_mode = 2131887174;

    public static final int txt_enter_focus_mode = 2131887175;

    public static final int txt_enter_password = 2131887176;

    public static final int txt_err_code = 2131887177;

    public static final int txt_everyday = 2131887178;

    public static final int txt_execute_once = 2131887179;

    public static final int txt_exist_running_task_toast = 2131887180;

    public static final int txt_exist_same_timer = 2131887181;

    public static final int txt_exist_timer = 2131887182;

    public static final int txt_exist_timing_tip = 2131887183;

    public static final int txt_exit_focus_mode = 2131887184;

    public static final int txt_experience_now = 2131887185;

    public static final int txt_eye_protect_mode = 2131887186;

    public static final int txt_fabric_bind = 2131887187;

    public static final int txt_fabric_reset_tip = 2131887188;

    public static final int txt_fan = 2131887189;

    public static final int txt_fan_light = 2131887190;

    public static final int txt_fan_timing = 2131887191;

    public static final int txt_fetch_mesh_info = 2131887192;

    public static final int txt_firmware_update_summary1 = 2131887193;

    public static final int txt_firmware_update_summary2 = 2131887194;

    public static final int txt_flyme_login = 2131887195;

    public static final int txt_focus_mode = 2131887196;

    public static final int txt_focus_mode_tip1 = 2131887197;

    public static final int txt_focus_mode_tip2 = 2131887198;

    public static final int txt_focus_mode_tip3 = 2131887199;

    public static final int txt_fold = 2131887200;

    public static final int txt_forget_password = 2131887201;

    public static final int txt_found_deputy_key = 2131887202;

    public static final int txt_found_remote_control = 2131887203;

    public static final int txt_gateway_delete_tip = 2131887204;

    public static final int txt_gateway_list = 2131887205;

    public static final int txt_gateway_mac_address = 2131887206;

    public static final int txt_gatt_ota_tip = 2131887207;

    public static final int txt_gentle_wind = 2131887208;

    public static final int txt_get_verify_code = 2131887209;

    public static final int txt_give_up = 2131887210;

    public static final int txt_give_up_resetting_password = 2131887211;

    public static final int txt_give_up_setting_password = 2131887212;

    public static final int txt_good_network = 2131887213;

    public static final int txt_good_wifi_rssi = 2131887214;

    public static final int txt_has_been_send_verify_code_to = 2131887215;

    public static final int txt_heater_dialog_message = 2131887216;

    public static final int txt_heater_dialog_title = 2131887217;

    public static final int txt_homekit_copy_tip = 2131887218;

    public static final int txt_icp = 2131887219;

    public static final int txt_ignore = 2131887220;

    public static final int txt_important_notice = 2131887221;

    public static final int txt_inactive = 2131887222;

    public static final int txt_inconsistent_phone = 2131887223;

    public static final int txt_incorrect_account_or_password = 2131887224;

    public static final int txt_incorrect_password_tip = 2131887225;

    public static final int txt_input_phone = 2131887226;

    public static final int txt_input_remote_control_name = 2131887227;

    public static final int txt_input_verify_code = 2131887228;

    public static final int txt_invalid_phone_format = 2131887229;

    public static final int txt_ip_address = 2131887230;

    public static final int txt_ir_remote_max_tip = 2131887231;

    public static final int txt_ir_remote_search_tip = 2131887232;

    public static final int txt_ir_search_input_tip = 2131887233;

    public static final int txt_key_icon = 2131887234;

    public static final int txt_key_name = 2131887235;

    public static final int txt_laboratory = 2131887236;

    public static final int txt_left_key = 2131887237;

    public static final int txt_left_key_timing = 2131887238;

    public static final int txt_left_swipe_tip = 2131887239;

    public static final int txt_light = 2131887240;

    public static final int txt_light_group_info = 2131887241;

    public static final int txt_light_group_name = 2131887242;

    public static final int txt_light_rhythm = 2131887243;

    public static final int txt_light_rhythm_desc1 = 2131887244;

    public static final int txt_light_rhythm_desc2 = 2131887245;

    public static final int txt_light_rhythm_desc3 = 2131887246;

    public static final int txt_light_rhythm_desc4 = 2131887247;

    public static final int txt_light_rhythm_open_tip = 2131887248;

    public static final int txt_light_rhythm_running = 2131887249;

    public static final int txt_light_rhythm_stop = 2131887250;

    public static final int txt_light_setting = 2131887251;

    public static final int txt_light_sleep_desc = 2131887252;

    public static final int txt_light_timing = 2131887253;

    public static final int txt_light_usage_time = 2131887254;

    public static final int txt_logging = 2131887255;

    public static final int txt_login = 2131887256;

    public static final int txt_login_by_code = 2131887257;

    public static final int txt_login_by_password = 2131887258;

    public static final int txt_login_failed = 2131887259;

    public static final int txt_mac_address = 2131887260;

    public static final int txt_mailto_title = 2131887261;

    public static final int txt_manual_add_remote = 2131887262;

    public static final int txt_manual_start = 2131887263;

    public static final int txt_matter_bind = 2131887264;

    public static final int txt_matter_desc = 2131887265;

    public static final int txt_matter_remove_tip = 2131887266;

    public static final int txt_matter_unbind_tip = 2131887267;

    public static final int txt_mesh_config_complete_count = 2131887268;

    public static final int txt_mesh_config_gateway = 2131887269;

    public static final int txt_mesh_device_found = 2131887270;

    public static final int txt_mesh_device_pair_failed = 2131887271;

    public static final int txt_mesh_device_pair_tip = 2131887272;

    public static final int txt_mesh_pair_cancel = 2131887273;

    public static final int txt_mesh_pair_cancel_tip = 2131887274;

    public static final int txt_mesh_provisioned = 2131887275;

    public static final int txt_mesh_provisioning = 2131887276;

    public static final int txt_method_1 = 2131887277;

    public static final int txt_method_2 = 2131887278;

    public static final int txt_mi_home = 2131887279;

    public static final int txt_middle_key = 2131887280;

    public static final int txt_middle_key_timing = 2131887281;

    public static final int txt_minute = 2131887282;

    public static final int txt_minute_value = 2131887283;

    public static final int txt_minutes = 2131887284;

    public static final int txt_mode = 2131887285;

    public static final int txt_modify_detail_tip = 2131887286;

    public static final int txt_modify_password = 2131887287;

    public static final int txt_modify_phone = 2131887288;

    public static final int txt_modify_tip = 2131887289;

    public static final int txt_monday = 2131887290;

    public static final int txt_morning = 2131887291;

    public static final int txt_nature = 2131887292;

    public static final int txt_net_info = 2131887293;

    public static final int txt_net_timeout = 2131887294;

    public static final int txt_net_timeout_reason = 2131887295;

    public static final int txt_net_type = 2131887296;

    public static final int txt_new_phone_number_tip = 2131887297;

    public static final int txt_newest_firmware = 2131887298;

    public static final int txt_next_day = 2131887299;

    public static final int txt_next_day2 = 2131887300;

    public static final int txt_next_step = 2131887301;

    public static final int txt_night_light = 2131887302;

    public static final int txt_night_light_brightness = 2131887303;

    public static final int txt_night_light_desc = 2131887304;

    public static final int txt_night_light_mode = 2131887305;

    public static final int txt_night_light_mode2 = 2131887306;

    public static final int txt_night_light_summary = 2131887307;

    public static final int txt_night_light_sync_tip = 2131887308;

    public static final int txt_no_timing = 2131887309;

    public static final int txt_not_found_deputy_key = 2131887310;

    public static final int txt_not_found_remote_control = 2131887311;

    public static final int txt_not_login = 2131887312;

    public static final int txt_not_support_ir_emit = 2131887313;

    public static final int txt_open_curtain_time = 2131887314;

    public static final int txt_ota_tip = 2131887315;

    public static final int txt_other = 2131887316;

    public static final int txt_other_light = 2131887317;

    public static final int txt_outlet_power_statistic = 2131887318;

    public static final int txt_pair_group = 2131887319;

    public static final int txt_pair_group_tip = 2131887320;

    public static final int txt_pair_mesh_batch = 2131887321;

    public static final int txt_panel_light = 2131887322;

    public static final int txt_password_format_tip = 2131887323;

    public static final int txt_password_setting = 2131887324;

    public static final int txt_password_setting_tip = 2131887325;

    public static final int txt_phone_registered = 2131887326;

    public static final int txt_please_input_password = 2131887327;

    public static final int txt_please_read_and_agree_policy = 2131887328;

    public static final int txt_policy = 2131887329;

    public static final int txt_poor_network = 2131887330;

    public static final int txt_poor_wifi_rssi = 2131887331;

    public static final int txt_power_mode = 2131887332;

    public static final int txt_privacy_change = 2131887333;

    public static final int txt_privacy_change_all = 2131887334;

    public static final int txt_product_test_signal = 2131887335;

    public static final int txt_prv_contract = 2131887336;

    public static final int txt_prv_contract_tip = 2131887337;

    public static final int txt_qr_code_invalid = 2131887338;

    public static final int txt_qr_code_validity_period = 2131887339;

    public static final int txt_quit = 2131887340;

    public static final int txt_read_and_agree = 2131887341;

    public static final int txt_reauthorize = 2131887342;

    public static final int txt_refresh_qr_code = 2131887343;

    public static final int txt_refuse = 2131887344;

    public static final int txt_register = 2131887345;

    public static final int txt_register_tip = 2131887346;

    public static final int txt_relax_mode = 2131887347;

    public static final int txt_remote_control = 2131887348;

    public static final int txt_remote_control_name = 2131887349;

    public static final int txt_remote_control_pair_tip = 2131887350;

    public static final int txt_remove = 2131887351;

    public static final int txt_repair = 2131887352;

    public static final int txt_repeat = 2131887353;

    public static final int txt_repeat_options = 2131887354;

    public static final int txt_resend = 2131887355;

    public static final int txt_reset = 2131887356;

    public static final int txt_reset_password = 2131887357;

    public static final int txt_reset_password_succeed = 2131887358;

    public static final int txt_reset_tip1 = 2131887359;

    public static final int txt_reset_tip2 = 2131887360;

    public static final int txt_reset_trip = 2131887361;

    public static final int txt_return = 2131887362;

    public static final int txt_right_key = 2131887363;

    public static final int txt_right_key_timing = 2131887364;

    public static final int txt_right_swipe_tip = 2131887365;

    public static final int txt_rssi = 2131887366;

    public static final int txt_same_password_tip = 2131887367;

    public static final int txt_save = 2131887368;

    public static final int txt_save_qr_code = 2131887369;

    public static final int txt_scan_filter_flag = 2131887370;

    public static final int txt_scan_filter_tip = 2131887371;

    public static final int txt_scan_other_similar_devices = 2131887372;

    public static final int txt_scan_result_tip = 2131887373;

    public static final int txt_scene_mode = 2131887374;

    public static final int txt_scene_panel = 2131887375;

    public static final int txt_scene_panel_product_test = 2131887376;

    public static final int txt_screen_display = 2131887377;

    public static final int txt_screen_display_off_time = 2131887378;

    public static final int txt_screen_display_off_timer = 2131887379;

    public static final int txt_screen_display_off_timer_tip = 2131887380;

    public static final int txt_screen_display_on_time = 2131887381;

    public static final int txt_screen_display_tip = 2131887382;

    public static final int txt_screen_display_toast = 2131887383;

    public static final int txt_search_empty_result = 2131887384;

    public static final int txt_seat_distance = 2131887385;

    public static final int txt_seat_distance1 = 2131887386;

    public static final int txt_seat_distance2 = 2131887387;

    public static final int txt_seat_distance3 = 2131887388;

    public static final int txt_seat_distance4 = 2131887389;

    public static final int txt_seat_distance_tip = 2131887390;

    public static final int txt_seat_duration = 2131887391;

    public static final int txt_seat_duration1 = 2131887392;

    public static final int txt_seat_duration2 = 2131887393;

    public static final int txt_seat_duration3 = 2131887394;

    public static final int txt_seat_duration4 = 2131887395;

    public static final int txt_seat_duration_tip = 2131887396;

    public static final int txt_seat_induction = 2131887397;

    public static final int txt_seat_sense = 2131887398;

    public static final int txt_seat_sense_tip = 2131887399;

    public static final int txt_seek_you_to_close = 2131887400;

    public static final int txt_seek_you_to_open = 2131887401;

    public static final int txt_seek_zuo_to_close = 2131887402;

    public static final int txt_seek_zuo_to_open = 2131887403;

    public static final int txt_seek_zuo_you_to_close = 2131887404;

    public static final int txt_seek_zuo_you_to_open = 2131887405;

    public static final int txt_select_all = 2131887406;

    public static final int txt_select_method = 2131887407;

    public static final int txt_select_timing_function = 2131887408;

    public static final int txt_select_timing_key = 2131887409;

    public static final int txt_select_timing_type = 2131887410;

    public static final int txt_selected_item = 2131887411;

    public static final int txt_service_mode = 2131887412;

    public static final int txt_set_remote_control_name_failed = 2131887413;

    public static final int txt_setting = 2131887414;

    public static final int txt_share_bottom_1 = 2131887415;

    public static final int txt_share_bottom_2 = 2131887416;

    public static final int txt_share_bottom_3 = 2131887417;

    public static final int txt_show_key_icon = 2131887418;

    public static final int txt_show_key_name = 2131887419;

    public static final int txt_show_key_room = 2131887420;

    public static final int txt_shuang_kai = 2131887421;

    public static final int txt_skip = 2131887422;

    public static final int txt_sleep_aid = 2131887423;

    public static final int txt_sleep_aid_desc = 2131887424;

    public static final int txt_sleep_aid_duration = 2131887425;

    public static final int txt_sleep_aid_finish_time = 2131887426;

    public static final int txt_sleep_aid_start_brightness = 2131887427;

    public static final int txt_sleep_aid_summary = 2131887428;

    public static final int txt_sleep_aid_tip = 2131887429;

    public static final int txt_sleep_aid_toast = 2131887430;

    public static final int txt_soft_wind = 2131887431;

    public static final int txt_solution = 2131887432;

    public static final int txt_spot_light = 2131887433;

    public static final int txt_strip_light = 2131887434;

    public static final int txt_sub_device = 2131887435;

    public static final int txt_successfully_modified = 2131887436;

    public static final int txt_swipe_tip = 2131887437;

    public static final int txt_switch_led = 2131887438;

    public static final int txt_switch_memory = 2131887439;

    public static final int txt_switch_memory_tip = 2131887440;

    public static final int txt_switch_setting = 2131887441;

    public static final int txt_switch_setting_tip = 2131887442;

    public static final int txt_temperature = 2131887443;

    public static final int txt_temperature_setting = 2131887444;

    public static final int txt_timeout = 2131887445;

    public static final int txt_timer = 2131887446;

    public static final int txt_timer_edit_tip = 2131887447;

    public static final int txt_timer_end = 2131887448;

    public static final int txt_timer_input_tip = 2131887449;

    public static final int txt_timer_sync_tip = 2131887450;

    public static final int txt_timing = 2131887451;

    public static final int txt_timing_checked_1 = 2131887452;

    public static final int txt_timing_checked_2 = 2131887453;

    public static final int txt_timing_close = 2131887454;

    public static final int txt_timing_dialog_des = 2131887455;

    public static final int txt_timing_max_count_tip = 2131887456;

    public static final int txt_timing_on_and_off = 2131887457;

    public static final int txt_timing_open = 2131887458;

    public static final int txt_timing_open_or_close = 2131887459;

    public static final int txt_timing_open_or_close_curtain = 2131887460;

    public static final int txt_tip = 2131887461;

    public static final int txt_tm_tip = 2131887462;

    public static final int txt_tm_tip2 = 2131887463;

    public static final int txt_tm_tip3 = 2131887464;

    public static final int txt_tmall = 2131887465;

    public static final int txt_tomorrow = 2131887466;

    public static final int txt_touch_sound = 2131887467;

    public static final int txt_trip_change_direction_tip = 2131887468;

    public static final int txt_trip_fail_tips = 2131887469;

    public static final int txt_trip_setting_note = 2131887470;

    public static final int txt_trip_setting_note_detail = 2131887471;

    public static final int txt_trip_setting_tips = 2131887472;

    public static final int txt_trip_setting_title = 2131887473;

    public static final int txt_trip_setting_title_fail = 2131887474;

    public static final int txt_trip_setting_title_success = 2131887475;

    public static final int txt_tube_light = 2131887476;

    public static final int txt_unbind = 2131887477;

    public static final int txt_unbind_deputy_control_title = 2131887478;

    public static final int txt_unfold = 2131887479;

    public static final int txt_unselect_all = 2131887480;

    public static final int txt_upload_failed = 2131887481;

    public static final int txt_upload_log = 2131887482;

    public static final int txt_upload_succeed = 2131887483;

    public static final int txt_uploading = 2131887484;

    public static final int txt_upper_brightness = 2131887485;

    public static final int txt_upper_brightness2 = 2131887486;

    public static final int txt_upper_led_tip = 2131887487;

    public static final int txt_user_guidance = 2131887488;

    public static final int txt_user_privacy = 2131887489;

    public static final int txt_user_protocol = 2131887490;

    public static final int txt_verification_code_error = 2131887491;

    public static final int txt_verify_code_timer = 2131887492;

    public static final int txt_verify_phone = 2131887493;

    public static final int txt_view_more_device = 2131887494;

    public static final int txt_wake_up = 2131887495;

    public static final int txt_wake_up_desc = 2131887496;

    public static final int txt_wake_up_duration = 2131887497;

    public static final int txt_wake_up_finish_time = 2131887498;

    public static final int txt_wake_up_summary = 2131887499;

    public static final int txt_wake_up_target_brightness = 2131887500;

    public static final int txt_wake_up_tip = 2131887501;

    public static final int txt_wake_up_toast = 2131887502;

    public static final int txt_wall_state_switch = 2131887503;

    public static final int txt_wall_state_switch_tip = 2131887504;

    public static final int txt_week = 2131887505;

    public static final int txt_weekdays = 2131887506;

    public static final int txt_weekend = 2131887507;

    public static final int txt_wifi_connecting = 2131887508;

    public static final int txt_wifi_connection = 2131887509;

    public static final int txt_wifi_connection_tip = 2131887510;

    public static final int txt_wifi_name = 2131887511;

    public static final int txt_wifi_provisioned = 2131887512;

    public static final int txt_wired = 2131887513;

    public static final int txt_wireless = 2131887514;

    public static final int txt_wireless_device = 2131887515;

    public static final int txt_wireline_device = 2131887516;

    public static final int txt_wireline_device_tip = 2131887517;

    public static final int txt_wrong_verify_code = 2131887518;

    public static final int txt_you_kai = 2131887519;

    public static final int txt_zuo_kai = 2131887520;

    public static final int unbind = 2131887521;

    public static final int unbind_remote_control = 2131887522;

    public static final int unbind_remote_control_desc = 2131887523;

    public static final int unknown = 2131887524;

    public static final int update = 2131887525;

    public static final int update_content = 2131887526;

    public static final int update_fail = 2131887527;

    public static final int update_failed = 2131887528;

    public static final int update_later = 2131887529;

    public static final int update_now = 2131887530;

    public static final int update_succeed = 2131887531;

    public static final int updating = 2131887532;

    public static final int updating_comment = 2131887533;

    public static final int upper_led = 2131887534;

    public static final int use_degree = 2131887535;

    public static final int use_fake_device = 2131887536;

    public static final int use_inweb_account = 2131887537;

    public static final int user_cloud = 2131887538;

    public static final int user_cloud_desc = 2131887539;

    public static final int user_help = 2131887540;

    public static final int user_id = 2131887541;

    public static final int user_privacy = 2131887542;

    public static final int user_privacy_protocol = 2131887543;

    public static final int user_protocol = 2131887544;

    public static final int usually_issues = 2131887545;

    public static final int version_is_newest = 2131887546;

    public static final int wall_gear_temperature_switch = 2131887547;

    public static final int wall_gear_temperature_switch_tips = 2131887548;

    public static final int wind_direction_fix = 2131887549;

    public static final int wind_direction_loop = 2131887550;

    public static final int wind_direction_setting = 2131887551;

    public static final int withdrawal_privacy_policy = 2131887552;

    public static final int txt_tab_device = 2131887592;

    public static final int txt_tab_room = 2131887593;

    private string() {
    }
    public static final int alarm_off = 2131887553;

    public static final int closing_time = 2131887554;

    public static final int delete_timing_for_the_same_time = 2131887555;

    public static final int five_minous_ago = 2131887556;

    public static final int ir_air_cond = 2131886283;

    public static final int ir_remote = 2131886424;

    public static final int ir_tv = 2131886431;

    public static final int mc_pattern_today = 2131887571;

    public static final int one_minous_ago = 2131887557;

    public static final int opening_time = 2131887558;

    public static final int privacy_policy_title = 2131887559;

    public static final int scene_edit_label_fan = 2131887560;

    public static final int scene_edit_label_light = 2131887561;

    public static final int sixty_minous_ago = 2131887562;

    public static final int switch_txt = 2131887563;

    public static final int thirty_minous_ago = 2131887564;

    public static final int title_timing = 2131887565;

    public static final int txt_lefkey = 2131887566;

    public static final int txt_middlekey = 2131887567;

    public static final int txt_rightkey = 2131887568;

    public static final int txt_smart = 2131887569;

    public static final int txt_txt_i_know = 2131887570;

  }

  public static final class style {
    public static final int AlwaysEnableAppSwitch = 2131951618;

    public static final int Animation_Activity_Translucent_Card = 2131951619;

    public static final int AppActionBarStyle = 2131951636;

    public static final int AppActionBarStyle2 = 2131951637;

    public static final int AppActionBarStyle3 = 2131951638;

    public static final int AppAlertDialog = 2131951639;

    public static final int AppButtonBarStyle = 2131951640;

    public static final int AppCheckBox = 2131951641;

    public static final int AppPositiveButtonBarStyle = 2131951642;

    public static final int AppProgressBarHorizontal = 2131951643;

    public static final int AppSwitch = 2131951644;

    public static final int AppTheme = 2131951645;

    public static final int AppTheme_DayNight = 2131951647;

    public static final int AppTheme_DayNight_NoActionBar = 2131951648;

    public static final int AppTheme_Main = 2131951649;

    public static final int AppTheme_Main2 = 2131951653;

    public static final int AppTheme_Main_NoAnimation = 2131951650;

    public static final int AppTheme_Main_OutletPage = 2131951651;

    public static final int AppTheme_Main_White = 2131951652;

    public static final int BottomSheetDialog = 2131951944;

    public static final int BottomSheetDialogAnimation = 2131951945;

    public static final int HeaterTextButton = 2131951967;

    public static final int LargeButton = 2131951968;

    public static final int LargeNegativeButton = 2131951969;

    public static final int Widget_Flyme_Preference_Icon = 2131952938;

    public static final int device_brightness_vertical_seekbar = 2131953330;

    public static final int device_fan_vertical_seekbar = 2131953331;

    public static final int device_temperature_vertical_seekbar = 2131953332;

    private style() {
    }
  }

  public static final class styleable {
    public static final int AverageLayout_isLeftAndRightZeroDis = 0;

    public static final int AverageLayout_itemWidth = 1;

    public static final int CircleSeekBar_ExCircleRadius = 0;

    public static final int CircleSeekBar_SmartCircleRadius = 1;

    public static final int MaxHeightView_maxHeight = 0;

    public static final int NumberPickerView_npv_AlternativeHint = 0;

    public static final int NumberPickerView_npv_AlternativeTextArrayWithMeasureHint = 1;

    public static final int NumberPickerView_npv_AlternativeTextArrayWithoutMeasureHint = 2;

    public static final int NumberPickerView_npv_DividerColor = 3;

    public static final int NumberPickerView_npv_DividerHeight = 4;

    public static final int NumberPickerView_npv_DividerMarginLeft = 5;

    public static final int NumberPickerView_npv_DividerMarginRight = 6;

    public static final int NumberPickerView_npv_EmptyItemHint = 7;

    public static final int NumberPickerView_npv_HintText = 8;

    public static final int NumberPickerView_npv_ItemPaddingHorizontal = 9;

    public static final int NumberPickerView_npv_ItemPaddingVertical = 10;

    public static final int NumberPickerView_npv_MarginEndOfHint = 11;

    public static final int NumberPickerView_npv_MarginStartOfHint = 12;

    public static final int NumberPickerView_npv_MaxValue = 13;

    public static final int NumberPickerView_npv_MinValue = 14;

    public static final int NumberPickerView_npv_RespondChangeInMainThread = 15;

    public static final int NumberPickerView_npv_RespondChangeOnDetached = 16;

    public static final int NumberPickerView_npv_SelectedItemBackground = 17;

    public static final int NumberPickerView_npv_ShowDivider = 18;

    public static final int NumberPickerView_npv_ShownCount = 19;

    public static final int NumberPickerView_npv_TextArray = 20;

    public static final int NumberPickerView_npv_TextColorHint = 21;

    public static final int NumberPickerView_npv_TextColorNormal = 22;

    public static final int NumberPickerView_npv_TextColorSelected = 23;

    public static final int NumberPickerView_npv_TextEllipsize = 24;

    public static final int NumberPickerView_npv_TextSizeHint = 25;

    public static final int NumberPickerView_npv_TextSizeNormal = 26;

    public static final int NumberPickerView_npv_TextSizeSelected = 27;

    public static final int NumberPickerView_npv_WrapSelectorWheel = 28;

    public static final int RemoteUriImageView_borderColor = 0;

    public static final int RemoteUriImageView_cacheUriBitmap = 1;

    public static final int RemoteUriImageView_cornerType = 2;

    public static final int RemoteUriImageView_isCircle = 3;

    public static final int RemoteUriImageView_isRound = 4;

    public static final int RemoteUriImageView_isTouchEffectEnable = 5;

    public static final int RemoteUriImageView_placeHolder = 6;

    public static final int RemoteUriImageView_roundRadius = 7;

    public static final int RemoteUriImageView_roundRadiusBottomLeft = 8;

    public static final int RemoteUriImageView_roundRadiusBottomRight = 9;

    public static final int RemoteUriImageView_roundRadiusTopLeft = 10;

    public static final int RemoteUriImageView_roundRadiusTopRight = 11;

    public static final int RemoteUriImageView_sameUriAnimation = 12;

    public static final int RemoteUriImageView_vaborderWidth = 13;

    public static final int RoundCornerImageView_border = 0;

    public static final int RoundCornerImageView_extra_bound = 1;

    public static final int RoundCornerImageView_mzCornerRadiusX = 2;

    public static final int RoundCornerImageView_mzCornerRadiusY = 3;

    public static final int RoundCornerImageView_pressEffect = 4;

    public static final int RoundCornerImageView_scaleType = 5;

    public static final int RoundCornerImageView_x_radius = 6;

    public static final int RoundCornerImageView_y_radius = 7;

    public static final int TimerProgress_circleBgColor = 0;

    public static final int TimerProgress_circleRadius = 1;

    public static final int TimerProgress_endTextSize = 2;

    public static final int TimerProgress_infoTextColor = 3;

    public static final int TimerProgress_infoTextSize = 4;

    public static final int TimerProgress_infoTextTop = 5;

    public static final int TimerProgress_lineColor = 6;

    public static final int TimerProgress_lineLength = 7;

    public static final int TimerProgress_lineNumSize = 8;

    public static final int TimerProgress_lineStrokeAlphaEndMax = 9;

    public static final int TimerProgress_lineStrokeAlphaEndMin = 10;

    public static final int TimerProgress_lineStrokeAlphaStartMax = 11;

    public static final int TimerProgress_lineStrokeAlphaStartMin = 12;

    public static final int TimerProgress_lineStrokeWidthEndMax = 13;

    public static final int TimerProgress_lineStrokeWidthEndMin = 14;

    public static final int TimerProgress_lineStrokeWidthStartMax = 15;

    public static final int TimerProgress_lineStrokeWidthStartMin = 16;

    public static final int TimerProgress_numberTextColor = 17;

    public static final int TimerProgress_numberTextSize = 18;

    public static final int TimerProgress_numberTextTop = 19;

    public static final int[] AverageLayout = {
      R.attr.isLeftAndRightZeroDis, R.attr.itemWidth
    };

    public static final int[] CircleSeekBar = {
      R.attr.ExCircleRadius, R.attr.SmartCircleRadius
    };

    public static final int[] MaxHeightView = {
      R.attr.maxHeight
    };

    public static final int[] NumberPickerView = {
      R.attr.npv_AlternativeHint, R.attr.npv_AlternativeTextArrayWithMeasureHint, R.attr.npv_AlternativeTextArrayWithoutMeasureHint, R.attr.npv_DividerColor, R.attr.npv_DividerHeight, R.attr.npv_DividerMarginLeft, R.attr.npv_DividerMarginRight, R.attr.npv_EmptyItemHint, R.attr.npv_HintText, R.attr.npv_ItemPaddingHorizontal, R.attr.npv_ItemPaddingVertical, R.attr.npv_MarginEndOfHint, R.attr.npv_MarginStartOfHint, R.attr.npv_MaxValue, R.attr.npv_MinValue, R.attr.npv_RespondChangeInMainThread, R.attr.npv_RespondChangeOnDetached, R.attr.npv_SelectedItemBackground, R.attr.npv_ShowDivider, R.attr.npv_ShownCount, R.attr.npv_TextArray, R.attr.npv_TextColorHint, R.attr.npv_TextColorNormal, R.attr.npv_TextColorSelected, R.attr.npv_TextEllipsize, R.attr.npv_TextSizeHint, R.attr.npv_TextSizeNormal, R.attr.npv_TextSizeSelected, R.attr.npv_WrapSelectorWheel
    };

    public static final int[] RemoteUriImageView = {
      R.attr.borderColor, R.attr.cacheUriBitmap, R.attr.cornerType, R.attr.isCircle, R.attr.isRound, R.attr.isTouchEffectEnable, R.attr.placeHolder, R.attr.roundRadius, R.attr.roundRadiusBottomLeft, R.attr.roundRadiusBottomRight, R.attr.roundRadiusTopLeft, R.attr.roundRadiusTopRight, R.attr.sameUriAnimation, R.attr.vaborderWidth
    };

    // The two raw ids are the mzCornerRadiusX / mzCornerRadiusY attributes from a library
    public static final int[] RoundCornerImageView = {
      R.attr.border, R.attr.extra_bound, 2130969892, 2130969893, R.attr.pressEffect, R.attr.scaleType, R.attr.x_radius, R.attr.y_radius
    };

    public static final int[] TimerProgress = {
      R.attr.circleBgColor, R.attr.circleRadius, R.attr.endTextSize, R.attr.infoTextColor, R.attr.infoTextSize, R.attr.infoTextTop, R.attr.lineColor, R.attr.lineLength, R.attr.lineNumSize, R.attr.lineStrokeAlphaEndMax, R.attr.lineStrokeAlphaEndMin, R.attr.lineStrokeAlphaStartMax, R.attr.lineStrokeAlphaStartMin, R.attr.lineStrokeWidthEndMax, R.attr.lineStrokeWidthEndMin, R.attr.lineStrokeWidthStartMax, R.attr.lineStrokeWidthStartMin, R.attr.numberTextColor, R.attr.numberTextSize, R.attr.numberTextTop
    };

    private styleable() {
    }
    public static final int RemoteUriImageView_cache_uri_bitmap = 1;

    public static final int RemoteUriImageView_placeholder = 6;

    public static final int RemoteUriImageView_touch_effect_enable = 5;

    public static final int RemoteUriImageView_border_color = 0;

    public static final int RemoteUriImageView_border_width = 13;

    public static final int RemoteUriImageView_radius_top_left = 10;

    public static final int RemoteUriImageView_radius_top_right = 11;

    public static final int RemoteUriImageView_radius_bottom_left = 8;

    public static final int RemoteUriImageView_radius_bottom_right = 9;

    public static final int RemoteUriImageView_radius = 7;

    public static final int RemoteUriImageView_radius_enable = 4;

    public static final int TimerProgress_meizu_circle_bg_color = 0;

    public static final int TimerProgress_meizu_circle_radius = 1;

    public static final int TimerProgress_meizu_end_text_size = 2;

    public static final int TimerProgress_meizu_info_text_color = 3;

    public static final int TimerProgress_meizu_info_text_size = 4;

    public static final int TimerProgress_meizu_info_text_top = 5;

    public static final int TimerProgress_meizu_line_color = 6;

    public static final int TimerProgress_meizu_line_length = 7;

    public static final int TimerProgress_meizu_line_num_size = 8;

    public static final int TimerProgress_meizu_line_stroke_alpha_end_max = 9;

    public static final int TimerProgress_meizu_line_stroke_alpha_end_min = 10;

    public static final int TimerProgress_meizu_line_stroke_alpha_start_max = 11;

    public static final int TimerProgress_meizu_line_stroke_alpha_start_min = 12;

    public static final int TimerProgress_meizu_line_stroke_width_end_max = 13;

    public static final int TimerProgress_meizu_line_stroke_width_end_min = 14;

    public static final int TimerProgress_meizu_line_stroke_width_start_max = 15;

    public static final int TimerProgress_meizu_line_stroke_width_start_min = 16;

    public static final int TimerProgress_meizu_number_text_color = 17;

    public static final int TimerProgress_meizu_number_text_size = 18;

  }

  public static final class xml {
    public static final int about_preferences = 2132148224;

    public static final int debug_preferences = 2132148225;

    public static final int device_setting_preferences = 2132148226;

    public static final int file_paths = 2132148227;

    public static final int setting_preferences = 2132148229;

    private xml() {
    }
    public static final int ir_setting_preferences = 2132148230;

  }
}
