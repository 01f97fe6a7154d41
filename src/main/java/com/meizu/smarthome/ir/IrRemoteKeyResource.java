/*
 * Maps integer IR remote key codes to localized text and drawable resources for display. init
 * stores the application context, which both text lookups need. getKeyTipByType gives a pairing
 * prompt, getKeyPairIconByType a pairing icon and getKeyDescByType a key name. The three lookups
 * share one code space: 800, 809 and 810 have entries in all three, while most codes fall back to
 * generic tip and icon resources.
 */
package com.meizu.smarthome.ir;

import android.annotation.SuppressLint;
import android.content.Context;

public class IrRemoteKeyResource {
    /**
     * Only the application context is stored, so this static field keeps no activity or service
     * alive.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context sContext;
    /**
     * Must run before getKeyTipByType or getKeyDescByType, because until then sContext is null and
     * those calls throw NullPointerException. Calling it again replaces the stored context.
     */
    public static void init(Context context) {
        // Converting to the application context means a short-lived context passed in is not held
        // by this static field.
        sContext = context.getApplicationContext();
    }
    /**
     * Only 800, 809 and 810 get a dedicated prompt; any other code, for example 807, falls to the
     * generic ir_pair_key text.
     */
    public static String getKeyTipByType(int keyType) {
        // The null start value is never returned, because the default branch always assigns.
        String keyName = null;
        switch (keyType) {

            case 800:
                keyName = sContext.getString(R.string.ir_pair_key_power);
                break;
            case 809:
                keyName = sContext.getString(R.string.ir_pair_key_vol_up);
                break;
            case 810:
                keyName = sContext.getString(R.string.ir_pair_key_vol_down);
                break;
            default:
                keyName = sContext.getString(R.string.ir_pair_key);
                break;
        }

        return keyName;
    }

    /**
     * Needs no context, so it works before init. Codes 0 through 9 share one number icon, and some
     * up/down pairs share one icon. Any unlisted code, such as 801, gets ic_ir_pair_nor, the same
     * value the variable starts with.
     */
    public static int getKeyPairIconByType(int keyType) {
        int iconRes = R.drawable.ic_ir_pair_nor;
        switch (keyType) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            // Example: key code 5 falls through the stacked cases to ic_ir_pair_num.
            case 9:
                iconRes = R.drawable.ic_ir_pair_num;
                break;
            // 809 and 810 keep separate icons, unlike the 807/808 and 811/812 pairs below.
            case 809:
                iconRes = R.drawable.ic_ir_pair_vol_up;
                break;
            case 810:
                iconRes = R.drawable.ic_ir_pair_vol_down;
                break;
            // 807 and 808 both map to the single channel icon, so the icon alone does not show
            // which of the two keys it is.
            case 807:
            case 808:
                iconRes = R.drawable.ic_ir_pair_channel;
                break;
            // 811 and 812 likewise share one icon; the order of cases within a stack has no
            // effect.
            case 812:
            case 811:
                iconRes = R.drawable.ic_ir_pair_temp;
                break;
            // 1010, 806, 822, 836, 832, 800 and 804 each get a dedicated icon whose resource name
            // matches the string getKeyDescByType returns for that code.
            case 1010:
                iconRes = R.drawable.ic_ir_pair_home;
                break;
            case 806:
                iconRes = R.drawable.ic_ir_pair_back;
                break;
            case 822:
                iconRes = R.drawable.ic_ir_pair_menu;
                break;
            case 838:
                iconRes = R.drawable.ic_ir_pair_wind_amount;
                break;
            case 836:
                iconRes = R.drawable.ic_ir_pair_head_shaking;
                break;
            case 832:
                iconRes = R.drawable.ic_ir_pair_mode;
                break;
            // The cases are not in numeric order; since each ends in break, their order in the
            // switch does not matter.
            case 800:
                iconRes = R.drawable.ic_ir_pair_power;
                break;
            case 804:
                iconRes = R.drawable.ic_ir_pair_mute;
                break;
            default:
                iconRes = R.drawable.ic_ir_pair_nor;
                break;

        }

        return iconRes;
    }

    /**
     * There is no default branch, so a code without a case, such as 858 or 1014, returns the
     * literal "UNKNOWN" rather than localized text. init must already have run, because every
     * matched case reads sContext.
     */
    public static String getKeyDescByType(int keyType) {
        String keyName = "UNKNOWN";
        switch (keyType) {
            // Codes -100 through -91 map to the ir_key_base_* strings, and -90 maps to
            // ir_key_memorykey.
            case -100:
                keyName = sContext.getString(R.string.ir_key_base_round);
                break;
            case -99:
                keyName = sContext.getString(R.string.ir_key_base_oval);
                break;
            case -98:
                keyName = sContext.getString(R.string.ir_key_base_square);
                break;
            case -97:
                keyName = sContext.getString(R.string.ir_key_base_oval_red);
                break;
            case -96:
                keyName = sContext.getString(R.string.ir_key_base_oval_orange);
                break;
            case -95:
                keyName = sContext.getString(R.string.ir_key_base_oval_yellow);
                break;
            case -94:
                keyName = sContext.getString(R.string.ir_key_base_oval_green);
                break;
            case -93:
                keyName = sContext.getString(R.string.ir_key_base_oval_blue);
                break;
            case -92:
                keyName = sContext.getString(R.string.ir_key_base_oval_cyan);
                break;
            case -91:
                keyName = sContext.getString(R.string.ir_key_base_oval_purple);
                break;
            case -90:
                keyName = sContext.getString(R.string.ir_key_memorykey);
                break;
            // Digits 0 through 9 map to their word strings; this is the same range that gets the
            // number icon in getKeyPairIconByType.
            case 0:
                keyName = sContext.getString(R.string.ir_zero);
                break;
            case 1:
                keyName = sContext.getString(R.string.ir_one);
                break;
            case 2:
                keyName = sContext.getString(R.string.ir_two);
                break;
            case 3:
                keyName = sContext.getString(R.string.ir_three);
                break;
            case 4:
                keyName = sContext.getString(R.string.ir_four);
                break;
            case 5:
                keyName = sContext.getString(R.string.ir_five);
                break;
            case 6:
                keyName = sContext.getString(R.string.ir_six);
                break;
            case 7:
                keyName = sContext.getString(R.string.ir_seven);
                break;
            case 8:
                keyName = sContext.getString(R.string.ir_eight);
                break;
            case 9:
                keyName = sContext.getString(R.string.ir_nine);
                break;
            // 801 to 857 form one contiguous run, each code with its own string.
            case 801:
                keyName = sContext.getString(R.string.ir_key_signal);
                break;
            case 802:
                keyName = sContext.getString(R.string.ir_key_information);
                break;
            case 803:
                keyName = sContext.getString(R.string.ir_key_look_back);
                break;
            case 804:
                keyName = sContext.getString(R.string.ir_key_mute);
                break;
            case 805:
                keyName = sContext.getString(R.string.ir_keydigital_);
                break;
            case 806:
                keyName = sContext.getString(R.string.ir_key_back);
                break;

            // 807 and 808 get different names here even though they share an icon.
            case 807:
                keyName = sContext.getString(R.string.ir_key_channel_up);
                break;
            case 808:
                keyName = sContext.getString(R.string.ir_key_channel_down);
                break;
            case 809:
                keyName = sContext.getString(R.string.ir_key_vol_up);
                break;
            case 810:
                keyName = sContext.getString(R.string.ir_key_vol_down);
                break;
            // 811 and 812 likewise get different names despite their shared icon.
            case 811:
                keyName = sContext.getString(R.string.ir_key_temp_up);
                break;
            case 812:
                keyName = sContext.getString(R.string.ir_key_temp_down);
                break;
            case 813:
                keyName = sContext.getString(R.string.ir_key_d_zoom_up);
                break;
            case 814:
                keyName = sContext.getString(R.string.ir_key_d_zoom_down);
                break;
            case 815:
                keyName = sContext.getString(R.string.ir_key_memorykey_one);
                break;
            case 816:
                keyName = sContext.getString(R.string.ir_key_memorykey_two);
                break;
            case 817:
                keyName = sContext.getString(R.string.ir_key_menu_ok);
                break;
            case 818:
                keyName = sContext.getString(R.string.ir_key_menu_up);
                break;
            case 819:
                keyName = sContext.getString(R.string.ir_key_menu_down);
                break;
            case 820:
                keyName = sContext.getString(R.string.ir_key_menu_left);
                break;
            case 821:
                keyName = sContext.getString(R.string.ir_key_menu_right);
                break;
            case 822:
                keyName = sContext.getString(R.string.ir_key_menu);
                break;
            case 823:
                keyName = sContext.getString(R.string.ir_key_exit);
                break;
            case 824:
                keyName = sContext.getString(R.string.ir_key_forward);
                break;
            case 825:
                keyName = sContext.getString(R.string.ir_key_rewind);
                break;
            case 826:
                keyName = sContext.getString(R.string.ir_key_play_pause);
                break;
            case 827:
                keyName = sContext.getString(R.string.ir_key_stop);
                break;
            case 828:
                keyName = sContext.getString(R.string.ir_key_previous);
                break;
            case 829:
                keyName = sContext.getString(R.string.ir_key_next);
                break;
            case 830:
                keyName = sContext.getString(R.string.ir_key_top);
                break;
            case 831:
                keyName = sContext.getString(R.string.ir_key_bottom);
                break;
            case 832:
                keyName = sContext.getString(R.string.ir_key_mode);
                break;
            case 833:
                keyName = sContext.getString(R.string.ir_key_wind_amount);
                break;
            case 834:
                keyName = sContext.getString(R.string.ir_key_wind_horizontal);
                break;
            case 835:
                keyName = sContext.getString(R.string.ir_key_wind_vertical);
                break;
            case 836:
                keyName = sContext.getString(R.string.ir_key_head_shaking);
                break;
            case 837:
                keyName = sContext.getString(R.string.ir_key_wind_class);
                break;
            case 838:
                keyName = sContext.getString(R.string.ir_key_wind_velocity);
                break;
            case 839:
                keyName = sContext.getString(R.string.ir_key_open);
                break;
            case 840:
                keyName = sContext.getString(R.string.ir_key_title);
                break;
            case 841:
                keyName = sContext.getString(R.string.ir_key_ten_plus);
                break;
            case 842:
                keyName = sContext.getString(R.string.ir_key_language);
                break;
            case 843:
                keyName = sContext.getString(R.string.ir_key_screen);
                break;
            case 844:
                keyName = sContext.getString(R.string.ir_key_sound_channel);
                break;
            case 845:
                keyName = sContext.getString(R.string.ir_key_standard);
                break;
            case 846:
                keyName = sContext.getString(R.string.ir_key_subtitles);
                break;
            case 847:
                keyName = sContext.getString(R.string.ir_key_dual_screen);
                break;
            case 848:
                keyName = sContext.getString(R.string.ir_key_freeze);
                break;
            case 849:
                keyName = sContext.getString(R.string.ir_key_reset);
                break;
            case 850:
                keyName = sContext.getString(R.string.ir_key_video);
                break;
            case 851:
                keyName = sContext.getString(R.string.ir_key_step_slow);
                break;
            case 852:
                keyName = sContext.getString(R.string.ir_key_shutter_one);
                break;
            case 853:
                keyName = sContext.getString(R.string.ir_key_shutter_two);
                break;

            case 854:
                keyName = sContext.getString(R.string.ir_key_continue_up);
                break;
            case 855:
                keyName = sContext.getString(R.string.ir_key_continue_down);
                break;
            case 856:
                keyName = sContext.getString(R.string.ir_key_continue_right);
                break;
            case 857:
                keyName = sContext.getString(R.string.ir_key_continue_left);
                break;

            // 1010 to 1013 form a separate run; 1010 also has its own icon.
            case 1010:
                keyName = sContext.getString(R.string.ir_key_home);
                break;
            case 1011:
                keyName = sContext.getString(R.string.ir_key_setting);
                break;
            case 1012:
                keyName = sContext.getString(R.string.ir_key_pop_menu);
                break;
            case 1013:
                keyName = sContext.getString(R.string.ir_key_top_menu);
                break;

            // 800 and 1800 map to two different strings; only 800 has a pairing tip and icon.
            case 800:
                keyName = sContext.getString(R.string.ir_key_power);
                break;
            case 1800:
                keyName = sContext.getString(R.string.ir_key_power_second);
                break;
            // 1000 sits apart from the 1010 run and maps to ir_key_cool_wind.
            case 1000:
                keyName = sContext.getString(R.string.ir_key_cool_wind);
                break;
            // 870 to 884 map to the ir_key_air_* strings.
            case 870:
                keyName = sContext.getString(R.string.ir_key_air_wind_direct);
                break;
            case 871:
                keyName = sContext.getString(R.string.ir_key_air_light);
                break;
            case 872:
                keyName = sContext.getString(R.string.ir_key_air_super);
                break;
            case 873:
                keyName = sContext.getString(R.string.ir_key_air_sleep);
                break;
            case 874:
                keyName = sContext.getString(R.string.ir_key_air_flash_air);
                break;
            case 875:
                keyName = sContext.getString(R.string.ir_key_air_aid_hot);
                break;
            case 876:
                keyName = sContext.getString(R.string.ir_key_air_time);
                break;
            case 877:
                keyName = sContext.getString(R.string.ir_key_air_wet);
                break;
            case 878:
                keyName = sContext.getString(R.string.ir_key_air_anion);
                break;
            case 879:
                keyName = sContext.getString(R.string.ir_key_air_power_saving);
                break;
            case 880:
                keyName = sContext.getString(R.string.ir_key_air_comfort);
                break;
            case 881:
                keyName = sContext.getString(R.string.ir_key_air_temp_display);
                break;
            case 882:
                keyName = sContext.getString(R.string.ir_key_air_quick_cool);
                break;
            case 883:
                keyName = sContext.getString(R.string.ir_key_air_quick_hot);
                break;
            case 884:
                // 884 and 1029 both resolve to ir_key_air_clean, so the returned text alone cannot
                // be turned back into a single code.
                keyName = sContext.getString(R.string.ir_key_air_clean);
                break;

            // 900 to 903 form another run.
            case 900:
                keyName = sContext.getString(R.string.ir_key_auto);
                break;
            case 901:
                keyName = sContext.getString(R.string.ir_key_pjt_signal);
                break;
            case 902:
                keyName = sContext.getString(R.string.ir_key_brightness);
                break;
            case 903:
                keyName = sContext.getString(R.string.ir_key_pc);
                break;

            // 1020 to 1029 resume after the 1010 run, so 1014 to 1019 return "UNKNOWN".
            case 1020:
                keyName = sContext.getString(R.string.ir_key_keep_middle_warm);
                break;
            case 1021:
                keyName = sContext.getString(R.string.ir_key_order_bath);
                break;
            case 1022:
                keyName = sContext.getString(R.string.ir_key_confirm);
                break;
            case 1023:
                keyName = sContext.getString(R.string.ir_key_dot);
                break;
            case 1024:
                keyName = sContext.getString(R.string.ir_key_hyphem);
                break;
            case 1025:
                keyName = sContext.getString(R.string.ir_key_power_on);
                break;
            case 1026:
                keyName = sContext.getString(R.string.ir_key_power_off);
                break;
            case 1027:
                keyName = sContext.getString(R.string.ir_key_play);
                break;
            case 1028:
                keyName = sContext.getString(R.string.ir_key_pause);
                break;
            case 1029:
                keyName = sContext.getString(R.string.ir_key_air_clean);
                break;
            // 2001 to 2003 are the highest codes handled; any code above them returns "UNKNOWN".
            case 2001:
                keyName = sContext.getString(R.string.ir_key_favorites);
                break;
            case 2002:
                keyName = sContext.getString(R.string.ir_key_numbers);
                break;
            case 2003:
                keyName = sContext.getString(R.string.ir_key_custom);
                break;

        }

        return keyName;
    }

}
