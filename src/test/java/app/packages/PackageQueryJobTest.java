/*
 * Installs a package into Robolectric's package manager and checks that the PackageQuery from
 * PackageQueryProvider reports its label, version name and application info, and that a package
 * that is not installed makes both the label and the package info lookups throw
 * NameNotFoundException.
 */
package app.packages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackageQueryJobTest {
    @Test
    public void answersForAnInstalledAndAMissingPackage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.guardias";
        info.versionName = "2.1";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        // The label comes from nonLocalizedLabel, so no string resource is needed to resolve it.
        info.applicationInfo.nonLocalizedLabel = "Guardias";
        shadowOf(context.getPackageManager()).installPackage(info);

        PackageQuery query = PackageQueryProvider.getPackageQuery(context);
        assertEquals("Guardias", query.getAppLabel("com.example.guardias").toString());
        assertEquals("2.1", query.getPackageInfo("com.example.guardias", 0).versionName);
        assertEquals("com.example.guardias", query.getApplicationInfo("com.example.guardias", 0).packageName);

        // Each lookup must throw rather than return a value; fail ends the test if it returns.
        try {
            query.getAppLabel("com.example.missing");
            fail("a missing package has a label");
        } catch (PackageManager.NameNotFoundException expected) {
        }
        try {
            query.getPackageInfo("com.example.missing", 0);
            fail("a missing package has package info");
        } catch (PackageManager.NameNotFoundException expected) {
        }
    }
}
