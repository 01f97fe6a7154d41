// Stand-in for the Flyme layout manager (flyme.support.v7.widget.LinearLayoutManager), a vendor library
// that no registry serves: the androidx LinearLayoutManager under the Flyme name.
package flyme.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends androidx.recyclerview.widget.LinearLayoutManager {

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
