package app.contact;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import client.ServerConfig;

import images.RemoteImages;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import org.json.JSONObject;

import res.Ids;
import res.Layouts;

/**
 * Shows a zoomable server image. When a "link" is set, tapping the image opens that link.
 */
public class ImageFragment extends BaseFragment implements ItemFactory.Openable {
    private String imageUrl;
    private String linkUrl;

    private void onImageTap() {
        getSession().openLink(linkUrl);
    }

    public static ImageFragment newInstance(JSONObject cfg, FormSession host) {
        ImageFragment frg = new ImageFragment();
        frg.setData(cfg, host);
        frg.imageUrl = frg.getData().optString("image");
        frg.linkUrl = frg.getData().optString("link");
        return frg;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(Layouts.imageFragment, container, false);
        ImageViewTouch ivi = view.findViewById(Ids.image);
        ivi.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        // The image name is always resolved against the server's resource path, so full URLs are
        // not supported here.
        RemoteImages.getInstance().display(ServerConfig.baseUrl + "resource/image/" + imageUrl, ivi);
        // optString gives "" for a missing key, so there is no null check.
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
