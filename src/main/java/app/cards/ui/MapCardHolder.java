/*
 * Hosts a Google Maps SupportMapFragment inside a card, with an optional scaled title. Each holder
 * makes its own map fragment and MapController once, when it is constructed. bind sizes the
 * container, passes the card's JSON to the controller, fits the map to the markers and styles the
 * title. The fragment is added through the host fragment's fragment manager into the FRAGMENT view
 * only after the card is attached to a window, and the loaded flag limits this to one add per
 * holder.
 */
package app.cards.ui;

import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import org.json.JSONObject;

import app.contact.ContentFragment;

import app.map.MapController;

import com.google.android.gms.maps.SupportMapFragment;

import com.cyvibex.adhoc.enfermeriablog.R;

import layout.MarginValues;

class MapCardHolder extends BaseCardHolder {

    private RelativeLayout container;
    private MapController mapController;
    private SupportMapFragment mapFragment;
    private TextView titleView;
    /**
     * Set once the map fragment's transaction is committed and never cleared, so a holder adds its
     * fragment at most once.
     */
    private boolean loaded;

    private MapCardHolder(View v, ContentFragment fragment) {
        super(v, fragment);
        container = v.findViewById(R.id.MAP_CONTAINER);
        titleView = v.findViewById(R.id.TEXT);
        mapFragment = SupportMapFragment.newInstance();
        mapController = new MapController(getContext(), mapFragment, getFragment());
    }

    static MapCardHolder create(ViewGroup parent, ContentFragment fragment) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.map_card, parent, false);
        return new MapCardHolder(v, fragment);
    }

    private void attachFragment() {
        // A card left before this runs has no container on screen; its next bind attaches again.
        if (loaded || !itemView.isAttachedToWindow() || !getFragment().isAdded())
            return;

        FragmentTransaction transaction = getFragment().getFragmentManager().beginTransaction();
        transaction.add(R.id.FRAGMENT, mapFragment);
        // commitAllowingStateLoss lets the add go through even after the host has saved its state.
        transaction.commitAllowingStateLoss();
        loaded = true;
    }

    public void bind(JSONObject layout) {

        if (!loaded) {
            // Attaching is deferred by 250 ms; a second bind inside that window posts another
            // attach, which finds loaded set and does nothing.
            new Handler().postDelayed(this::attachFragment, 250);
        }

        int height;

        String size = layout.optString("size");
        // An explicit size wins over height, and height is used only when size is empty and a
        // height is present.
        if (!size.isEmpty() || !layout.has("height"))
            switch (size) {
                case "l": height = 318; break;
                case "m": height = 198;break;
                // Any other size value, or neither size nor height, gives 98 dp.
                default: height = 98;
            }
        else {
            if (layout.has("height"))
                height = layout.optInt("height");
            else
                height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        // Turns dp into pixels: size "m" at density 2.0 gives 198 × 2 = 396 px.
        height *= getResources().getDisplayMetrics().density;
        // Nested lists set this factor to the cell's share of the row, so a cell with factor 0.5
        // makes that 396 px card 198 px tall; a top-level map keeps 1.0.
        double factor = layout.optDouble("layoutParamsWidthFactor", 1.0);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(layout.optInt("layoutParamsWidth"),
                (int)(height * factor));

        MarginValues margins = getMargins(layout);
        params.setMargins(margins.left, margins.top, margins.right, margins.bottom);

        container.setLayoutParams(params);
        // The controller is updated before the fit, so the fit uses this card's markers.
        mapController.update(layout, getFragment());
        mapController.fitMapToMarkers();

        // Visibility depends only on the key being present, so an empty title string still shows
        // the view.
        titleView.setVisibility(layout.has("title") ? View.VISIBLE : View.GONE);

        SpannableString spanString = new SpannableString(layout.optString("title"));
        // titleFontSize adds tenths to the scale: 4 gives 1.4×, and an absent value gives 1.0×.
        spanString.setSpan(new RelativeSizeSpan(1.0f + (layout.optInt("titleFontSize", 0)/10.0f)), 0, layout.optString("title").length(),
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        // The title-prefixed keys let applyStyles, which picture cards also call, read the map
        // card's own title settings.
        applyStyles(titleView, layout, container, spanString,
                "titleColor", "titleBackgroundColor", "titlePosition", "titleAlign",
                "titleMargin", "titlePadding", layout.optInt("layoutParamsWidth"));
    }

    public MapController getMapController() {
        return mapController;
    }
}
