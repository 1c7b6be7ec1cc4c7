/*
 * Holds the views of a single row in public fields with no logic. Callers fill and read them
 * directly, and header marks a header row.
 */
package holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views of one detail-list row (item_list_row).
 */
public class ItemHolder {
    public View root;
    public ImageView imageView;
    public TextView titleView;
    public TextView rightView;
    public TextView subtitleView;
    public View divider;
    public ImageView linkIcon;
    public boolean header;
}
