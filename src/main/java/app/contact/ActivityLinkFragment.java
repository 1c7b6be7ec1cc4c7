/*
 * Starts GiActivity for a configured owner instead of showing a page: newInstance keeps the
 * config's "key" value, and open passes it on as the OWNER_ID extra.
 */
package app.contact;

import android.app.Activity;
import android.content.Intent;

import com.cyvibex.core.activity.GiActivity;

import util.ActivityUtil;

import org.json.JSONObject;

public class ActivityLinkFragment extends BaseFragment implements ItemFactory.Openable {
    private String ownerId;

    public static ActivityLinkFragment newInstance(JSONObject cfg, ContentFragment host) {
        ActivityLinkFragment frg = new ActivityLinkFragment();
        frg.setData(cfg, host);
        frg.ownerId = frg.getData().optString("key");
        return frg;
    }

    @Override
    public void open(Activity activity) {
        ActivityUtil.prepareLaunch(getSession().getApp());
        Intent intent = new Intent(getSession().getActivity(), GiActivity.class);
        intent.putExtra("OWNER_ID", ownerId);
        getSession().startActivity(intent);
    }

    @Override
    public Boolean shouldShow() {
        // False tells ItemFactory.createFragment to return no fragment and to call open shortly
        // after instead.
        return false;
    }
}
