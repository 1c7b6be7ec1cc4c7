/*
 * Shows a content item's images as a thumbnail grid, and tapping one opens the full-size set in
 * ImageGalleryActivity at the tapped position. create reads the column count and the item array
 * from the content data. The adapter and openImage both build server URLs from each item's image
 * field.
 */
package app.contact;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.cyvibex.core.activity.ImageGalleryActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.client.CyvibexApi;
import com.cyvibex.adhoc.enfermeriablog.R;

/**
 * Shows a grid of image thumbnails; tapping one opens the images in the gallery.
 */
public class GalleryFragment extends BaseFragment implements ItemFactory.Openable {
	
	private int columns;
	private JSONArray items;
	private GridView gridView;
    
    BaseAdapter adapter = new BaseAdapter() {
		
		@Override
		public int getCount () {
			// Null items give an empty grid.
			return items != null ? items.length() : 0;
		}
		
		@Override
		public String getItem (int position) {
			return getImageName(position);
		}
		
		@Override
		public long getItemId (int position) {
			return position;
		}

		@Override
		public View getView (int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// New cells are plain cropped ImageViews; recycled ones are reused and only get a
				// new image URL.
				convertView = new ImageView(getActivity());
			    ((ImageView) convertView).setScaleType(ImageView.ScaleType.CENTER_CROP);
			    ((ImageView) convertView).setPadding(8, 8, 8, 8);
			}

			// The requested thumbnail width is one grid column in pixels, e.g. a 1080px grid with
			// 3 columns asks for ".../360". Assumes the grid has been laid out so
			// getWidth() is non-zero.
			com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(CyvibexApi.baseUrl + "resource/thumbnail/" + getItem(position) + "/" + (gridView.getWidth()/columns), (ImageView)convertView);
			
			return convertView;
		}
	};
	
	public static GalleryFragment create(JSONObject data, ContentFragment host) {
		GalleryFragment fragment = new GalleryFragment();
		fragment.setData(data, host);

		// cols must be a numeric string; parseInt throws when it is missing or non-numeric.
		fragment.columns = Integer.parseInt(fragment.getData().optString("cols"));
		fragment.items = fragment.getData().optJSONArray("items");
		
		return fragment;
	}
	
	private String getImageName (int position) {
		return items.optJSONObject(position).optString("image");
	}
	
	private void openImage (AdapterView<?> a, View v, int position, long id) {
		
		// Every image is passed, not only the tapped one, so the gallery can page through all of
		// them starting at position.
		ArrayList<String> images = new ArrayList<String>();
		for (int i = 0; i < items.length(); i++) {
			images.add(CyvibexApi.baseUrl + "resource/image/" + getImageName(i));
		}
		
		Intent intent = new Intent(getActivity(), ImageGalleryActivity.class);
		intent.putStringArrayListExtra("IMAGE_LIST", images);
		intent.putExtra("SELECTED_IMAGE_INDEX", position);
		
		startActivity(intent);
	}

	@Override
	public Boolean shouldShow () {
		return true;
	}

	@Override
	public void open(Activity activity) {
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.gallery, container, false);
		
		gridView = v.findViewById(R.id.grid);
		// The column count must be set before views are built, since getView divides the grid
		// width by it.
		gridView.setNumColumns(columns);
		gridView.setAdapter(adapter);
		
		gridView.setOnItemClickListener((a, b, p, id) -> openImage(a, b, p, id));
		
		return v;
	}
}
