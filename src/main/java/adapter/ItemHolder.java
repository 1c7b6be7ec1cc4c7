package adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views of one feed row (layout feed_item), kept as the row's tag by FeedFragment.
 */
public class ItemHolder {
    public View view;
    public ImageView image;
    public TextView title;
    public TextView date;
    public TextView summary;
    public View divider;
    public View icon;
}
