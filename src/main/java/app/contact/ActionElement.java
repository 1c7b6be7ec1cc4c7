/*
 * Turns a JSON element's "action" code into an Intent with the fixed action string "ACTION" and
 * hands it to LocalBroadcastManager. create() must run first: it stores the data through setData, reads the code and
 * keeps the host's App. open() then maps the code, and shouldShow() reports false.
 */
package app.contact;

import android.app.Activity;
import android.content.Intent;

import com.cyvibex.core.model.App;

import org.json.JSONObject;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class ActionElement extends BaseFragment implements ItemFactory.Openable {

  private App app;
  private String action;

  public static ActionElement create(JSONObject json, ContentFragment host) {
    ActionElement instance = new ActionElement();
    instance.setData(json, host);

    // optString yields an empty string when the key is missing, so the switch never sees null and
    // such elements fall to the default case.
    instance.action = instance.getData().optString("action");
    instance.app = host.getApp();

    return instance;
  }

  @Override
  public void open(Activity activity) {
    Intent intent = new Intent("ACTION");

    // Translates the short action code into the broadcast extra; unknown codes are sent without one
    switch (action) {
      case "osc":
        intent.putExtra("ACTION", "ACTION_OPEN_SEARCH_CATEGORIES");
        break;

      case "osm":
        intent.putExtra("ACTION", "ACTION_OPEN_SEARCH_MAP");
        break;

      case "gth":
        intent.putExtra("ACTION", "ACTION_GO_TO_HOME");
        break;

      case "of":
        intent.putExtra("ACTION", "ACTION_OPEN_FAVORITES");
        break;

      case "or":
        intent.putExtra("ACTION", "ACTION_OPEN_RECENT");
        break;

      case "oqr":
        intent.putExtra("ACTION", "ACTION_OPEN_CAMERA");
        break;

      case "om":
        intent.putExtra("ACTION", "ACTION_OPEN_MAIN_MENU");
        break;

      default:
        break;
    }

    LocalBroadcastManager.getInstance(activity).sendBroadcastSync(intent);
  }

  @Override
  public Boolean shouldShow() {
    return false;
  }
}
