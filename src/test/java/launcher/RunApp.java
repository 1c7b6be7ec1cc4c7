/*
 * Runs the app once on the host and records each screen. settle advances the main looper in short
 * steps with real sleeps between them, so images loaded on other threads can post back before each
 * capture. The drawer is captured open and then closed. Both servers are stopped in finally, even
 * when a step throws.
 */
package launcher;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.cyvibex.adhoc.enfermeriablog.R;
import com.cyvibex.app.MainActivity;
import com.cyvibex.app.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import stubserver.CatalogueServer;
import stubserver.ReportsServer;
import support.MainScreen;

/**
 * The README's run command (`mvn -B -ntp test -Dtest=RunApp`): the host's part only. Starts the stand-in
 * servers on the ports config.properties names, launches SplashActivity, runs its looper past the splash
 * timer, follows the activity it starts, and for each screen saves a screenshot in
 * target/screenshots/ and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RunApp {

    @Test
    public void run() throws IOException {
        CatalogueServer catalogue = CatalogueServer.start(8180);
        ReportsServer reports = ReportsServer.start(8181);
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            show(splash, "1-splash");
            Intent next = MainScreen.nextStarted(splash);

            // loaded waits for the home content before the first capture.
            MainActivity main = MainScreen.loaded(Robolectric.buildActivity(MainActivity.class, next).setup().get());
            settle();
            show(main, "2-main-drawer");
            ((DrawerLayout) main.findViewById(R.id.drawerLayout)).closeDrawer(main.findViewById(R.id.navigationDrawer), false);
            settle();
            show(main, "3-main-home");
        } finally {
            catalogue.stop();
            reports.stop();
        }
    }

    /** Lets images arrive (loaded on background threads, delivered on the main looper). */
    private static void settle() {
        // 40 rounds of 50 ms of looper time and 25 ms of wall time give about 2 s of looper time
        // and 1 s of real time.
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // If the thread is interrupted, settling stops and the screen is captured as it
                // is.
                return;
            }
        }
    }

    private static void show(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The decor view has its size after layout under the w360dp-h640dp-xhdpi qualifiers;
        // NATIVE graphics mode makes draw paint actual pixels into the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Uses the buildDir system property when it is set, otherwise "target".
        File out = new File(System.getProperty("buildDir", "target"), "screenshots/" + name + ".png");
        // The result of mkdirs is not checked; if the directory is missing, the FileOutputStream
        // throws.
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + out + ")");
        printTexts(root);
    }

    private static void printTexts(View view) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are not printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
