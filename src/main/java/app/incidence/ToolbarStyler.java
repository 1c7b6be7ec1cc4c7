/*
 * IncidenceApi must already hold a session, since the color is read from it. A null toolbar skips
 * all styling, including the status bar.
 */
package app.incidence;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import util.ColorUtils;

/**
 * Colors the toolbar, title and status bar from the session color.
 */
public abstract class ToolbarStyler {

    public static void applyStyle(Activity activity, Toolbar toolbar) {
        if (toolbar != null) {
            int mainColor = IncidenceApi.getInstance().getSession().getColor();

            // TOOLBAR

            toolbar.setBackgroundColor(mainColor);

            // TEXTVIEW

            int id = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
            // getIdentifier returns 0 when the system title id is absent, and the title is then
            // left unchanged. Light colors get dark gray text, others white.
            if (id > 0) {
                TextView title = activity.findViewById(id);
                if (title != null) {
                    title.setTextColor(ColorUtils.isLightColor(mainColor) ? Color.DKGRAY : Color.WHITE);
                }
            }

            // STATUS BAR

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                Window window = activity.getWindow();
                // setStatusBarColor only takes effect when the window draws system bar
                // backgrounds, hence the flag is added first.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(ColorUtils.adjustColor(mainColor, 1, 1, 0.8f));
            }
        }
    }

}
