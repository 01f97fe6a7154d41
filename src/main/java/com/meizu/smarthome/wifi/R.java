/*
 * Stands in for the R class of the Wi-Fi picker module (com.meizu.smarthome.wifi),
 * which is not in the tree. It holds the names the code uses, with the ids that
 * src/main/res/values/public.xml pins for the resources of src/main/res.
 */
package com.meizu.smarthome.wifi;

@SuppressWarnings({"unused"})
public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static final int ic_titlebar_refresh_disabled = 0x7f0806e6;
    public static final int ic_wifi_signal_with_pwd = 0x7f0806e9;
    public static final int ic_wifi_signal_without_pwd = 0x7f0806ea;
    public static final int transparent = 0x7f0806eb;
  }

  public static final class id {
    private id() {}

    public static final int edit_layout = 0x7f0905c6;
    public static final int mc_input_text = 0x7f0905c7;
    public static final int netTextsView = 0x7f0905d3;
    public static final int primaryText = 0x7f0905d4;
    public static final int rightIconView = 0x7f0905d5;
    public static final int rightIconView2 = 0x7f0905d6;
    public static final int secondaryText = 0x7f0905d7;
    public static final int subTitle = 0x7f0905d8;
    public static final int subTitleView = 0x7f0905d9;
    public static final int v_pwd = 0x7f0905da;
  }

  public static final class layout {
    private layout() {}

    public static final int dialog_network_pwd = 0x7f0c0202;
    public static final int list_item_net_picker = 0x7f0c0203;
  }

  public static final class mipmap {
    private mipmap() {}

    public static final int ic_wifi_lock_three_signal_3 = 0x7f0f000a;
    public static final int ic_wifi_three_signal_3 = 0x7f0f000b;
  }

  public static final class string {
    private string() {}

    public static final int connecting = 0x7f1205d4;
    public static final int error_password = 0x7f1205d5;
    public static final int net_picker_item_5g_not_support = 0x7f1205d6;
    public static final int net_picker_item_no_pwd_not_support = 0x7f1205d7;
    public static final int net_picker_item_normal_not_support = 0x7f1205d8;
    public static final int net_picker_sub_title_has_key = 0x7f1205d9;
    public static final int net_picker_sub_title_no_key = 0x7f1205da;
  }
}
