/*
 * Lazily creates one shared PackageQuery and returns that same instance on every later call.
 */
package app.packages;

import android.content.Context;

public class PackageQueryProvider {
    private static PackageQueryProvider instance = new PackageQueryProvider();

    private PackageQuery cached = null;

    public static PackageQuery getPackageQuery(Context context)
    {
        return instance.getOrCreate(context);
    }

    public final synchronized PackageQuery getOrCreate(Context context)
    {
        // Only the first caller's context is used. Its application context is preferred when
        // present, so the long-lived cache does not keep a short-lived context. The method is
        // synchronized, so only one instance is created.
        if(this.cached==null)
        {
            if(context.getApplicationContext()!=null)
                context = context.getApplicationContext();
            this.cached = new PackageQuery(context);
        }
        return this.cached;
    }
}
