/*
 * Lists the favourite apps held by AppList in the shared list screen, with its own empty message
 * and activity title.
 */
package app.ui;

import android.app.Activity;

import com.cyvibex.adhoc.enfermeriablog.R;
import com.cyvibex.core.model.App;
import com.cyvibex.core.model.AppList;

import java.util.List;

public class FavoritesFragment extends AppListFragment {

    /**
     * Left empty; the base class still broadcasts OPEN_APP for the tapped app.
     */
    @Override
    public void onAppSelected(App app) {

    }

    @Override
    public List loadApps() {
        return AppList.getInstance().getFavorites();
    }

    @Override
    public String getEmptyMessage() {
        return getString(R.string.favorites_empty);
    }

    public FavoritesFragment() {
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        activity.setTitle(R.string.favorites_title);
    }

}
