/*
 * Shows, in one list, the categories of the current results that hold apps, reading rows straight
 * from the CategoryManager singleton instead of a copy. onComplete is the refresh step: it reloads
 * the manager's apps from the API, redraws the list and toggles the empty text. onCreateView runs
 * it once the views exist, so the list is filled on first display. Taps go to the host's
 * loadCategory.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.client.Category;
import app.client.CategoryManager;
import app.client.CyvibexApi;

import com.cyvibex.adhoc.enfermeriablog.R;

import util.ColorUtils;

/**
 * The "activities" tab when there are no custom categories: the categories of the current search
 * results with their app counts. A tap shows that category's apps through the host.
 */
public class CategoryResultsFragment extends Fragment implements SearchCategoriesFragment.ResultsView {

    private SearchCategoriesFragment host;
    private TextView noResultsView;

    private BaseAdapter adapter = new BaseAdapter() {

        @Override
        public int getCount() {
            // refreshApps sorts the categories that hold apps first, so these are the first rows.
            int count = 0;
            // getCount scans every category on each call. Example: categories A and B with apps
            // and C without give a count of 2, so rows 0 and 1 show A and B.
            for (Object category : CategoryManager.get().getCategories()) {
                if (((Category) category).hasApps()) count++;
            }
            return count;
        }

        @Override
        public Category getItem(int position) {
            // The position indexes the manager's full list, so it matches the counted rows only
            // while the categories with apps come first.
            return CategoryManager.get().getAt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row view is reused, and a new row is inflated only when none is passed
            // in.
            if (convertView == null)
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.row_category, parent, false);

            Category category = getItem(position);
            TextView textView = (TextView) convertView.findViewById(R.id.textView);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);

            convertView.setBackgroundColor(category.getColorInt());
            textView.setText(category.getLabel());
            // The text colour is taken from the row's own background colour through
            // ColorUtils.contrastColor.
            textView.setTextColor(ColorUtils.contrastColor(category.getColorInt()));
            // The icon is looked up by name among the drawables of the activity's package;
            // getIdentifier returns 0 when no drawable has that name.
            imageView.setImageResource(getResources().getIdentifier(category.getIconName(), "drawable", getActivity().getPackageName()));

            return convertView;
        }
    };

    public static CategoryResultsFragment newInstance(SearchCategoriesFragment host) {
        CategoryResultsFragment fragment = new CategoryResultsFragment();
        // The host is kept only in this field and is set only here.
        fragment.host = host;
        return fragment;
    }

    private void onCategoryClicked(AdapterView<?> parent, View view, int position, long id) {
        host.loadCategory((Category) adapter.getItem(position));
    }

    @Override
    public void onComplete() {
        // The apps are refreshed before notifyDataSetChanged, so getCount and getItem see the new
        // categories.
        CategoryManager.get().refreshApps(CyvibexApi.getInstance().getApps());
        adapter.notifyDataSetChanged();
        // This reads noResultsView, so onComplete needs onCreateView to have run first.
        noResultsView.setVisibility(adapter.getCount() > 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_search_categories, container, false);

        noResultsView = (TextView) root.findViewById(R.id.textViewNoResults);

        ListView listView = (ListView) root.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> onCategoryClicked(parent, view, position, id));

        // This runs after the adapter and the empty view are set up, so the first pass has views
        // to fill.
        onComplete();

        return root;
    }
}
