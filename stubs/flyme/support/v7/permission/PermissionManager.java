// Stand-in for the Flyme permission helper (flyme.support.v7.permission.PermissionManager), a vendor
// library that no registry serves: names a permission through the package manager's label for it.
package flyme.support.v7.permission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

public class PermissionManager {

    private static PermissionManager sInstance;

    private PermissionManager() {
    }

    public static synchronized PermissionManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PermissionManager();
        }
        return sInstance;
    }

    /** The permission's label, or its name when the system knows no label for it. */
    public String getPermissionName(Context context, String permission) {
        PackageManager pm = context.getPackageManager();
        try {
            PermissionInfo info = pm.getPermissionInfo(permission, 0);
            CharSequence label = info.loadLabel(pm);
            if (label != null) {
                return label.toString();
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return permission;
    }
}
