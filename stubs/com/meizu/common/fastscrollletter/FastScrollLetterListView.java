// Stand-in for the Flyme letter-indexed list (com.meizu.common.fastscrollletter.FastScrollLetterListView),
// a vendor library that no registry serves: the ListView inside a FastScrollLetter, whose section
// header rows get an extra top padding.
package com.meizu.common.fastscrollletter;

import android.content.Context;
import android.widget.ListView;

public class FastScrollLetterListView extends ListView {

    private int mHeaderPaddingTop;

    public FastScrollLetterListView(Context context) {
        super(context);
    }

    /** Extra space, in pixels, above each section header row. */
    public void setHeaderPaddingTop(int paddingTop) {
        mHeaderPaddingTop = paddingTop;
        invalidateViews();
    }

    int getHeaderPaddingTop() {
        return mHeaderPaddingTop;
    }
}
