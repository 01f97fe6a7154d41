/*
 * Stands in for the R class of the app update component library (com.meizu.update.component),
 * which is not in the tree. It holds the names the code uses, with the ids that
 * src/main/res/values/public.xml pins for the resources of src/main/res.
 */
package com.meizu.update.component;

@SuppressWarnings({"unused"})
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static final int mzuc_dialog_positive_text_color = 0x7f060499;
  }

  public static final class dimen {
    private dimen() {}

    public static final int mzuc_dialog_btn_text_size_small = 0x7f070763;
  }

  public static final class id {
    private id() {}

    public static final int download_pregress = 0x7f0905db;
    public static final int msg = 0x7f09031a;
    public static final int summary = 0x7f09048a;
    public static final int title = 0x7f0904df;
  }

  public static final class layout {
    private layout() {}

    public static final int dialog_downloading = 0x7f0c0204;
  }

  public static final class string {
    private string() {}

    public static final int mzuc_cancel_download = 0x7f1205db;
    public static final int mzuc_cancel_install = 0x7f1205dc;
    public static final int mzuc_download_fail = 0x7f1205dd;
    public static final int mzuc_hide_dialog = 0x7f1205de;
    public static final int mzuc_install_fail = 0x7f1205df;
    public static final int mzuc_pause_download = 0x7f1205e0;
    public static final int mzuc_retry = 0x7f1205e1;
    public static final int mzuc_update_msg_title_s = 0x7f1205e2;
  }

  public static final class style {
    private style() {}

    public static final int Theme_Flyme_AppCompat_Light_Dialog_Alert = 0x7f1306b5;
  }
}
