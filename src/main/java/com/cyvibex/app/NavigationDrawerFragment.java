/*
 * Builds a side navigation drawer whose buttons take their color, icon side and visibility from
 * the app-wide configuration, and reports the chosen entry to the hosting activity. onAttach binds
 * the activity as the callback, onCreate picks and reports an initial position, and onCreateView
 * inflates and styles the buttons. The activity must then call setUp with the drawer container and
 * toolbar before openDrawer, closeDrawer or the locale-button methods are used. A click on any
 * button parses the button's tag as a position and goes through selectItem, which closes the
 * drawer and notifies the callback. The selected position survives recreation through saved
 * instance state, and whether the user has ever opened the drawer is kept in default shared
 * preferences.
 */
package com.cyvibex.app;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import app.client.AppConfig;
import app.client.AppConfig.MenuPosition;

import androidx.appcompat.app.ActionBarDrawerToggle;

import com.devspark.robototextview.widget.RobotoButton;
import com.cyvibex.adhoc.enfermeriablog.R;
import com.cyvibex.components.layout.FlowLayout;

import java.lang.reflect.Field;

public class NavigationDrawerFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach, so selectItem checks it for null before notifying.
     */
    private NavigationDrawerCallbacks callbacks;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private View drawerView;
    /**
     * True once the drawer has been opened on this install; loaded from preferences in onCreate
     * and used by setUp to decide whether to open the drawer automatically.
     */
    private boolean userLearnedDrawer;
    /**
     * Set when onCreate restores saved state, so a recreated screen does not open the drawer again
     * by itself.
     */
    private boolean fromSavedState;
    /**
     * Shared by every menu button and the locale image; each view's tag must hold an integer
     * string, because onButtonClick parses it as the position.
     */
    View.OnClickListener itemClickListener = view -> onButtonClick(view);
    /**
     * Last selected position, 0 until something is chosen; written to the saved state and read
     * back in onCreate.
     */
    private int currentPosition = 0;

    public NavigationDrawerFragment() {
    }

    /**
     * Gives one button the text color, the shared click listener and the configured background,
     * and moves each non-null compound drawable into the slot named by menuPosition, clearing the
     * other three slots. Left and right entries get full-width flow-layout params so each fills
     * its own row; top and bottom entries keep their existing params. When tintDrawable is true
     * the icon is first tinted with the text color.
     */
    private void styleButton(RobotoButton button, int textColor, MenuPosition menuPosition, Boolean tintDrawable) {
        button.setTextColor(textColor);
        button.setOnClickListener(itemClickListener);
        for (Drawable drawable : button.getCompoundDrawables()) {
            if (drawable != null) {
                if (tintDrawable)
                    drawable.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
                switch (menuPosition) {
                    case left:
                        button.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                        button.setLayoutParams(new FlowLayout.LayoutParams(FlowLayout.LayoutParams.MATCH_PARENT, FlowLayout.LayoutParams.WRAP_CONTENT));
                        break;
                    case right:
                        button.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                        button.setLayoutParams(new FlowLayout.LayoutParams(FlowLayout.LayoutParams.MATCH_PARENT, FlowLayout.LayoutParams.WRAP_CONTENT));
                        break;
                    case top:
                        button.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                        break;
                    // Covers bottom and any other menu position value.
                    default:
                        button.setCompoundDrawablesWithIntrinsicBounds(null, null, null, drawable);
                        break;
                }
            }
        }
        button.setBackgroundColor(AppConfig.get().getMenuButtonBackgroundColor());
    }

    private void onButtonClick(View view) {
        // A tag of "3" selects position 3; a tag that is not an integer string makes parseInt
        // throw.
        selectItem(Integer.parseInt(view.getTag().toString()));
    }

    private void selectItem(int position) {
        // Recorded before notifying, so the value saved in onSaveInstanceState is the one just
        // reported. Before setUp has run drawerLayout is null and only the callback fires.
        currentPosition = position;
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerView);
        }
        if (callbacks != null) {
            callbacks.onNavigationDrawerItemSelected(position);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle handles the home/menu icon first; when the menu is disabled there is no
        // toggle and the default handling applies.
        return (drawerToggle != null) ? (drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item)) : super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This key must match the one read back in onCreate.
        outState.putInt("selected_navigation_drawer_position", currentPosition);
    }

    public void closeDrawer() {
        // Dereferences drawerLayout directly, so setUp must have run first.
        this.drawerLayout.closeDrawers();
    }

    public void hideLocaleButton() {
        // drawerView is assigned in setUp, so this needs setUp to have run.
        drawerView.findViewById(R.id.buttonLocale).setVisibility(View.GONE);
    }

    public boolean isDrawerOpen() {
        return (drawerLayout != null) && drawerLayout.isDrawerOpen(drawerView);
    }

    public void openDrawer() {
        this.drawerLayout.openDrawer(drawerView);
    }

    /**
     * Must run after the activity's layout holds drawerId; when the menu is disabled no toggle is
     * created and the drawer stays locked shut.
     */
    public void setUp(int drawerId, DrawerLayout drawerLayout, Toolbar toolbar) {
        // Looked up in the activity's view tree, not in this fragment's root.
        drawerView = getActivity().findViewById(drawerId);
        this.drawerLayout = drawerLayout;
        if (AppConfig.get().isMenuShown()) {
            drawerToggle = new ActionBarDrawerToggle(getActivity(), this.drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    // The drawer can report after this fragment is detached, when getActivity()
                    // would be null.
                    if (!isAdded()) return;

                    // Only the first opening writes the preference; later openings find the flag
                    // already true.
                    if (!userLearnedDrawer) {
                        userLearnedDrawer = true;
                        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        defaultSharedPreferences.edit().putBoolean("navigation_drawer_learned", true).apply();
                    }
                    // Lets the activity rebuild its options menu for the open or closed state.
                    getActivity().invalidateOptionsMenu();
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                    if (!isAdded()) return;
                    getActivity().invalidateOptionsMenu();
                }
            };
            // Opens the drawer automatically only on a first, non-restored launch, until the user
            // has opened it once.
            if (!userLearnedDrawer && !fromSavedState) {
                this.drawerLayout.openDrawer(drawerView);
            }
            // Posted so syncState runs after the layout has restored its drawer state, keeping the
            // toolbar icon in step with the drawer.
            this.drawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    drawerToggle.syncState();
                }
            });
            // Registers the toggle to receive the drawer's slide, open and close events.
            this.drawerLayout.setDrawerListener(drawerToggle);
            // Pretend there is no hardware menu key so the overflow menu is always shown
            try {
                // If the platform class lacks this field, getDeclaredField throws, the empty catch
                // absorbs it, and setup carries on unchanged.
                ViewConfiguration config = ViewConfiguration.get(getActivity());
                final Field hasPermanentMenuKey = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
                if (hasPermanentMenuKey != null) {
                    hasPermanentMenuKey.setAccessible(true);
                    hasPermanentMenuKey.setBoolean(config, false);
                }
            } catch (Exception ignored) {
            }
        } else {
            // Locked closed, so neither a swipe nor the toolbar can open the drawer.
            this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    public void showLocaleButton() {
        drawerView.findViewById(R.id.buttonLocale).setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // An activity that does not implement the interface fails here with a message naming
            // it.
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before selectItem and before setUp, which relies on it.
        userLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("navigation_drawer_learned", false);

        if (savedInstanceState != null) {
            currentPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
            fromSavedState = true;
        }
        // A configured default position wins; otherwise, with a public id the restored position is
        // used (0 on a fresh start, 4 if 4 was saved), and without one position 1 is chosen.
        // onAttach has already set the callback, so the host is notified at once.
        selectItem(AppConfig.get().isDefaultMenuItemPositionSet() ? AppConfig.get().getDefaultMenuItemPosition() : AppConfig.get().hasPublicId() ? currentPosition : 1);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here, because the fragment manager adds the returned view to the container.
        View root = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        int menuTextColor = AppConfig.get().getMenuTextColor();
        MenuPosition menuPosition = AppConfig.get().getMenuPosition();

        ((FrameLayout) root.findViewById(R.id.firstSeparator)).setBackgroundColor(menuTextColor);
        ((FrameLayout) root.findViewById(R.id.lastSeparator)).setBackgroundColor(menuTextColor);

        RobotoButton buttonMain = (RobotoButton) root.findViewById(R.id.buttonMain);
        Drawable drawable = AppConfig.get().getHomeDrawable();
        // setCompoundDrawables keeps whatever bounds the drawable has; styleButton then re-sets it
        // with intrinsic bounds.
        if (drawable != null)
            buttonMain.setCompoundDrawables(drawable, null, null, null);
        // The home button is laid out on the left whatever menuPosition says, and is tinted when
        // there is no custom drawable or the configuration asks for it.
        styleButton(buttonMain, menuTextColor, drawable == null ? MenuPosition.left : MenuPosition.left, drawable == null || AppConfig.get().isTintHomeDrawable());

        RobotoButton buttonIncidences = (RobotoButton) root.findViewById(R.id.buttonIncidences);
        RobotoButton buttonQr = (RobotoButton) root.findViewById(R.id.buttonQr);

        styleButton(buttonQr, menuTextColor, menuPosition, true);
        styleButton((RobotoButton) root.findViewById(R.id.buttonSearch), menuTextColor, menuPosition, true);
        styleButton((RobotoButton) root.findViewById(R.id.buttonFavorites), menuTextColor, menuPosition, true);
        styleButton((RobotoButton) root.findViewById(R.id.buttonRecent), menuTextColor, menuPosition, true);

        styleButton((RobotoButton) root.findViewById(R.id.buttonNotifications), menuTextColor, menuPosition, true);
        styleButton(buttonIncidences, menuTextColor, menuPosition, true);
        styleButton((RobotoButton) root.findViewById(R.id.buttonSecondary), menuTextColor, menuPosition, true);

        // Hiding happens after styling, so hidden buttons still carry the listener and colors if
        // shown later.
        if (AppConfig.get().isQrButtonHidden())
            root.findViewById(R.id.buttonQr).setVisibility(View.GONE);

        if (AppConfig.get().isSearchButtonHidden())
            root.findViewById(R.id.buttonSearch).setVisibility(View.GONE);

        if (AppConfig.get().isFavoritesButtonHidden())
            root.findViewById(R.id.buttonFavorites).setVisibility(View.GONE);

        if (AppConfig.get().isRecentButtonHidden())
            root.findViewById(R.id.buttonRecent).setVisibility(View.GONE);

        if (!AppConfig.get().isPushNotificationsEnabled())
            root.findViewById(R.id.buttonNotifications).setVisibility(View.GONE);

        // Without a GI owner the incidences button is hidden; with one and a custom drawable, it
        // is styled again so the new icon gets the position and tint.
        if (!AppConfig.get().hasGiOwner()) {
            root.findViewById(R.id.buttonIncidences).setVisibility(View.GONE);
        } else {
            Drawable giDrawable = AppConfig.get().getGiDrawable();
            if (giDrawable != null) {
                buttonIncidences.setCompoundDrawables(giDrawable, null, null, null);
                styleButton(buttonIncidences, menuTextColor, menuPosition, true);
            }
        }

        if (AppConfig.get().isPoweredByMenuShown())
            root.findViewById(R.id.poweredByButton).setVisibility(View.VISIBLE);

        // An image view has no text color, so the icon is tinted through a color filter; it shares
        // the click listener, so its tag also goes through selectItem.
        ImageView buttonLocale = (ImageView) root.findViewById(R.id.buttonLocale);
        buttonLocale.setColorFilter(menuTextColor, PorterDuff.Mode.SRC_ATOP);
        buttonLocale.setBackgroundColor(AppConfig.get().getMenuButtonBackgroundColor());
        buttonLocale.setOnClickListener(itemClickListener);

        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After this, selectItem no longer notifies anything.
        callbacks = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // drawerToggle is null when the menu is disabled, and then there is nothing to update.
        if (drawerToggle != null)
            drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * The hosting activity must implement this, as onAttach enforces.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }
}
