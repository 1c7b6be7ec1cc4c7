/*
 * Hosts every drawer screen in a single fragment container, and each switch goes through
 * showFragment. Broadcasts, drawer taps and content actions all lead to
 * onNavigationDrawerItemSelected, openApp or openOwnContent. The home ContentFragment is made
 * lazily once and reused, so its loaded app and content carry over between screens. The receiver
 * is registered only from onResume to onPause. The incidence module starts asynchronously and
 * shows its menu from a callback.
 */
package com.cyvibex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyvibex.adhoc.enfermeriablog.R;
import com.cyvibex.core.activity.AppActivity;
import com.cyvibex.core.activity.GiActivity;
import com.cyvibex.core.model.App;
import com.cyvibex.core.model.AppList;

import java.util.List;

import app.client.AppConfig;
import app.client.AppInitializer;
import app.client.PushStore;
import app.contact.ContentFragment;
import app.incidence.AppStarter;
import app.incidence.UserSession;
import app.incidence2.MainMenuFragment;
import app.navigation.MainNavigator;
import app.ui.AppListFragment;
import app.ui.FavoritesFragment;
import app.ui.NotificationsFragment;
import app.ui.QrScannerFragment;
import app.ui.SearchCategoriesFragment;
import screen.ThemedActivity;
import util.ActivityUtil;

/**
 * The drawer screen: each drawer position (the buttons' integer tags) shows its screen in the
 * fragment container, and while resumed the local broadcasts OPEN_APP, VALID_QR_SCANNED,
 * APP_RELATED (a related-app element of the home content), APP_WILL_SHOW and ACTION are acted on here.
 */
public class MainActivity extends AppCompatActivity implements ThemedActivity,
        NavigationDrawerFragment.NavigationDrawerCallbacks, MainNavigator {

    private Toolbar toolbar;
    private NavigationDrawerFragment navigationDrawerFragment;
    /**
     * Null until getHomeFragment first runs, then kept for the activity's life. onAppWillShow
     * checks for null before using it.
     */
    private ContentFragment homeFragment;

    /**
     * The main app's last-visited apps, newest first.
     */
    public static class RecentFragment extends AppListFragment {
        @Override
        public void onAppSelected(App app) {
        }

        @Override
        public List loadApps() {
            return AppList.getInstance().getRecent();
        }

        @Override
        public String getEmptyMessage() {
            return getString(R.string.recent_empty);
        }

        @Override
        public void onAttach(Activity activity) {
            // The title is set on every attach, so it is reapplied each time this screen is shown.
            super.onAttach(activity);
            activity.setTitle(R.string.recent_title);
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each action reads its own extra key, and three of them lead to openApp. An action
            // with no case here is ignored.
            switch (intent.getAction()) {
                case "OPEN_APP":
                    openApp(intent.getStringExtra("OPEN_APP_PUBLIC_ID"));
                    break;
                case "VALID_QR_SCANNED":
                    openApp(intent.getStringExtra("QR_SCANNED_ID"));
                    break;
                case "APP_RELATED":
                    openApp(intent.getStringExtra("APP_RELATED_PUBLIC_ID"));
                    break;
                case "APP_WILL_SHOW":
                    onAppWillShow(intent.getStringExtra("APP_WILL_SHOW_TITLE"));
                    break;
                case "ACTION":
                    onAction(intent.getStringExtra("ACTION"));
                    break;
            }
        }
    };

    private void openApp(String publicId) {
        // In app-in-app mode the app opens inside this activity's container, not in a separate
        // AppActivity.
        if (AppConfig.get().isAppInApp()) {
            showFragment(ContentFragment.newInstance(publicId));
            return;
        }
        Intent intent = new Intent(this, AppActivity.class);
        intent.putExtra("APP_PUBLIC_ID", publicId);
        startActivity(intent);
    }

    /**
     * Titles the toolbar; the locale button shows once the main app turns out to have several
     * languages.
     */
    private void onAppWillShow(String title) {
        setToolbarTitle(title);
        // The null checks cover a broadcast that arrives before the home exists or before its app
        // is loaded. The locale button shows only for more than one locale.
        if (homeFragment != null && homeFragment.getApp() != null && homeFragment.getApp().getLocales().length() > 1) {
            navigationDrawerFragment.showLocaleButton();
        }
    }

    /**
     * The actions an "ac" content element asks for (ActionElement).
     */
    private void onAction(String action) {
        if (action == null) return;
        switch (action) {
            case "ACTION_OPEN_SEARCH_CATEGORIES":
                // These numbers are the drawer positions of onNavigationDrawerItemSelected: 0
                // home, 1 search, 2 QR scanner, 3 favourites, 4 recent.
                onNavigationDrawerItemSelected(1);
                break;
            case "ACTION_OPEN_SEARCH_MAP":
                // The map tab is chosen on a fresh instance before it is shown, so this cannot go
                // through drawer position 1, which opens the default tab.
                SearchCategoriesFragment search = new SearchCategoriesFragment();
                search.selectMapTab();
                showFragment(search);
                break;
            case "ACTION_GO_TO_HOME":
                onNavigationDrawerItemSelected(0);
                break;
            case "ACTION_OPEN_FAVORITES":
                onNavigationDrawerItemSelected(3);
                break;
            case "ACTION_OPEN_RECENT":
                onNavigationDrawerItemSelected(4);
                break;
            case "ACTION_OPEN_CAMERA":
                onNavigationDrawerItemSelected(2);
                break;
            case "ACTION_OPEN_MAIN_MENU":
                navigationDrawerFragment.openDrawer();
                break;
        }
    }

    private ContentFragment getHomeFragment() {
        if (homeFragment == null) {
            // The same public id tag names the main app in getMainApp.
            homeFragment = ContentFragment.newInstance(AppConfig.get().getPublicIdTag());
        }
        return homeFragment;
    }

    private App getMainApp() {
        // Returns null when AppList has no app for the tag, and openIncidences falls back to the
        // configured colour in that case.
        return AppList.getInstance().getApp(AppConfig.get().getPublicIdTag());
    }

    private void showFragment(Fragment fragment) {
        // A page's subtitle (BaseFragment) belongs to the home; back reaches the screen's own back stack first.
        if (fragment != homeFragment) toolbar.setSubtitle(null);
        // replace takes out whatever the container held. Making the fragment the primary
        // navigation fragment sends back presses to its child back stack first. commit is
        // asynchronous.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment)
                .setPrimaryNavigationFragment(fragment).commit();
    }

    /**
     * The home; a page left open in it, whose view went with the home's, is shown again in the new one.
     */
    private void showHome() {
        FragmentManager manager = getSupportFragmentManager();
        // When the home is not resumed and the back stack has entries, the top entry's name is
        // used as a content id. For example, a top entry named "42" becomes openOwnContent("42"),
        // so the home reopens on that page and not on its default.
        if (!getHomeFragment().isResumed() && manager.getBackStackEntryCount() > 0) {
            openOwnContent(manager.getBackStackEntryAt(manager.getBackStackEntryCount() - 1).getName());
        } else {
            showFragment(getHomeFragment());
        }
    }

    /**
     * Starts the incidence module for the configured owner, as GiActivity does, then lists the
     * user's incidences.
     */
    private void openIncidences() {
        App app = getMainApp();
        UserSession userSession = new UserSession(AppConfig.get().getGiOwner(),
                app != null ? Color.parseColor(app.getLogoAverageColor()) : AppConfig.get().getBaseColorValue(),
                new PushStore(getApplicationContext()).getToken());
        // AppStarter reports back through onIncidencesStarted with the exception and the success
        // flag.
        AppStarter.initialize(this, userSession, (exception, ok) -> onIncidencesStarted(exception, ok));
    }

    private void onIncidencesStarted(Exception exception, Boolean ok) {
        // On success the incidence main menu replaces the current screen. On failure only a titled
        // dialog shows, and the exception is not displayed.
        if (ok) {
            showFragment(new MainMenuFragment());
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.errorTitle)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored after process death without the splash, so the singletons may be missing.
        if (AppConfig.get() == null) {
            AppInitializer.init(getApplicationContext());
        }
        setContentView(R.layout.activity_main);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The drawer fragment comes from the layout, so it can be found only after setContentView.
        navigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigationDrawer);
        navigationDrawerFragment.setUp(R.id.navigationDrawer, (DrawerLayout) findViewById(R.id.drawerLayout), toolbar);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("OPEN_APP");
        filter.addAction("VALID_QR_SCANNED");
        filter.addAction("APP_RELATED");
        filter.addAction("APP_WILL_SHOW");
        filter.addAction("ACTION");
        // The registration here pairs with the unregister in onPause. LocalBroadcastManager
        // delivers only to registered receivers, so broadcasts sent while paused are not acted on.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    public void onBackPressed() {
        // With close-on-back set, the activity finishes even when fragment back stacks still hold
        // entries.
        if (AppConfig.get().isCloseOnBack()) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        switch (position) {
            case 0:
                showHome();
                break;
            case 1:
                showFragment(new SearchCategoriesFragment());
                break;
            case 2:
                showFragment(new QrScannerFragment());
                break;
            case 3:
                showFragment(new FavoritesFragment());
                break;
            case 4:
                showFragment(new RecentFragment());
                break;
            case 5:
                showFragment(new NotificationsFragment());
                break;
            case 6:
                openIncidences();
                break;
            case 7:
                // The secondary button opens the configured content (key defaultContentId), if any.
                if (AppConfig.get().getDefaultContentId() != null) {
                    openOwnContent(AppConfig.get().getDefaultContentId());
                }
                break;
            case 8:
                showFragment(getHomeFragment());
                // The commit is forced to run now, so the home is attached before showLocaleDialog
                // uses it.
                getSupportFragmentManager().executePendingTransactions();
                homeFragment.showLocaleDialog();
                break;
        }
    }

    /**
     * Shows a content of the main app in the home screen.
     */
    public void openOwnContent(String contentId) {
        ContentFragment home = getHomeFragment();
        // A resumed home can load the content at once. Otherwise it is shown and handles the
        // content when it resumes.
        if (home.isResumed()) {
            home.loadContent(contentId);
        } else {
            // Shown by the home fragment when it resumes.
            if (home.getApp() != null) home.prepareContent(contentId);
            showFragment(home);
        }
    }

    @Override
    public void navigateToNewIncidence() {
        // The main app may be null when AppList lacks it.
        ActivityUtil.prepareLaunch(getMainApp());
        Intent intent = new Intent(this, GiActivity.class);
        intent.putExtra("OWNER_ID", AppConfig.get().getGiOwner());
        startActivity(intent);
    }

    @Override
    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * This writes the toolbar directly, while MainNavigator's setTitle is met by the inherited
     * Activity.setTitle.
     */
    @Override
    public void setToolbarTitle(String title) {
        toolbar.setTitle(title);
    }

    @Override
    public View getRootView() {
        // The toolbar is also what this activity reports as its root view.
        return toolbar;
    }
}
