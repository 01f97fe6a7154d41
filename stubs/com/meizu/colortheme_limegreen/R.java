/*
 * Stands in for the R class of the lime-green colour theme library (com.meizu.colortheme_limegreen),
 * which is not in the tree. It holds the names the code uses, with the ids that
 * src/main/res/values/public.xml pins for the resources of src/main/res.
 */
package com.meizu.colortheme_limegreen;

@SuppressWarnings({"unused"})
public final class R {
  private R() {}

  public static final class style {
    private style() {}

    public static final int Theme_Flyme_AppCompat_Light_Dialog_Alert = 0x7f1306b5;
  }
}
