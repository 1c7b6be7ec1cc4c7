/*
 * Shows a zoomable image fetched from the API's image resource path. When a "link" is configured,
 * a single tap loads that link in the session. Both values are read from the config once, in
 * newInstance.
 */
package app.contact;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.client.CyvibexApi;

import com.nostra13.universalimageloader.core.ImageLoader;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import org.json.JSONObject;

import com.cyvibex.adhoc.enfermeriablog.R;

public class ImageFragment extends BaseFragment implements ItemFactory.Openable {
    private String imageUrl;
    private String linkUrl;

    private void onImageTap() {
        getSession().loadContent(linkUrl);
    }

    public static ImageFragment newInstance(JSONObject cfg, ContentFragment host) {
        ImageFragment frg = new ImageFragment();
        frg.setData(cfg, host);
        frg.imageUrl = frg.getData().optString("image");
        frg.linkUrl = frg.getData().optString("link");
        return frg;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.image_fragment, container, false);
        ImageViewTouch ivi = view.findViewById(R.id.image);
        ivi.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        // The configured "image" value is a resource name appended to CyvibexApi.baseUrl plus
        // "resource/image/", not a full URL.
        ImageLoader.getInstance().displayImage(CyvibexApi.baseUrl + "resource/image/" + imageUrl, ivi);
        // An empty link, which optString gives for a missing key, leaves the image without a tap
        // listener, so taps only zoom.
        if (!linkUrl.isEmpty()) {
            ivi.setSingleTapListener(this::onImageTap);
        }

        return view;
    }

    @Override
    public void open(Activity activity) { }

    @Override
    public Boolean shouldShow() {
        return true;
    }
}
