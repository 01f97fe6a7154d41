/*
 * Stands in for the R class of the Flyme AppCompat library (flyme.support.v7.appcompat),
 * which is not in the tree. It holds the names the code uses, with the ids that
 * src/main/res/values/public.xml pins for the resources of src/main/res.
 */
package flyme.support.v7.appcompat;

@SuppressWarnings({"unused"})
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static final int mc_custom_date_picker_selected_gregorian_color = 0x7f06049a;
    public static final int mc_picker_selected_color = 0x7f06049b;
    public static final int mc_picker_unselected_color = 0x7f06049c;
    public static final int mc_picker_unselected_color_one = 0x7f06049d;
    public static final int mc_picker_unselected_color_two = 0x7f06049e;
    public static final int mz_theme_color_blue = 0x7f06049f;
  }

  public static final class dimen {
    private dimen() {}

    public static final int mc_custom_time_picker_line_stroke_width = 0x7f070764;
    public static final int mc_custom_time_picker_line_width_padding = 0x7f070765;
    public static final int mc_picker_normal_number_size_one = 0x7f070766;
    public static final int mc_picker_normal_number_size_two = 0x7f070767;
    public static final int mc_picker_normal_word_size_two = 0x7f070768;
    public static final int mc_picker_selected_number_max_size = 0x7f070769;
    public static final int mc_picker_selected_number_size = 0x7f07076a;
    public static final int mc_picker_selected_word_size = 0x7f07076b;
    public static final int mc_time_picker_line_one_height = 0x7f07076c;
    public static final int mc_time_picker_line_two_height = 0x7f07076d;
  }

  public static final class id {
    private id() {}

    public static final int mc_column1Layout = 0x7f0905dc;
    public static final int mc_column2Layout = 0x7f0905dd;
    public static final int mc_column3Layout = 0x7f0905de;
    public static final int mc_column_parent = 0x7f0905df;
    public static final int mc_scroll1 = 0x7f0905e0;
    public static final int mc_scroll1_text = 0x7f0905e1;
    public static final int mc_scroll2 = 0x7f0905e2;
    public static final int mc_scroll2_text = 0x7f0905e3;
    public static final int mc_scroll3 = 0x7f0905e4;
    public static final int mc_search_edit = 0x7f0905e5;
  }

  public static final class layout {
    private layout() {}

    public static final int mc_time_picker_column_12 = 0x7f0c0205;
    public static final int mc_time_picker_column_24 = 0x7f0c0206;
  }

  public static final class string {
    private string() {}

    public static final int mc_date_time_hour = 0x7f1205e3;
    public static final int mc_date_time_min = 0x7f1205e4;
    public static final int mc_pattern_month_day = 0x7f1205e5;
    public static final int mc_pattern_year_month = 0x7f1205e6;
    public static final int mc_pattern_year_month_day = 0x7f1205e7;
  }

  public static final class style {
    private style() {}

    public static final int Theme_Flyme_AppCompat_Light_Dialog_Alert = 0x7f1306b5;
  }
}
