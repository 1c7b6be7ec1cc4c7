/*
 * Wraps the Android PackageManager behind the stored Context. Each method fetches the manager
 * again and forwards a permission check, application info, label or package info lookup, letting
 * NameNotFoundException reach the caller.
 */
package app.packages;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PackageQuery {
    protected final Context context;

    public PackageQuery(Context ctx)
    {
        context = ctx;
    }

    /**
     * Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED.
     */
    public int checkPermission(String permName, String pkg) {
        return context.getPackageManager().checkPermission(permName,pkg);
    }

    public ApplicationInfo getApplicationInfo(String pkg, int flags) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getApplicationInfo(pkg,flags);
    }
    public CharSequence getAppLabel(String pkg) throws PackageManager.NameNotFoundException {
        // Looks up the ApplicationInfo with flags 0, then resolves the display label from it.
        return context.getPackageManager().getApplicationLabel(context.getPackageManager().getApplicationInfo(pkg,0));
    }

    public PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(packageName,flags);
    }
}
