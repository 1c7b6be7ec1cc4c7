package app.menu;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;

import com.cyvibex.adhoc.enfermeriablog.R;
import com.cyvibex.core.model.App;

import app.client.AppConfig;
import app.client.CyvibexApi;
import app.contact.ContentFragment;

/**
 * The per-app menu (menus app and app_menu): favourite on/off, call, e-mail, map and browse.
 */
public class MenuHelper {

    /**
     * Shows the favourite item that toggles the app's current state (none when favourites are off)
     * and the contact items the app has data for.
     */
    public static void prepareMenu(Menu menu, App app) {
        boolean favorites = AppConfig.get().isFavoritesEnabled();
        menu.findItem(R.id.menu_favorite_add).setVisible(favorites && !app.isFavorite());
        menu.findItem(R.id.menu_favorite_remove).setVisible(favorites && app.isFavorite());
        menu.findItem(R.id.menu_call).setVisible(!app.getPhone().isEmpty());
        menu.findItem(R.id.menu_email).setVisible(!app.getEmail().isEmpty());
        menu.findItem(R.id.menu_map).setVisible(!app.getAddress().isEmpty());
    }

    /**
     * Runs the chosen item; returns false for items that are not this menu's. Browse opens the
     * shown content's page, or the app's page when no content id is given.
     */
    public static boolean handleMenuItem(Activity activity, Menu menu, MenuItem item, App app, String contentId, ContentFragment host) {
        int id = item.getItemId();
        if (id == R.id.menu_favorite_add || id == R.id.menu_favorite_remove) {
            app.setFavorite(id == R.id.menu_favorite_add);
            app.save();
            prepareMenu(menu, app);
        } else if (id == R.id.menu_call) {
            activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + app.getPhone())));
        } else if (id == R.id.menu_email) {
            activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + app.getEmail())));
        } else if (id == R.id.menu_map) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(app.getAddress()))));
        } else if (id == R.id.menu_browse) {
            String path = contentId == null || contentId.isEmpty() ? "@" + app.getPublicId() : "-" + contentId;
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(CyvibexApi.baseUrl + path)));
        } else {
            return false;
        }
        return true;
    }
}
