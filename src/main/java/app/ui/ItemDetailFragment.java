package app.ui;

import app.client.Category;

import com.cyvibex.adhoc.enfermeriablog.R;
import com.cyvibex.core.model.App;

import java.util.List;

/**
 * The apps of one category, shown over the search screen by SearchCategoriesFragment.loadCategory.
 */
public class ItemDetailFragment extends AppListFragment {

    private Category category;

    public static ItemDetailFragment newInstance(Category category) {
        ItemDetailFragment fragment = new ItemDetailFragment();
        fragment.category = category;
        return fragment;
    }

    public Category getCategory() {
        return category;
    }

    @Override
    public void onAppSelected(App app) {

    }

    @Override
    public List loadApps() {
        return category.getApps();
    }

    /**
     * SearchCategoriesFragment.onResume re-adds a kept page and refreshes it before the commit has
     * run; its own view creation refreshes it once it is attached.
     */
    @Override
    public void refresh() {
        if (isAdded()) super.refresh();
    }

    @Override
    public String getEmptyMessage() {
        return getString(R.string.category_empty);
    }
}
