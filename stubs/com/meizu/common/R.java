/*
 * Stands in for the R class of the Flyme common widget library (com.meizu.common),
 * which is not in the tree. It holds the names the code uses, with the ids that
 * src/main/res/values/public.xml pins for the resources of src/main/res.
 */
package com.meizu.common;

@SuppressWarnings({"unused"})
public final class R {
  private R() {}

  public static final class attr {
    private attr() {}

    public static final int mzActionBarBackground = 0x7f040771;
    public static final int mzActionBarTextColor = 0x7f040772;
    public static final int mzAlertDialogStyle = 0x7f040773;
    public static final int mzButtonStyle = 0x7f040774;
    public static final int mzCheckBoxStyle = 0x7f040775;
    public static final int mzDividerColor = 0x7f040776;
    public static final int mzEditTextStyle = 0x7f040777;
    public static final int mzListItemStyle = 0x7f040778;
    public static final int mzProgressBarStyle = 0x7f040779;
    public static final int mzSwitchStyle = 0x7f04077a;
    public static final int mzTextColorPrimary = 0x7f04077b;
    public static final int mzThemeColor = 0x7f04077c;
  }

  public static final class color {
    private color() {}

    public static final int mz_alert_showat_bottom_red = 0x7f060496;
    public static final int mz_button_text_color_blue = 0x7f060497;
  }

  public static final class drawable {
    private drawable() {}

    public static final int mz_titlebar_ic_back_dark_normal = 0x7f0806e5;
  }

  public static final class style {
    private style() {}

    public static final int Preference_Flyme_Light = 0x7f1306b6;
    public static final int Preference_Flyme_Light_PreferenceScreen = 0x7f1306b7;
  }

  public static final class styleable {
    private styleable() {}

    /** Theme attributes; index 11 is the theme colour. */
    public static final int[] MZTheme = {
      R.attr.mzActionBarBackground, R.attr.mzActionBarTextColor, R.attr.mzAlertDialogStyle, R.attr.mzButtonStyle, R.attr.mzCheckBoxStyle, R.attr.mzDividerColor, R.attr.mzEditTextStyle, R.attr.mzListItemStyle, R.attr.mzProgressBarStyle, R.attr.mzSwitchStyle, R.attr.mzTextColorPrimary, R.attr.mzThemeColor
    };
    public static final int MZTheme_mzActionBarBackground = 0;
    public static final int MZTheme_mzActionBarTextColor = 1;
    public static final int MZTheme_mzAlertDialogStyle = 2;
    public static final int MZTheme_mzButtonStyle = 3;
    public static final int MZTheme_mzCheckBoxStyle = 4;
    public static final int MZTheme_mzDividerColor = 5;
    public static final int MZTheme_mzEditTextStyle = 6;
    public static final int MZTheme_mzListItemStyle = 7;
    public static final int MZTheme_mzProgressBarStyle = 8;
    public static final int MZTheme_mzSwitchStyle = 9;
    public static final int MZTheme_mzTextColorPrimary = 10;
    public static final int MZTheme_mzThemeColor = 11;
  }
}
