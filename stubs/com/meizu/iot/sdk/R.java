/*
 * Stands in for the R class of the IoT SDK library (com.meizu.iot.sdk),
 * which is not in the tree. It holds the names the code uses, with the ids that
 * src/main/res/values/public.xml pins for the resources of src/main/res.
 */
package com.meizu.iot.sdk;

@SuppressWarnings({"unused"})
public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static final int ic_titlebar_refresh_disabled = 0x7f0806e6;
  }

  public static final class id {
    private id() {}

    public static final int edit_layout = 0x7f0905c6;
    public static final int mc_input_text = 0x7f0905c7;
  }

  public static final class layout {
    private layout() {}

    public static final int dlg_network_pwd = 0x7f0c01f6;
  }

  public static final class style {
    private style() {}

    public static final int Theme_Flyme_AppCompat_Light_Dialog_Alert = 0x7f1306b5;
  }
}
