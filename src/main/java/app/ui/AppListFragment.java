/*
 * Shows a list of apps supplied by a subclass in a ListView, with a popup of actions on each row
 * and a broadcast when a row is tapped. Subclasses provide the data through loadApps, the
 * empty-list text and a selection hook. refresh pulls a fresh list, tells the adapter and toggles
 * the empty message. The adapter reads the shared apps list by position, and each row's options
 * button carries its position as a tag so onClick can find the app and keep it in selectedApp for
 * the menu handler. While the fragment is resumed, a local LIST_UPDATE_NOTIFICATION broadcast
 * triggers refresh.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyvibex.adhoc.enfermeriablog.R;
import com.cyvibex.core.model.App;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import app.menu.MenuHelper;

import java.util.ArrayList;
import java.util.List;

import me.grantland.widget.AutofitTextView;

import app.client.JsonUtils;

/**
 * This fragment shows a list of apps.
 */
public abstract class AppListFragment extends Fragment implements AdapterView.OnItemClickListener,View.OnClickListener {
	
	/**
	 * Assigned in onCreateView; refresh dereferences it, so refresh must not run before the view
	 * exists.
	 */
	private TextView emptyView;
    /**
     * Menu of the popup shown most recently, handed to MenuHelper when one of its items is picked.
     */
    private Menu menu;
	/**
	 * Replaced as a whole by refresh; the adapter casts each element to App.
	 */
	private List apps = new ArrayList();
    /**
     * App whose options button was pressed last, read by the popup's menu handler.
     */
    private App selectedApp = null;
	
	BaseAdapter adapter = new BaseAdapter() {

		class ViewHolder {
			public View root;
			public AutofitTextView titleView;
			public AutofitTextView distanceView;
			public ImageView logoView;
			public ImageButton optionsButton;
		}
		
		@Override
		public int getCount() {
			return apps.size();
		}

		@Override
		public App getItem(int position) {
			return (App) apps.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids refer to different apps after the list is
			// reloaded.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Using the "Holder Pattern" to optimize performance
			ViewHolder holder;
			if (convertView == null)
			{
				convertView = LayoutInflater
						.from(getActivity()).inflate(
                                R.layout.row_list_app,
                                parent, false);
				
				holder = new ViewHolder();
				holder.root = convertView;
				holder.logoView = (ImageView) convertView.findViewById(R.id.imageView);
				holder.titleView = (AutofitTextView) convertView.findViewById(R.id.textView);
                holder.distanceView = (AutofitTextView) convertView.findViewById(R.id.textViewDistance);
                holder.optionsButton = (ImageButton) convertView.findViewById(R.id.buttonOptions);
                // Set once per inflated row; recycled rows keep this listener and only their
                // position tag changes.
                holder.optionsButton.setOnClickListener(AppListFragment.this);

				convertView.setTag(holder);
			}
			else
				holder = (ViewHolder) convertView.getTag();
			
			// Reset on every bind because a recycled row may now show a different position;
			// onClick unboxes this tag.
			holder.optionsButton.setTag(Integer.valueOf(position));

			App app = getItem(position);
			
			String backgroundColor = app.getLogoAverageColor();
			// An empty colour gives a transparent row, and a value Color.parseColor rejects falls
			// back to black.
			if (!backgroundColor.isEmpty()) {
                try {
                    int c = Color.parseColor(backgroundColor);
                    holder.root.setBackgroundColor(c);
                } catch (Exception e) {
                    holder.root.setBackgroundColor(Color.BLACK);
                }

            } else {
                holder.root.setBackgroundColor(Color.TRANSPARENT);
            }
			
			holder.titleView.setText(JsonUtils.nullToEmpty(app.getTitle()));

            // The row height is a sixth of the list width, e.g. a 720 px list gives rows at least
            // 120 px tall; both numbers also fill the image URL.
            int widthPx = parent.getWidth();
            int imageHeightPx = (int)(widthPx / 6f);
            holder.root.setMinimumHeight(imageHeightPx);
            holder.distanceView.setText(app.getDistance());

            if (!app.getImageUrl().isEmpty()) {
                holder.logoView.setVisibility(View.VISIBLE);
                // The image URL is used as a format string, so its placeholders receive the width
                // and height, e.g. 720 and 120.
                ImageLoader.getInstance().displayImage(String.format(app.getImageUrl(),
                                widthPx,
								imageHeightPx
                        )
                        ,
                                holder.logoView, new DisplayImageOptions.Builder()
                                .cacheOnDisk(true)
                                .cacheInMemory(true)
                                .resetViewBeforeLoading(true)
                                .displayer(new FadeInBitmapDisplayer(100))
                                .build()
                );
            } else {
                // INVISIBLE rather than GONE keeps the logo's space in the row layout.
                holder.logoView.setVisibility(View.INVISIBLE);
            }



			return convertView;
		}
	};
	
	public AppListFragment()
	{
	}

	/**
	 * Called from onItemClick before the OPEN_APP broadcast is sent.
	 */
	public abstract void onAppSelected(App app);
	/**
	 * The result replaces the whole list and must not be null, since refresh calls size on it.
	 */
	public abstract List loadApps();
	public abstract String getEmptyMessage();


    /**
     * Relies on selectedApp, which onClick sets before the popup is shown.
     */
    private boolean onMenuItemSelected(MenuItem item) {
        return MenuHelper.handleMenuItem(getActivity(), menu, item, selectedApp,
                selectedApp.getDefaultContentId(), null);
    }

	private BroadcastReceiver updateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			refresh();
		}
	};
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		// Pairs with the registration in onResume, so list updates are handled only while the
		// fragment is resumed.
		LocalBroadcastManager.getInstance(getActivity())
			.unregisterReceiver(updateReceiver);
	}
	
	@Override
	public void onResume()
	{	
		super.onResume();
		
		LocalBroadcastManager.getInstance(getActivity())
			.registerReceiver(updateReceiver, new IntentFilter("LIST_UPDATE_NOTIFICATION"));
	}
	
	public void refresh()
	{
		apps = loadApps();
		// The list is swapped first so the adapter's getCount and getView see the new data when it
		// redraws.
		adapter.notifyDataSetChanged();
		
		// No apps shows the message; one or more hides it.
		emptyView.setVisibility(apps.size() > 0 ? View.GONE : View.VISIBLE);
		emptyView.setText(getEmptyMessage());
	}

	@Override
	public void onClick(View v) {
		// The Integer tag set in getView, unboxed back to the row's position.
		int position = (int) v.getTag();
		selectedApp = (App) adapter.getItem(position);

        // Inflating the Popup using xml file
        PopupMenu popup = new PopupMenu(getActivity(), v);
        popup.inflate(R.menu.app);
        MenuHelper.prepareMenu(popup.getMenu(), selectedApp);
        menu = popup.getMenu();

        // registering popup with OnMenuItemClickListener
        popup.setOnMenuItemClickListener(item -> onMenuItemSelected(item));

        popup.show();
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		App app = (App) adapter.getItem(position);

		onAppSelected(app);

		// sendBroadcastSync delivers to matching local receivers before returning, so they run
		// during this click, after onAppSelected.
		Intent i = new Intent("OPEN_APP");
		i.putExtra("OPEN_APP_PUBLIC_ID", app.getPublicId());

		LocalBroadcastManager
				.getInstance(getActivity())
				.sendBroadcastSync(i);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_list_app, container, false);
		
		emptyView = (TextView) v.findViewById(R.id.textView);
		
		ListView listView = (ListView) v.findViewById(R.id.listView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		
		// Runs after emptyView and the adapter are wired up, because refresh uses both.
		refresh();
		
		listView.setBackgroundColor(Color.TRANSPARENT);

		return v;
	}

}
