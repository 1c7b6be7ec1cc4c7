/*
 * Shows the chevron icon that a horizontal nested list appends after its cells, as a bare
 * ImageView whose width wraps the icon and whose height fills the row. bind picks one of four
 * drawables from the item's "RESOURCE" id and tints it with "COLOR" when that is given; otherwise
 * it leaves the styling to the app theme.
 */
package app.cards.ui;

import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyvibex.adhoc.enfermeriablog.R;

import org.json.JSONObject;

import app.contact.ContentFragment;

import util.ColorUtils;

class ChevronCardHolder extends BaseCardHolder {

    private ImageView imageView;

    private ChevronCardHolder(View v, ContentFragment fragment) {
        super(v, fragment);
        imageView = (ImageView) v;
    }

    static ChevronCardHolder create(ViewGroup parent, ContentFragment fragment) {
        ImageView imageView = new ImageView(parent.getContext());
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                             ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        return new ChevronCardHolder(imageView, fragment);
    }

    public void bind(JSONObject item) {

        // Only the three known link drawables are honoured; any other id, or a missing one, for
        // which optInt gives 0, shows the default drawable.
        if (item.optInt("RESOURCE") == R.drawable.link_call) {
            imageView.setImageResource(R.drawable.link_call);
        } else if (item.optInt("RESOURCE") == R.drawable.link_browse) {
            imageView.setImageResource(R.drawable.link_browse);
        } else if (item.optInt("RESOURCE") == R.drawable.link_calendar) {
            imageView.setImageResource(R.drawable.link_calendar);
        } else {
            imageView.setImageResource(R.drawable.link_default);
        }

        if (item.has("COLOR") && item.optString("COLOR") != null) {
            // mutate() gives this drawable its own state, so the color filter does not tint other
            // views that use the same resource.
            imageView.getDrawable().mutate().setColorFilter(ColorUtils.parseColor(item.optString("COLOR")), PorterDuff.Mode.SRC_ATOP);
        } else {
            getFragment().getApp().getTheme().styleChevron(imageView);
        }
    }
}
