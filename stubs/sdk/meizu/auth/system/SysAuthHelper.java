// Stand-in for the Flyme OAuth SDK (sdk.meizu.auth.system.SysAuthHelper), a vendor library that no
// registry serves: system auto-login is supported only when the account app is installed and says so
// in its meta-data (never on this host).
package sdk.meizu.auth.system;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class SysAuthHelper {

    private static final String ACCOUNT_PACKAGE = "com.meizu.account";

    private SysAuthHelper() {
    }

    public static boolean supportAutoLogin(Context context) {
        if (context == null) {
            return false;
        }
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(ACCOUNT_PACKAGE, PackageManager.GET_META_DATA);
            return info.metaData != null && info.metaData.getBoolean(ACCOUNT_PACKAGE + ".SUPPORT_AUTO_AUTH");
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
