// Stand-in for the Flyme popup menu (flyme.support.v7.widget.PopupMenu), a vendor library that no
// registry serves: the platform PopupMenu under the Flyme name.
package flyme.support.v7.widget;

import android.content.Context;
import android.view.View;

public class PopupMenu extends android.widget.PopupMenu {

    public PopupMenu(Context context, View anchor, int gravity) {
        super(context, anchor, gravity);
    }
}
