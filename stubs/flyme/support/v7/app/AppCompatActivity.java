// Stand-in for the Flyme appcompat activity (flyme.support.v7.app.AppCompatActivity), a vendor library
// that no registry serves. It is an androidx AppCompatActivity (so also a FragmentActivity, which
// PermissionX needs); getSupportActionBar() hands out the Flyme ActionBar, a wrapper over the bar
// that androidx installed from the theme.
package flyme.support.v7.app;

import androidx.annotation.Nullable;

public class AppCompatActivity extends androidx.appcompat.app.AppCompatActivity {

    private ActionBar.Wrapper mFlymeActionBar;

    @Nullable
    @Override
    public ActionBar getSupportActionBar() {
        androidx.appcompat.app.ActionBar bar = super.getSupportActionBar();
        if (bar == null) {
            return null;
        }
        if (mFlymeActionBar == null || mFlymeActionBar.mBar != bar) {
            mFlymeActionBar = new ActionBar.Wrapper(this, bar);
        }
        return mFlymeActionBar;
    }
}
