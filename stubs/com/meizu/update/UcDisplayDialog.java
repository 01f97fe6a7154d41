// Stand-in for the Flyme app-update SDK (com.meizu.update), a vendor library that no registry serves:
// the handle of an update dialog that is on screen.
package com.meizu.update;

public interface UcDisplayDialog {
    void dismiss();
}
