// Stand-in for the Flyme RecyclerView (flyme.support.v7.widget.RecyclerView), a vendor library that no
// registry serves: the androidx RecyclerView under the Flyme name (its Adapter, ViewHolder and
// LayoutParams are the androidx ones).
package flyme.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class RecyclerView extends androidx.recyclerview.widget.RecyclerView {

    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
