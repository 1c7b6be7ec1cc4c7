package screen;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

/**
 * An activity that hosts content pages: they read its toolbar and set its title, and the app theme
 * paints its root view (the toolbar, whose drawing-cache colour is read back as the theme colour).
 */
public interface ThemedActivity {
    Toolbar getToolbar();

    void setToolbarTitle(String title);

    View getRootView();
}
