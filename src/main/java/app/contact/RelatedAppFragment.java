/*
 * Sends a local "APP_RELATED" broadcast that carries the config's "relatedId" as
 * APP_RELATED_PUBLIC_ID. shouldShow is false, so ItemFactory calls open shortly after instead of
 * showing a page.
 */
package app.contact;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;

public class RelatedAppFragment extends BaseFragment implements ItemFactory.Openable {
    private String relatedId;

    public static RelatedAppFragment newInstance(JSONObject cfg, ContentFragment host) {
        RelatedAppFragment frg = new RelatedAppFragment();
        frg.setData(cfg, host);
        // optString gives an empty id when "relatedId" is missing.
        frg.relatedId = frg.getData().optString("relatedId");
        return frg;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void open(Activity activity) {
        Intent intent = new Intent("APP_RELATED");
        intent.putExtra("APP_RELATED_PUBLIC_ID", relatedId);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Without an activity there is no context for LocalBroadcastManager, so the broadcast is
        // skipped.
        if (activity != null) {
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        }
    }

    @Override
    public Boolean shouldShow() {
        return false;
    }
}
